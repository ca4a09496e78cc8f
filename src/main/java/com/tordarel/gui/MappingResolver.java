/*
 * Works out which record field each mapped spreadsheet cell is bound to, and adds a validation
 * message for each decision. buildMappings resets its state, finds the first row or column with an
 * ORDER mapping, and sorts single cells and whole-row or whole-column entries into explicit, name
 * and order lists. It then resolves these lists in that order, so fields claimed by explicit and
 * name mappings are skipped when order mappings fill the remaining fields. setValidationMessages
 * must be called before a build; results stay readable through the public getters.
 */
package com.tordarel.gui;

import com.tordarel.gui.ConfigurationStatus2.Severity;
import com.tordarel.gui.editors.spreadsheet.mapping.model.SpreadsheetMapping;
import com.tordarel.gui.editors.spreadsheet.properties.MappingMode;
import com.tordarel.gui.editors.spreadsheet.properties.Orientation;
import com.tordarel.gui.editors.spreadsheet.validation.ValidationMessages;
import com.tordarel.gui.editors.spreadsheet.validation.ValidationMessages.Message;
import com.tordarel.gui.editors.spreadsheet.viewer.SpreadsheetHost;
import com.tordarel.gui.editors.spreadsheet.viewer.SpreadsheetViewer;
import com.tordarel.gui.editors.spreadsheet.viewer.SpreadsheetHostImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.graphics.Point;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.string.StringUtils;

public class MappingResolver {
	
	
	private MappingSheet cellsMapping;
	private SpreadsheetMapping spreadsheetMapping;
	private DataRecordMetadata metadata;
	private SpreadsheetHost spreadsheetViewerProvider;
	private ValidationMessages validationMessages;

	/**
	 * Filled during categorization; each list is then drained by its own apply method.
	 */
	private List<CellMappingInfo> explicitMappings;
	private List<CellMappingInfo> orderMappings;
	private List<CellMappingInfo> nameMappings;
	
	/**
	 * Results of mapping build
	 */
	private List<CellMappingInfo> resultMappings;
	/**
	 * Mappings of spreadsheet cells to cell mapping info instances
	 */
	private Map<Point, CellMappingInfo> cellMappingsByCell = new HashMap<Point, CellMappingInfo>();
	
	/**
	 * Field-to-cells mappings. Array has size of number of fields and each entry is either
	 * <code>null</code> or list of cells that are mapped to the index-ed field. 
	 */
	private List<CellMappingInfo>[] fieldMappings;
	
	/**
	 * Writer or reader mode?
	 */
	private final boolean writerMode;
	
	/**
	 * First row or column which contains at least one ORDER cell.
	 */
	private int firstOrderRowOrColumn;
	
	private static final String noMetadataMessage = "No output port metadata selected";
	
	/**
	 * Sorts by row and then by column, so (5, 1) comes before (0, 2).
	 */
	private static final Comparator<CellMappingInfo> verticalComparator = new Comparator<MappingResolver.CellMappingInfo>() {
		@Override
		public int compare(CellMappingInfo i1, CellMappingInfo i2) {
			int yDiff = i1.cell.y - i2.cell.y;
			return yDiff == 0 ? i1.cell.x - i2.cell.x : yDiff; 
		}
	};

	/**
	 * Sorts by column and then by row, so (1, 5) comes before (2, 0).
	 */
	private static final Comparator<CellMappingInfo> horizontalComparator = new Comparator<MappingResolver.CellMappingInfo>() {
		@Override
		public int compare(CellMappingInfo i1, CellMappingInfo i2) {
			int xDiff = i1.cell.x - i2.cell.x;
			return xDiff == 0 ? i1.cell.y - i2.cell.y : xDiff; 
		}
	};
	
	/**
	 * Metadata and validation messages are not set here; they are supplied through their setters.
	 */
	public MappingResolver(MappingSheet cellsMapping,
			SpreadsheetMapping spreadsheetMapping, SpreadsheetHost spreadsheetViewerProvider,
			boolean writerMode) {
		super();
		this.cellsMapping = cellsMapping;
		this.spreadsheetMapping = spreadsheetMapping;
		this.spreadsheetViewerProvider = spreadsheetViewerProvider;
		this.writerMode = writerMode;
	}
	
