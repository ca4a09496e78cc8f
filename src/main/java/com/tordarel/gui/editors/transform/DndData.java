/*
 * Carries a drag-and-drop payload, which is a source kind paired with an array of strings, and is
 * Serializable so it can travel in a transfer. The nested enum gives each kind a lower-case label,
 * and label lookups ignore case and fall back to a default that the caller supplies.
 */
package com.tordarel.gui.editors.transform;

import java.io.Serializable;

public class DndData implements Serializable {

	/** serial version UID */
	private static final long serialVersionUID = 1L;
	
	public enum DndSourceType {
		INPUT("input"), OUTPUT("output"), VARIABLE("variable"), SEQUENCE("sequence"), PARAMETER("parameter"), TRANSFORM("transform"), INPUT_PORT("input_port"), OUTPUT_PORT("output_port");
		
	    public static DndSourceType[] copyValues() {
		  return values().clone();
	    }

	    public static DndSourceType fromName(String name) {
			// Matches the constant name, such as INPUT_PORT, not the label; Enum.valueOf throws
			// IllegalArgumentException for an unknown name.
			return Enum.valueOf(DndSourceType.class, name);
		}
    
	    private String label;
    	
    	DndSourceType(String id){
    		this.label = id;
    	}

    	public static DndSourceType fromLabel(String id) {
    		// Returns null instead of throwing when id is null or matches no label.
    		return findByLabel(id, null);
    	}
    	public static DndSourceType findByLabel(String id, DndSourceType defaultValue) {
    		if (id == null) {
    			return defaultValue;
    		}
    		// A linear scan with equalsIgnoreCase, so "Input" and "INPUT" both find INPUT.
    		for (DndSourceType item : DndSourceType.copyValues()) {
    			if (id.equalsIgnoreCase(item.label)) {
    				return item;
    			}
    		}
    		return defaultValue;
    	}
    	
    	@Override
    	public String toString() {
    		return label;
    	}
	}

    private DndSourceType sourceType;
    private String[] data;
    
    public DndData(DndSourceType dndSource, String[] data) {
    	this.sourceType = dndSource;
    	this.data = data;
    }
    
    public DndSourceType getSourceType() {
    	return sourceType;
    }
    
    public String[] getData() {
    	return data;
    }
    
    @Override
    public String toString() {
       	StringBuilder sb = new StringBuilder();

    	// Writes the constant name, not the label that the enum's toString returns.
    	sb.append(sourceType.name()).append(" ");
    	for(String sValue : data) {
    		sb.append(sValue).append(" ");
    	}
    	// Drops the trailing space left by the loop; the type name and its space always come
    	// first, so the builder is never empty here.
    	sb.deleteCharAt(sb.length()-1);
    	 
    	 return sb.toString();
    }
}
