/*
 * Compares two strings either as base-10 integers (DIGIT) or by String.compareTo (ALPHA); each
 * constant overrides the base compare, which returns 0.
 */
package com.tordarel.gui.utils;

enum ComparisonMode{
	DIGIT {
		@Override public int compare(String strA, String strB) {
			// Non-numeric input throws NumberFormatException.
			int intA = Integer.parseInt(strA);
			int intB = Integer.parseInt(strB);
			return new Integer(intA).compareTo(intB);
		}
	}, 
	ALPHA{
		@Override public int compare(String strA, String strB) {
			return strA.compareTo(strB);
		}
	};
	
	public static ComparisonMode[] copyValues(){
		return values().clone();
	}
	
	public static ComparisonMode fromName(String s){
		return Enum.valueOf(ComparisonMode.class, s);
	}
	
	public int compare(String strA, String strB){
		return 0;
	}
}
