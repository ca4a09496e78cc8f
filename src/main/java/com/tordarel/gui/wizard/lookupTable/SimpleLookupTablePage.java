/*
 * Wizard page for a simple lookup table, split into a definition tab and a data-source tab that
 * both edit the same Properties object. The definition tab holds the name, metadata, key and
 * advanced settings. Each widget writes its value into the properties through a listener, and most
 * of those listeners then call validate. Selecting the data tab pushes the currently resolved
 * metadata into the data panel. validate adds a check against carriage-return delimiters when
 * inline data is present and otherwise uses the base checks. setProperties, and setShared if
 * needed, must be called before createControl, because building the widgets reads both.
 */
package com.tordarel.gui.wizard.lookupTable;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.dialog.url.URLDialog;
import com.tordarel.gui.dialog.url.URLDialogConfiguration;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.jface.dialogs.KeyEditorDialog;
import com.tordarel.gui.jface.dialogs.HelpSupport;
import com.tordarel.gui.model.AbstractLookupTable;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.SimpleLookupTable;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.plugin.lookup.LookupTablePlugin;
import com.tordarel.gui.utils.IconRegistry;

import java.nio.charset.Charset;
import java.util.Map;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.aldetec.data.Defaults;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.file.FileUtils;
import org.aldetec.util.string.StringUtils;

public class SimpleLookupTablePage extends EditLookupTablePage {

	/**
	 * Serves as the page name and as the base for generated table names.
	 */
	public static final String typeId="simpleLookup";
	
	private static final TextResource titleText = GraphEditor.getResources().createText("LookupTablePage.Title", "Simple lookup table");
	private static final TextResource iconPath = GraphEditor.getResources().createText("LookupTablePage.Icon", "icons/editor64.png");
	
	private static final TextResource propertiesTitle = GraphEditor.getResources().createText("RangeLookupTablePage.PropertiesTitle", "Table definition");
	private static final TextResource dataTitle = GraphEditor.getResources().createText("RangeLookupTablePage.DataTitle", "Data source");
	
    private static final TextResource descriptionText = GraphEditor.getResources().createText("LookupTablePage.Description", "Edit simple lookup table properties");
    private static final TextResource metadataLabel = GraphEditor.getResources().createText("LookupTablePage.MetadataLabel", "Metadata");
    private static final TextResource keyLabel = GraphEditor.getResources().createText("SimpleLookupTablePage.KeyLabel", "Key");
    private static final TextResource editButtonText = GraphEditor.getResources().createText("LookupTablePage.EditButton", "...");
    private static final TextResource initialSizeLabel = GraphEditor.getResources().createText("LookupTablePage.InitialSizeLabel", "Initial size");
    private static final TextResource allowDuplicatesLabel = GraphEditor.getResources().createText("LookupTablePage.KeyDuplicatesLabel", "Allow key duplicates");
    private static final TextResource charsetLabel = GraphEditor.getResources().createText("LookupTablePage.CharsetLabel", "Charset");
    private static final TextResource nameLabel = GraphEditor.getResources().createText("LookupTablePage.NameLabel", "Name");
    private static final TextResource advancedPropertiesLabel = GraphEditor.getResources().createText("LookupTablePage.PropertiesLabel", "Advanced properties");
    private static final TextResource keyEditorTitle = GraphEditor.getResources().createText("LookupTablePage.keyEditorTitel", "Edit key");
    private static final TextResource nullMetadataMessage = GraphEditor.getResources().createText("LookupTablePage.NullMetadataErrorMessage", "Metadata is not set!");
    private static final TextResource carriageReturnMessage = GraphEditor.getResources().createText("LookupTablePage.CarriageReturnErrorMessage", "Cannot use carriage return as a delimiter when inline data is specified!");
    
    private static final int charsetWidthHint = 150;
    private static final int sashWeight = 40;
    
    private static final String keyProperty = SimpleLookupTable.KEY_PROPERTY;
    private static final String metadataProperty = AbstractLookupTable.METADATA_PROPERTY;
    private static final String charsetProperty = SimpleLookupTable.CHARSET_PROPERTY;
    private static final String initialSizeProperty = SimpleLookupTable.INITIAL_SIZE_PROPERTY;
    private static final String nameProperty = AbstractLookupTable.NAME_PROPERTY;
    private static final String keyDuplicatesProperty = SimpleLookupTable.KEY_DUPLICATES_PROPERTY;
    private static final String dataProperty = SimpleLookupTable.DATA_PROPERTY;

    /**
     * Looked up once for the class; its keys become the items of the charset combo.
     */
    private static final Map availableCharsets = Charset.availableCharsets();
    
    private static final int maxInitialSize = 10000;
    private static final int pageIncrement = 128;
    
