package com.tordarel.gui.editors.metadata;

/**
 * Message holder for messages in the details list of metadata wizards.
 */
public class MessageHolder {
	
	/**
	 * Message in the details list.
	 */
	private String message;

	/**
	 * The text is kept as given, including null; toString returns it unchanged so list widgets
	 * show the raw message.
	 */
	public MessageHolder(String message) {
		super();
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
	
	@Override
	public String toString() {
		return getMessage();
	}
	
}
