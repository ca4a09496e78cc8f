package com.tordarel.gui.editors.transform.model;

import com.tordarel.gui.model.GraphSequence;

/**
 * Encapsulates an instance of {@link GraphSequence} in visual transformation mapping model.
 * 
 * 
 */
public class SequenceTE {

	/**
	 * String prefix representing sequence in Clover transformation source code.
	 */
	public static final java.lang.String SEQUENCE_PREFIX = "${seq.";

	/**
	 * String prefix representing sequence function in CTL transformation source code.
	 */
	public static final java.lang.String CTL_SEQUENCE_PREFIX = "sequence(";

	/**
	 * Closing brace for resources in Clover transformation source code.
	 */
	public static final java.lang.String CLOSE_BRACE = "}";

	/**
	 * Suffix of the sequence function call in CTL transformation source code.
	 */
	public static final java.lang.String CTL_NEXT_SUFFIX = ").next";

	/**
	 * Wrapped instance of sequence.
	 */
	private GraphSequence sequence;
	private TransformEditorConfiguration configuration;

	/**
	 * Creates new instance encapsulating given <code>sequence</code>.
	 * 
	 * @param sequence
	 *            Sequence to wrap.
	 */
	public SequenceTE(GraphSequence sequence, TransformEditorConfiguration conf) {
		this.sequence = sequence;
		configuration = conf;
	}

	public GraphSequence getSequence() {
		return sequence;
	}

	public java.lang.String getName() {
		return sequence.getName().toString();
	}

	public java.lang.String getId() {
		return sequence.getId();
	}

	@Override
	public java.lang.String toString() {
		// New CTL refers to sequences by name with a call, e.g. "sequence(s).next()"; older CTL
		// and non-CTL code use the id.
		if (configuration.isCTL()) {
			if (configuration.isNewCTL()) {
				return CTL_SEQUENCE_PREFIX + getName() + CTL_NEXT_SUFFIX + "()";
			} else {
				return CTL_SEQUENCE_PREFIX + getId() + CTL_NEXT_SUFFIX;
			}
		} else {
			return SEQUENCE_PREFIX + getId() + CLOSE_BRACE;
		}
	}
}
