package com.tordarel.gui;

import com.tordarel.gui.editors.metadata.FieldErrorMap;
import com.tordarel.gui.editors.metadata.FieldErrors;
import com.tordarel.gui.editors.metadata.FieldPropertyComposite;
import com.tordarel.gui.editors.metadata.MessageHolder;
import com.tordarel.gui.editors.metadata.type.DefaultFieldType;
import com.tordarel.gui.editors.metadata.type.FieldType;
import com.tordarel.gui.editors.metadata.type.TypeRegistry;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.primitive.ExString;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * This class is used as an editor for field type (datatype) cells of metadata editor outline.
 * It pops up a modal dialog for setting any field property. It uses a combo box to edit only
 * field type.
 * 
 */
public class FieldTypeCellEditor extends ComboCellEditor {

	/**
	 * Holds the state of editing one field
	 */
	private FieldErrorMap metadataChecker = new FieldErrorMap();

	/**
	 * This class wraps a {@link FieldPropertyComposite}. The wrapped composite is placed to the dialog
	 * window contents and displays all field properties. Services OK button press if
	 * all the properties are valid.
	 *
	 */
	private class FieldPropertiesDialog extends Dialog {
		
		/**
		 * Validates the field metadata. Displays a 
		 * modal dialog with an error message.
		 * @param property name of the changed property or null
		 * @return true when the field metadata are valid, false otherwise
		 */
		private boolean validateProperty(String property) {
			// validateField clears metadataChecker first, so the map holds only errors of
			// metadataCopy after this call.
			validateField(metadataCopy);
			boolean ok = metadataChecker.isEmpty();
			
			if (!ok) {
				Map<String, MessageHolder> attributeErrors = 
										metadataChecker.getErrors().get(metadataCopy).getAttributeErrors();
				
				// With no property, the first error found is shown; with a property, its error may
				// be absent and then showError shows nothing.
				MessageHolder error = property != null ? attributeErrors.get(property) : attributeErrors.values().iterator().next();
				showError(getShell(), error);
			}
			
			return ok;
		}
		
	    /**
	     * Converts OK button press event to validation process.
	     */
		@Override
		protected void okPressed() {
			// The dialog closes only when the copy has no errors, so an invalid field is never
			// returned.
			if (validateProperty(null)) {
				super.okPressed();
			}
		}

		/**
		 * Field copy that is being edited
		 */
		private FieldMetadata metadataCopy;
		
		/**
		 * Creates the field type dialog
		 * @param parentShell
		 */
		public FieldPropertiesDialog(Shell parentShell) {
			super(parentShell);
			// Edits go to a copy, so the cell value is not touched when the dialog is cancelled.
			metadataCopy = ((FieldMetadata)getValue()).createCopy();
			// override default modeless shell style with resizable modal behavior
			setShellStyle(getShellStyle() | SWT.RESIZE);
		}

		@Override
		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			newShell.setText("Field Properties");
		}
		
		/**
		 * Remember the dialog size
		 */
		@Override
		protected IDialogSettings getDialogBoundsSettings() {
			IDialogSettings settings = getSettings();
			// The section is keyed by the class name, so the stored size is shared by every
			// instance of this dialog.
			IDialogSettings section = settings.getSection(getClass().getCanonicalName());

			if (section == null) {
				section = settings.addNewSection(getClass().getCanonicalName());
			} 
			return section;
		}

		/**
		 * Reads the settings from the default section
		 * @return
		 */
		private IDialogSettings getSettings() {
			return GuiPlugin.getDefault().getDialogSettings();
		}
		