	public MappingResolver(MappingSheet mapping,
			SpreadsheetMapping spreadsheetMapping, SpreadsheetViewer spreadsheetViewer,
			boolean writerMode) {
		// Wraps the viewer in a host so that the viewer is looked up through it during a build.
		this(mapping, spreadsheetMapping, new SpreadsheetHostImpl(spreadsheetViewer), writerMode);
	}
	
	public void setMetadata(DataRecordMetadata metadata) {
		this.metadata = metadata;
	}

	public DataRecordMetadata getMetadata() {
		return metadata;
	}
	
	public void setValidationMessages(ValidationMessages validationMessages) {
		this.validationMessages = validationMessages;
	}

	/**
	 * Resolves cell-to-field mappings and fills the validation messages.
	 * 
	 * @return list of all resolved cell mappings
	 */
	public List<CellMappingInfo> buildMappings() {
		
		// Every collection is recreated, so repeated builds do not pile up old results.
		validationMessages.clear();
		
		explicitMappings = new ArrayList<MappingResolver.CellMappingInfo>();
		orderMappings = new ArrayList<MappingResolver.CellMappingInfo>();
		nameMappings = new ArrayList<MappingResolver.CellMappingInfo>();
		resultMappings = new ArrayList<MappingResolver.CellMappingInfo>();
		cellMappingsByCell = new HashMap<Point, MappingResolver.CellMappingInfo>();
		// MAX_VALUE stands for "no ORDER line"; no row compares greater than it, so no order cell
		// is rejected on position.
		firstOrderRowOrColumn = Integer.MAX_VALUE;
		
		/*
		 * Determine the first row or column that contains at least one ORDER cell. 
		 */
		Set<Map.Entry<Integer, MappingProperties>> entrySet = spreadsheetMapping.getOrientation() == Orientation.VERTICAL ?
				cellsMapping.getRowEntries() : cellsMapping.getColumnEntries();
		for (Map.Entry<Integer, MappingProperties> entry : entrySet) {
			MappingProperties cellProperties = entry.getValue();
			if (cellProperties != null) {
				MappingMode mappingMode = cellProperties.getMappingMode();
				// An AUTO entry counts as ORDER only when its skip is 0. Example: row 5 set to
				// ORDER and row 2 set to AUTO with skip 0 make row 2 the first order line.
				if (mappingMode == MappingMode.AUTO) {
					mappingMode = resolveAutoMode(cellProperties);
				}

				if (mappingMode == MappingMode.ORDER) {
					int rowOrColumn = entry.getKey();
					if (firstOrderRowOrColumn > rowOrColumn) {
						firstOrderRowOrColumn = rowOrColumn;
					}
				}
			}
		}
		
		/*
		 * Categorize cells to cell mapping types.
		 */
		Set<Map.Entry<Point, MappingProperties>> cellsProperties = cellsMapping.getCellEntries();
		for (Map.Entry<Point, MappingProperties> entry : cellsProperties) {
			MappingProperties cellProperties = entry.getValue();
			Point cell = entry.getKey();
			
			// UNMAPPED cells are dropped; AUTO cells are resolved to NAME or ORDER inside
			// containerFor.
			if (cellProperties.getMappingMode() == MappingMode.UNMAPPED) {
				continue;
			}
			
			List<CellMappingInfo> container = containerFor(cellProperties.getMappingMode(), cellProperties);
			container.add(new CellMappingInfo(cell, cellProperties));
		}
		
		/*
		 * Process mappings set as whole row or column.
		 */
		mapUnboundedCells(cellsMapping.getRowEntries(), 
				cellsMapping.getColumnCount(), spreadsheetViewerProvider.getSpreadsheetViewer().getColumnCount());
		// Row entries above run across the columns from the sheet's column count up to the
		// viewer's; column entries run across the rows in the same way.
		mapUnboundedCells(cellsMapping.getColumnEntries(), 
				cellsMapping.getRowCount(), spreadsheetViewerProvider.getSpreadsheetViewer().getRowCount());
		
		/* 
		 * Initialize per-metadata stuff.
		 */
		if (metadata != null) {
			// Allocated only when metadata exists; each call to addFieldMapping happens on a path
			// that has already checked for metadata.
			fieldMappings = new List[metadata.getNumFields()];
			// sort order mappings - based on spreadsheet item order
			Collections.sort(orderMappings, 
					spreadsheetMapping.getOrientation() == Orientation.VERTICAL ?
							verticalComparator : horizontalComparator);
		}
		
		/*
		 * Apply mapping modes. Note that the order of mapping modes is important.
		 */
		applyExplicitMappings();
		// Name and explicit mappings must claim their fields first, because applyOrderMappings
		// skips fields that are already mapped.
		applyNameMappings();
		applyOrderMappings();
		
		// The same list that getMappings returns.
		return resultMappings;
	}

