/*
 * Holds a name, a chars string and six boolean flags; equality and hash code use only the name, so
 * same-named instances count as duplicates.
 */
package com.tordarel.gui.jface.dialogs;

class FieldInfo {

	String name;
	String chars;
	boolean alpha;
	boolean numeric;
	boolean diacritic;
	boolean blanks;
	boolean lower;
	boolean upper;
	
	FieldInfo(String name) {
		this.name = name;
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FieldInfo)) {
			return false;
		}
		FieldInfo new_data = (FieldInfo) o;
		
		return name.equals(new_data.name);
	}
	
	@Override
	public int hashCode() {
		return name.hashCode();
	}
	
}
