/*
 * Edits one sample record as a table with one row per field of the given record metadata, and
 * turns that record into one line of pattern text. The constructor builds FieldRow objects from
 * the metadata. When the buttons are created, any default pattern is parsed with a text parser for
 * the same metadata to pre-fill the rows and flag bad fields. FieldCellModifier swaps the
 * value-column editor per field type, stores each edit and re-validates it, and FieldLabelProvider
 * renders values through data fields of the metadata. The errors map, keyed by field name, is
 * shared by parsing, editing and okPressed, where buildValue joins the rows into the final
 * pattern.
 */
package com.tordarel.gui.jface.dialogs;

import com.tordarel.commons.Assert;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.viewers.CommonCellEditor;
import com.tordarel.gui.jface.viewers.DateCellEditor;
import com.tordarel.gui.jface.viewers.ObjectComboCellEditor;
import com.tordarel.gui.model.primitive.ExBoolean;
import com.tordarel.gui.model.primitive.ExDouble;
import com.tordarel.gui.model.primitive.ExInteger;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.model.primitive.ExType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.aldetec.data.DataField;
import org.aldetec.data.DataFieldFactory;
import org.aldetec.data.DataRecord;
import org.aldetec.data.DataRecordFactory;
import org.aldetec.data.Defaults;
import org.aldetec.data.parser.Parser;
import org.aldetec.data.parser.TextParserFactory;
import org.aldetec.exception.AbstractParserExceptionHandler;
import org.aldetec.exception.BadDataFormatException;
import org.aldetec.exception.PolicyType;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.MiscUtils;
import org.aldetec.util.string.StringUtils;

/**
 * Dialog for setting of record pattern of sequence or input field.
 */
public class RecordPatternEditorDialog extends Dialog {

	/**
	 * Column property keys given to the viewer in table order; FieldCellModifier compares the
	 * edited property against them, and only the value key can be edited.
	 */
	static final String COLUMN_NAME_KEY = "name";
	static final String COLUMN_VALUE_KEY = "value";
	static final String COLUMN_LENGTH_KEY = "length";
	static final String COLUMN_TYPE_KEY = "type";

	/**
	 * Short labels that FieldLabelProvider uses for booleans in fixed-length fields narrower than
	 * the five characters of "false".
	 */
	private static final String FALSE_TEXT = "f";
	private static final String TRUE_TEXT = "t";
	
	private static final int OK_BUTTON_ID = IDialogConstants.OK_ID;
	private static final int CANCEL_BUTTON_ID = IDialogConstants.CANCEL_ID;
	private static final int VALUE_BUTTON_ID = 2;
	private static final int EXTRA_BUTTON_ID = 3;
	private static final int HELP_BUTTON_ID = 4;
	
	/**
	 * Default-locale date format that buildValue uses for date and datetime fields with no format
	 * string of their own.
	 */
	private static final DateFormat DATE_FORMAT = SimpleDateFormat.getDateInstance();
	
	private final static TextResource FIELD_NAME_TEXT = GraphEditor.getResources().createText("RecordPatternEditorDialog.FieldName", "Field");
	private final static TextResource FIELD_VALUE_TEXT = GraphEditor.getResources().createText("RecordPatternEditorDialog.FieldValue", "Value");
	private final static TextResource FIELD_DELIMITER_TEXT = GraphEditor.getResources().createText("RecordPatternEditorDialog.FieldDelimiter", "Delimiter");
	private final static TextResource FIELD_LENGTH_TEXT = GraphEditor.getResources().createText("RecordPatternEditorDialog.FieldLength", "Length");
	private final static TextResource FIELD_TYPE_TEXT = GraphEditor.getResources().createText("RecordPatternEditorDialog.FieldType", "Type");
	