    // widgets
    private Text keyText;
    private Button keyButton;
    private Combo charsetCombo;
    private Spinner initialSizeSpinner;
    private Button duplicatesButton;
    private LookupDataPanel dataPanel;
    
    /**
     * Binds one widget to one property key, storing each edit and then revalidating the page.
     */
    private class PropertyModifyListener implements ModifyListener {
    	
    	private String propertyName;
    	
    	public PropertyModifyListener(String propertyName) {
    		this.propertyName = propertyName;
    	}
    	
		@Override
		public void modifyText(ModifyEvent e) {
			if (e.widget instanceof Text) {
				getProperties().setProperty(propertyName, ((Text)e.widget).getText());
			} else if (e.widget instanceof Combo) {
			    // For the metadata combo, the metadata id is stored rather than the visible label.
			    // The index is used directly because this page fills the combo without the
			    // no-metadata entry, so item i is graph metadata i.
			    if (e.widget == metadataWidget) {
                    int index = ((Combo)metadataWidget).getSelectionIndex();
                    String metadataId;
                    if (index != -1) {
                        metadataId = graph.getMetadata().get(index).getId();
                    } else {
                        metadataId = ((Combo)metadataWidget).getText();
                    }
                    getProperties().setProperty(propertyName, metadataId);
			    } else {
			        getProperties().setProperty(propertyName, ((Combo)e.widget).getText());
			    }
			}
			// Runs after every tracked edit, so the error message and completeness follow the
			// current properties.
			validate();
		}
		
	}
    
    /**
     * Creates new lookup table page.
     */
    public SimpleLookupTablePage(LookupTablePlugin plugin, ETLGraph graph) {
    	super(plugin, typeId, titleText.toString(), IconRegistry.getDescriptor(iconPath.toString()), graph);
    	setDescription(descriptionText.toString());
		// Both the key and the metadata must be non-empty before the page can complete.
		REQUIRED_LOOKUP_TABLE_PROPERTIES = new String[] {keyProperty, metadataProperty};
    }
    
