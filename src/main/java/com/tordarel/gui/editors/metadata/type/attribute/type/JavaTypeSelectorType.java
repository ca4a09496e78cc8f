/*
 * Lets the user pick a Java class or enum in the workbench type selection dialog and stores the
 * fully qualified name of the chosen type as a string. Subclasses can narrow or relabel the choice
 * by overriding the element kind, search scope and dialog title hooks. openDialogBox reads these
 * hooks each time the dialog opens.
 */
package com.tordarel.gui.editors.metadata.type.attribute.type;

import com.tordarel.gui.jface.viewers.EditableDialogCellEditor;

import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.search.IJavaSearchConstants;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.internal.ui.dialogs.FilteredTypesSelectionDialog;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;

public class JavaTypeSelectorType implements AttributeEditorType {

	@Override
	public CellEditor getCellEditor(Composite parent) {
		return new EditableDialogCellEditor(parent, String.class) {
			
			@Override
			protected Object openDialogBox(Control cellEditorWindow) {
				// The false flag asks for single selection, and progress is reported through the
				// workbench progress service.
				FilteredTypesSelectionDialog dialog = new FilteredTypesSelectionDialog(cellEditorWindow.getShell(), false, PlatformUI.getWorkbench().getProgressService(), getSearchScope(), getElementKind());

				dialog.setTitle(getDialogTitle());
				// A value comes back only when the dialog is confirmed and its first result is an
				// IType; a cancel or any other result returns null.
				if (dialog.open() == Dialog.OK) {
					if (dialog.getFirstResult() instanceof IType) {					
						IType type = (IType) dialog.getFirstResult();
						return type.getFullyQualifiedName();
					}
				}
				return null;
			}
			
		};
	}
	
	protected int getElementKind() {
		return IJavaSearchConstants.CLASS_AND_ENUM;
	}
	
	/**
	 * The value returned here goes straight into the dialog constructor, so subclasses return a
	 * scope to restrict the search.
	 */
	protected IJavaSearchScope getSearchScope() {
		return null;
	}
	
	protected String getDialogTitle() {
		return "Select Type";
	}
	
}
