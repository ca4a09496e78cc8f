// Stand-in for the engine's MappingError: a problem the mapping validator found on a node property; errors sort before warnings.
package org.aldetec.component.tree.writer.util;

import org.aldetec.exception.ConfigurationStatus.Severity;

public class MappingError implements Comparable<MappingError> {

	private final String message;
	private final Severity severity;

	public MappingError(String message, Severity severity) {
		this.message = message;
		this.severity = severity;
	}

	public String getMessage() {
		return message;
	}

	public Severity getSeverity() {
		return severity;
	}

	@Override
	public int compareTo(MappingError o) {
		int c = severity.compareTo(o.severity);
		return c != 0 ? c : message.compareTo(o.message);
	}

	@Override
	public String toString() {
		return message;
	}
}