    @Override
    public void createControl(Composite parent) {
    	// getProperties() must already return a Properties object, since the definition widgets
    	// and the data panel both read it while being built.
    	CTabFolder c = new CTabFolder(parent, SWT.FLAT);
    	c.setLayout(new FillLayout());
    	
    	CTabItem propTab = new CTabItem(c, SWT.NONE);
    	propTab.setText(propertiesTitle.toString());
    	
    	final CTabItem dataTab = new CTabItem(c, SWT.NONE);
    	dataTab.setText(dataTitle.toString());
    	
    	Composite propertiesComposite = new Composite(c, SWT.NONE);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		propertiesComposite.setLayoutData(gd);
    	buildPropertiesSection(propertiesComposite);
    	
    	// The data panel gets the same Properties object, so its edits sit beside the definition
    	// values. Its modify listener revalidates, which keeps the inline-data carriage-return
    	// check current.
    	dataPanel = new LookupDataPanel(c, SWT.NONE, getProperties(), graph);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		dataPanel.setLayoutData(gd);
		dataPanel.createControls();
		dataPanel.addDataModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});
    	
    	propTab.setControl(propertiesComposite);
    	dataTab.setControl(dataPanel);
    	
    	c.setSelection(propTab);
    	
    	c.addSelectionListener(new SelectionAdapter() {
    		@Override
    		public void widgetSelected(SelectionEvent e) {
    			// Metadata is pushed only when the data tab is selected, so the panel sees the
    			// latest choice from the definition tab rather than the value at build time.
    			if (e.item == dataTab) {
    				dataPanel.setMetadata(getMetadata());
    			}
    		}
		});
    	
        // The base setControl attaches the generic help id; the call after validate attaches this
        // page's own id to the same control.
        setControl(c);
        
        // Validates once at creation, so completeness reflects the properties loaded for an
        // existing table.
        validate();
        
        HelpSupport.setHelp(c, "SimpleLookupTablePage");
    }
    
    private void buildPropertiesSection(Composite propertiesComposite) {
        GridLayout gl = new GridLayout();
        gl.numColumns = 2;
        gl.verticalSpacing = 10;
        propertiesComposite.setLayout(gl);
        
    	// name input
		Label label = new Label(propertiesComposite, SWT.NONE);
		label.setText(nameLabel.toString());

		nameText = new Text(propertiesComposite, SWT.SINGLE | SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// A stored name is kept; otherwise one is generated from typeId. The listener is attached
		// after setText, so this initial value reaches the properties only through setVisible.
		nameText.setText(getProperties().getProperty(nameProperty, createLookupTableName(typeId)));
		nameText.addModifyListener(new PropertyModifyListener(nameProperty));
        
		// metadata combo input
		Label metadataLabel = new Label(propertiesComposite, SWT.NONE);
        metadataLabel.setText(SimpleLookupTablePage.metadataLabel.toString());
        metadataLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        // A non-shared table picks from a read-only combo of graph metadata. A shared table uses a
        // free-text location with a browse button.
        if (!shared) {
            metadataWidget = new Combo(propertiesComposite, SWT.READ_ONLY);
            // Filled without the no-metadata entry, which the direct index mapping in
            // PropertyModifyListener relies on.
            fillMetadataCombo();
	        ((Combo)metadataWidget).addModifyListener(new PropertyModifyListener(metadataProperty));
	        if (getProperties().containsKey(AbstractLookupTable.METADATA_PROPERTY)) {
	        	String metadataId = getProperties().getProperty(AbstractLookupTable.METADATA_PROPERTY);
	        	((Combo)metadataWidget).select(graph.getMetadata().indexOf(graph.getMetadata(metadataId)));
	        }
        } else {
        	Composite metadataComposite = new Composite(propertiesComposite, SWT.None);
        	GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        	metadataComposite.setLayoutData(gd);
        	gl = new GridLayout();
        	gl.numColumns = 2;
        	metadataComposite.setLayout(gl);
        	
        	metadataWidget = new Text(metadataComposite, SWT.SINGLE | SWT.BORDER);
        	((Text)metadataWidget).addModifyListener(new PropertyModifyListener(metadataProperty));
        	if (getProperties().getProperty(metadataProperty) != null) {
                // The stored value is wrapped as an ExString bound to the graph before it is
                // shown.
                ExString metadataUrl = new ExString(getProperties().getProperty(metadataProperty),graph);
        		((Text)metadataWidget).setText(metadataUrl.toString());
        	}
    		Button browseButton = new Button(metadataComposite, SWT.PUSH);
    		browseButton.setText(LookupDataPanel.BROWSE_BUTTON_TEXT.toString());
    		browseButton.addSelectionListener(new SelectionAdapter() {
    			@Override
    			public void widgetSelected(SelectionEvent e) {
    				URLDialog dialog = new URLDialog(getShell());
    				URLDialogConfiguration conf = new URLDialogConfiguration(graph);
    				// When the graph's project container is not the workspace root, the dialog
    				// gets the project URL as the base for relative paths.
    				if (graph.getResourceLoader().getProjectContainer() != ResourcesPlugin.getWorkspace().getRoot()) {
    					conf.setRelativePath(FileUtils.convertUrlToString(graph.getProjectURL()));
    				}
    				dialog.setConfiguration(conf);
    				dialog.setInputData(((Text)metadataWidget).getText());
    				// Cancelling leaves the text unchanged. Otherwise the new text passes through
    				// the property listener, which stores it and revalidates.
    				if (dialog.open() == Dialog.CANCEL) {
    					return;
    				}
    				((Text)metadataWidget).setText(dialog.getResult());
    			}
    		});
        }
        // Applies to whichever widget the branch above created, combo or text.
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        metadataWidget.setLayoutData(gd);
        
        // only for the Flexibility :)
        SashForm allPropComposite = new SashForm(propertiesComposite, SWT.NONE);
        allPropComposite.setSashWidth(10);
        gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd.horizontalSpan = 2;
        allPropComposite.setLayoutData(gd);
        gl = new GridLayout();
        gl.numColumns = 2;
        allPropComposite.setLayout(gl);
        
        Group defComposite = new Group(allPropComposite, SWT.NONE);
        defComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        buildKeyGroup(defComposite);
        
        Group advPropComposite = new Group(allPropComposite, SWT.NONE);
        advPropComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        buildAdvancedGroup(advPropComposite);
        
        // Splits the width between the key group and the advanced group: 40 and 60 for a
        // sashWeight of 40.
        allPropComposite.setWeights(new int[] {sashWeight, 100 - sashWeight});
    }

    private void buildAdvancedGroup(Group advPropGroup) {
    	GridLayout gl = new GridLayout();
        gl.numColumns = 2;
        gl.marginBottom = 10;
        gl.marginLeft = 10;
        gl.marginRight = 10;
        gl.marginTop = 10;
        advPropGroup.setLayout(gl);
        advPropGroup.setText(advancedPropertiesLabel.toString());
        
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd.horizontalSpan = 2;
		advPropGroup.setLayoutData(gd);
        
        // charset input
        Label label4 = new Label(advPropGroup,SWT.NONE);
        label4.setText(charsetLabel.toString());
        label4.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        charsetCombo = new Combo(advPropGroup, SWT.READ_ONLY);
    	gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
    	gd.widthHint = charsetWidthHint;
        charsetCombo.setLayoutData(gd);
        // The items are every charset name the JVM reports, in the map's key order.
        charsetCombo.setItems((String[])availableCharsets.keySet().toArray(new String[availableCharsets.size()]));
        charsetCombo.addModifyListener(new PropertyModifyListener(charsetProperty));
        // ISO-8859-1 is shown when no charset is stored.
        charsetCombo.setText(getProperties().getProperty(SimpleLookupTable.CHARSET_PROPERTY, "ISO-8859-1"));

        // initial size input
        Label label6 = new Label(advPropGroup, SWT.NONE);
        label6.setText(initialSizeLabel.toString());
        label6.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        initialSizeSpinner = new Spinner(advPropGroup, SWT.BORDER);
        gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        initialSizeSpinner.setLayoutData(gd);
        initialSizeSpinner.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// This listener stores the value without calling validate; initial size is not a
				// required key.
				getProperties().setProperty(initialSizeProperty, String.valueOf(initialSizeSpinner.getSelection()));
			}
        });
        // Limits the spinner to 0..10000, with page steps of 128.
        initialSizeSpinner.setMaximum(maxInitialSize);
        initialSizeSpinner.setPageIncrement(pageIncrement);
        // A stored value that is not a valid int throws NumberFormatException while the controls
        // are built. When the value is unset, the library's default lookup capacity is used.
        initialSizeSpinner.setSelection(Integer.parseInt(getProperties().getProperty(initialSizeProperty, String.valueOf(Defaults.Lookup.LOOKUP_INITIAL_CAPACITY))));
        
        // key duplicates input
        Label label7 = new Label(advPropGroup, SWT.NONE);
        label7.setText(allowDuplicatesLabel.toString());
        label7.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        duplicatesButton = new Button(advPropGroup, SWT.CHECK);
        gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        duplicatesButton.setLayoutData(gd);
        duplicatesButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Stores "true" or "false" and does not revalidate.
				getProperties().setProperty(keyDuplicatesProperty, String.valueOf(((Button)e.getSource()).getSelection()));
			}
        });
        // An unset value, or anything other than "true" ignoring case, leaves the box unchecked.
        duplicatesButton.setSelection(Boolean.parseBoolean(getProperties().getProperty(keyDuplicatesProperty, "false")));
    }

    private void buildKeyGroup(Group defComposite) {
    	GridLayout gl = new GridLayout();
        gl.numColumns = 2;
        gl.marginBottom = 10;
        gl.marginLeft = 10;
        gl.marginRight = 10;
        gl.marginTop = 10;
        gl.marginHeight = 0;
        defComposite.setLayout(gl);
        defComposite.setText(keyLabel.toString());
        
        keyText = new Text(defComposite,SWT.SINGLE | SWT.BORDER);
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        keyText.setLayoutData(gd);
        // Attached before the initial text, so edits of the key, including the one from the key
        // editor, update the key property.
        keyText.addModifyListener(new PropertyModifyListener(keyProperty));
        keyText.setText(getProperties().getProperty(SimpleLookupTable.KEY_PROPERTY,""));
        
        keyButton = new Button(defComposite, SWT.NONE);
        keyButton.setText(editButtonText.toString());
        gd = new GridData(SWT.CENTER, SWT.CENTER, false, false);
        keyButton.setLayoutData(gd);
        keyButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                openKeyEditor();
            }
        });    	
	}

	private void openKeyEditor() {
		// The key editor needs resolved metadata to offer fields. Without metadata, a warning is
		// shown and nothing else happens.
		DataRecordMetadata metadata = getMetadata();
		if (metadata == null) {
			MessageDialog.openWarning(getShell(), ERROR_TITLE.toString(), nullMetadataMessage.toString());
			return;
		}
		KeyEditorDialog dialog = new KeyEditorDialog(getControl().getShell(), keyEditorTitle.toString(),keyText.getText(),
				metadata, null);
		dialog.create();
		ShellUtils.center(dialog.getShell());
		if (dialog.open() == Dialog.OK) {
			// On OK the key text is replaced, and its modify listener then stores the new key.
			keyText.setText(dialog.getValue());
		}
	}

	protected void validate() {
		DataRecordMetadata metadata = getMetadata();
		// The carriage-return rule applies only when metadata loads and the inline data property
		// is non-empty. In every other case, the base validate runs, which clears errors and loads
		// the metadata again.
		if (metadata != null && !StringUtils.isEmpty(properties.getProperty(dataProperty)) && metadata.containsCarriageReturnInDelimiters()) {
			setErrorMessage(carriageReturnMessage.toString());
			setPageComplete(false);
		} else {
			super.validate();
		}
	}
	
    @Override
    public TextResource getSelectButtonText() {
        return GraphEditor.getResources().createText("LookupTablePage.simpleLookupButton", "Simple lookup");
    }
    
    public int getPriority() {
        return 10;
    }
    
}
