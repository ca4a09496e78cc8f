// Stand-in for the engine's ConfigurationProblem: one problem found by a configuration check.
package org.aldetec.exception;

public class ConfigurationProblem {
	private final String message;
	private final ConfigurationStatus.Severity severity;
	private final ConfigurationStatus.Priority priority;
	private String graphElementID, attributeName;
	private Exception causeException;

	public ConfigurationProblem(String message, ConfigurationStatus.Severity severity, String graphElementID, ConfigurationStatus.Priority priority) {
		this.message = message;
		this.severity = severity;
		this.graphElementID = graphElementID;
		this.priority = priority;
	}
	public String getMessage() { return message; }
	public ConfigurationStatus.Severity getSeverity() { return severity; }
	public ConfigurationStatus.Priority getPriority() { return priority; }
	public String getGraphElementID() { return graphElementID; }
	public String getAttributeName() { return attributeName; }
	public void setAttributeName(String attributeName) { this.attributeName = attributeName; }
	public Exception getCauseException() { return causeException; }
	public void setCauseException(Exception causeException) { this.causeException = causeException; }
}
