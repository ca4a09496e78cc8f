package com.tordarel.gui.editors.transform.model;

/**
 * Class to encapsulate jump to position logic.
 * 
 */
public class LineMapping {
	
	/** Starting line of our concern */
	private int startLine;
	
	/** End line of our concern */
	private int endLine;
	
	/** Offset between lines in icons and lines in editor code */
	private int lineOffset;

	public LineMapping(int minLine, int maxLine, int diff) {
		super();
		startLine = minLine;
		endLine = maxLine;
		lineOffset = diff;
	}
	
	/**
	 * Maps line from UI element to line in source code.
	 * 
	 * @param lineNumber line number in UI element
	 * @return line number in source code
	 */
	public int mapLine(int lineNumber) {
		// A line outside startLine..endLine, inclusive, maps to -1.
		return lineNumber >= startLine && lineNumber <= endLine ? lineNumber + lineOffset : -1;
	}
	
	/**
	 * Shifts range of mappings so that first line of the range starts at line 0.
	 * 
	 * @param delta how much to shift
	 */
	public void shiftRange(int delta) {
		// The offset and the range move in opposite directions, so mapped results stay the same.
		// For example, range 10..20 with offset 5, shifted by 10, becomes 0..10 with offset 15,
		// and line 0 now maps to 15, as line 10 did before.
		lineOffset += delta;
		startLine -= delta;
		endLine -= delta;
	}

	/**
	 * Extends range of mappings.
	 * 
	 * @param delta how much to extend
	 */
	public void extendRange(int delta) {
		endLine += delta;
	}

}
