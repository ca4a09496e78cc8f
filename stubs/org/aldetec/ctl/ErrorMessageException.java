// Stand-in for the engine's exception carrying a CTL compiler message.
package org.aldetec.ctl;

public class ErrorMessageException extends Exception {

	private static final long serialVersionUID = 1L;
	private final ErrorMessage errorMessage;

	public ErrorMessageException(ErrorMessage errorMessage) {
		super(errorMessage.getErrorMessage());
		this.errorMessage = errorMessage;
	}

	public ErrorMessage getErrorMessage() {
		return errorMessage;
	}
}
