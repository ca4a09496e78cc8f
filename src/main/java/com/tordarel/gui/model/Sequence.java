/*
 * Abstract model element for sequences. Subclasses supply a type name, a copy typed as Sequence,
 * and the matching org.aldetec.data.sequence.Sequence object.
 */
package com.tordarel.gui.model;

import com.tordarel.gui.model.descriptors.DescriptorBase;

import java.util.Map;

public abstract class Sequence extends ElementBase {

	private static final long SERIAL_VERSION = 1L;

	public Sequence(String id, DescriptorBase descriptor) {
		super(id, descriptor);
	}

	public Sequence(String id, DescriptorBase descriptor, Map properties) {
		super(id, descriptor, properties);
	}
	
	public abstract String getType();
	/**
	 * Narrows the return type of createCopy to Sequence.
	 */
	@Override
	public abstract Sequence createCopy();
	public abstract org.aldetec.data.sequence.Sequence getSequence();
}
