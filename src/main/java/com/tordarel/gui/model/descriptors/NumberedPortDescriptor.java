package com.tordarel.gui.model.descriptors;

/**
 * Ports with numbered names which share the same name prefix.
 */
public class NumberedPortDescriptor extends PortDescriptor {
	
	private final String namePrefix;
	private final int minCardinality;
	private final int maxCardinality;
	private int indexOffset;

	/**
	 * Constructs input or output port which accepts unlimited number of connections
	 * 
	 * @param namePattern
	 * @param label
	 * @param isInput
	 */
	public NumberedPortDescriptor(String namePattern, String label, boolean isInput, boolean isRequired) {
		// Default cardinality runs from 1 to Integer.MAX_VALUE connections.
		this(namePattern, label, 1, Integer.MAX_VALUE, isInput, isRequired);
	}
	
	public NumberedPortDescriptor(String namePattern, String label, int cardLowerBound, int cardUpperBound, boolean isInput, boolean isRequired) {
		super(label, isInput, isRequired);
		namePrefix = namePattern;
		minCardinality = cardLowerBound;
		maxCardinality = cardUpperBound;
	}

	/**
	 * name is allowed
	 */
	@Override
	public boolean acceptsName(String name) {
		// Throws NullPointerException for a null name.
		if (!name.startsWith(namePrefix)) {
			return false;
		}
		
		try {
			// For prefix "out", "out3" gives 3; "out" alone or "outX" fails to parse and is
			// rejected. Negative suffixes such as "out-1" parse and pass, and minCardinality is
			// not checked.
			int idx = Integer.parseInt(name.substring(namePrefix.length()));
			return idx <= maxCardinality;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	
	/**
	 * Adds the current offset: with prefix "in" and offset 1, index 0 gives "in1".
	 */
	public String getNameForIndex(int idx) {
		int i = idx + indexOffset;
		return namePrefix + i;
	}

	@Override
	public boolean isMultiple() {
		return true;
	}
	
	/**
	 * @return minimal connection cardinality for this port in category
	 */
	public int getMinCardinality() {
		return minCardinality;
	}
	
	/**
	 * @return maximal connection cardinality for this port in category
	 */
	public int getMaxCardinality() {
		return maxCardinality;
	}

	/**
	 * Changes the result of later getNameForIndex calls; acceptsName does not use the offset.
	 */
	public void setIndexOffset(int i) {
		indexOffset = i;
	}
}
