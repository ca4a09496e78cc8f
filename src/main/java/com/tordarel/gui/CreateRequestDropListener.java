/*
 * Drop target listener that hands dropped data to the editor: createTargetRequest builds a
 * TransferDropRequest and updateTargetRequest copies the current drop event's data into it.
 */
package com.tordarel.gui;

import com.tordarel.gui.graph.edit.TransferDropRequest;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.Request;
import org.eclipse.gef.dnd.AbstractTransferDropTargetListener;
import org.eclipse.swt.dnd.Transfer;

public class CreateRequestDropListener extends AbstractTransferDropTargetListener {

	public CreateRequestDropListener(EditPartViewer viewer, Transfer xfer) {
		super(viewer, xfer);
	}
	
	@Override
	protected Request createTargetRequest() {
		return new TransferDropRequest();
	}

	protected TransferDropRequest getCreateRequest() {
		// The cast holds because createTargetRequest always returns a TransferDropRequest.
		return (TransferDropRequest)getTargetRequest();
	}

	@Override
	protected void updateTargetRequest() {
		getCreateRequest().setData(getCurrentEvent().data);
	}
}