	/**
	 * The entry key is the row, or the column for column entries; the orientation turns (x, key)
	 * into a cell point.
	 */
	private void mapUnboundedCells(Set<Map.Entry<Integer, MappingProperties>> entrySet, int fromIndex, int toIndex) {
		for (Map.Entry<Integer, MappingProperties> entry : entrySet) {
			MappingProperties cellProperties = entry.getValue();
			if (cellProperties == null || cellProperties.getMappingMode() == MappingMode.UNMAPPED) {
				continue;
			}

			int row = entry.getKey();
			List<CellMappingInfo> container = containerFor(cellProperties.getMappingMode(), cellProperties);
			// Example: with fromIndex 2, toIndex 4 and 6 fields, the first ORDER row runs x from 2
			// to 5 instead of stopping at 3.
			for (int x = fromIndex; x < resolveRangeEnd(row, cellProperties.getMappingMode(), toIndex); x++) {
				Point cell = spreadsheetMapping.getOrientation().getPoint(x, row);
				container.add(new CellMappingInfo(cell, cellProperties));
			}
		}
	}
	
	/**
	 * <p>
	 * Returns range end for a sequence of field-unbounded mapping row/column.
	 * 
	 * <p>
	 * This method is usually just a redirect to {@code requiredEnd} parameter, unless
	 * the row for which the range end should be resolved is first row/column with an ORDER mapping,
	 * in such case whole rest of the metadata fields is returned.
	 * 
	 * @param row
	 * @param mapping
	 * @param requiredEnd
	 */
	private int resolveRangeEnd(int row, MappingMode mapping, int requiredEnd) {
		// The end is only ever raised: a required end that already reaches the field count is
		// returned unchanged.
		if (mapping == MappingMode.ORDER && row == firstOrderRowOrColumn && metadata != null &&
				requiredEnd < metadata.getNumFields()) {
			return metadata.getNumFields();
		} else {
			return requiredEnd;
		}
	}
	
	/**
	 * Picks the list for a mode; AUTO recurses once, because resolveAutoMode yields only NAME or
	 * ORDER. UNMAPPED reaches the exception, so callers filter it out first.
	 */
	private List<CellMappingInfo> containerFor(MappingMode mappingMode, MappingProperties cellProperties) {
		if (mappingMode == MappingMode.ORDER) {
			return orderMappings;
		} else if (mappingMode == MappingMode.NAME) {
			return nameMappings;
		} else if (mappingMode == MappingMode.AUTO) {
			return containerFor(resolveAutoMode(cellProperties), cellProperties);
		} else if (mappingMode == MappingMode.EXPLICIT) {
			return explicitMappings;
		} else {
			throw new IllegalArgumentException("Unknown mapping mode: " + mappingMode);
		}
	}

	private MappingMode resolveAutoMode(MappingProperties cellProperties) {
		// A skip of 1 or more means NAME, so the cell text is read as a field name; a skip of 0
		// means ORDER.
		return cellProperties.getSkip() > 0 ? MappingMode.NAME : MappingMode.ORDER;
	}

