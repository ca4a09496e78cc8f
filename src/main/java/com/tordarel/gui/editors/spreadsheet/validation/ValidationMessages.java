/*
 * Stores validation messages in insertion order and indexes each one under every cell and every
 * metadata field it names, so a view can look up problems per cell or per field. addMessage fills
 * the list and both indexes together, and clear swaps in new empty containers. A Message holds a
 * severity, text, and sorted sets of cells and fields, and renders them as readable text.
 */
package com.tordarel.gui.editors.spreadsheet.validation;

import com.tordarel.gui.ConfigurationStatus2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.eclipse.swt.graphics.Point;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.util.spreadsheet.SpreadsheetUtils;

public class ValidationMessages implements ValidationMessagesProvider {

	/**
	 * Orders by rank, so errors sort before warnings and warnings before infos.
	 */
	public static Comparator<Message> MESSAGE_SEVERITY_COMPARATOR = new Comparator<Message>() {
		@Override
		public int compare(Message m1, Message m2) {
			return m1.getSeverityRank() - m2.getSeverityRank();
		}
	};
	
	private List<Message> messages;
	private Map<Point, List<Message>> cellMessagesMap;
	private Map<FieldKey, List<Message>> fieldMessagesMap;
	
	public ValidationMessages() {
		this.messages = new ArrayList<Message>();
		this.cellMessagesMap = new HashMap<Point, List<Message>>();
		this.fieldMessagesMap = new HashMap<FieldKey, List<Message>>();
	}

	/**
	 * A message naming several cells goes into each of those cells' lists. A message with no cells
	 * or fields appears only in the main list.
	 */
	public void addMessage(Message message) {
		messages.add(message);
				
		if (message.getCells() != null) {
			for (Point cell : message.getCells()) {
				List<Message> cellMessages = cellMessagesMap.get(cell);
				if (cellMessages == null) {
					cellMessagesMap.put(cell, cellMessages = new ArrayList<Message>());
				}
				cellMessages.add(message);
			}
		}
		
		if (message.getFields() != null) {
			for (DataFieldMetadata field : message.getFields()) {
				// Lookups match by field number, not by object identity.
				FieldKey mapField = new FieldKey(field);
				List<Message> fieldMessages = fieldMessagesMap.get(mapField);
				if (fieldMessages == null) {
					fieldMessagesMap.put(mapField, fieldMessages = new ArrayList<Message>());
				}
				fieldMessages.add(message);
			}
		}
	}
	
	public void clear() {
		// fresh instances instead of clearing the existing ones
		this.messages = new ArrayList<Message>();
		this.cellMessagesMap = new HashMap<Point, List<Message>>();
		this.fieldMessagesMap = new HashMap<FieldKey, List<Message>>();
	}
	
	
	/**
	 * Returns the list of messages applied to the specified cell, or null if there are none.
	 * 
	 * @param cell
	 * @return
	 */
	public List<Message> getCellMessages(Point cell) {
		return cellMessagesMap.get(cell);
	}
	
	public List<Message> getFieldMessages(DataFieldMetadata field) {
		return fieldMessagesMap.get(new FieldKey(field));
	}
	
	public List<Message> getMessages() {
		return messages;
	}
	
	public static class Message {
		private ConfigurationStatus2.Severity severity;
		private String text;
		private Collection<Point> cells;
		private Collection<DataFieldMetadata> fields;
		
		public Message(ConfigurationStatus2.Severity severity) {
			super();
			this.severity = severity;
		}

		public Message(ConfigurationStatus2.Severity severity, String message) {
			super();
			this.severity = severity;
			this.text = message;
		}

		public Collection<Point> getCells() {
			return cells;
		}
		public void setCells(Collection<Point> cells) {
			// Cells are sorted by row, then column, so entries with equal coordinates collapse
			// into one and toString lists them in reading order.
			this.cells = new TreeSet<Point>(CELL_COORDS_COMPARATOR);
			this.cells.addAll(cells);
		}
		public void setCells(Point... cells) {
			setCells(Arrays.asList(cells));
		}

