// Stand-in for the engine's Sequence: a named source of increasing numbers.
package org.aldetec.data.sequence;

public interface Sequence {

	String getName();

	long nextValueLong();

	default int nextValueInt() {
		return (int) nextValueLong();
	}
}
