/*
 * A wizard page that asks whether to internalize the metadata and the connection of an external
 * lookup table, using two check boxes that both start selected. The labels show the internalized
 * table's metadata entry and connection id. The connection box is disabled when there is no
 * connection id. Callers read the choices through the two accessors, which work only after
 * createControl has built the buttons.
 */
package com.tordarel.gui.wizard.lookupTable;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.dialogs.HelpSupport;
import com.tordarel.gui.model.AbstractLookupTable;
import com.tordarel.gui.model.ExternalLookupTable;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.IconRegistry;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Page for internalization of lookup table's metadata and connection it is using.
 */
public class LookupTableWizardPage extends WizardPage {

	public static final String PAGE_NAME = "internalizeLookup";
	private static final TextResource TITLE = GraphEditor.getResources().createText("InternalizeLookupTablePage.Title", "Internalize lookup table - ");
	private static final TextResource ICON = GraphEditor.getResources().createText("InternalizeLookupTablePage.Icon", "icons/editor64.png");
	private static final TextResource METADATA_BUTTON_TEXT = GraphEditor.getResources().createText("InternalizeLookupTablePage.MetadataButton", "Internalize metadata:");
	private static final TextResource CONNECTION_BUTTON_TEXT = GraphEditor.getResources().createText("InternalizeLookupTablePage.ConnectionButton", "Internalize connection");

	private Button metadataButton;
	private Button connectionButton;
	
	private ExternalLookupTable lookupTable;

	public LookupTableWizardPage(ExternalLookupTable lookup) {
		// The name property is cast to ExString; for a table named cities with id L1, the title is
		// "Internalize lookup table - cities(L1)".
		super(PAGE_NAME, TITLE.toString() + ((ExString) lookup.getPropertyValue(ExternalLookupTable.NAME_PROPERTY)).toString() + "(" + lookup.getId() + ")", 
				IconRegistry.getDescriptor(ICON.toString()));
		this.lookupTable = lookup;
	}
	
	public void createControl(Composite parent) {
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayout(new GridLayout());
				
		// The internalized copy supplies the metadata and connection values shown in both labels.
		LookupTable intLookup = lookupTable.getInternalizedTable();
		
		metadataButton = new Button(c, SWT.CHECK);
		// The metadata entry is appended after two spaces.
		metadataButton.setText(METADATA_BUTTON_TEXT.toString() + "  " + intLookup.getPropertiesAsProperties().getProperty(AbstractLookupTable.METADATA_PROPERTY));
		metadataButton.setSelection(true);
		
		connectionButton = new Button(c, SWT.CHECK);
		ExString connectionId = intLookup.getConnectionId();
		connectionButton.setText(CONNECTION_BUTTON_TEXT.toString() + (connectionId == null ? "" : ": " + connectionId));
		// Disabling does not clear the selection, so isConnectionSelected still returns true when
		// there is no connection id.
		connectionButton.setEnabled(connectionId != null);
		connectionButton.setSelection(true);
		
		setControl(c);
		
		HelpSupport.setHelp(getControl(), "InternalizeLookupTablePage");
	}

	/**
	 * Valid only after createControl; before that the button is null.
	 */
	public boolean isMetadataSelected() {
		return metadataButton.getSelection();
	}
	
	public boolean isConnectionSelected() {
		return connectionButton.getSelection();
	}
	
}
