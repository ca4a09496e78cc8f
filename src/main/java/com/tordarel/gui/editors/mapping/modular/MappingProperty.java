package com.tordarel.gui.editors.mapping.modular;

import org.eclipse.jface.viewers.CellEditor;

public class MappingProperty {

	private final static int DEFAULT_COLUMN_WIDTH = 50;
	
	private String id;
	private String name = "";
	private Object defaultValue;
	private CellEditor editor;
	/**
	 * Width is 50 pixels unless set otherwise.
	 */
	private int columnWidth = DEFAULT_COLUMN_WIDTH;
	/**
	 * Defaults to toString of the value, which fails for a null value such as a missing default.
	 */
	private PropertyLabelProvider labelProvider = new SimplePropertyLabelProvider();

	/**
	 * Creates a new mapping property.
	 * 
	 * @param name human readable name of the property. Can be null.
	 * @param id internal id of the property
	 * @param defaultValue
	 * @param editor a cell editor used to edit value of this property
	 */
	public MappingProperty(String name, String id, Object defaultValue, CellEditor editor) {
		// id and editor are required, while name falls back to "" and defaultValue stays null.
		if (id == null) {
			throw new IllegalArgumentException("id is null");
		}
		
		if (editor == null) {
			throw new IllegalArgumentException("cell editor is null");
		}
		
		if (name != null) {
			this.name = name;
		}
		
		if (defaultValue != null) {
			this.defaultValue = defaultValue;
		}
		this.id = id;
		this.editor = editor;
	}

	public int getColumnWidth() {
		return columnWidth;
	}

	/**
	 * Sets the column width in pixels used for rendering table columns.
	 * @param columnWidth
	 */
	public void setColumnWidth(int columnWidth) {
		this.columnWidth = columnWidth;
	}

	public String getName() {
		return name;
	}

	public CellEditor getEditor() {
		return editor;
	}

	public String getId() {
		return id;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public PropertyLabelProvider getLabelProvider() {
		return labelProvider;
	}

	public void setLabelProvider(PropertyLabelProvider labelProvider) {
		this.labelProvider = labelProvider;
	}
	
}
