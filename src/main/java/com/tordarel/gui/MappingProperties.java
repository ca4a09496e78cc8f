/*
 * Holds one mapping's settings: a skip count, a mapping mode and two field names. Values are read
 * and written either through the typed accessors or by name through getProperty and setProperty,
 * which dispatch on the four *_PROPERTY constants. The copy constructor, equals and hashCode all
 * work over the same four values.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.spreadsheet.properties.MappingMode;

/**
 * Class that represents properties of Tree or Spreadsheet editor mappings.
 * 
 *
 */
public class MappingProperties {

	public static final String SKIP_PROPERTY = "Skip";
	public static final String MAPPING_MODE_PROPERTY = "MappingMode";
	public static final String CLOVER_FIELD_PROPERTY = "CloverField";
	public static final String FORMAT_FIELD_PROPERTY = "FormatField";
	
	private int skip;
	/**
	 * Starts as UNMAPPED; skip starts at 0 and both field names at null.
	 */
	private MappingMode mappingMode = MappingMode.UNMAPPED;
	private String cloverField;
	private String formatField;
	
	public MappingProperties() {
		
	}
	
	/**
	 * Copies all four values through the source's getters, so a null source throws
	 * NullPointerException.
	 */
	public MappingProperties(MappingProperties properties) {
		this.skip = properties.getSkip();
		this.cloverField = properties.getCloverField();
		this.mappingMode = properties.getMappingMode();
		this.formatField = properties.getFormatField();
	}
	
	public int getSkip() {
		return skip;
	}
	
	/**
	 * Sets the number of records/lines to skip.
	 */
	public void setSkip(int skip) {
		this.skip = skip;
	}
	
	public String getCloverField() {
		return cloverField;
	}
	
	public void setCloverField(String cloverField) {
		this.cloverField = cloverField;
	}
	
	public MappingMode getMappingMode() {
		return mappingMode;
	}
	
	public void setMappingMode(MappingMode mappingMode) {
		this.mappingMode = mappingMode;
	}
	
	public String getFormatField() {
		return formatField;
	}
	
	public void setFormatField(String formatField) {
		this.formatField = formatField;
	}
	
	/**
	 * Dynamic property getter.
	 */
	public Object getProperty(String propertyName) {
		// Names are matched with == against the constants above, so callers pass those constants;
		// any other argument, null included, throws IllegalArgumentException. Skip comes back
		// boxed as an Integer.
		if (propertyName == SKIP_PROPERTY) {
			return skip;
		} else if (propertyName == MAPPING_MODE_PROPERTY) {
			return mappingMode;
		} else if (propertyName == CLOVER_FIELD_PROPERTY) {
			return cloverField;
		} else if (propertyName == FORMAT_FIELD_PROPERTY) {
			return formatField;
		} else {
			throw new IllegalArgumentException("Unknown property '" + propertyName + "'");
		}
	}
	
	/**
	 * Dynamic property setter.
	 */
	public void setProperty(String propertyName, Object value) {
		if (propertyName == SKIP_PROPERTY) {
			// The value must be an Integer: null fails when unboxed, any other type fails on the
			// cast.
			setSkip((Integer) value);
		} else if (propertyName == MAPPING_MODE_PROPERTY) {
			setMappingMode((MappingMode) value);
		} else if (propertyName == CLOVER_FIELD_PROPERTY) {
			String field = (String) value;
			setCloverField(field);
		} else if (propertyName == FORMAT_FIELD_PROPERTY) {
			setFormatField((String) value);
		} else {
			throw new IllegalArgumentException("Unknown property '" + propertyName + "'");
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MappingProperties)) {
			return false;
		}
		
		MappingProperties props = (MappingProperties) obj;
		
		// Field names count as equal when both are null or equal by content; mapping modes are
		// compared by identity.
		return mappingMode == props.getMappingMode()
				&& skip == props.getSkip()
				&& (cloverField == props.getCloverField() || cloverField != null && cloverField.equals(props.getCloverField()))
				&& (formatField == props.getFormatField() || formatField != null && formatField.equals(props.getFormatField()));
	}
	
	@Override
	public int hashCode() {
		int hash = 1;
		
		// Mixes the same four values as equals with the multiply-by-31 scheme, so equal instances
		// hash alike; a default instance (UNMAPPED, 0, null, null) yields (31 + h) * 31 * 31 * 31,
		// where h is UNMAPPED's hash.
		hash = hash * 31 + mappingMode.hashCode();
		hash = hash * 31 + skip;
		hash = hash * 31 + (cloverField == null ? 0 : cloverField.hashCode());
		hash = hash * 31 + (formatField == null ? 0 : formatField.hashCode());
		
		return hash;
	}
	
}
