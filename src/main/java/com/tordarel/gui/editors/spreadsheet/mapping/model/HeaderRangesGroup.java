package com.tordarel.gui.editors.spreadsheet.mapping.model;

import com.tordarel.gui.editors.spreadsheet.properties.MappingMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

import org.eclipse.swt.graphics.Point;

/**
 * "autoMappingType" names the private getter/setter pair below, not a field.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(propOrder={"cloverField", "autoMappingType", "ranges", "formatField"})
public class HeaderRangesGroup {
	
	/**
	 * The property name used for the property change of the "skip" attribute. 
	 */
	public static final String SKIP_PROPERTY = "Skip";
	
	public static final String MAPPING_MODE_PROPERTY = "MappingMode";
	
	/**
	 * The property name used for the property change of the "cloverField" attribute. 
	 */
	public static final String CLOVER_FIELD_PROPERTY = "CloverField";
	
	/**
	 * The property constant for the property change of the "formatField" attribute.
	 */
	public static final String FORMAT_FIELD_PROPERTY = "FormatField";

	@XmlAttribute
	private int skip;
	
	@XmlElement
	private String cloverField;
	
	@XmlElement
	private String formatField;
	
	// Not annotated; it reaches XML only through getAutoMappingType/setAutoMappingType.
	private MappingMode mappingMode = MappingMode.AUTO;
	
	@XmlElement(name="headerRange")
	@XmlElementWrapper(name="headerRanges")
	private List<HeaderRange> ranges;
	
	// Not serialized. It is set only by SpreadsheetMapping when the group is added or removed, and
	// while it is null the setters fire no events.
	private SpreadsheetMapping mapping;
	
	// The given list is stored as is, so later changes the caller makes to it show up in this
	// group.
	public HeaderRangesGroup(List<HeaderRange> ranges) {
		this.ranges = ranges;
	}

	public HeaderRangesGroup(HeaderRange range) {
		ranges = new ArrayList<HeaderRange>(1);
		ranges.add(range);
	}
	
	public HeaderRangesGroup(Point cell) {
		ranges = new ArrayList<HeaderRange>(1);
		ranges.add(new HeaderRange(cell));
	}
	
	public HeaderRangesGroup() {
		
	}

	// A read-only view over the live list, not a copy.
	public List<HeaderRange> getHeaderRanges() {
		return Collections.unmodifiableList(ranges);
	}
	
	public int getSkip() {
		return skip;
	}
	
	public void setSkip(int skip) {
		int oldSkip = this.skip;
		this.skip = skip;
		
		// Notifies only when the group belongs to a mapping and the value actually changed.
		if (mapping != null && oldSkip != skip) {
			mapping.firePropertyChange(SKIP_PROPERTY, this, skip, oldSkip);
		}
	}
	
	public MappingMode getMappingMode() {
		return mappingMode;
	}
	
	/**
	 * When this group is mapped to a target field, no mapping mode
	 * is serialized.
	 */
	@XmlElement
	private MappingMode getAutoMappingType() {
		// Returning null leaves the element out of the XML.
		return cloverField == null ? mappingMode : null;
	}
	
	// An absent element unmarshals as null and keeps the current mode, which defaults to AUTO.
	private void setAutoMappingType(MappingMode type) {
		if (type != null) {
			mappingMode = type;
		}
	}

	public void setMappingMode(MappingMode mappingMode) {
		MappingMode oldMode = this.mappingMode;
		this.mappingMode = mappingMode;
		
		if (mapping != null && oldMode != mappingMode) {
			mapping.firePropertyChange(MAPPING_MODE_PROPERTY, this, mappingMode, oldMode);
		}
	}
	
	public String getCloverField() {
		return cloverField;
	}

	public void setCloverField(String cloverField) {
		String oldField = this.cloverField;
		this.cloverField = cloverField;
		
		if (mapping != null && oldField != cloverField) {
			mapping.firePropertyChange(CLOVER_FIELD_PROPERTY, this, oldField, cloverField);
		}
	}
	
	// True only for exactly one range with no end. Several ranges never count, even if each holds
	// one cell.
	public boolean isSingleCellRange() {
		if (ranges.size() != 1) {
			return false;
		}
		
		return ranges.get(0).getEnd() == null;
	}
	
	public SpreadsheetMapping getMapping() {
		return mapping;
	}
	
	// Package-private so that only SpreadsheetMapping links and unlinks groups.
	void setMapping(SpreadsheetMapping mapping) {
		this.mapping = mapping;
	}
	
	// Cells are concatenated in range order, and a cell covered by two ranges appears twice.
	public List<Point> getCells() {
		List<Point> cells = new ArrayList<Point>();
		
		for (HeaderRange range : ranges) {
			cells.addAll(range.getCells());
		}
		
		return cells;
	}
	
	/**
	 * Use this method to obtain the only cell of this group. This method is suitable 
	 * only for groups that contain just one cell.
	 * @return the only cell of this group
	 * @throws IllegalStateException if the group contains more than one cell.
	 */
	public Point getSingleCell() {
		if (!isSingleCellRange()) {
			throw new IllegalStateException("There are more cells in this group");
		}
		return ranges.get(0).getBegin();
	}

	public void setFormatField(String formatMetadataField) {
		String oldField = this.formatField;
		this.formatField = formatMetadataField;
		
		if (mapping != null && oldField != formatField) {
			mapping.firePropertyChange(FORMAT_FIELD_PROPERTY, this, oldField, formatField);
		}
	}

	public String getFormatField() {
		return formatField;
	}

	public String toSpreadsheetCoords() {
		return toSpreadsheetCoords(ranges);
	}
	
	public static String toSpreadsheetCoords(List<HeaderRange> ranges) {
		StringBuilder sb = new StringBuilder();
		for (HeaderRange hr : ranges) {
			sb.append(hr.toSpreadsheetCoords()).append(", ");
		}
		// Drops the trailing ", ". Two ranges give "X, Y", and an empty list gives "".
		if (sb.length() > 1) {
			sb.setLength(sb.length() - 2); // remove last ', '
		}

		return sb.toString();
	}

}
