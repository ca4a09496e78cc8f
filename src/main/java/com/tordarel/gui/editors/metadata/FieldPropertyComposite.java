/*
 * Edits the properties of the field or fields picked elsewhere in the editor. A header row shows
 * the field name or a multiple-selection notice, a property sheet pane lists the field's
 * properties through FieldPropertySourceProvider, and a toolbar adds or removes custom properties.
 * Edits are sent as SetPropertyCommand objects through the shared CommandStack, and the pane is
 * refreshed after each one. setSelection drives the rest: it moves the name listener to the new
 * field, rebuilds the header, passes the selection to the pane and recomputes which buttons are
 * enabled. Button states are also recomputed on every selection change inside the pane.
 */
package com.tordarel.gui.editors.metadata;

import com.tordarel.gui.SetPropertyCommand;
import com.tordarel.gui.editors.metadata.type.DefaultFieldType;
import com.tordarel.gui.editors.metadata.type.FieldType;
import com.tordarel.gui.editors.metadata.type.TypeRegistry;
import com.tordarel.gui.editors.metadata.type.attribute.BaseAttribute;
import com.tordarel.gui.editors.metadata.type.attribute.MetadataAttribute;
import com.tordarel.gui.jface.ExtPropertyViewer;
import com.tordarel.gui.jface.PropertySheetBase;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.ColorRegistry;
import com.tordarel.gui.utils.IconRegistry;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.views.properties.PropertySheetEntry;
import org.eclipse.ui.views.properties.PropertySheetSorter;
import org.aldetec.util.string.StringUtils;

public class FieldPropertyComposite extends Composite {

    /**
     * First element of the current selection; null when nothing is selected.
     */
    private FieldMetadata currentField;
    /**
     * Kept so refresh can replay it and so updateButtonStates can check how many fields are
     * selected.
     */
    private IStructuredSelection selection;
    private PropertySheetPane propertyPane;
    private CommandStack commandStack;
    private Font boldFont;
    private FieldErrorMap errors;
    /**
     * A single instance, so the same object can be removed from a field it was added to earlier.
     */
    private PropertyChangeListener listener = new MetadataNameListener();
    private Composite detailsComposite;
    private ToolItem addItem;
    private ToolItem removeItem;
    /**
     * Kept so setPaneVisible can switch its error display later.
     */
    private FieldPropertySourceProvider propertySource;

    /**
     * Create the composite.
     */
    public FieldPropertyComposite(Composite parent, CommandStack commandStack, FieldErrorMap errors) {
        super(parent, SWT.NONE);

        // The font comes from the JFace font registry, which owns it, so this class does not
        // dispose it.
        boldFont = JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
        this.commandStack = commandStack;
        this.errors = errors;
        GridLayout gl_parent = new GridLayout();
        gl_parent.numColumns = 1;
        setLayout(gl_parent);

        createControls();

        pack();
    }

    public PropertySheetBase getPropertyPane() {
    	return propertyPane;
    }
    
	/**
	 * Refreshes property sheet.
	 */
	public void refreshPane() {
		propertyPane.refresh();
    }

	/**
	 * Toggles whether the property source shows errors, then refreshes so the pane reads its
	 * entries again.
	 */
	public void setPaneVisible(boolean show) {
		propertySource.setShowErrors(show);
		refreshPane();
	}
	
