package com.tordarel.gui.graph.edit;

import org.eclipse.gef.Request;

/**
 * Request of a drop on the graph viewer; carries the raw transferred data to the edit part under the cursor.
 */
public class TransferDropRequest extends Request {

	/**
	 * Type given to every instance, so getType() always returns this string.
	 */
	public static final String REQ_TRANSFER_DROP = "transfer drop";

	private Object data;

	public TransferDropRequest() {
		super(REQ_TRANSFER_DROP);
	}

	public void setData(Object data) {
		// Stored as given; the drop target interprets it.
		this.data = data;
	}

	public Object getData() {
		return data;
	}
}
