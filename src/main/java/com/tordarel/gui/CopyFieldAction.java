/*
 * Copies the selected metadata fields into the shared field clipboard. The action is enabled only
 * when something is selected, every selected field belongs to the same record, and
 * MetadataUtils.isTopLevelField does not match the selection.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.metadata.FieldContentsHolder;
import com.tordarel.gui.editors.metadata.MetadataFieldsPanel;
import com.tordarel.gui.editors.metadata.MetadataUtils;
import com.tordarel.gui.model.FieldMetadata;

import java.util.Arrays;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Action for copying selected fields into the field clipboard.
 */
public class CopyFieldAction extends MetadataAction {
	
	public CopyFieldAction(MetadataFieldsPanel metadataViewer, FieldContentsHolder fieldClipboard, CommandStack commandStack, TreeColumn indexColumn) {
		super(metadataViewer, fieldClipboard, commandStack, indexColumn);
	}
	
	/**
	 * Each check rejects early, so the cheap empty test runs before the MetadataUtils checks.
	 */
	@Override
	public boolean isEnabled() {
		IStructuredSelection selection = getSelection();
		if (selection.isEmpty()) {
			return false;
		}
		if (! MetadataUtils.isSameRecord(selection)) {
			return false;
		}
		if (MetadataUtils.isTopLevelField(selection)) {
			return false;
		}
		return true;
	}
	
	@Override
	public void run() {
		FieldMetadata[] selectedFields = getSelectedFields();
		// The clipboard gets copies rather than the selected fields, so later edits to the table
		// leave the clipboard contents unchanged.
		FieldMetadata[] copies = MetadataUtils.createCopy(selectedFields);
		fieldClipboard.setContents(Arrays.asList(copies));
	}
	
}
