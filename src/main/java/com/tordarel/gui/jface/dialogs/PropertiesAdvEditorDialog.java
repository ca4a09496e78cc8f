/*
 * Edits a properties text in a dialog: the initial text is parsed into ExProperties, shown in a
 * PropertiesViewer, and on OK the edited model is written back as text for getValue, while the
 * Cancel button makes getValue return null. When record metadata is given, a field tree appears at
 * the left; selected fields can be dragged as text or pushed with the arrow button into the value
 * of the selected properties, as space-separated references each prefixed with "$". Labels and
 * fixed keys are read while the dialog area is built, so their setters must be called before the
 * dialog opens.
 */
package com.tordarel.gui.jface.dialogs;

import com.tordarel.gui.jface.FieldListViewer;
import com.tordarel.gui.jface.MetadataTreePanel;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.wizard.PropertiesViewer;
import com.tordarel.gui.wizard.PropertiesViewer.PropertiesModel;
import com.tordarel.gui.wizard.PropertiesViewer.Property;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.ExProperties;

public class PropertiesAdvEditorDialog extends TrayDialog {
	protected static final String DND_EVENT_ID = "eventDNDfromLeft";
	TableViewer fieldViewer;
	ExProperties properties;
	PropertiesViewer propertiesEditor;
    
    private String dialogTitle;

    /**
     * Default captions for the field list and the properties table, replaceable by the setters
     * before the area is built.
     */
    private String leftListLabel=JFaceDialogsMessages.PropertiesAdvEditorDialog_fields_label.toString(); 
    private String rightListLabel=JFaceDialogsMessages.PropertiesAdvEditorDialog_properties_label.toString(); 
    /**
     * Holds the initial text until OK replaces it with the edited properties; the Cancel button
     * sets it to null.
     */
    private String value = null;
    private IInputValidator validator;
    private Button okButton;
    private FieldListViewer fieldListViewer;
	protected Label propertiesLabel;
	/**
	 * When non-null, shown through a separate fixed-properties model; read only while the dialog
	 * area is built.
	 */
	String[] fixedKeys;
	private Text valueText;
	/**
	 * Record whose fields are offered at the left; null hides the field list and arrow button,
	 * leaving only the properties table.
	 */
	protected DataRecordMetadata metadata;
	private Button navButton;

    /**
     * Creates an input dialog with OK and Cancel buttons. Note that the dialog
     * will have no visual representation (no widgets) until it is told to open.
     * <p>
     * Note that the <code>open</code> method blocks for input dialogs.
     * </p>
     * 
     * @param parentShell
     *            the parent shell, or <code>null</code> to create a top-level
     *            shell
     * @param dialogTitle
     *            the dialog title, or <code>null</code> if none
     * @param initialValue
     *            the initial input value, or <code>null</code> if none
     *            (equivalent to the empty string)
     * @param validator
     *            an input validator, or <code>null</code> if none
     */
    public PropertiesAdvEditorDialog(Shell parentShell,
            String dialogTitle, String initialValue, 
            DataRecordMetadata metadata, IInputValidator validator) {
        super(parentShell);
        this.dialogTitle = dialogTitle;
        this.value = initialValue;
        this.properties=new ExProperties();
        try {
            // On an IOException the properties stay empty and the dialog opens with no entries.
            properties.setProperties(value);
        } catch (IOException e) {
            //invalid value is set - properties remains empty
        }
        this.validator = validator;
        this.metadata = metadata;
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // OK leaves value alone here because JFace then calls okPressed, which writes the edited
        // properties into it; any other button clears it.
        if (buttonId == IDialogConstants.OK_ID) {
        } else {
            value = null;
        }
        super.buttonPressed(buttonId);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        if (dialogTitle != null) {
            shell.setText(dialogTitle);
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // create OK and Cancel buttons by default
        okButton = createButton(parent, IDialogConstants.OK_ID,
                IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID,
                IDialogConstants.CANCEL_LABEL, false);
        // JFace builds the dialog area before the button bar, so with metadata present
        // fieldListViewer already exists when it is focused and filled here.
        if(metadata!=null) {
	        fieldListViewer.getTree().setFocus();
	        fieldListViewer.setMetadata(Collections.singletonList(metadata));
        }
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // create composite
        Composite composite = (Composite) super.createDialogArea(parent);
        
        Composite innerComposite = new Composite(composite, SWT.NONE);
        innerComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout gl=new GridLayout();
        // Three columns hold the field list, the arrow button and the properties; without metadata
        // only the properties column is created.
        gl.numColumns=metadata!=null?3:1;
        gl.verticalSpacing=10;
        innerComposite.setLayout(gl);
        
        if(metadata!=null) {
        	Composite fieldComposite=new Composite(innerComposite, SWT.NONE);
        	GridData gd = new GridData(GridData.VERTICAL_ALIGN_FILL|GridData.FILL_VERTICAL);
        	// Keeps the field list at least 200 pixels wide when the dialog is resized.
        	gd.minimumWidth=200;
			fieldComposite.setLayoutData(gd);
			gl=new GridLayout();
			gl.numColumns=1;
			fieldComposite.setLayout(gl);
			
			Label fieldLabel = new Label(fieldComposite, SWT.NONE);
	        fieldLabel.setText(leftListLabel);
	        
	        fieldListViewer = new FieldListViewer(4, true);
	        // Draws every field in the default dialog font.
	        fieldListViewer.setVisualsProvider(new MetadataTreePanel.NullMetadataVisuals<DataRecordMetadata, DataFieldMetadata>() {
		        @Override
		        public Font getFieldFont(DataFieldMetadata fieldMetadata) {
		        	return JFaceResources.getFontRegistry().get(JFaceResources.DEFAULT_FONT);
		        }
	        });
			fieldListViewer.createControl(fieldComposite);
			fieldListViewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));

			//init DND
			final Transfer[] types = new Transfer[] { TextTransfer.getInstance() };
			final DragSource source = new DragSource(fieldListViewer.getTree(), DND.DROP_COPY | DND.DROP_MOVE);
			source.setTransfer(types);
			source.addDragListener(new DragSourceAdapter() {
				public void dragStart(DragSourceEvent event) {
					if (fieldListViewer.getSelectedFields(false).size() == 0) {//disallow invalid operation - case when group node is selected
						event.doit = false;
					}
				}

				public void dragSetData(DragSourceEvent event) {
					if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
						// Data is supplied only for the text transfer type.
						event.data = getSelectedFieldsText();
					}
				}
			});
        	
