// Stand-in for the engine's ConfigurationStatus: the problems found by a configuration check.
package org.aldetec.exception;

import java.util.LinkedList;

public class ConfigurationStatus extends LinkedList<ConfigurationProblem> {
	public enum Severity { ERROR, WARNING, INFO }
	public enum Priority { HIGH, NORMAL, LOW }
}
