/*
 * Pairs an original string with its conversion in a two-slot array, tagged by an index fixed at
 * construction.
 */
package com.tordarel.gui.dialog;

class ConversionPair {
	
	static final int ORIGINAL_INDEX = 0;
	static final int CONVERSION_INDEX = 1;
	
	int						index;
	/**
	 * Both slots start null until their setters run.
	 */
	String[]			values = new String[2];
	
	ConversionPair(int index) {
		this.index = index;
	}

	void setOriginal(String original) {
		values[ORIGINAL_INDEX] = original;
	}
	
	String getOriginal() {
		return values[ORIGINAL_INDEX];
	}

	void setConversion(String conversion) {
		values[CONVERSION_INDEX] = conversion;
	}
	
	String getConversion() {
		return values[CONVERSION_INDEX];
	}
	
}
