/*
 * Represents a rectangle of spreadsheet cells as a begin point and an optional end point, where a
 * null end means a single cell. It derives the range's height and the list of cells it covers, and
 * renders itself as debug text or as spreadsheet references. JAXB reads and writes both points as
 * cell reference strings through the nested adapter.
 */
package com.tordarel.gui.editors.spreadsheet.mapping.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.eclipse.swt.graphics.Point;
import org.aldetec.util.spreadsheet.SpreadsheetUtils;

@XmlAccessorType(XmlAccessType.NONE)
public class HeaderRange {
	
	@XmlAttribute
	@XmlJavaTypeAdapter(PointAdapter.class)
	private Point end;

	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(PointAdapter.class)
	private Point begin;

	public HeaderRange(Point begin, Point end) {
		this.begin = begin;
		// The end is kept only when it differs from begin, so a one-cell range always has a null
		// end, which every method below reads as "single cell".
		if (!begin.equals(end)) {
			this.end = end;
		}
	}
	
	/**
	 * Used by JAXB, which fills the fields afterwards.
	 */
	private HeaderRange() {
		
	}
	
	public HeaderRange(Point cell) {
		this.begin = cell;
	}

	public Point getBegin() {
		return begin;
	}

	public void setBegin(Point begin) {
		this.begin = begin;
	}
	
	public Point getEnd() {
		return end;
	}
	
	public void setEnd(Point end) {
		this.end = end;
	}
	
	public int getHeight() {
		if (end == null) {
			return 1;
		}
		// Rows are inclusive, so begin y=2 and end y=4 give a height of 3.
		return end.y - begin.y + 1;
	}
	
	public List<Point> getCells() {
		List<Point> result;
		
		if (end == null) {
			result = new ArrayList<Point>(1);
			result.add(begin);
		} else {
			result = new ArrayList<Point>((end.x - begin.x + 1) * (end.y - begin.y + 1));
			// Cells are added column by column: begin (0,0) and end (1,1) give (0,0), (0,1),
			// (1,0), (1,1).
			for (int x = begin.x; x <= end.x; x++) {
				for (int y = begin.y; y <= end.y; y++) {
					result.add(new Point(x, y));
				}
			}
		}
		
		return result;
	}

	@Override
	public String toString() {
		return "<" + toString(begin) + "," + toString(end) + ">";
	}
	
	private static String toString(Point p) {
		return p == null ? "[]" : "[" + p.x + "," + p.y + "]";
	}
	
	public String toSpreadsheetCoords() {
		if (end == null) {
			return toSpreadsheetCoords(begin);
		}
		
		return "[" + toSpreadsheetCoords(begin) + "," + toSpreadsheetCoords(end) + "]";
	}
	
	private static String toSpreadsheetCoords(Point p) {
		// The stored row is zero-based, so y=0 is printed as row 1.
		return p == null ? "-" : SpreadsheetUtils.getColumnReference(p.x) + (p.y+1);
	}
	
	/**
	 * Custom XmlAdapter used for (un)marshaling org.eclipse.swt.graphics.Point by JAXB
	 */
	private static class PointAdapter extends XmlAdapter<String, Point> {

		@Override
		public String marshal(Point v) throws Exception {
			return v != null ? SpreadsheetUtils.getCellReference(v.x, v.y) : null;
		}

		@Override
		public Point unmarshal(String v) throws Exception {
			// The utility returns an AWT point, which is copied into an SWT point.
			java.awt.Point coords = SpreadsheetUtils.getCellCoordinates(v);
			return new Point(coords.x, coords.y);
		}
	}

}