		public Collection<DataFieldMetadata> getFields() {
			return fields;
		}
		public void setFields(Collection<DataFieldMetadata> fields) {
			// Fields are ordered by number, and two fields with the same number count as one.
			this.fields = new TreeSet<DataFieldMetadata>(FIELD_NUMBER_COMPARATOR);
			this.fields.addAll(fields);
		}
		public void setFields(DataFieldMetadata ... fields) {
			setFields(Arrays.asList(fields));
		}
		public ConfigurationStatus2.Severity getSeverity() {
			return severity;
		}
		public void setText(String message) {
			this.text = message;
		}
		public String getText() {
			return text;
		}
		
		@Override
		public String toString() {
			// Renders the text, then "; Cell(s): " with the references, then "; Field(s): " with
			// the field names, each list joined by ", ".
			StringBuilder sb = new StringBuilder(this.text);
			if (cells != null) {
				appendCells(sb, cells);
			}
			if (fields != null) {
				appendFields(sb, fields);
			}
			return sb.toString();
		}
		
		private static void appendCells(StringBuilder sb, Collection<Point> cells) {
			sb.append("; Cell");
			if (cells.size() > 1) {
				sb.append("s");
			}
			sb.append(": ");
			for (Point cell : cells) {
				// The 0-based row gets 1 added to form an A1-style reference.
				sb.append(SpreadsheetUtils.getColumnReference(cell.x)).append(cell.y + 1);
				sb.append(", "); 
			}
			// Each entry is followed by ", ", so the last two characters are trimmed.
			sb.setLength(sb.length() - 2); // remove the last separator
		}
		
		private static void appendFields(StringBuilder sb, Collection<DataFieldMetadata> fields) {
			sb.append("; Field");
			if (fields.size() > 1) {
				sb.append("s");
			}
			sb.append(": ");
			for (DataFieldMetadata field : fields) {
				sb.append(field.getName());
				sb.append(", "); 
			}
			sb.setLength(sb.length() - 2); // remove the last separator
		}
		
		/**
		 * A lower rank means a more severe message; MESSAGE_SEVERITY_COMPARATOR relies on this.
		 */
		public int getSeverityRank() {
			switch (severity) {
				case ERROR:
					return 1;
				case WARNING:
					return 2;
				case INFO:
					return 3;
				default:
					throw new IllegalArgumentException("Unexpected severity");
			}
		}
	}
	
	/**
	 * Compares the y coord first, then the x coord. 
	 */
	public final static Comparator<Point> CELL_COORDS_COMPARATOR = new Comparator<Point>() {
		@Override
		public int compare(Point cell1, Point cell2) {
			// Example: comparing (1,0) with (0,1) gives yDiff -1, so the cell in the earlier row
			// comes first, whatever its column.
			int yDiff = cell1.y - cell2.y;
			return yDiff != 0 ? yDiff : cell1.x - cell2.x;
		}
	};

	private static final Comparator<DataFieldMetadata> FIELD_NUMBER_COMPARATOR = new Comparator<DataFieldMetadata>() {
		@Override
		public int compare(DataFieldMetadata field1, DataFieldMetadata field2) {
			return field1.getNumber() - field2.getNumber();
		}
	};

	/**
	 * A mapping field key
	 */
	private static class FieldKey {
		/**
		 * equals and hashCode use only the field number, so different metadata objects with the
		 * same number share one index entry.
		 */
		private DataFieldMetadata field;
		
		public FieldKey(DataFieldMetadata field) {
			super();
			this.field = field;
		}
		public DataFieldMetadata getField() {
			return field;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof FieldKey) {
				FieldKey other = (FieldKey) obj;
				return field.getNumber() == other.getField().getNumber(); 
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			return field.getNumber();
		}
	}
	
}