	/**
	 * EXPLICIT
	 */
	private void applyExplicitMappings() {
		// Each explicit cell is registered whatever the outcome. A resolved field gives an INFO
		// message; a field that is auto-filled in reader mode, missing, or not named gives a
		// WARNING.
		for (CellMappingInfo cellMapping : explicitMappings) {
			cellMapping.setMappingMode(MappingMode.EXPLICIT);
			if (metadata != null) {
				int fieldIndex = parseFieldIndex(cellMapping.getFieldName());
				
				// parseFieldIndex gives -1 for a blank name, and the bounds check also rejects
				// numeric text outside the fields, for example "7" with 5 fields.
				if (fieldIndex > -1 && fieldIndex < metadata.getNumFields()) {
					DataFieldMetadata field = metadata.getField(fieldIndex);
					if (!isAutoFilled(field)) {
						cellMapping.setField(field);
						addFieldMapping(fieldIndex, cellMapping);
						Message message = new Message(Severity.INFO, "Explicit mapping");
						message.setCells(cellMapping.cell);
						message.setFields(field);
						validationMessages.addMessage(message);
					} else {
						Message message = new Message(Severity.WARNING);
						message.setCells(cellMapping.cell);
						message.setText("Metadata field '" + cellMapping.getFieldName() + 
								"' is an auto-mapped field, mapping to such fields is not allowed for reading");
						validationMessages.addMessage(message);
					}
				} else {
					Message message = new Message(Severity.WARNING);
					message.setCells(cellMapping.cell);
					if (cellMapping.getFieldName() != null && cellMapping.getFieldName().length() > 0) {
						message.setText("Metadata field '" + cellMapping.getFieldName() + "' doesn't exist in current metadata");
					} else {
						message.setText("Cell property \"Field name or index\" not specified");
					}
						
					validationMessages.addMessage(message);
				}
				// The format field is resolved even when the value field was not found.
				applyFormatMapping(cellMapping);
			} else {
				Message message = new Message(Severity.WARNING, noMetadataMessage);
				message.setCells(cellMapping.cell);
				validationMessages.addMessage(message);
			}
			registerMapping(cellMapping);
		}
	}
	
	private boolean isAutoFilled(DataFieldMetadata field) {
		// Auto-filled fields block mappings only in reader mode; in writer mode they can be
		// mapped.
		return field.isAutoFilled() && !writerMode;
	}

	private void applyFormatMapping(CellMappingInfo cellMapping) {
		// Requires non-null metadata; every caller checks for it first. A format field is also
		// entered in fieldMappings, so a field used only for formatting counts as mapped and later
		// order mappings skip it.
		int fieldIndex = parseFieldIndex(cellMapping.getFormatFieldName());
		
		if (fieldIndex > -1 && fieldIndex < metadata.getNumFields()) {
			DataFieldMetadata field = metadata.getField(fieldIndex);
			cellMapping.setFormatField(field);
			addFieldMapping(fieldIndex, cellMapping);
			Message message = new Message(Severity.INFO, "Cell format mapping");
			message.setCells(cellMapping.getCell());
			message.setFields(field);
			validationMessages.addMessage(message);
		} else {
			String formatField = cellMapping.getFormatFieldName();
			// A blank format field name is ignored without a message.
			if (formatField != null && formatField.length() > 0) {
				Message message = new Message(Severity.WARNING, "Cell format field '" +
						formatField + "' doesn't exist in current metadata");
				message.setCells(cellMapping.getCell());
				validationMessages.addMessage(message);
			}
		}
	}

	/**
	 * Numeric text is taken as a field index, and any other text is looked up as a field name: "2"
	 * gives 2, while "price" gives that field's position. Negative numbers pass through and fail
	 * the callers' range check.
	 */
	private int parseFieldIndex(String cloverField) {
		int fieldIndex = -1;
		if (cloverField != null && cloverField.length() > 0) {
			try {
				fieldIndex = Integer.valueOf(cloverField);
			} catch (NumberFormatException e) {
				fieldIndex = metadata.getFieldPosition(cloverField);
			}
		}
		return fieldIndex;
	}

