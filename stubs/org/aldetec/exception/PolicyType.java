// Stand-in for the engine's PolicyType: the data policies for parse errors.
package org.aldetec.exception;

public enum PolicyType {
	STRICT, CONTROLLED, LENIENT;
}
