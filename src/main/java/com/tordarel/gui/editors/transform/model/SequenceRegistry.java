package com.tordarel.gui.editors.transform.model;

import com.tordarel.gui.model.GraphSequence;

import java.util.ArrayList;
import java.util.List;

/**
 * Management entity for sequence elements.
 * 
 */
public class SequenceRegistry {

	/** List with all sequence elements used in the model */
	private List<SequenceTE> sequences;
	
	private TransformEditorConfiguration configuration;
	
	public SequenceRegistry(TransformEditorConfiguration conf) {
		sequences = new ArrayList<SequenceTE>();
		configuration = conf;
		// Only GraphSequence entries become sequence elements. Others are skipped.
		for (Object sequence: conf.getGraph().getSequences()) {
			if (sequence instanceof GraphSequence) {
				sequences.add(new SequenceTE((GraphSequence) sequence, conf));
			}
		}
	}

	/**
	 * Returns the list of all sequence elements.
	 * 
	 * @return list of all sequence elements
	 */
	public SequenceTE[] getSequenceArray() {
		return sequences.toArray(new SequenceTE[0]);
	}
	
	/**
	 * Finds sequence element by its ID.
	 * @param name sequence reference
	 * @return Sequence element with specified ID
	 */
	public SequenceTE findSequenceByName(String name) {
		// The reference is reduced to its ID, then compared to each sequence ID. Returns null if
		// nothing matches.
		String key = extractSequenceId(name);
		for (SequenceTE seq: sequences) {
			if (seq.getId().equals(key)) {
				return seq;
			}
		}
		return null;
	}

	/**
	 * Finds sequence element by its name.
	 * @param name sequence reference
	 * @return Sequence element with specified name
	 */
	public SequenceTE findSequenceByLabel(String name) {
		// Same reference form as findSequenceByName, but compared to sequence names.
		String key = extractSequenceId(name);
		for (SequenceTE seq: sequences) {
			if (seq.getName().equals(key)) {
				return seq;
			}
		}
		return null;
	}

	private String extractSequenceId(String reference) {
		if (configuration.isCTL()) {
			// The reference must contain its start and end markers. CTL references look like
			// "sequence(ID).next", others like "${seq.ID}", and both yield "ID".
			return reference.substring("sequence(".length(), reference.indexOf(").next"));
		} else {
			return reference.substring("${seq.".length(), reference.indexOf("}"));
		}
	}

}
