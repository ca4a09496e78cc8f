/*
 * Cuts the selected metadata fields: copies go onto the shared field clipboard, the originals are
 * deleted through the command stack so the cut can be undone, and the viewer is refreshed.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.metadata.FieldContentsHolder;
import com.tordarel.gui.editors.metadata.MetadataFieldsPanel;
import com.tordarel.gui.editors.metadata.MetadataUtils;
import com.tordarel.gui.model.FieldMetadata;

import java.util.Arrays;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.widgets.TreeColumn;

public class CutFieldAction extends CopyFieldAction {
	
	public CutFieldAction(MetadataFieldsPanel metadataViewer, FieldContentsHolder fieldClipboard, CommandStack commandStack, TreeColumn indexColumn) {
		super(metadataViewer, fieldClipboard, commandStack, indexColumn);
	}

	@Override
	public void run() {
		FieldMetadata[] selectedFields = getSelectedFields();
		// The clipboard gets the result of createCopy, while the delete command below gets the
		// original selected objects.
		FieldMetadata[] copies = MetadataUtils.createCopy(selectedFields);
		fieldClipboard.setContents(Arrays.asList(copies));
		commandStack.execute(new DeleteFieldsCommand(selectedFields));
		// The refresh comes after execute so that the tree drops the removed fields.
		metadataViewer.getViewer().refresh();
	}
	
}
