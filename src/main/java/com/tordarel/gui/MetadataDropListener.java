/*
 * Turns a dropped record or field metadata selection into a port reference that replaces the
 * viewer's selected text. A record becomes $n.* and a field becomes $n.name, where n is the index
 * of the record in the input port list, found by identity. The caret is then placed right after
 * the inserted text.
 */
package com.tordarel.gui;

import java.util.List;

import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Point;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * Drop listener which handles drop of record or field metadata
 * into a text viewer by inserting a port reference.
 * 
 */
public class MetadataDropListener extends DropTargetAdapter {

	private List<DataRecordMetadata> inputPorts;
	private TextViewer viewer;

	public MetadataDropListener(TextViewer textViewer, List<DataRecordMetadata> inputPorts) {
		super();
		this.inputPorts = inputPorts;
		this.viewer = textViewer;
	}

	@Override
	public void drop(DropTargetEvent event) {
		// A drop with no data is refused.
		if (event.data == null) {
			event.detail = DND.DROP_NONE;
			return;
		}

		insertReference(viewer, event.data);
	}

	/**
	 * Only the first element of the dropped selection is used; any other element type leaves the
	 * document unchanged.
	 */
	private void insertReference(TextViewer viewer, Object data) {
		IStructuredSelection selection = (IStructuredSelection) data;

		String value = viewer.getDocument().get();
		Point range = viewer.getSelectedRange();

		StringBuilder builder = new StringBuilder();

		if (selection.getFirstElement() instanceof DataRecordMetadata) {
			DataRecordMetadata record = (DataRecordMetadata) selection.getFirstElement();
			builder.append('$').append(getPortIndex(record)).append(".*");
		} else if (selection.getFirstElement() instanceof DataFieldMetadata) {
			DataFieldMetadata field = (DataFieldMetadata) selection.getFirstElement();
			builder.append('$').append(getPortIndex(field.getDataRecordMetadata())).append('.');
			builder.append(field.getName());
		} else {
			return;
		}

		String textToAdd = builder.toString();

		// Rebuilds the whole document. For example, with text "ab cd", range x=3 and y=2, dropping
		// field f of port 1 gives "ab $1.f".
		viewer.getDocument().set(
				value.substring(0, range.x) + textToAdd + value.substring(range.x + range.y));
		viewer.getTextWidget().setFocus();
		viewer.getTextWidget().setCaretOffset(range.x + textToAdd.length());
	}

	/**
	 * Returns -1 when the record is not one of the listed port instances, which produces a $-1
	 * reference.
	 */
	private int getPortIndex(DataRecordMetadata dataRecord) {
		for (int portNumber = 0; portNumber < inputPorts.size(); portNumber++) {
			if (inputPorts.get(portNumber) == dataRecord) {
				return portNumber;
			}
		}

		return -1;
	}
}
