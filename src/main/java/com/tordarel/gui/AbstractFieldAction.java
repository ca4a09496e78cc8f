package com.tordarel.gui;

import com.tordarel.gui.editors.metadata.MetadataFieldsPanel;
import com.tordarel.gui.editors.metadata.MetadataUtils;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Base for actions that operate on the selected metadata fields.
 */
public abstract class AbstractFieldAction extends AbstractMetadataAction {

	public AbstractFieldAction(MetadataFieldsPanel metadataViewer,
			CommandStack commandStack, TreeColumn indexColumn) {
		super(metadataViewer, commandStack, indexColumn);
	}

	/**
	 * Returns <code>true</code> if one or more metadata fields are selected for which
	 * this action can be performed and <code>false</code> otherwise.
	 */
	protected boolean isFieldActionEnabled() {
		// The checks run in order and any failure disables the action. It is enabled only for a
		// non-empty selection within one record that is not top level, has a modifiable type and
		// is not a singular field.
		IStructuredSelection selection = getSelection();
			
		// when nothing is selected action is disabled
		if (selection.isEmpty()) {
			return false;
		}
	
		// when different records are selected action is disabled
		if (!MetadataUtils.isSameRecord(selection)) {
			return false;
		}
		
		// when top level record is selected action is disabled
		if (MetadataUtils.isTopLevelField(selection)) {
			return false;
		}
	
		// when field type is not modifiable action is disabled
		if (!isFieldTypeModifiable()) {
			return false;
		}
		
		// when singular field is selected action is disabled
		if (MetadataUtils.isSingularField(selection)) {
			return false;
		}
		
		return true;
	}
}
