/*
 * Abstract wizard page for editing one lookup table. The table's settings are kept in a Properties
 * object that subclasses fill from their own widgets. Subclasses build the controls, assign the
 * required keys and the metadata widget, and call validate after edits. validate checks the
 * required keys and then resolves metadata through getMetadata; a failed load leaves an error
 * message and an incomplete page. Metadata comes either from a combo whose items follow the
 * graph's metadata list or from a location stored under the metadata property. Navigation goes
 * forward to the output page and back to the page named "lookup".
 */
package com.tordarel.gui.wizard.lookupTable;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.MetadataLabelProvider;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.dialogs.HelpSupport;
import com.tordarel.gui.model.AbstractLookupTable;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.model.descriptors.LookupTableDescriptor;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.plugin.lookup.LookupTablePlugin;
import com.tordarel.gui.wizard.OutputPage;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Text;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.string.StringUtils;

public abstract class EditLookupTablePage extends WizardPage {

	private static final TextResource emptyFieldMessage =
		GraphEditor.getResources().createText("LookupPage.EmptyFieldMessage", "A required field is empty");
    protected static final TextResource ERROR_TITLE = GraphEditor.getResources().createText("LookupTablePage.ErrorTitle", "Lookup table error");
    protected static final TextResource READ_METADATA_ERROR_MESSAGE = GraphEditor.getResources().createText("LookupTablePage.ReadMetadataErrorMessage", "Can't create engine metadata file.");
	
    protected static final String NO_METADATA = "[no metadata]";
    
	protected ETLGraph graph;
    protected Properties properties;
    protected Text nameText;
    protected Scrollable metadataWidget;
    
    /**
     * Keys that validate requires to be non-empty. A subclass must assign this before validate
     * runs, or the loop over it fails on null.
     */
    protected String[] REQUIRED_LOOKUP_TABLE_PROPERTIES;
    
    /**
     * Read by subclasses while they build their controls, so it must be set before createControl
     * to have any effect.
     */
    protected boolean shared = false;

    private final LookupTablePlugin plugin;

    public EditLookupTablePage(LookupTablePlugin plugin, String pageName, String title, ImageDescriptor titleImage, ETLGraph graph) {
        super(pageName, title, titleImage);
        this.plugin = plugin;
        this.graph = graph;
        // The page starts incomplete, and in this code only validate can mark it complete.
        setPageComplete(false);
    }

    public abstract void createControl(Composite parent);
    
    protected void setControl(Control newControl) {
    	super.setControl(newControl);
    	// setControl may receive null, so the help id is attached only to a real control.
    	if (newControl != null) {
    		HelpSupport.setHelp(newControl, "EditLookupTable");
    	}
    }
    
    @Override
	public void setVisible(boolean visible) {
    	// The name is copied on show because a subclass may fill the name field before attaching
    	// its listener. Without this copy, that initial name would never reach the properties.
    	// Both properties and nameText must already exist at this point.
    	if (visible) {
    		properties.setProperty(AbstractLookupTable.NAME_PROPERTY, nameText.getText());
    	}
		super.setVisible(visible);
	}
    
    public Properties getProperties() {
		return properties;
	}
	
	public void setProperties(Properties properties) {
		this.properties = properties;
	}
	
	/*
     * (non-Javadoc)
     * @see org.eclipse.jface.wizard.IWizardPage#canFlipToNextPage()
     */
    public boolean canFlipToNextPage() {
        // Forward navigation is allowed exactly when the wizard contains the output page.
        IWizardPage nextPage = getWizard().getPage(OutputPage.NAME);
        return nextPage != null;
    }
    
    @Override
    public IWizardPage getNextPage() {
        return getWizard().getPage(OutputPage.NAME);
    }
    
	public IWizardPage getPreviousPage() {
		return getWizard().getPage("lookup");
	}    

