package com.tordarel.gui;

import com.tordarel.gui.editors.metadata.MetadataFieldsPanel;
import com.tordarel.gui.editors.metadata.MetadataUtils;
import com.tordarel.gui.model.FieldMetadata;

import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Removes the selected fields through the command stack, so the removal can be undone.
 */
public class RemoveFieldAction extends AbstractFieldAction {

	public RemoveFieldAction(MetadataFieldsPanel metadataViewer, CommandStack commandStack, TreeColumn indexColumn) {
		super(metadataViewer, commandStack, indexColumn);
	}

	@Override
	public boolean isEnabled() {
		return isFieldActionEnabled();
	}

	@Override
	public void run() {
		FieldMetadata[] selectedFields = getSelectedFields();
		// With no selected fields nothing is removed.
		if (selectedFields == null) {
			return;
		}
		// DeleteFieldsCommand needs the fields in the order of their parent list.
		Arrays.sort(selectedFields, Comparator.comparingInt(MetadataUtils::getFieldIndex));
		// Run through the command stack so the deletion can be undone.
		commandStack.execute(new DeleteFieldsCommand(selectedFields));
		// Refreshed after the command so the tree no longer shows the removed fields.
		metadataViewer.getViewer().refresh();
	}

}
