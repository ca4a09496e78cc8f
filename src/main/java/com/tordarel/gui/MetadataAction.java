package com.tordarel.gui;

import com.tordarel.gui.editors.metadata.FieldContentsHolder;
import com.tordarel.gui.editors.metadata.MetadataFieldsPanel;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Base for the clipboard actions of a metadata editor (copy, cut, paste), sharing one field
 * clipboard.
 */
public abstract class MetadataAction extends AbstractMetadataAction {

	protected FieldContentsHolder fieldClipboard;

	public MetadataAction(MetadataFieldsPanel metadataViewer, FieldContentsHolder fieldClipboard, CommandStack commandStack, TreeColumn indexColumn) {
		super(metadataViewer, commandStack, indexColumn);
		this.fieldClipboard = fieldClipboard;
	}

	/** Pushes the computed {@link #isEnabled()} into the cached state so listeners are notified. */
	public void updateEnablement() {
		// JFace fires the enablement event only when the value changes, so calling this often
		// costs little.
		setEnabled(isEnabled());
	}

}