    protected DataRecordMetadata getMetadata() {
		// In the combo case, the selection index maps onto graph.getMetadata(). fillMetadataCombo
		// adds the items in that same order.
		if (metadataWidget instanceof Combo) {
			int index = ((Combo)metadataWidget).getSelectionIndex();
			String metadataId; 
			// getSelectionIndex gives index of combo data list - if no metadata is a combo with no metadata there has to be -1
			if (noMetadataEnabled) {
				if (index == 0) {
					return null;
				} else if (index > 0) {
					metadataId = graph.getMetadata().get(index - 1).getId();
				} else {
					// Index -1 means nothing is selected, so the combo text itself is used as the
					// id. An empty text leads to null below.
					metadataId = ((Combo)metadataWidget).getText();
				}
			} else if (index >= 0) {
				metadataId = graph.getMetadata().get(index).getId();
			} else {
				metadataId = ((Combo)metadataWidget).getText();
			}
			
			if (StringUtils.isEmpty(metadataId)) {
				return null;
			} else {
				try {
					return graph.getMetadata(metadataId).getMetadata();
				} catch (MetadataException ex) {
					// The error is shown on the page and null is returned; validate then treats
					// the page as incomplete.
					setErrorMessage(READ_METADATA_ERROR_MESSAGE.toString() + " : " + ex.getMessage());
					return null;
				}
			}
		} else {
			// In the non-combo case, the location is read from the properties, not from the
			// widget, and resolved against the graph. A null, unset or blank value means no
			// metadata.
			ExString metadataUrl = new ExString(getProperties().getProperty(AbstractLookupTable.METADATA_PROPERTY),graph);
			if (metadataUrl.isNull() || metadataUrl.getValue() == null || metadataUrl.getValue().trim().equals("")) {
				return null;
			} else {
				try {
					// A temporary GraphMetadata wraps the location only so the record metadata can
					// be loaded from it.
					GraphMetadata gm = new GraphMetadata("Metadata0", metadataUrl);
					gm.setGraph(graph);
					return gm.getMetadata();
				} catch (MetadataException e1) {
					setErrorMessage(READ_METADATA_ERROR_MESSAGE.toString() + " : " + e1.getMessage());
					return null;
				}
			}
		}
	}

	protected void fillMetadataCombo() {
		fillMetadataCombo(false);
	}

	protected boolean noMetadataEnabled = false;
	protected void fillMetadataCombo(boolean noMetadataEnabled) {
		MetadataLabelProvider uiProvider = new MetadataLabelProvider();
		// Kept so that getMetadata knows whether combo indices are offset by the extra entry.
		this.noMetadataEnabled = noMetadataEnabled;
		if (noMetadataEnabled) {
			((Combo)metadataWidget).add(NO_METADATA);
		}
		for(Iterator it = graph.getMetadata().iterator(); it.hasNext();) {
			GraphMetadata graphMetadata = (GraphMetadata) it.next();
			uiProvider.setMetadata(graphMetadata);
			((Combo)metadataWidget).add(uiProvider.getLabel());
		}
	}

    protected void validate() {
		for (String field : REQUIRED_LOOKUP_TABLE_PROPERTIES) {
			// Stops at the first empty required key and shows one generic message, without naming
			// the key.
			if (StringUtils.isEmpty(getProperties().getProperty(field))) {
				setErrorMessage(emptyFieldMessage.toString());
				setPageComplete(false);
				return;
			}
		}
		// Called for its side effect: a metadata load failure sets an error message, which
		// is kept and leaves the page incomplete.
		setErrorMessage(null);
		getMetadata();
		setPageComplete(getErrorMessage() == null);
	}
    
    /**
     * Removes every key that no property descriptor names. With an empty descriptor list, all keys
     * are removed.
     */
    public static void cleanProperties(Properties properties, LookupTableDescriptor descriptor) {
    	List<String> permitedProperties = new ArrayList<String>();
    	for (PropertyDescriptor desc : descriptor.getProperties()) {
    		permitedProperties.add(desc.getName());
    	}
    	Enumeration e  =properties.propertyNames();
    	while (e.hasMoreElements()) {
    		String key = (String) e.nextElement();
    		if (!permitedProperties.contains(key)) {
    			properties.remove(key);
    		}
    	}
    }
    
    /**
     * Linear search by id over the graph's metadata; returns null when no entry matches.
     */
    protected GraphMetadata getGraphMetada(String id) {
    	List<GraphMetadata> metadata = graph.getMetadata();
    	for (GraphMetadata metadata2 : metadata) {
    		if (metadata2.getId().equals(id)) {
    			return metadata2;
    		}
    	}
    	return null;
    }

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}
	
	protected String createLookupTableName(String baseName) {
		// Replaces the leading run of non-digits in a fresh table id with baseName. For example,
		// "LookupTable2" with "simpleLookup" becomes "simpleLookup2". An id that starts with a
		// digit is returned unchanged.
		return graph.createLookupTableId().replaceAll("^\\D+", baseName);
	}

    public LookupTablePlugin getPlugin() {
		return plugin;
	}
    
    public abstract TextResource getSelectButtonText();
    
    public abstract int getPriority();
    
}