			Composite buttonComposite=new Composite(innerComposite, SWT.NONE);
			gl=new GridLayout();
			gl.numColumns=1;
			buttonComposite.setLayout(gl);
			
			navButton = new Button(buttonComposite, SWT.NONE);
			navButton.setImage(IconRegistry.getImage("icons/navRight.png"));
			navButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					addSelectedFields(e);
				}
			});
	        
        }
        
		Composite propertiesComposite=new Composite(innerComposite, SWT.NONE);
    	propertiesComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		gl=new GridLayout();
		gl.numColumns=1;
		propertiesComposite.setLayout(gl);
        
        propertiesLabel = new Label(propertiesComposite, SWT.NONE);
        propertiesLabel.setText(rightListLabel);

		// Fixed keys, when set, get their own model before the editable model built from the
		// parsed properties.
		propertiesEditor=new PropertiesViewer(propertiesComposite, null, properties, true);
        if(getFixedKeys()!=null){
        	propertiesEditor.setFixedPropertiesModel(new PropertiesModel(getFixedKeys()));
        }
        propertiesEditor.setPropertiesModel(new PropertiesModel(properties));
        propertiesEditor.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));

        // Applies the dialog font to the whole area built above.
        applyDialogFont(composite);
        return composite;
    }
    /**
	 * Add selected fields to the target area and refresh the target viewer.
	 * 
	 * @param e
	 *            event which invoked this method (can be null for DnD)
	 */
	protected void addSelectedFields(SelectionEvent e) {
		// get selected target node(s) to add fields to
		ISelection sel = propertiesEditor.getViewer().getSelection();
		// Without a structured, non-empty selection in the properties table only a warning is
		// shown, though the table is still refreshed.
		if (sel == null || !(sel instanceof StructuredSelection) || sel.isEmpty()) {
			MessageDialog.openWarning(getParentShell(), JFaceDialogsMessages.PropertiesAdvEditorDialog_warning_label.toString(), JFaceDialogsMessages.PropertiesAdvEditorDialog_no_property_selected_label.toString());
		} else {//add fields
			StructuredSelection sSel = (StructuredSelection) sel;
			Object[] props = sSel.toArray();

			// Each selected Property gets the same field text in its value column; other selected
			// objects are skipped.
			for (Object prop : props) {
				if (prop instanceof Property) {
					((Property)prop).setColumnText("value", getSelectedFieldsText());
				}
			}
		}
		//update viewers
		propertiesEditor.getViewer().refresh();
	}
	
	String getSelectedFieldsText(){
		// Only field nodes are returned, so a selected group node contributes nothing, the same
		// test dragStart uses.
		Collection<DataFieldMetadata> fields = fieldListViewer.getSelectedFields(false);
		StringBuilder sb=new StringBuilder();
		boolean first=true;
		for(DataFieldMetadata field : fields) {
			// Joins references with single spaces: selected fields a and b give $a $b, and an
			// empty selection gives an empty string.
			if(!first) sb.append(" ");
			first=false;
			sb.append("$").append(field.getName());
		}
		return sb.toString();
	}

    @Override
    protected void okPressed() {
    	try {
    		// Builds fresh properties from the table model and serializes them; on any exception
    		// the trace is printed, value keeps its previous text and the dialog still closes.
    		ExProperties properties2 = propertiesEditor.getPropertiesModel().fillProperties(null);
    		value=properties2.toString();
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
        
        super.okPressed();
    }

    /**
     * Returns the string typed into this input dialog.
     * 
     * @return the input string
     */
    public String getValue() {
        // Null after Cancel; after OK the serialized properties, or the previous text if
        // serializing failed.
        return value;
    }
    public String getLeftListLabel() {
		return leftListLabel;
	}

	public void setLeftListLabel(String leftListLabel) {
		this.leftListLabel = leftListLabel;
	}

	public String getRightListLabel() {
		return rightListLabel;
	}

	public void setRightListLabel(String rightListLabel) {
		this.rightListLabel = rightListLabel;
	}

	public String[] getFixedKeys() {
		return fixedKeys;
	}

	/**
	 * Takes effect only if called before the dialog area is created.
	 */
	public void setFixedKeys(String[] fixedKeys) {
		this.fixedKeys = fixedKeys;
	}
    
}
