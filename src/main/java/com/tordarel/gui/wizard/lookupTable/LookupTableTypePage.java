/*
 * The first wizard page: one radio button per type registered through addType, and the chosen type
 * stored under TYPE_PROPERTY in a Properties object. The wizard hands this same Properties object
 * to every edit page, so all pages read and write one shared map. getNextPage moves to the page
 * whose name equals the chosen type and registers it with the wizard as the active page.
 * createLookupTable cleans the shared properties for the chosen plugin and builds the table,
 * keeping the original id when editing.
 */
package com.tordarel.gui.wizard.lookupTable;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.dialogs.HelpSupport;
import com.tordarel.gui.model.AbstractLookupTable;
import com.tordarel.gui.model.ExternalLookupTable;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.plugin.lookup.LookupTablePlugin;
import com.tordarel.gui.plugin.lookup.LookupTableRegistry;
import com.tordarel.gui.utils.IconRegistry;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * First page of lookup table wizard with type selection.
 */
public class LookupTableTypePage extends WizardPage {
	public static final String PAGE_NAME = "lookup";

	private static final TextResource TITLE = GraphEditor.getResources().createText("LookupTablePage.Title", "Lookup table");
	private static final TextResource ICON = GraphEditor.getResources().createText("LookupTablePage.Icon", "icons/editor64.png");
	private static final TextResource DESCRIPTION = GraphEditor.getResources().createText("LookupTablePage.Description",
			"Create new lookup table");
	private static final TextResource TYPE_LABEL = GraphEditor.getResources().createText("LookupTablePage.TypeLabel", "Type");

	static final String TYPE_PROPERTY = AbstractLookupTable.TYPE_PROPERTY;

	private LookupTable lookupTable;

	private Button firstTypeButton;
	private Button secondTypeButton;
	private Button thirdTypeButton;
	private Button fourthTypeButton;
	private Button fifthTypeButton;

	/**
	 * Empty for a new table; the constructor replaces it with the edited table's data.
	 */
	private Properties properties = new Properties();
	
	private List<TypeDefinition> typeDefinitions = new LinkedList<TypeDefinition>();

	/**
	 * Sets the page name, title, icon and description shared by both construction paths.
	 */
	private LookupTableTypePage() {
		super(PAGE_NAME, TITLE.toString(), IconRegistry.getDescriptor(ICON.toString()));
		setDescription(DESCRIPTION.toString());
	}

	public LookupTableTypePage(LookupTable lookupTable) {
		this();
		if (lookupTable != null) {
			// Any table that is not an AbstractLookupTable is cast to ExternalLookupTable, and its
			// internalized table's data is used.
			if (lookupTable instanceof AbstractLookupTable) {
				properties = ((AbstractLookupTable) lookupTable).getLookupTableData();
			} else {
				properties = ((AbstractLookupTable) ((ExternalLookupTable) lookupTable).getInternalizedTable()).getLookupTableData();
			}
			// Kept only so createLookupTable can reuse the existing id.
			this.lookupTable = lookupTable;
		}
	}

	/**
	 * Stores the type of its own definition when its radio button becomes selected.
	 */
	private class TypeSelectionListener extends SelectionAdapter {
		private final TypeDefinition definition;
		
		public TypeSelectionListener(TypeDefinition definition) {
			this.definition = definition;
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			// A radio change fires selection events on both the newly selected and the deselected
			// button, so only the selected one writes the type.
			if (((Button) e.widget).getSelection()) {
				properties.setProperty(TYPE_PROPERTY, definition.getType());
			}
		}
	}

	public void createControl(Composite parent) {
		initializeDialogUnits(parent);

		Composite c = new Composite(parent, SWT.NONE);

		c.setLayout(new FillLayout());
		
		Group container = new Group(c, SWT.NONE);
		container.setText(TYPE_LABEL.toString());
		GridLayout gl = new GridLayout();
		container.setLayout(gl);

		// Buttons appear in addType call order, so every addType call must come before
		// createControl.
		for (TypeDefinition def: typeDefinitions) {
			Button button = new Button(container, SWT.RADIO);
			button.setText(def.getText().toString());
			button.addSelectionListener(new TypeSelectionListener(def));
			// With no stored type, the first definition becomes the default; for types A and B, A
			// is stored and selected and B stays unselected. A stored type that matches no
			// definition leaves every button unselected.
			if (!properties.containsKey(TYPE_PROPERTY)) {
				properties.setProperty(TYPE_PROPERTY, def.getType());
			}
			button.setSelection(def.getType().equals(properties.getProperty(TYPE_PROPERTY)));
		}
		
		setControl(c);

		HelpSupport.setHelp(getControl(), "LookupTablePage");
	}


	@Override
	public boolean canFlipToNextPage() {
		IWizard w = getWizard();
		if (w == null)
			return false;

		return true;
	}

	@Override
	public IWizardPage getNextPage() {
		String type = getType();
		// The page is looked up by the type string, so each edit page's name must equal its plugin
		// type; the cast below also requires the wizard to be a LookupTableWizard.
		IWizardPage nextPage = getWizard().getPage(type);

		((LookupTableWizard) getWizard()).setActivePage((EditLookupTablePage) nextPage);
		
		return nextPage;
	}
	
	@Override
	public boolean isPageComplete() {
		// Reports incomplete while this page is shown and complete once the user has moved to
		// another page.
		return !isCurrentPage();
	}

	public Properties getProperties() {
		return properties;
	}

	public LookupTable createLookupTable() {
		String type = getType();
		// A new table gets a null id, and the plugin assigns one.
		String id = lookupTable != null ? lookupTable.getId() : null;
		
		LookupTablePlugin plugin = LookupTableRegistry.getPlugin(type);
		// The shared properties are cleaned against the chosen plugin's descriptor before the
		// plugin builds the table from them.
		EditLookupTablePage.cleanProperties(getProperties(), plugin.getDescriptor());
		return plugin.createLookupTable(id, getProperties());
	}

	public String getType() {
		return properties.getProperty(TYPE_PROPERTY);
	}

	/**
	 * Must be called before createControl, which builds one radio button per definition.
	 */
	public void addType(String type, TextResource text) {
		typeDefinitions.add(new TypeDefinition(type, text));
	}
	
	/**
	 * Pairs a type string stored in the properties with the label shown on its radio button.
	 */
	private static class TypeDefinition {
		private final String type;
		private final TextResource text;
		
		public String getType() {
			return type;
		}
		
		public TypeDefinition(String type, TextResource text) {
			super();
			this.type = type;
			this.text = text;
		}

		public TextResource getText() {
			return text;
		}
		
	}
}