	/**
	 * Item foregrounds: dark gray for a whole row after pre-filling, black for a valid value cell,
	 * red for a value cell whose field is in errors.
	 */
	private static final Color NORMAL_COLOR = Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY);
	private static final Color VALID_COLOR = Display.getDefault().getSystemColor(SWT.COLOR_BLACK);
	private static final Color ERROR_COLOR = Display.getDefault().getSystemColor(SWT.COLOR_RED);
	
	protected String title;
	/**
	 * The pattern text; it holds the default pattern until buildValue replaces it, and any button
	 * other than OK sets it to null.
	 */
	protected ExString value = null;
	protected IInputValidator validator;
	protected Button okButton;
	protected DataRecordMetadata metadata;
	/**
	 * One row per metadata field, in field order, so row index i matches field index i of the
	 * metadata and of parsed records.
	 */
	protected List<FieldRow> rows;
	protected TableViewer viewer;
	protected Label messageLabel;
	
	/**
	 * cellEditors holds one editor per value kind (date, double, integer, string, boolean);
	 * columnEditors is the per-column array given to the viewer, and canModify refills its slot 1
	 * with the editor that matches the row's type.
	 */
	private CellEditor[] cellEditors;
	private CellEditor[] columnEditors;

	/**
	 * Current validation messages keyed by field name; a non-empty map marks the pattern as
	 * invalid, and the label shows the first message in the map's iteration order.
	 */
	private Map<String, String> errors = new HashMap<String, String>();

	/**
	 * Creates a dialog with pre-set input area for editing of record pattern of sequence or input field.
	 * 
	 * @param shell
	 * @param dialogTitle
	 * @param defaultPattern
	 * @param metadata
	 * @param validator
	 */
	public RecordPatternEditorDialog(Shell shell, String dialogTitle, ExString defaultPattern, DataRecordMetadata metadata, IInputValidator validator) {
		super(shell);
		this.value = defaultPattern;
		this.metadata = metadata;
		// Delimited fields show their first delimiter in the third column (or null if none), and
		// fixed fields show their size as text, e.g. size 8 becomes "8"; buildValue reads this
		// back to separate or pad the values.
		this.rows = new ArrayList<FieldRow>(metadata.getNumFields());
		for (int i = 0; i < metadata.getNumFields(); i++) {
			DataFieldMetadata field = metadata.getField(i);
			if (field.isDelimited()) {
				rows.add(new FieldRow(field.getName(), field.getDelimiters() == null ? null : field.getDelimiters()[0], field.getType(), field.getFormatStr(), field.getLocaleStr()));
			} else {
				rows.add(new FieldRow(field.getName(), String.valueOf(field.getSize()), field.getType(), field.getFormatStr(), field.getLocaleStr()));
			}
		}
		this.validator = validator;
		// SWT.RESIZE lets the user enlarge the dialog, and the table takes the extra space through
		// its GridData.
		this.setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	/**
	 * Returns record pattern of field or sequence.
	 * 
	 * @return
	 */
	public String getValue() {
		return value.toString();
	}
	
	/*
	 * (non-Javadoc) Method declared on Dialog.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// create composite
		Composite composite = (Composite)super.createDialogArea(parent);
		//create table
		Table table = new Table(composite, SWT.H_SCROLL | SWT.V_SCROLL | 
				SWT.FULL_SELECTION | SWT.BORDER);
		table.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_HORIZONTAL | 
				GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_VERTICAL));
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		TableLayout layout = new TableLayout();
		TableColumn column;
		column = new TableColumn(table, SWT.LEFT);
		column.setText(FIELD_NAME_TEXT.toString());
		// Four columns of equal weight 25 with minimum widths; the third header depends on whether
		// the record is delimited, fixed-length or mixed.
		layout.addColumnData(new ColumnWeightData(25, 200, true));
		column = new TableColumn(table, SWT.LEFT);
		column.setText(FIELD_VALUE_TEXT.toString());
		layout.addColumnData(new ColumnWeightData(25, 200, true));
		column = new TableColumn(table, SWT.LEFT);
		if (metadata.getRecType() == DataRecordMetadata.DELIMITED_RECORD) {
			column.setText(FIELD_DELIMITER_TEXT.toString());
		} else if (metadata.getRecType() == DataRecordMetadata.FIXEDLEN_RECORD) {
			column.setText(FIELD_LENGTH_TEXT.toString());
		} else {
			column.setText(FIELD_DELIMITER_TEXT.toString() + "/" + FIELD_LENGTH_TEXT.toString());
		}
		layout.addColumnData(new ColumnWeightData(25, 100, true));
		column = new TableColumn(table, SWT.LEFT);
		column.setText(FIELD_TYPE_TEXT.toString());
		layout.addColumnData(new ColumnWeightData(25, 200, true));
		table.setLayout(layout);

		// canModify refers to the index comments below when it picks the value editor.
		cellEditors = new CellEditor[] {
			new DateCellEditor(table), //0
			new CommonCellEditor(table, ExDouble.class), //1
			new CommonCellEditor(table, ExInteger.class), //2
			new CommonCellEditor(table, ExString.class), //3
			new ObjectComboCellEditor(table, new LabelProvider(), new Object[] {new ExBoolean(true), new ExBoolean(false)}, ExBoolean.class) //4
		};

		// Only the value column has an editor at first, so the name, length and type columns stay
		// read-only.
		columnEditors = new CellEditor[] { null, cellEditors[3], null, null};
		
		viewer = new TableViewer(table);
		viewer.setColumnProperties(new String[] {COLUMN_NAME_KEY, COLUMN_VALUE_KEY, COLUMN_LENGTH_KEY, COLUMN_TYPE_KEY});
		viewer.setContentProvider(new FieldContentProvider());
		viewer.setLabelProvider(new FieldLabelProvider());
		// rows is passed as input, but FieldContentProvider reads the field directly, so later
		// changes to rows show up on refresh.
		viewer.setInput(rows);
		
		// The modifier decides per row which editor the value column uses.
		viewer.setCellEditors(columnEditors);
		viewer.setCellModifier(new FieldCellModifier());

		// Label below the table that shows the first validation message.
		messageLabel = new Label(composite, SWT.NONE);
		messageLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		applyDialogFont(composite);
		return composite;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Any button other than OK drops the pattern, so no edited value is kept after Cancel.
		if (buttonId != OK_BUTTON_ID) {
            value = null;
        }
        super.buttonPressed(buttonId);
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null) {
			shell.setText(title);
		}
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		okButton = createButton(parent, OK_BUTTON_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, CANCEL_BUTTON_ID, IDialogConstants.CANCEL_LABEL, false);

		// Pre-filling happens only when a non-empty default pattern was given; otherwise the rows
		// keep no value and the table shows empty cells.
		if (value != null && !StringUtils.isEmpty(value.toString())) {
			Parser parser = TextParserFactory.getParser(metadata);
			// The handler clears its stored exception and rethrows it, so a bad field aborts
			// getNext and reaches the BadDataFormatException catch below.
			parser.setExceptionHandler(new AbstractParserExceptionHandler() {
				public PolicyType getType() {
					return null;
				}
				@Override
				protected void handle() {
					BadDataFormatException ex = exception;
					exception = null;
					throw ex;
				}
			});
			try {
				parser.init();
				// The pattern text is encoded with the parser's default charset and is the
				// parser's only input, so only its first record is read.
				parser.setDataSource(new ByteArrayInputStream(value.toString().getBytes(Defaults.DataParser.DEFAULT_CHARSET_DECODER)));
			} catch (Exception e) {
				MessageBox message = new MessageBox(getShell(), SWT.ICON_WARNING);
				message.setMessage(e.getMessage() != null ? e.getMessage() : e.toString());
				message.open();
			}
			DataRecord tmp = DataRecordFactory.newRecord(metadata);
			tmp.init();
			try {
				// Non-null parsed field values are copied into the rows by index; null fields
				// leave the row value unchanged.
				tmp = parser.getNext(tmp);
				for (int i = 0; i < rows.size(); i++) {
					Object fieldValue = tmp.getField(i).getValue();
					if (fieldValue != null) {
						rows.get(i).setValue(fieldValue);
					}
				}
			} catch (BadDataFormatException e) {
				// Offending values that contain ${...} parameters are not reported, because they
				// can't be parsed until the parameters are resolved.
				ExString offendingValue = new ExString(e.getOffendingValue() == null ? "" : e.getOffendingValue());
				//check whether there are parameters (${...}) in value
				if (!offendingValue.isParametrized()) {
					MessageBox message = new MessageBox(getShell(), SWT.ICON_WARNING);
					message.setMessage(value.toString().contains("${") ? "Can't parse data with parameters" : "Number format exception: " + e.getMessage());
					message.open();
				}
				// After a failure, every row takes the text form of whatever the record holds, and
				// the rows of failing fields are then overwritten below.
				for (int i = 0; i < rows.size(); i++) {
					rows.get(i).setValue(tmp.getField(i).toString());
				}
				String sVal = value.toString() == null ? "" : value.toString();
				// Each exception this one iterates over marks one field; field numbers beyond the
				// metadata are ignored. Without an offending value, the whole pattern text is
				// shown in that field's row, e.g. "abc" for pattern "abc".
				for (BadDataFormatException exception : e) {
					if (exception.getFieldNumber() < metadata.getNumFields()) {
						offendingValue = new ExString(exception.getOffendingValue() == null ? (CharSequence)sVal : exception.getOffendingValue());
						rows.get(exception.getFieldNumber()).setValue(offendingValue.toString());
						if (!offendingValue.isParametrized()) {
							// Only unparametrized offending values are recorded as errors, keyed
							// by the field's metadata name.
							errors.put(tmp.getField(exception.getFieldNumber()).getMetadata().getName(), exception.getMessage());
						}
					}
				}
				viewer.refresh();
				if (errors.size() > 0) {
					messageLabel.setText(errors.values().iterator().next());
				}
			} catch (Exception e) {
				MessageBox message = new MessageBox(getShell(), SWT.ICON_WARNING);
				message.setMessage(e.getMessage() != null ? e.getMessage() : e.toString());
				message.open();
			} finally {
				try {
					parser.close();
				} catch (IOException e) {
					MessageBox message = new MessageBox(getShell(), SWT.ICON_WARNING);
					message.setMessage(e.getMessage() != null ? e.getMessage() : e.toString());
					message.open();
				}
			}
			// Colors are applied after the parse attempt: the whole row turns dark gray, then the
			// value column turns red for fields in errors and black otherwise.
			TableItem[] item = viewer.getTable().getItems();
			for (int i = 0; i < item.length; i++) {
				item[i].setForeground(NORMAL_COLOR);
				if (errors.containsKey(((FieldRow)item[i].getData()).name)) {
					item[i].setForeground(1, ERROR_COLOR);
				} else {
					item[i].setForeground(1, VALID_COLOR);
				}
			}
			viewer.refresh();
		}
	}
	
	@Override
	protected void okPressed() {
		//don't submit form until data are validated
		buildValue();
		// buildValue has already rebuilt the pattern from the current rows; with errors present,
		// the user confirms with OK to close anyway or chooses Cancel to stay in the dialog.
		if (!errors.isEmpty()) {
			MessageBox message = new MessageBox(getShell(), SWT.ICON_WARNING | SWT.OK | SWT.CANCEL);
			message.setMessage(errors.values().iterator().next());
			if (message.open() == SWT.CANCEL) {
				return;
			}
		}
		super.okPressed();
	}
	
	/**
	 * Creates pattern value according to item in table
	 */
	protected void buildValue() {
		// Joins each row's value and its separator: a formatter is used when the field has a
		// format string, the default date format for dates, and plain text otherwise.
		StringBuilder tmp = new StringBuilder();
		for (int i = 0; i < rows.size(); i++) {
			FieldRow dataField = rows.get(i);
			String appended;
			if (dataField.value != null) {
				if (dataField.format != null) {
					appended = dataField.value.toString(dataField.formatter);
					tmp.append(appended);
				} else {
					appended = (dataField.type == DataFieldMetadata.DATE_FIELD || dataField.type == DataFieldMetadata.DATETIME_FIELD) ? dataField.value.toString(DATE_FORMAT) : dataField.value.toString();
					tmp.append(appended);
				}
			} else {
				// A row without a value adds no text, but its delimiter or padding is still added,
				// so a width-4 field adds four spaces.
				appended = "";
			}
			// When StringUtils.isInteger returns -1, length is appended as a delimiter; otherwise
			// it is parsed as a width and the value is padded with spaces, e.g. width 5 and "abc"
			// gives "abc  ". Longer values are not cut.
			if (dataField.length != null) {
				if (StringUtils.isInteger(dataField.length) == -1) {
					tmp.append(dataField.length);
				} else {
					int length = Integer.parseInt(dataField.getLength());
					for (int index = appended.length(); index < length; index++) {
						tmp.append(" ");
					}
				}
			}
		}
		// A fixed-length record with a specified record delimiter gets the first delimiter
		// appended at the end.
		if (metadata.isSpecifiedRecordDelimiter() && metadata.getRecType() == DataRecordMetadata.FIXEDLEN_RECORD) {
			tmp.append(metadata.getRecordDelimiters()[0]);
		}
		value = new ExString(tmp);
	}

	/**
	 * The <code>FieldLabelProvider</code> is responsible for
	 * creating the visualization for a FieldRow.
	 */
	private class FieldLabelProvider extends LabelProvider implements
			ITableLabelProvider {

		/**
		 * Scratch state for getColumnText; each call overwrites both fields.
		 */
		ExType type;
		DataField dataField;

		/**
		 * {@inheritDoc}
		 * 
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		/**
		 * {@inheritDoc}
		 * 
		 */
		public String getColumnText(Object element, int columnIndex) {
			switch (columnIndex) {
			case 0: // COLUMN_NAME
				return ((FieldRow) element).name;
			case 1: // COLUMN_VALUE
				type = ((FieldRow) element).value;
				if (type != null) {
					// The row's text is parsed through a data field built from the metadata, so
					// the cell shows that field's own string form; if parsing fails, the raw text
					// is shown instead.
					dataField = DataFieldFactory.createDataField(metadata.getField(((FieldRow)element).name), false);
					try {
						dataField.fromString(((FieldRow)element).formatter != null ? type.toString(((FieldRow)element).formatter) : type.toString());
					} catch (BadDataFormatException e) {
						return type.toString();
					}
					// Fixed-length booleans narrower than "false" show as "t" or "f", e.g. a
					// size-1 field holding true shows "t".
					if (!dataField.getMetadata().isDelimited() && dataField.getType() == DataFieldMetadata.BOOLEAN_FIELD && 
							dataField.getMetadata().getSize() < "false".length()) {
						return ((Boolean) dataField.getValue()) ? TRUE_TEXT : FALSE_TEXT;
					} else { 
						return dataField.toString();
					}
				} else {
					return "";
				}
			case 2: // COLUMN_LENGTH
				return StringUtils.specCharToString(((FieldRow) element).length);
			case 3: // COLUMN_TYPE
				return DataFieldMetadata.type2Str(((FieldRow) element).type);
			default:
				// Only four columns exist, so any other index trips the assertion.
				Assert.fail();
				return null;
			}
		}
	}

	/**
	 * The <code>FieldContentProvider</code> manages the field rows
	 * visualized in the table.
	 */
	private class FieldContentProvider implements IStructuredContentProvider {

		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
			// nothing to do
		}

		public void dispose() {
			// nothing to do
		}

		public Object[] getElements(Object parent) {
			// Returns a fresh array from the shared rows list on each call, so a refresh picks up
			// changed row values.
			return rows.toArray();
		}
	}

	/**
	 * The <code>FieldCellModifier</code> edits values of the field rows
	 * and validates them against the field metadata.
	 */
	private class FieldCellModifier implements ICellModifier {
		
		DataField dataField;
		
		/**
		 * {@inheritDoc}
		 * 
		 */
		public void modify(Object element, String property, Object value) {
			// A null value from the editor means no accepted value and leaves both the row and
			// errors unchanged.
			if (value == null) return;
			// The viewer passes the TableItem here rather than the FieldRow, so the row is taken
			// from the item's data.
			FieldRow row = (FieldRow)((Item) element).getData();
			if (property.equals(RecordPatternEditorDialog.COLUMN_VALUE_KEY)) {
				row.setValue(value);
			}
			// For a fixed width, a non-boolean value whose text is longer than the width is an
			// error, e.g. width 3 and "abcd"; otherwise the field's entry in errors is removed.
			if (value != null && StringUtils.isInteger(row.length) == 0 &&
					!(value instanceof ExBoolean) && ((ExType)value).toString().length() > Integer.parseInt(row.length)) {
				((TableItem) element).setForeground(1, ERROR_COLOR);
				errors.put(row.name, "Value for field " + row.name + " is too long");
			} else {
				((TableItem) element).setForeground(1, VALID_COLOR);
				errors.remove(row.name);
			}
			//string-like fields need no conversion check
			boolean stringField = row.type == DataFieldMetadata.STRING_FIELD || 
					row.type == DataFieldMetadata.BYTE_FIELD || 
					row.type == 'Z';
			if (!stringField) {
				// Other types are checked by loading the value into a data field built from the
				// metadata. When isValid() returns null, the typed value (or null) is set
				// directly; otherwise its text is parsed. The outcome sets the cell color and the
				// errors entry, and replaces the result of the length check.
				dataField = DataFieldFactory.createDataField(metadata.getField(row.name), false);
				try {
					if (row.getValue().isValid() == null) {
						if (!row.getValue().isNull()) {
							dataField.setValue(row.getValue().getValue());
						} else {
							dataField.setNull(true);
						}
					} else {
						dataField.fromString(row.getValue().toString());
					}
					((TableItem) element).setForeground(1, VALID_COLOR);
					errors.remove(row.name);
				} catch (BadDataFormatException e) {
					((TableItem) element).setForeground(1, ERROR_COLOR);
					errors.put(row.name, e.getMessage());
				}
			}
			// After each edit, the message label reflects the current errors map.
			if (errors.size() > 0) {
				messageLabel.setText(errors.values().iterator().next());
			} else {
				messageLabel.setText("");
			}
			viewer.refresh();
		}

		/**
		 * {@inheritDoc}
		 * 
		 */
		public boolean canModify(Object element, String property) {
			// Runs before each edit and picks the value-column editor for the row's type by
			// writing slot 1 of columnEditors, e.g. an integer or long field gets the integer
			// editor; types not listed get the string editor.
			switch(((FieldRow)element).type) {
			case DataFieldMetadata.DATE_FIELD:
			case DataFieldMetadata.DATETIME_FIELD:
				columnEditors[1] = cellEditors[0];
				break;
			case DataFieldMetadata.DECIMAL_FIELD:
			case DataFieldMetadata.NUMERIC_FIELD:	
				columnEditors[1] = cellEditors[1];
				break;
			case DataFieldMetadata.BOOLEAN_FIELD:	
				columnEditors[1] = cellEditors[4];
				break;
			case DataFieldMetadata.INTEGER_FIELD:
			case DataFieldMetadata.LONG_FIELD:
				columnEditors[1] = cellEditors[2];
				break;
			default:
				columnEditors[1] = cellEditors[3];
			}
			// Only the value column can be edited, whatever the row type.
			return property.equals(RecordPatternEditorDialog.COLUMN_VALUE_KEY);
		}

		/**
		 * {@inheritDoc}
		 * 
		 */
		public Object getValue(Object element, String property) {
			// Supplies the editor's start value; for the value column this is the row's ExType, or
			// null.
			if (property.equals(RecordPatternEditorDialog.COLUMN_NAME_KEY)) {
				return ((FieldRow) element).name;
			}
			if (property.equals(RecordPatternEditorDialog.COLUMN_VALUE_KEY)) {
				return ((FieldRow) element).value;
			}
			if (property.equals(RecordPatternEditorDialog.COLUMN_VALUE_KEY)) {
				return ((FieldRow) element).length;
			}
			return ((FieldRow) element).type;
		}
	}

	/**
	 * The <code>FieldRow</code> class represents item rows within the Table.
	 */
	private class FieldRow {

		String name;
		ExType value;
		/**
		 * Holds either a delimiter or a fixed width as text, as the constructor sets it.
		 */
		String length;
		char type;
		String format;
		String locale;
		/**
		 * Formatter built from type, locale and format string; buildValue uses it only when format
		 * is non-null, while the label provider uses it whenever the formatter itself is non-null.
		 */
		Format formatter;

		/**
		 * Constructor.
		 * @param fieldName
		 * @param fieldLength
		 * @param fieldType
		 * @param fieldFormat
		 * @param fieldLocale
		 */
		FieldRow(String fieldName, String fieldLength, char fieldType, String fieldFormat, String fieldLocale) {
			name = fieldName;
			length = fieldLength;
			type = fieldType;
			format = fieldFormat;
			formatter = MiscUtils.createFormatter(fieldType, fieldLocale, fieldFormat);
		}
		
		ExType getValue() {
			return value;
		}

		/**
		 * Every non-null object goes through ExType.createExType, so parsed values, editor values
		 * and strings all end up as ExType; null clears the value.
		 */
		void setValue(Object o) {
			if (o == null) {
				value = null;
			} else {
				value = ExType.createExType(o);
			}
		}
		
		String getLength() {
			return length;
		}
	}
}