	/**
	 * NAME
	 */
	private void applyNameMappings() {
		// With no viewer, every cell value is treated as an empty string.
		SpreadsheetViewer spreadsheetViewer = spreadsheetViewerProvider.getSpreadsheetViewer();
		for (CellMappingInfo cellMapping : nameMappings) {
			cellMapping.setMappingMode(MappingMode.NAME);
			if (metadata != null) {
				try {
					String cellValue = spreadsheetViewer != null ? spreadsheetViewer.getRawValue(cellMapping.getCell()) : "";
					String normalizedCellValue = StringUtils.normalizeName(cellValue);
					int fieldIndex = metadata.getFieldPosition(normalizedCellValue);
					boolean fieldNameFound = fieldIndex >= 0;
					
					if (!fieldNameFound) {
						// A failed lookup by normalized name falls back to the raw cell text as a
						// field label; the INFO message reports which one matched.
						fieldIndex = metadata.getFieldPositionByLabel(cellValue);
					}
						
					if (fieldIndex > -1) {
						DataFieldMetadata field = metadata.getField(fieldIndex);
						
						if (!isAutoFilled(field)) {
							cellMapping.setField(field);
							addFieldMapping(fieldIndex, cellMapping);
							Message message = new Message(Severity.INFO, "Mapped by field " + (fieldNameFound ? "name" : "label"));
							message.setCells(cellMapping.cell);
							message.setFields(field); 
							validationMessages.addMessage(message);
						} else { // auto-filled field
							Message message = new Message(Severity.WARNING, "Field '" + field.getName() + 
									"' is an auto-filled field, mapping to such fields is not allowed for reading");
							message.setCells(cellMapping.cell);
							validationMessages.addMessage(message);
						}
					} else { // field not found
						if (!StringUtils.isEmpty(cellValue)) {
							Message message = new Message(Severity.WARNING, "Field with name or label '" + normalizedCellValue + "' does not exist");
							message.setCells(cellMapping.cell);
							validationMessages.addMessage(message);
						}  else {
							// An empty cell adds no warning and only records why it has no field.
							cellMapping.setFieldResolutionDetail("cell is empty");
						}
					}
					applyFormatMapping(cellMapping);
				} catch (IllegalArgumentException e) {
				}
			} else {
				Message message = new Message(Severity.WARNING, noMetadataMessage);
				message.setCells(cellMapping.cell);
				validationMessages.addMessage(message);
			}
			// Registered whether or not a field was found, including when an
			// IllegalArgumentException cut the try block short.
			registerMapping(cellMapping);
		}
	}

	/**
	 * ORDER
	 */
	private void applyOrderMappings() {
		// Walks the fields once; each accepted order cell takes the next field that is neither
		// mapped nor auto-filled.
		int nextFieldIndex = 0;
		
		Iterator<CellMappingInfo> it = orderMappings.iterator();
		Orientation orientation = spreadsheetMapping.getOrientation();
		while (it.hasNext()) {
			CellMappingInfo cellMapping = it.next();
			cellMapping.setMappingMode(MappingMode.ORDER);
			if (metadata != null) {
				// Only the first ORDER row or column receives fields. If that line is row 2, a
				// cell in row 4 is rejected, as is any cell left over once the fields run out.
				if (nextFieldIndex >= metadata.getNumFields() || 
						orientation.getRow(cellMapping.getCell()) > firstOrderRowOrColumn) {
					// rejected mappings are already registered
					rejectOrderMapping(cellMapping);
					continue;
				} else {
					DataFieldMetadata field = metadata.getField(nextFieldIndex);
					// skip fields that are already mapped or auto-filled
					while (nextFieldIndex < metadata.getNumFields() && 
							(isFieldMapped(nextFieldIndex) || isAutoFilled(field))) {
						// Example: with fields 0 to 3, where explicit mappings already claimed
						// fields 0 and 1, the first order cell gets field 2.
						field = metadata.getField(++nextFieldIndex);
					}
					if (nextFieldIndex < metadata.getNumFields()) {
						cellMapping.setField(field);
						addFieldMapping(field.getNumber(), cellMapping);
						// Advanced only on success, so the next cell starts searching after the
						// field just taken.
						nextFieldIndex++;
						Message message = new Message(Severity.INFO, "Mapped by order");
						message.setCells(cellMapping.cell);
						message.setFields(field);
						validationMessages.addMessage(message);
						applyFormatMapping(cellMapping);
					} else {
						rejectOrderMapping(cellMapping);
						continue;
					}
				}
			} else {
				Message message = new Message(Severity.WARNING, noMetadataMessage);
				message.setCells(cellMapping.cell);
				validationMessages.addMessage(message);
			}
			// Reached by accepted cells and by cells resolved without metadata; rejected cells
			// were already registered.
			registerMapping(cellMapping);
		}
	}
	
	/**
	 * The map keeps the last mapping for a cell, while the list keeps every one, so a cell that
	 * comes from both a cell entry and a row entry appears twice in the list.
	 */
	private void registerMapping(CellMappingInfo cellMapping) {
		cellMappingsByCell.put(cellMapping.getCell(), cellMapping);
		resultMappings.add(cellMapping);
	}
	
