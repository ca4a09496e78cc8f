// Stand-in for the engine's EnvironmentVariablesUtils: parses environment variable assignments NAME="value" and NAME+="value".
package org.aldetec.util.exec;

import org.aldetec.util.string.StringUtils;

public class EnvironmentVariablesUtils {

	public enum AssignmentType {
		REPLACING, APPENDING
	}

	public static class EnvironmentVariable {
		public final String name, value;
		public final Boolean appending;

		public EnvironmentVariable(String name, String value, Boolean appending) {
			this.name = name;
			this.value = value;
			this.appending = appending;
		}
	}

	public static class ParsedAssignment {
		public String variableName, variableValue;
		public AssignmentType assignmentType;
	}

	/** "A+=\"x\"" gives A, x, APPENDING; "A=x" gives REPLACING; a bare name has no value and no type. */
	public static ParsedAssignment parseVariableAssignment(String assignment) {
		ParsedAssignment p = new ParsedAssignment();
		int eq = assignment.indexOf('=');
		if (eq < 0) {
			p.variableName = assignment.trim();
			return p;
		}
		boolean append = eq > 0 && assignment.charAt(eq - 1) == '+';
		p.variableName = assignment.substring(0, append ? eq - 1 : eq).trim();
		p.variableValue = StringUtils.unquote(assignment.substring(eq + 1).trim());
		p.assignmentType = append ? AssignmentType.APPENDING : AssignmentType.REPLACING;
		return p;
	}
}