	/**
     * Creates controls.
     */
    private void createControls() {
    	detailsComposite = new Composite(this, SWT.NONE);
        detailsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.marginWidth = 0;
        layout.horizontalSpacing=0;
        detailsComposite.setLayout(layout);
        // Builds the header with an empty name, so the "Field:" row exists before any selection
        // arrives.
        showFieldName("");
        
        Composite borderComposite = new Composite(this, SWT.BORDER);
        borderComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        layout = new GridLayout();
        layout.numColumns = 1;
        borderComposite.setLayout(layout);
        
        propertyPane = new PropertySheetPane();
        propertyPane.createControl(borderComposite);
        
		// Uses the same command stack and error map as this composite, so edits made in the sheet
		// and edits made from the toolbar share one undo history.
		propertySource = new FieldPropertySourceProvider(commandStack, errors);
        propertyPane.setPropertySourceProvider(propertySource);
        propertyPane.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // The remove button depends on which entry is selected in the pane, so its state is
        // recomputed on each change.
        propertyPane.getViewer().addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				updateButtonStates();
			}
		});
        
        // buttons for manipulating custom properties
        ToolBar toolbar = new ToolBar(this, SWT.FLAT);
        toolbar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        
        addItem = new ToolItem(toolbar, SWT.PUSH);
        addItem.setImage(IconRegistry.getImage("icons/addField.gif"));
        addItem.setToolTipText("Add custom property");
        addItem.setEnabled(true);
        addItem.addSelectionListener(new SelectionAdapter() { 
            public void widgetSelected(SelectionEvent e) {
            	if (currentField == null) {
                    return;
                }
            	
            	ExString typeProp = currentField.getType();
            	// A custom property can only be added when the field has a type, because the type
            	// decides which names are already taken.
            	if (typeProp == null || typeProp.isNull()) {
            		return;
            	}
            	
                String type = typeProp.getValue();
            	FieldType typeDescriptor = TypeRegistry.getFieldType(type);
            	// Unknown types use the default type, as the property sheet does.
            	if (typeDescriptor == null) {
            		typeDescriptor = new DefaultFieldType(currentField);
            	}
            	
            	// Names of the type's attributes; the dialog rejects these, e.g. if the type
            	// defines an attribute "x", typing "x" shows "Name is already used".
            	Set<String> usedNames = new HashSet<String>();
            	
            	if (typeDescriptor != null) {
                    MetadataAttribute[] attributes = typeDescriptor.getAttributes(currentField);
                    for (MetadataAttribute attribute : attributes) {
                    	usedNames.add(attribute.getName());
                    }
            	}
            	
            	CustomPropertyDialog dialog = new CustomPropertyDialog(getShell());
            	dialog.setUsedNames(usedNames);
                // The dialog is modal, so this blocks until it closes; name and value are only
                // read when OK was pressed.
                if (dialog.open() == Dialog.OK) {
                    String name = dialog.getName();
                    String value = dialog.getValue();
                    
                    // Going through CommandStack.execute runs the command and records it on the
                    // stack, so the addition can be undone.
                    FieldPropertyComposite.this.commandStack.execute(new SetPropertyCommand(currentField, name, value));
        			refreshPane();
        			
        			// select the new entry
        			selectLastItem();
                }
            }
            
            // select last entry in property list
            private void selectLastItem() {
            	// Selects the last top-level tree item, relying on the new entry appearing there
            	// after the refresh.
            	ExtPropertyViewer extPropertyViewer = propertyPane.getViewer();
            	TreeViewer viewer = extPropertyViewer.getTreeViewer();
            	Tree tree = viewer.getTree();
				tree.setSelection(tree.getItem(tree.getItemCount()-1));
			}
        });
        
        removeItem = new ToolItem(toolbar, SWT.PUSH);
        removeItem.setImage(IconRegistry.getImage("icons/removeField.gif"));
        removeItem.setToolTipText("Remove custom property");
        removeItem.setEnabled(true);
        removeItem.addSelectionListener(new SelectionAdapter() { 
            public void widgetSelected(SelectionEvent e) {
            	
            	// get selected property
            	IStructuredSelection sel = (IStructuredSelection)propertyPane.getViewer().getSelection();
                if (sel == null || sel.isEmpty()) {
                    return;
                }

                PropertySheetEntry entry = (PropertySheetEntry) sel.getFirstElement();
                // The entry's display name is used as the property name, and a null value is sent
                // for it.
                String name = entry.getDisplayName();
                
                // assign null to the selected property
                FieldPropertyComposite.this.commandStack.execute(new SetPropertyCommand(currentField, name, null));
                refreshPane();
            }
        });
        
        // Nothing is selected yet, so both buttons start disabled.
        updateButtonStates();
        
    }

    /**
     * Display selected field name.
     */
    private void showFieldName(String fieldName) {
        // Old header labels are disposed and new ones created; the layout call is needed because
        // the children were replaced.
        clearDetails();
        Label label = new Label(detailsComposite, SWT.NONE);
        label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        label.setText("Field: ");
        label.setFont(boldFont);
        Label nameLabel = new Label(detailsComposite, SWT.LEFT);
        nameLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        nameLabel.setText(fieldName);
        detailsComposite.layout();
    }

    /**
     * Display informative message when there are multiple fields selected.
     */
    private void showMultipleFieldsMessage() {
    	clearDetails();
        Label label = new Label(detailsComposite, SWT.LEFT | SWT.BORDER);
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        label.setBackground(ColorRegistry.getColorRegistry().get(ColorRegistry.HIGHLIGHT_COLOR_KEY));
        label.setText("Multiple fields selected");
        label.setFont(boldFont);
        detailsComposite.layout();
    }
    
    /**
	 * Remove all controls from details composite
	 */
	private void clearDetails() {
		// Disposes every header control so the next show method starts from an empty row.
		Control[] children = detailsComposite.getChildren();
		for(Control child : children) {
			child.dispose();
		}
	}
	
    public void setSelection(IStructuredSelection selection ) {
        // The old field must lose the listener first, or its later changes would keep rewriting
        // the header for the new selection.
        if (currentField != null) {
            currentField.removePropertyChangeListener(listener);
        }
        // getFirstElement returns null for an empty selection, so currentField becomes null.
        FieldMetadata fieldMeta = (FieldMetadata)selection.getFirstElement();
        currentField = fieldMeta;
        this.selection = selection;
        if (selection.size() == 0) {
        	showFieldName("");
        }
        // The listener is attached only for a single field whose name object exists.
        if (selection.size() == 1 && currentField.getName() != null) {
            currentField.addPropertyChangeListener(listener);
            showFieldName(currentField.getName().getValue());
        }
        if (selection.size() > 1) {
        	showMultipleFieldsMessage();
        }
        // Redraw is suspended so the pane repaints once, after both the selection change and the
        // refresh.
        propertyPane.getControl().setRedraw(false);
        propertyPane.selectionChanged(null, selection);
        propertyPane.refresh();
        propertyPane.getControl().setRedraw(true);
        updateButtonStates();
    }
    
    public void detachListener() {
        if (currentField != null) {
            currentField.removePropertyChangeListener(listener);
        }
    }

    /**
     * Listens to changes of the current field to update the displayed field name.
     */
    private class MetadataNameListener implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
	        // Any property change on the field rebuilds the header, not only a change of its name.
	        if (currentField != null && currentField.getName() != null) {
	            showFieldName(currentField.getName().getValue());
	        } else {
	        	showFieldName("");
	        }
		}
    	
    }
    
    /**
     * Enables/disables buttons for adding/removing custom properties
     */
    private void updateButtonStates() {
    	// Both buttons start enabled and are then turned off rule by rule: with no field or with
    	// several fields both are off; remove needs a selected PropertySheetEntry in the "Custom"
    	// category; add needs a typed field. For example, one typed field with a Custom entry
    	// selected leaves both enabled.
    	addItem.setEnabled(true);
    	removeItem.setEnabled(true);
    	
    	if (currentField == null) {
    		addItem.setEnabled(false);
    		removeItem.setEnabled(false);
    	}
    	else if (selection.size() > 1) {
    		addItem.setEnabled(false);
    		removeItem.setEnabled(false);
    	} else {
    		ExtPropertyViewer viewer = propertyPane.getViewer();
    		IStructuredSelection viewerSelection = (IStructuredSelection)viewer.getSelection();
    		Object firstElement = viewerSelection.getFirstElement();
    		if (firstElement == null) {
    			removeItem.setEnabled(false);
    		} else if (!(firstElement instanceof PropertySheetEntry)) {
    			removeItem.setEnabled(false);
    		} else {
    			PropertySheetEntry entry = (PropertySheetEntry)firstElement;
    			if (!entry.getCategory().equals("Custom")) {
    				removeItem.setEnabled(false);
    			}
    		}
    	}
    	
    	if (currentField != null) {
    		ExString typeProp = currentField.getType();
    		if (typeProp == null || typeProp.isNull()) {
    			addItem.setEnabled(false);
    		}
    	}
    }

    /**
     * Replays the stored selection, which moves the listener back onto the field, rebuilds the
     * header and reloads the pane.
     */
    public void refresh() {
    	if (selection != null) {
    		setSelection(selection);
    	}
    }
    
    /**
     * Property sheet pane used by this composite.
     */
    private final static class PropertySheetPane extends PropertySheetBase {
    	public PropertySheetPane() {
    	}
		
    	/**
    	 * Orders categories by BaseAttribute.CATEGORY_ORDER, unknown categories last.
    	 */
    	private static class CategoryOrderSorter extends PropertySheetSorter {
    		
    		@SuppressWarnings("unchecked")
			@Override
    		public int compareCategories(String categoryA, String categoryB) {
    			// Position in BaseAttribute.CATEGORY_ORDER decides the order; e.g. with the order
    			// [A, B], compareCategories("B", "Z") returns -1 because "Z" is unlisted and goes
    			// last.
    			List<String> order = Arrays.asList(BaseAttribute.CATEGORY_ORDER);
    			
    			int indexA = order.indexOf(categoryA);
    			int indexB = order.indexOf(categoryB);

    			// Two unlisted categories fall back to the base sorter's ordering.
    			if (indexA == -1 && indexB == -1) {
    				// none found in order list
    				// delegate to super implementation
    				return super.compareCategories(categoryA, categoryB);
    			}
    			
    			if (indexA == -1) {
    				// categoryA is not in the list - sort last
    				return 1;
    			}
    			
    			if (indexB == -1) {
    				// categoryB is not in the list - sort last
    				return -1;
    			}

    			// compare indexes according to the list order
    			return new Integer(indexA).compareTo(indexB);
    		}

        }
    }
    
    /**
     * Dialog for newly created custom property name and value.
     * 
     */
    private static class CustomPropertyDialog extends TitleAreaDialog {
    	private static final int INITIAL_WIDTH = 350;
		private static final int INITIAL_HEIGHT = 250;
		
		private Set<String> usedNames;

		private Text nameText;
		private Text valueText;
		
		private String name;
		private String value;
		
		public CustomPropertyDialog(Shell parentShell) {
			super(parentShell);
			// PRIMARY_MODAL blocks input to the parent shell while the dialog is open.
			setShellStyle(SWT.SHELL_TRIM | SWT.PRIMARY_MODAL);
		}
		
		@Override
        protected Point getInitialSize() {
            return new Point(INITIAL_WIDTH, INITIAL_HEIGHT);
        }
		
		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			// The OK button exists only after this call, so input is validated again here to set
			// its initial enabled state.
			super.createButtonsForButtonBar(parent);
			validateInput();
		}

		/**
		 * OK is enabled only while there is no error message.
		 */
		@Override
		public void setErrorMessage(String newErrorMessage) {
			// Before the buttons are created getButton returns null, so only the message is set at
			// that point.
			super.setErrorMessage(newErrorMessage);
			Button okButton = getButton(IDialogConstants.OK_ID);
			if (okButton != null) {
				okButton.setEnabled(newErrorMessage == null);
			}
		}

		@Override
		protected void okPressed() {
			// The texts are copied here because the widgets are disposed after the dialog closes;
			// getName and getValue stay null if the dialog was cancelled.
			name = nameText.getText();
			value = valueText.getText();
			super.okPressed();
		}
		
		/**
		 * @param names Names in use. Specified name must not be any of the specified names.
		 */
		public void setUsedNames(Set<String> names) {
			if (names == null) {
				throw new IllegalArgumentException("names are null");
			}
			usedNames = names;
		}
		
		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}

		@Override
        protected Control createDialogArea(Composite parent) {
            getShell().setText("Custom property");
            setTitle("Set property name and value");
            
            Composite composite = (Composite) super.createDialogArea(parent);

            Composite subComposite = new Composite(composite, SWT.NONE);
            subComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            GridLayout layout = new GridLayout();
            layout.numColumns = 2;
            subComposite.setLayout(layout);
            
            Label label = new Label(subComposite, SWT.NONE);
            label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
            label.setText("Name:");
            
            nameText = new Text(subComposite, SWT.BORDER);
            nameText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
            // Validation runs on every change to either text, so the message and the OK button
            // track the input as it is typed.
            nameText.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					validateInput();
				}
            });
            
            label = new Label(subComposite, SWT.NONE);
            label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
            label.setText("Value:");

            valueText = new Text(subComposite, SWT.BORDER);
            valueText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
            valueText.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					validateInput();
				}
            });
            
            validateInput();
            
            return composite;
        }

		/**
		 * Checks run in a fixed order and the first failure's message is shown: blank name, name
		 * already used (an exact match), invalid characters, blank value. For example, a used name
		 * with a blank value reports only "Name is already used".
		 */
		private void validateInput() {
			String name = nameText.getText();
			
			if (StringUtils.isBlank(name)) {
				setErrorMessage("Name must be set");
				return;
			}
			
			if (usedNames.contains(name)) {
				setErrorMessage("Name is already used");
				return;
			}
			
			if (!StringUtils.isValidObjectName(name)) {
				setErrorMessage("Name contains invalid characters");
				return;
			}

			String value = valueText.getText();
			
			if (StringUtils.isBlank(value)) {
				setErrorMessage("Value must be set");
				return;
			}

			setErrorMessage(null);
		}
    }

}