	/**
	 * The warning covers both rejection causes, fields used up and a row past the first order
	 * line; the format mapping is still applied.
	 */
	private void rejectOrderMapping(CellMappingInfo cellMapping) {
		registerMapping(cellMapping);
		Message message = new Message(Severity.WARNING,
				"Not enough metadata fields for mapping by order (all metadata fields are already mapped to other cells)");
		message.setCells(cellMapping.cell);
		validationMessages.addMessage(message);
		applyFormatMapping(cellMapping);
	}
	
	public List<CellMappingInfo> getMappings() {
		// Null until the first build.
		return resultMappings;
	}

	/**
	 * Saves mapping of a cell to a field.
	 * @param fieldIndex
	 * @param mappingInfo
	 */
	private void addFieldMapping(int fieldIndex, CellMappingInfo mappingInfo) {
		// field mappings
		List<CellMappingInfo> cells = fieldMappings[fieldIndex];
		// Lists are created on demand, so several cells can share one field, for example an
		// explicit cell and a name cell that both resolve to field 3.
		if (cells == null) {
			cells = new LinkedList<MappingResolver.CellMappingInfo>();
			fieldMappings[fieldIndex] = cells;
		}
		cells.add(mappingInfo);
	}
	

	/**
	 * Returns whether field is mapped to at least one cell.
	 * 
	 * @param fieldIndex
	 */
	public boolean isFieldMapped(int fieldIndex) {
		// False before any build that had metadata and for indices past the field count.
		return fieldMappings != null && fieldIndex < fieldMappings.length && fieldMappings[fieldIndex] != null; 
	}

	/**
	 * Returns whether field is mapped to at least one cell.
	 * 
	 * @param field
	 */
	public boolean isFieldMapped(DataFieldMetadata field) {
		return isFieldMapped(field.getNumber());
	}

	/**
	 * Returns list of all cells mapped to given field.
	 * @param field
	 */
	public List<CellMappingInfo> getFieldMappings(DataFieldMetadata field) {
		// Null when the field has no cells or no build with metadata has run.
		return fieldMappings != null && field.getNumber() < fieldMappings.length ? 
				fieldMappings[field.getNumber()] : null;
	}

	public CellMappingInfo getMapping(Point cell) {
		// The map is keyed by SWT Point, whose equality compares coordinates, so any Point with
		// the same x and y finds the mapping.
		return cellMappingsByCell.get(cell);
	}
	
	public boolean isWriterMode() {
		return writerMode;
	}

	/**
	 * Pairs a cell with its configured properties; the resolver fills in the field, the format
	 * field, the resolved mode and any resolution detail.
	 */
	public static class CellMappingInfo {
		private Point cell;
		private MappingProperties properties;
		private DataFieldMetadata field;
		private DataFieldMetadata formatField;
		private String fieldResolutionDetail;
		private String formatFieldResolutionDetail;
		private MappingMode mappingMode;
		
		public CellMappingInfo(Point cell, MappingProperties cellProperties) {
			super();
			this.cell = cell;
			this.properties = cellProperties;
		}

		public Point getCell() {
			return cell;
		}
		
		public void setCell(Point cell) {
			this.cell = cell;
		}
		
		public String getFieldName() {
			return properties.getCloverField();
		}
		
		public String getFormatFieldName() {
			return properties.getFormatField();
		}

		public DataFieldMetadata getField() {
			return field;
		}

		public void setField(DataFieldMetadata field) {
			this.field = field;
		}

		public DataFieldMetadata getFormatField() {
			return formatField;
		}

		public void setFormatField(DataFieldMetadata formatField) {
			this.formatField = formatField;
		}
		
		public void setMappingMode(MappingMode mappingMode) {
			this.mappingMode = mappingMode;
		}

		public MappingMode getMappingMode() {
			return mappingMode;
		}

		public MappingMode getPropertiesMappingMode() {
			// The configured mode, which may be AUTO, whereas getMappingMode returns the mode
			// fixed during resolution.
			return properties.getMappingMode();
		}

		public String getFieldResolutionDetail() {
			return fieldResolutionDetail;
		}

		public void setFieldResolutionDetail(String fieldResolutionDetail) {
			// The resolver sets this only for NAME cells that are empty.
			this.fieldResolutionDetail = fieldResolutionDetail;
		}

		public String getFormatFieldResolutionDetail() {
			return formatFieldResolutionDetail;
		}

		public void setFormatFieldResolutionDetail(String formatFieldResolutionDetail) {
			this.formatFieldResolutionDetail = formatFieldResolutionDetail;
		}
		
	}
}
