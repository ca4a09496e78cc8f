/*
 * Edits a set of environment variables as a three-column table of name, value and append flag. The
 * constructor only stores the initial string and the parser and formatter that the caller
 * supplies. createDialogArea parses the string into Object[] rows and hands them to a
 * MappingTableEditor. getEnvironmentString later turns the table's rows back into
 * EnvironmentVariable objects and passes them to the formatter. The same rows list also feeds the
 * name column's property, so each default name for a new row avoids names already in the table.
 * createDialogArea must run before getEnvironmentString, which reads variableTable.
 */
package com.tordarel.gui.jface.dialogs;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.MappingTableEditor;
import com.tordarel.gui.editors.mapping.modular.MappingProperty;
import com.tordarel.gui.jface.viewers.ObjectComboCellEditor;
import com.tordarel.gui.model.primitive.ExBoolean;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.aldetec.util.exec.EnvironmentVariablesUtils.EnvironmentVariable;

public class EnvironmentDialog extends Dialog {
	
	private static final TextResource TITLE = GraphEditor.getResources().createText(
			"EnvironmentDialogg.Title", "Define environment");
	private static final TextResource APPEND_TEXT = GraphEditor.getResources().createText(
			"EnvironmentDialog.Append", "Append");
	
	private static final String NAME_LABEL = "Name";
	private static final String VALUE_LABEL = "Value";
	private static final String APPEND_LABEL = "Append";
	
	private String titleText;
	private MappingTableEditor variableTable;
	/**
	 * Built in createDialogArea, then passed both to the name column's UniqueNameProperty and to
	 * the table.
	 */
	private List<Object[]> rows;
	private String initialValue;
	private EnvironmentVariablesParser parser;
	private EnvironmentVariablesFormatter formatter;
	
	/**
	 * Mapping property for the name column. Generates default values not yet used in the rows. 
	 *
	 */
	private class UniqueNameProperty extends MappingProperty {

		private List<Object[]> rows;
		/**
		 * Sets which cell of each row containsValue compares against; the name column passes 0.
		 */
		private final int columnIndex;
		
		private final int keyColumn = 1;
		
		/**
		 * @param name is the property name (header label)
		 * @param id is the property identifier (allocation index)
		 * @param defaultValue - default value of new line
		 * @param editor is the property editor
		 * @param input the list with rows
		 * @param propertyIndex 
		 */
		public UniqueNameProperty(String name, String id, Object defaultValue, CellEditor editor, List<Object[]> input, int propertyIndex) {
			super(name, id, defaultValue, editor);
			rows = input;
			columnIndex = propertyIndex;
		}

		/**
		 * Rows too short to have the column are skipped, as are null cells; the match uses equals,
		 * so it is exact and case-sensitive.
		 */
		private boolean containsValue(String value) {
			for (Object[] line : rows) {
				if (columnIndex<line.length) {
					if (line[columnIndex] != null && line[columnIndex].equals(value)) {
						return true;
					}
				}
			}
			return false;
		}
		
		/**
		 * Finds a value not yet used in the rows: the default base
		 * followed by the first free number (name1, name2...).
		 * @return unused default value
		 */
		/* (non-Javadoc)
		 * @see com.tordarel.gui.editors.mapping.modular.MappingProperty#getDefaultValue()
		 */
		@Override
		public Object getDefaultValue() {
			// The cast needs a String base, which is "VARIABLE" here. If the rows already hold
			// VARIABLE1 and VARIABLE2, the loop tries both and returns VARIABLE3. With no rows it
			// returns VARIABLE1, never the bare base. The loop always ends, because there are only
			// finitely many rows.
			String defaultBase = (String) super.getDefaultValue();
			String currentDefault;
			int suffix = 1;
			do {
				currentDefault = defaultBase + Integer.toString(suffix);
				suffix++;
			} while (containsValue(currentDefault));
			return currentDefault;
		}
	}

	public interface EnvironmentVariablesFormatter {
		public String format(EnvironmentVariable[] variables);
	}

	public interface EnvironmentVariablesParser {
		public EnvironmentVariable[] parse(String string);
	}
	
	public EnvironmentDialog(Shell parentShell, String initialValue, EnvironmentVariablesParser environmentVariablesParser, EnvironmentVariablesFormatter environmentVariablesFormatter) {
		super(parentShell);
		// SWT.RESIZE is added to the inherited style so the user can resize the table.
		this.setShellStyle(super.getShellStyle() | SWT.RESIZE);
		this.titleText = TITLE.toString();
		this.initialValue = initialValue;
		this.parser = environmentVariablesParser;
		this.formatter = environmentVariablesFormatter;
	}
	
	@Override
	protected void configureShell(Shell shell) {
	   super.configureShell(shell);
	   if (titleText != null)
	      shell.setText(titleText);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets
	 * .Composite)
	 */
	@Override
	protected Control createDialogArea(Composite composite) {
		Composite composite1 = (Composite) super.createDialogArea(composite);
		composite1.setLayout(new FillLayout());
		
		// The rows are rebuilt from initialValue each time the dialog area is created.
		rows = new ArrayList<Object[]>();
		
		// Row order follows the parser's output. Each row's layout of String name, String value
		// and ExBoolean flag must match the column order below and the casts in
		// getEnvironmentString.
		for (EnvironmentVariable variable: parser.parse(initialValue)) {
			Object[] row = new Object[3];
			row[0] = variable.name;
			row[1] = variable.value;
			row[2] = new ExBoolean(variable.appending);
			rows.add(row);
		}

		MappingProperty[] propertys = new MappingProperty[3];
		// This passes the same rows list and column 0, so generated names are checked against the
		// names currently in the table.
		propertys[0] = new UniqueNameProperty(NAME_LABEL, NAME_LABEL, "VARIABLE", new TextCellEditor(), rows, 0);
		propertys[1] = new MappingProperty(VALUE_LABEL, VALUE_LABEL, "value", new TextCellEditor());
		// The combo offers a default-constructed ExBoolean, true and false, and new rows start at
		// false. The header comes from the resource, while the id stays the fixed "Append".
		propertys[2] = new MappingProperty(APPEND_TEXT.toString(), APPEND_LABEL, new ExBoolean(false), new ObjectComboCellEditor(new LabelProvider(), new Object[] {new ExBoolean(), new ExBoolean(true), new ExBoolean(false)}, ExBoolean.class));

		variableTable = new MappingTableEditor(composite1, SWT.NONE, propertys);
		variableTable.setRows(rows);
		variableTable.createControls();

		return composite1;
	}
	
	public String getEnvironmentString() {
		// The array is sized from the current table rows. The casts assume each row still holds a
		// String, a String and an ExBoolean in that order, as createDialogArea laid them out.
		EnvironmentVariable[] variables = new EnvironmentVariable[variableTable.getRows().size()];
		int i = 0;
		for (Object[] var: variableTable.getRows()) {
			variables[i] = new EnvironmentVariable((String)var[0], (String)var[1], ((ExBoolean)var[2]).getValue(null, null));
			i++;
		}
		return formatter.format(variables);
	}

}
