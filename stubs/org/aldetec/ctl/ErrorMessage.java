// Stand-in for the engine's CTL compiler message.
package org.aldetec.ctl;

public class ErrorMessage {

	public enum ErrorLevel {
		ERROR, WARN
	}

	private final ErrorLevel errorLevel;
	private final ErrorLocation location;
	private final String errorMessage, hint;

	public ErrorMessage(ErrorLevel errorLevel, ErrorLocation location, String errorMessage, String hint) {
		this.errorLevel = errorLevel;
		this.location = location;
		this.errorMessage = errorMessage;
		this.hint = hint;
	}

	public ErrorLevel getErrorLevel() {
		return errorLevel;
	}

	public ErrorLocation getLocation() {
		return location;
	}

	/** The location inside an imported file; messages here are never about imports. */
	public ErrorLocation getLocalLocation() {
		return location;
	}

	/** The imported file the message is about, null for the edited source. */
	public String getImportFileUrl() {
		return null;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getHint() {
		return hint;
	}

	@Override
	public String toString() {
		return errorLevel + ": " + errorMessage;
	}
}
