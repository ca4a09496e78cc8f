// Stand-in for the engine's SequenceFactory: creates a sequence of a type by calling the constructor of its class.
package org.aldetec.data.sequence;

import org.aldetec.graph.TransformationGraph;

public class SequenceFactory {

	/** type: PRIMITIVE_SEQUENCE or SIMPLE_SEQUENCE. */
	public static Sequence createSequence(TransformationGraph graph, String type, Object[] args, Class<?>[] argTypes) {
		String className = "PRIMITIVE_SEQUENCE".equals(type) ? "org.aldetec.sequence.PrimitiveSequence"
				: "SIMPLE_SEQUENCE".equals(type) ? "org.aldetec.sequence.SimpleSequence" : type;
		try {
			return (Sequence) Class.forName(className).getConstructor(argTypes).newInstance(args);
		} catch (Exception e) {
			throw new IllegalArgumentException("Can't create sequence of type " + type + ": " + e, e);
		}
	}
}