		/**
		 * Creates a {@link FieldPropertyComposite} which will serve
		 * for displaying and editing of field properties. <p>
		 * After adding the composite into the dialog, valid selection is set so the
		 * contents of the composite will become enabled
		 * @param parent
		 */
		@Override
		protected Control createDialogArea(Composite parent) {
			Composite mainComposite = (Composite) super.createDialogArea(parent);
			
			mainComposite.setLayout(new GridLayout(1, false));
			
			FieldPropertyComposite fieldViewer = new FieldPropertyComposite(mainComposite, new CommandStack(), metadataChecker);
			fieldViewer.setLayoutData(new GridData(SWT.FILL, SWT.FILL , true, true));

			// Validation runs once before the listener is added, so metadataChecker holds the
			// initial errors when the composite is shown.
			validateField(metadataCopy);
			metadataCopy.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
                public void propertyChange(PropertyChangeEvent evt) {
					// "confStatus" changes do not trigger validation or error dialogs.
					if (!evt.getPropertyName().equals("confStatus")) {
						validateProperty(evt.getPropertyName());
					}
                }
			});
			
			
			// create an IStructuredSelection which holds the field metadata that should be edited
			fieldViewer.setSelection(new IStructuredSelection() {
				@Override
                public boolean isEmpty() {
					return false;
				}
				@Override
                public Object getFirstElement() {
					return metadataCopy;
				}
				@Override
                @SuppressWarnings({ "unchecked", "rawtypes" })
                public Iterator iterator() {
					return toList().iterator();
				}
				@Override
                public int size() {
					return 1;
				}
				@Override
                public Object[] toArray() {
					return new Object[] { metadataCopy };
				}
				@Override
                @SuppressWarnings({ "unchecked", "rawtypes" })
                public List toList() {
					return Arrays.asList(new FieldMetadata[] { metadataCopy });
				}
			});
			
			return mainComposite;
		}
		
		public Object getResult() {
			// A second copy is returned, so later edits of metadataCopy cannot reach the result.
			return metadataCopy.createCopy();
		}
	}
		
	@Override
	protected Object openDialog(Control cellEditorWindow) {
		FieldPropertiesDialog dialog = new FieldPropertiesDialog(cellEditorWindow.getShell());
		int result = dialog.open();
		if (result == Dialog.OK) {
			return dialog.getResult();
		} else {
			return null;
		}
	}

	@Override
	protected Object toComboValue(Object compositeValue) {
		if (compositeValue instanceof FieldMetadata) {
			FieldMetadata fieldMetadata = (FieldMetadata) compositeValue;
			return fieldMetadata.getType().toString();
		} else {
			return null;
		}
	}

	@Override
	protected void mergeComboValue(Object compositeValue, Object comboValue) {
		if (comboValue instanceof String && compositeValue instanceof FieldMetadata) {
			FieldMetadata metadata = (FieldMetadata) compositeValue;
			ExString originalValue = metadata.getType();
			// The new type is set first so validation sees it, and is restored below if any error
			// is found.
			metadata.setType(new ExString((String)comboValue));
			validateField(metadata);
			if (!metadataChecker.isEmpty()) {
				Map<String, MessageHolder> attributeErrors = 
						metadataChecker.getErrors().get(metadata).getAttributeErrors();

				// Only the "type" error is shown, though the old type is restored on any error of
				// the field.
				MessageHolder error = attributeErrors.get("type");
				
				showError(getControl().getShell(), error);
				
				metadata.setType(originalValue);
			}
		}
	}
	
	/**
	 * Displays a modal dialog with the given error message
	 * @param parent
	 * @param error
	 */
	private void showError(final Shell parent, final MessageHolder error) {
		if (parent != null && error != null) {
			//an error occurred during the modify operation
			parent.getDisplay().asyncExec(new Runnable(){
				@Override
                public void run() {
					MessageDialog.openError(parent, "Error", error.getMessage());
				}
			});
		}
	}
	
	/**
	 * Validates the field name and type pair
	 * @param field
	 * @return
	 */
	private FieldErrors validateField(FieldMetadata field) {
		metadataChecker.clear();
		ExString typeProp = field.getType();
		FieldType typeDescriptor = null;
        //try to create a field type default descriptor
        if (typeProp != null) {
            String type = typeProp.getValue();
            typeDescriptor = TypeRegistry.getFieldType(type);
        }
        // A missing or unregistered type falls back to DefaultFieldType, so a descriptor is always
        // available.
        if (typeProp == null || typeDescriptor == null) {
        	typeDescriptor = new DefaultFieldType(field);
        }
        FieldErrors fieldError = typeDescriptor.getErrors(field);
        if (fieldError != null) {
        	metadataChecker.getErrors().put(field, fieldError);
        }
        
        return fieldError;
	}
}
