/*
 * Edits the arguments of a random-value function call that is stored as a field's name, using a
 * two-column SWT table. setEditedField parses the call text into a CommandFunction, and that
 * object's ParameterEntry array becomes the table input. On each cell edit, canModify picks a cell
 * editor for the row's type and getValue remembers the row. modify then validates and stores the
 * value and, when it is valid, writes the rebuilt call text back to the field and notifies
 * listeners. Each CommandFunction subclass covers one call shape: its parse throws on other text,
 * isValidValue checks one value alone, isValidInContext checks it against the other parameters,
 * and toString renders the call.
 */
package com.tordarel.gui.editors.transform;

import com.tordarel.gui.editors.metadata.type.attribute.type.DateFormatList;
import com.tordarel.gui.editors.metadata.type.attribute.type.LocaleType;
import com.tordarel.gui.editors.transform.model.FieldTE;
import com.tordarel.gui.editors.transform.model.TransformEditorConfiguration;
import com.tordarel.gui.jface.viewers.CommonCellEditor;
import com.tordarel.gui.jface.viewers.ObjectComboCellEditor;
import com.tordarel.gui.model.primitive.ExBoolean;
import com.tordarel.gui.model.primitive.ExDate;
import com.tordarel.gui.model.primitive.ExDouble;
import com.tordarel.gui.model.primitive.ExInteger;
import com.tordarel.gui.model.primitive.ExString;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class FunctionParameterEditor {
	/**
	 * Shared positional indices that address cellEditors slots, table columns and ParameterEntry
	 * arrays alike, so a given INDEX_n means a different thing depending on which array it
	 * indexes.
	 */
	private static final int INDEX_0 = 0;
	private static final int INDEX_1 = 1;
	private static final int INDEX_2 = 2;
	private static final int INDEX_3 = 3;
	private static final int INDEX_4 = 4;
	private static final int INDEX_5 = 5;
	private static final int INDEX_6 = 6;
	
	/**
	 * System colors belong to the display and are fetched once at class load; modify paints the
	 * value cell black when isValidValue accepts the edit and red when it does not.
	 */
	private static final Color validColor   = Display.getDefault().getSystemColor(SWT.COLOR_BLACK);
	private static final Color invalidColor = Display.getDefault().getSystemColor(SWT.COLOR_RED);

	private TableViewer viewer;
	/**
	 * The column labels also serve as the viewer's column properties, so canModify compares the
	 * property it receives against "Value" to allow editing only in the second column.
	 */
	private java.lang.String[] columnNames = new java.lang.String[] { "Parameter", "Value" };
	private FieldTE editedField;
	/**
	 * Parsed form of editedField's name; its parameter array is the table input, so cell edits
	 * change this object in place and its toString rebuilds the call text from it.
	 */
	private CommandFunction command;
	/**
	 * A fixed pool built once in the constructor; activeCellEditors is the array handed to the
	 * viewer, and canModify copies the pool entry for the row's type into its slot 1 before each
	 * edit.
	 */
	private CellEditor[] cellEditors;
	private CellEditor[] activeCellEditors;
	
	// list of listeners
	private List<ParameterChangeListener> listeners = new ArrayList<ParameterChangeListener>();
	
    /**
     * Supplies isNewCTL, which decides whether setEditedField and every parse accept the legacy or
     * the new function spelling.
     */
    private TransformEditorConfiguration configuration;

	public FunctionParameterEditor(Composite composite, TransformEditorConfiguration configuration) {
		this.configuration = configuration;
		// Create the table
		viewer = new TableViewer(composite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		viewer.setColumnProperties(columnNames);
		// ArrayContentProvider turns the ParameterEntry array given to setInput into one row per
		// entry.
		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setLabelProvider(new ParameterLabelProvider());
		Table table = viewer.getTable();
		
		// Create the cell editors
		cellEditors = new CellEditor[7];
		//formatted (date) cell editor
		cellEditors[INDEX_0] = new CommonCellEditor(table, ExDate.class);
		//float cell editor
		cellEditors[INDEX_1] = new CommonCellEditor(table, ExDouble.class);
		//int cell editor
		cellEditors[INDEX_2] = new CommonCellEditor(table, ExInteger.class);
		//string cell editor
		cellEditors[INDEX_3] = new CommonCellEditor(table, ExString.class);
		//boolean combo editor
		cellEditors[INDEX_4] = new ObjectComboCellEditor(table, new LabelProvider(), new Object[]{ new ExBoolean(true), new ExBoolean(false) }, ExBoolean.class);
		//date format combo editor
		cellEditors[INDEX_5] = new ObjectComboCellEditor(table, new LabelProvider(), toObjectArray(new DateFormatList().getItems()), ExString.class);
		//locale combo editor
		cellEditors[INDEX_6] = new ObjectComboCellEditor(table, new LabelProvider(), toObjectArray(new LocaleType().getItems()), ExString.class);
		// Only slot 1, the Value column, gets an editor, and the null in slot 0 keeps parameter
		// names read-only; the string editor is just a starting value because canModify replaces
		// it for each row.
		activeCellEditors = new CellEditor[]{ null, cellEditors[INDEX_3], null, null };
		viewer.setCellEditors(activeCellEditors);
		// The modifier carries state between calls: canModify chooses the editor, getValue records
		// the row, and modify applies the edit to that recorded row.
		viewer.setCellModifier(new ParameterCellModifier());
	
		// Layout the table
		table.setLayoutData(new FormData());
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		// Column widths are fixed in pixels, 90 for names and 150 for values.
		TableColumn column1 = new TableColumn(table, SWT.LEFT);
		column1.setText(columnNames[INDEX_0]);
		column1.setWidth(90);
		TableColumn column2 = new TableColumn(table, SWT.LEFT);
		column2.setText(columnNames[INDEX_1]);
		column2.setWidth(150);
	}
	
	/**
	 * Wraps each item string in an ExString so the combo items have the same class as the ExString
	 * value type the combo editors are built for; an empty input yields an empty array.
	 */
	private java.lang.Object[] toObjectArray(java.lang.String[] aString) {
		java.lang.Object[] result = new java.lang.Object[aString.length];
		for (int i = 0; i < aString.length; i++) {
			result[i] = new ExString(aString[i]);
		}
		return result;
	}
	
	public void setEditedField(FieldTE fieldTE) {
		this.editedField = fieldTE;
		// Turns the field name into a CommandFunction, e.g. "random_int(1,10)" in legacy naming
		// becomes a RandomIntFunction with min 1 and max 10; later valid edits write the rebuilt
		// text back through editedField.setName.
		command = RandomFunctions.parseFunction(fieldTE.getName(), configuration.isNewCTL());
		viewer.setInput(command.getParameters());
	}

	public Control getControl() {
		return viewer.getControl();
	}
	
	/**
	 * Used only as a notification hook: after a valid edit has rewritten the field name, modify
	 * calls getFunctionName on each registered listener, and the method returns nothing.
	 */
	public abstract static class ParameterChangeListener {
		public abstract void getFunctionName();
	}
	
	// add listener to listeners list
	public void addParameterChangeListener(ParameterChangeListener parameterChangeListener) {
		// Listeners keep their insertion order and duplicates are not filtered, so a listener
		// registered twice is notified twice.
		listeners.add(parameterChangeListener);
	}
	
	/**
	 * Provides the label and icons for the columns
	 */
	class ParameterLabelProvider extends LabelProvider implements ITableLabelProvider {
		/**
		 * Get the image for a particular row and column
		 * 
		 * @param element
		 *            the element
		 * @param columnIndex
		 *            the index of the column
		 * @return Image
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			// Neither column shows an icon.
			return null;
		}

		/**
		 * Gets the text for the specific column
		 * 
		 * @param element
		 *            the element
		 * @param columnIndex
		 *            the column index
		 * @return Text
		 */
		public java.lang.String getColumnText(Object element, int columnIndex) {
			// Rows that are not ParameterEntry render as empty text.
			if (!(element instanceof ParameterEntry))
				return "";

			ParameterEntry parameterData = (ParameterEntry) element;

			// Column 0 shows the parameter name and column 1 its stored value string; any other
			// index yields "".
			switch (columnIndex) {
			case INDEX_0:
				return parameterData.getParameterName();
			case INDEX_1:
				return parameterData.getValue();
			}
			return ""; //$NON-NLS-1$
		}
	}
	
	/**
	 * An implementation of {@link ICellModifier}
	 */
	class ParameterCellModifier implements ICellModifier {
		
		/**
		 * The row most recently passed to getValue; modify acts on this entry rather than on the
		 * element it receives, so getValue must run for a row before modify is called for it.
		 */
		private ParameterEntry currentParameter;

		/**
		 * Sets the new values
		 * 
		 * @param element
		 *            the element
		 * @param property
		 *            the property
		 * @param value
		 *            the new value
		 */
		public void modify(Object element, java.lang.String property, Object value) {
			// A null value from the editor means there is nothing to apply, so the row, the field
			// and the listeners are left untouched.
			if (value == null) return;
			
			boolean valueIsOk = true;
			((TableItem)element).setForeground(INDEX_1, (valueIsOk = command.isValidValue(currentParameter, value.toString())) ? validColor : invalidColor);
			
			// Changing the format of a formatted date function re-renders both stored bounds: they
			// are parsed with the previous format and locale held at indices 2 and 3, then
			// formatted again with the new pattern.
			if(currentParameter.getParameterName().equals(FORMAT_NAME)) {
				java.lang.String newFormat = value.toString();
		        // Wraps a bare pattern in double quotes, e.g. yyyy-MM-dd becomes "yyyy-MM-dd",
		        // matching how splitParameters keeps quoted arguments; a value that already starts
		        // or ends with a quote is left as it is.
		        if (!newFormat.startsWith("\"") && !newFormat.endsWith("\"")) value = "\"" + newFormat + "\""; 
				ParameterEntry[] parameters = command.getParameters();
				java.lang.String previousFormat = parameters[INDEX_2].getValue();
				java.lang.String locale = parameters[INDEX_3].getValue();
				Date date1 = null;
				Date date2 = null;
				java.lang.String date1SValue = parameters[INDEX_0].getValue();
				java.lang.String date2SValue = parameters[INDEX_1].getValue();
				// Any parse failure, bad pattern or missing bound falls into the empty catch,
				// which leaves both bounds as they were while the new format is still stored
				// below.
				try {
					if (locale == null) {
						date1 = new SimpleDateFormat(previousFormat).parse(date1SValue);
						date2 = new SimpleDateFormat(previousFormat).parse(date2SValue);
					} else {
						date1 = new SimpleDateFormat(previousFormat, new Locale(locale)).parse(date1SValue);
						date2 = new SimpleDateFormat(previousFormat, new Locale(locale)).parse(date2SValue);
					}
					if (date1 != null) {
						parameters[INDEX_0].setValue((new SimpleDateFormat(value.toString())).format(date1));
					}
					if (date2 != null) {
						parameters[INDEX_1].setValue((new SimpleDateFormat(value.toString())).format(date2));
					}
				} catch (Exception e) {
					// do nothing
				}
			}
			
			// The context check runs only after the value passes alone, and before setValue, so
			// validators see the pending value through their value argument while the row still
			// holds the old one.
			if (valueIsOk) valueIsOk = command.isValidInContext(currentParameter, value.toString());
			// The value is stored even when invalid so the table shows what was typed, in red, but
			// the field name and listeners are updated only for a valid edit.
			currentParameter.setValue( value.toString() );
			viewer.refresh();
			
			if (valueIsOk) {
				// toString rebuilds the whole call from every parameter entry, e.g. min 1 and max
				// 10 with an empty seed give "randomInteger(1,10)" under new naming.
				editedField.setName(command.toString());
				Iterator<ParameterChangeListener> iterator = listeners.iterator();
				while (iterator.hasNext()) {
					iterator.next().getFunctionName();
				}
			}
		}

		/**
		 * Gets the value for a particular property
		 * 
		 * @param element
		 *            the element
		 * @param property
		 *            the property
		 * @return the value
		 */
		public Object getValue(Object element, java.lang.String property) {
			// Records the row for the following modify call; the cell editor starts from the
			// stored value string.
			currentParameter = (ParameterEntry) element;
			return currentParameter.getValue();
		}

		/**
		 * Test if a cell can be modified
		 * 
		 * @param element
		 *            The element
		 * @param property
		 *            The property
		 * @return boolean
		 */
		public boolean canModify(Object element, java.lang.String property) {
			// Chooses the value editor from the row's type code: 'D' and 'T' get the date editor,
			// 'b' the boolean combo, 'N' and 'd' the double editor, 'l' and 'i' the integer
			// editor, and other codes are matched by name to the format combo, the locale combo or
			// the plain string editor.
			switch( ((ParameterEntry)element).getType() ) {
				case 'D':
				case 'T':	{
					FunctionParameterEditor.this.activeCellEditors[INDEX_1] = FunctionParameterEditor.this.cellEditors[INDEX_0];
					// Entry 2 decides how the date editor reads text. In the numeric date function
					// that entry is the seed, typed 'l', so a long-based format is used. In the
					// formatted date function it is the format string, which becomes the
					// SimpleDateFormat pattern.
					ParameterEntry parameterData = command.getParameters()[INDEX_2];
					if (parameterData.getType() == 'l'){
						((CommonCellEditor) FunctionParameterEditor.this.activeCellEditors[INDEX_1]).setFormat(new LongDateFormat());
					} else {
						java.lang.String sLocale = parameterData.getValue();
						Locale locale = null;
						if (sLocale != null && !sLocale.equals("")) {
							java.lang.String[] aLocale = sLocale.split("\\.");
							locale = aLocale.length < 2 ? new Locale(aLocale[0]) : new Locale(aLocale[0], aLocale[1]);
						}
						SimpleDateFormat sdf = locale == null ?
		                        new SimpleDateFormat(command.getParameters()[INDEX_2].getValue()) :
		                        new SimpleDateFormat(command.getParameters()[INDEX_2].getValue(), locale);
						((CommonCellEditor)FunctionParameterEditor.this.activeCellEditors[INDEX_1]).setFormat(sdf);
					}
					} break;
				case 'b':	
					FunctionParameterEditor.this.activeCellEditors[INDEX_1] = FunctionParameterEditor.this.cellEditors[INDEX_4];
					break;
				case 'N':
				case 'd':
					FunctionParameterEditor.this.activeCellEditors[INDEX_1] = FunctionParameterEditor.this.cellEditors[INDEX_1];
					break;
				case 'l':
				case 'i':
					FunctionParameterEditor.this.activeCellEditors[INDEX_1] = FunctionParameterEditor.this.cellEditors[INDEX_2];
					break;
				default:
					if ( ((ParameterEntry)element).getParameterName().equals(FORMAT_NAME) ) {	
						FunctionParameterEditor.this.activeCellEditors[INDEX_1] = FunctionParameterEditor.this.cellEditors[INDEX_5];
					} else if ( ((ParameterEntry)element).getParameterName().equals(LOCALE_NAME) ) {
						FunctionParameterEditor.this.activeCellEditors[INDEX_1] = FunctionParameterEditor.this.cellEditors[INDEX_6];
					} else {
						FunctionParameterEditor.this.activeCellEditors[INDEX_1] = FunctionParameterEditor.this.cellEditors[INDEX_3];
					}
					break;	
			}
			// Editing is allowed only in the Value column, but the editor swap above still happens
			// when the Parameter column is clicked.
			return property.equals(columnNames[INDEX_1]);
		}
	}

	/////////////////////////////////////////////////////
	//Function parameters editors
	/////////////////////////////////////////////////////
	private abstract static class CommandFunction {
		
		/**
		 * functionName is the spelling toString writes back. parameters has a fixed length per
		 * subclass and is positional, so subclasses read its entries by INDEX_n.
		 */
		protected java.lang.String functionName;
		protected ParameterEntry[] parameters;
		/**
		 * One shared exception instance that each parse throws to reject text of another form;
		 * parseFunction catches it and discards it.
		 */
		protected static final InstantiationException PARSE_ERROR = new InstantiationException();
		
		public java.lang.String getFunctionName() {
			return functionName;
		}
		
		public ParameterEntry[] getParameters() {
			return parameters;
		}
		
		/**
		 * isValidValue judges a value alone by the entry's type, while isValidInContext judges it
		 * together with the other stored parameters, as if it had already replaced the entry's
		 * value.
		 */
		public abstract boolean isValidValue(ParameterEntry parameterData, java.lang.String value);
		public abstract boolean isValidInContext(ParameterEntry parameterData, java.lang.String value);
		
	    //////////////////////////////////////////////////////////
	    // tools for parser
		protected final static java.lang.String extractName(java.lang.String sCommand) {
			// Returns the text before the first '('; text with no '(' makes substring throw, which
			// parseFunction treats like any other rejection.
			return sCommand.substring(0, sCommand.indexOf('('));
		}
		
		// splits the argument list on commas that are not inside quotes or nested calls
		protected final static java.lang.String[] splitParameters(java.lang.String sCommand) {
			// Keeps the text between the first '(' and the last ')', so nested calls stay intact;
			// "random()" leaves an empty string here, and the method then returns one empty
			// element rather than none.
			sCommand = sCommand.substring(sCommand.indexOf('(') + 1, sCommand.lastIndexOf(')'));
			boolean commentIn = false;
			int functionIn = 0;
			List<java.lang.String> result = new ArrayList<java.lang.String>();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < sCommand.length(); i++) {
				char ch = sCommand.charAt(i);
				// Commas inside a quoted run or a nested call stay in the current piece, so
				// f("a,b",g(1,2)) splits into "a,b" with its quotes and g(1,2). Quotes and
				// parentheses are kept, and spaces are not trimmed, so " 2" later fails
				// Integer.parseInt.
				if (ch == ',' && (functionIn > 0 || commentIn)) {
					sb.append(ch);
				} else if (ch == '"') {
					sb.append(ch);
					commentIn = !commentIn;
				} else if (ch == '(') {
					sb.append(ch);
					functionIn++;
				} else if (ch == ')') {
					sb.append(ch);
					// An unmatched closing parenthesis does not push the depth below zero.
					if (functionIn > 0) functionIn--;
				} else if (ch == ',') {
					result.add( sb.toString() );
					sb = new StringBuilder();
				} else {
					sb.append(ch);
				}
		    }
			// The last piece is always added, even when empty, so n top-level commas give n+1
			// pieces.
			result.add( sb.toString() );
			return result.toArray(new java.lang.String[0]);
		}
		
	    //////////////////////////////////////////////////////////
	    // tools for validations
		protected boolean isParameterSet(ParameterEntry parameterData, java.lang.String type, java.lang.String value, int i) {
			// True when the parameter's effective value, pending or stored, is not empty.
			return !getParameterValue(parameterData, type, value, i).equals("");
		}
			
		/**
		 * Substitutes the pending edit. When the edited entry's name equals type, the new value is
		 * returned; otherwise the stored value at index i is. E.g. when max is being edited to "5"
		 * while min holds "3", a call with "min" and index 0 returns "3", and one with "max" and
		 * index 1 returns "5".
		 */
		protected java.lang.String getParameterValue(ParameterEntry parameterData, java.lang.String type, java.lang.String value, int i) {	
			if (parameterData.getParameterName().equals(type)) {
				return value;
			} else  {
				return parameters[i].getValue();
			}
		}

		/**
		 * Checks the effective value with the same pending-value substitution; an empty string
		 * fails.
		 */
		protected boolean canParseLong(ParameterEntry parameterData, java.lang.String type, java.lang.String value, int i) {
			try {
				    Long.parseLong(getParameterValue(parameterData, type, value, i));
			    	return true;
			} catch (NumberFormatException e) {
			    	return false;
			}
		}
		
		/**
		 * Same as canParseLong but limited to the int range, so "3000000000" fails here and passes
		 * there.
		 */
		protected boolean canParseInt(ParameterEntry parameterData, java.lang.String type, java.lang.String value, int i) {
			try {
				    java.lang.Integer.parseInt(getParameterValue(parameterData, type, value, i));
			    	return true;
			} catch (NumberFormatException e) {
			    	return false;
			}
		}
		
	    //////////////////////////////////////////////////////////
	    // tools for date format parsing
		protected boolean isLong(java.lang.String value){
			// An empty string counts as valid, which lets an unset random seed pass every seed
			// check.
			try {
				if (!value.equals("")){
					Long.parseLong(value);
				}
		    	return true;
			} catch (NumberFormatException e) {
		    	return false;
			}
		}
		
		protected long parseDate(java.lang.String value, java.lang.String format, java.lang.String sLocale) throws ParseException, IllegalArgumentException {
			// A null or empty locale means the JVM default locale; otherwise the string is used as
			// a language code. A value that does not match the pattern throws ParseException and
			// an invalid pattern throws IllegalArgumentException, and both are left to the caller.
			Locale locale = sLocale == null || sLocale.equals("")? null : new Locale(sLocale);
			if (locale == null) {
				return new SimpleDateFormat(format).parse(value).getTime();
			} else {
				return new SimpleDateFormat(format, locale).parse(value).getTime();
			}
		}
	}
		
	//////////////////////////////////////////////////////////
	// "Random" functions
	private static class RandomFunctions {
		
		private static class RandomFunction extends CommandFunction {
			private static final java.lang.String NAME = "random";
			/**
			 * The same name "random" is used in both naming modes, and the single seed entry
			 * starts empty.
			 */
			public RandomFunction(boolean isNewCTL) {
				super();
				this.functionName = NAME;
				this.parameters = new ParameterEntry[]{ new ParameterEntry(RANDOM_SEED_NAME, 'l', "") };
			}
			public RandomFunction(long randomSeed, boolean isNewCTL) {
				this(isNewCTL);
				this.parameters[INDEX_0].setValue( java.lang.Long.toString(randomSeed) );
			}
	
			public final static RandomFunction parse(java.lang.String sCommand, boolean isNewCTL) throws Exception {
				java.lang.String fName = extractName(sCommand);
				// A different name rejects the text so parseFunction moves on to the next form.
				if ( !NAME.equals(fName) ) throw PARSE_ERROR;
				
				java.lang.String[] paramters = splitParameters(sCommand);
				if (paramters.length > 1) throw PARSE_ERROR;
	
				// "random()" yields one empty piece and builds the seedless form, while
				// "random(42)" sets the seed; a seed that is not a long throws
				// NumberFormatException, which also rejects the text.
				if (paramters.length == 1 && paramters[0].length() > 0) {
					return new RandomFunction(java.lang.Long.parseLong(paramters[0]), isNewCTL);
				} else {
					return new RandomFunction(isNewCTL);
				}
			}
			@Override
			public boolean isValidValue(ParameterEntry parameterData, java.lang.String value) {
				// Empty or null means no seed and is accepted; any other value must fit in a long.
				if (value == null || value.length() == 0) return true;
				try {
				    Long.parseLong(value);
				    return true;
				} catch (NumberFormatException e) {
				    return false;
				}
			}
			@Override
			public boolean isValidInContext(ParameterEntry parameterData, java.lang.String value) {
				return isValidValue(parameterData, value);
			}
			@Override
			public java.lang.String toString() {
				StringBuilder sb = new StringBuilder(getFunctionName());
				sb.append("(");
				// The seed is written only when set, so an empty seed renders as "random()" and
				// seed 42 as "random(42)".
				if (parameters[INDEX_0].getValue() != null && !parameters[INDEX_0].getValue().equals("")) {
					sb.append( parameters[INDEX_0].getValue() );
				}
				sb.append(")");
				return sb.toString();
			}
			
		}
		
		private static class RandomGaussianFunction extends CommandFunction {
			private static final java.lang.String LEGACY_NAME = "random_gaussian";
			private static final java.lang.String NAME = "randomGaussian";
			
			public RandomGaussianFunction(boolean isNewCTL) {
				super();
				// Same one-seed shape as RandomFunction, but the spelling depends on the naming
				// mode, and parse accepts only the spelling of the current mode.
				this.functionName = isNewCTL ? NAME : LEGACY_NAME;
				this.parameters = new ParameterEntry[]{ new ParameterEntry(RANDOM_SEED_NAME, 'l', "") };
			}
			public RandomGaussianFunction(long randomSeed, boolean isNewCTL) {
				this(isNewCTL);
				this.parameters[INDEX_0].setValue( java.lang.Long.toString(randomSeed) );
			}
	
			public final static RandomGaussianFunction parse(java.lang.String sCommand, boolean isNewCTL) throws Exception {
				java.lang.String fName = extractName(sCommand);
				if (isNewCTL) {
					if ( !NAME.equals(fName) ) throw PARSE_ERROR;
				} else {
					if ( !LEGACY_NAME.equals(fName) ) throw PARSE_ERROR;
				}
				
				java.lang.String[] paramters = splitParameters(sCommand);
				if (paramters.length > 1) throw PARSE_ERROR;
	
				if (paramters.length == 1 && paramters[0].length() > 0) {
					return new RandomGaussianFunction(java.lang.Long.parseLong(paramters[0]), isNewCTL);
				} else {
					return new RandomGaussianFunction(isNewCTL);
				}
			}
			@Override
			public boolean isValidValue(ParameterEntry parameterData, java.lang.String value) {
				if (value == null || value.length() == 0) return true;
				try {
				    Long.parseLong(value);
				    return true;
				} catch (NumberFormatException e) {
				    return false;
				}
			}
			@Override
			public boolean isValidInContext(ParameterEntry parameterData, java.lang.String value) {
				return isValidValue(parameterData, value);
			}
			@Override
			public java.lang.String toString() {
				StringBuilder sb = new StringBuilder(getFunctionName());
				sb.append("(");
				if (parameters[INDEX_0].getValue() != null && !parameters[INDEX_0].getValue().equals("")) {
					sb.append( parameters[INDEX_0].getValue() );
				}
				sb.append(")");
				return sb.toString();
			}
			
		}

		private static class RandomBooleanFunction extends CommandFunction {
			private static final java.lang.String LEGACY_NAME = "random_boolean";
			private static final java.lang.String NAME = "randomBoolean";
			
			public RandomBooleanFunction(boolean isNewCTL) {
				super();
				// Legacy mode matches only random_boolean and new mode only randomBoolean;
				// parsing, validation and rendering otherwise follow RandomGaussianFunction.
				this.functionName = isNewCTL ? NAME : LEGACY_NAME;
				this.parameters = new ParameterEntry[]{ new ParameterEntry(RANDOM_SEED_NAME, 'l', "") };
			}
			public RandomBooleanFunction(long randomSeed, boolean isNewCTL) {
				this(isNewCTL);
				this.parameters[INDEX_0].setValue( java.lang.Long.toString(randomSeed) );
			}
	
			public final static RandomBooleanFunction parse(java.lang.String sCommand, boolean isNewCTL) throws Exception {
				java.lang.String fName = extractName(sCommand);
				if (isNewCTL) {
					if ( !NAME.equals(fName) ) throw PARSE_ERROR;
				} else {
					if ( !LEGACY_NAME.equals(fName) ) throw PARSE_ERROR;
				}
				
				java.lang.String[] paramters = splitParameters(sCommand);
				if (paramters.length > 1) throw PARSE_ERROR;
	
				if (paramters.length == 1 && paramters[0].length() > 0) {
					return new RandomBooleanFunction(java.lang.Long.parseLong(paramters[0]), isNewCTL);
				} else {
					return new RandomBooleanFunction(isNewCTL);
				}
			}
			@Override
			public boolean isValidValue(ParameterEntry parameterData, java.lang.String value) {
				if (value == null || value.length() == 0) return true;
				try {
				    Long.parseLong(value);
				    return true;
				} catch (NumberFormatException e) {
				    return false;
				}
			}
			@Override
			public boolean isValidInContext(ParameterEntry parameterData, java.lang.String value) {
				return isValidValue(parameterData, value);
			}
			@Override
			public java.lang.String toString() {
				StringBuilder sb = new StringBuilder(getFunctionName());
				sb.append("(");
				if (parameters[INDEX_0].getValue() != null && !parameters[INDEX_0].getValue().equals("")) {
					sb.append( parameters[INDEX_0].getValue() );
				}
				sb.append(")");
				return sb.toString();
			}
			
		}

		private static class RandomIntFunction extends CommandFunction {
			private static final java.lang.String LEGACY_NAME = "random_int";
			private static final java.lang.String NAME = "randomInteger";
			
			public RandomIntFunction(boolean isNewCTL){
				super();
				// Holds min and max as int entries plus an optional long seed; this constructor
				// leaves all three empty, which is what an empty argument list parses to.
				this.functionName = isNewCTL ? NAME : LEGACY_NAME;
				this.parameters = new ParameterEntry[]{
						new ParameterEntry(MIN_NAME, 'i', ""), 
						new ParameterEntry(MAX_NAME, 'i', ""),
						new ParameterEntry(RANDOM_SEED_NAME, 'l', "")
			    };
			}
			public RandomIntFunction(int from, int to, boolean isNewCTL) {
				super();
				this.functionName = isNewCTL ? NAME : LEGACY_NAME;
				this.parameters = new ParameterEntry[]{
						new ParameterEntry(MIN_NAME, 'i', java.lang.Integer.toString(from)), 
						new ParameterEntry(MAX_NAME, 'i', java.lang.Integer.toString(to)),
						new ParameterEntry(RANDOM_SEED_NAME, 'l', "")
			    };
			}
			public RandomIntFunction(int from, int to, long randomSeed, boolean isNewCTL) {
				this(from, to, isNewCTL);
				this.parameters[INDEX_2].setValue(java.lang.Long.toString(randomSeed));
			}
			
			public final static RandomIntFunction parse(java.lang.String sCommand, boolean isNewCTL) throws Exception {
				java.lang.String fName = extractName(sCommand);
				if (isNewCTL) {
					if ( !NAME.equals(fName) ) throw PARSE_ERROR;
				} else {
					if ( !LEGACY_NAME.equals(fName) ) throw PARSE_ERROR;
				}
				
				java.lang.String[] paramters = splitParameters(sCommand);
				
				// An empty argument list builds the all-empty form instead of failing on
				// parseInt("").
				if (paramters.length == 0 || paramters.length == 1 && paramters[0].length() == 0)
					return new RandomIntFunction(isNewCTL);
	
				if (paramters.length < 2 && paramters.length > 3) throw PARSE_ERROR;
				
				// Two arguments set min and max with an empty seed; otherwise the third is read as
				// the seed, and a missing third throws ArrayIndexOutOfBoundsException, which
				// rejects the text.
				if (paramters.length == 2)
					return new RandomIntFunction(java.lang.Integer.parseInt(paramters[0]), java.lang.Integer.parseInt(paramters[1]), isNewCTL);
				else
					return new RandomIntFunction(java.lang.Integer.parseInt(paramters[0]), java.lang.Integer.parseInt(paramters[1]), java.lang.Long.parseLong(paramters[2]), isNewCTL);
			}
	
			@Override
			public boolean isValidValue(ParameterEntry parameterData, java.lang.String value) {
				// An empty value passes for both int and long entries so a bound or the seed can
				// be cleared; any other type code is rejected.
				if (parameterData.getType() == 'i'){
						try {
		                    if (value.equals("")) return true;
		                    java.lang.Integer.parseInt(value);
		                    return true;
		                } catch (NumberFormatException e) {
		                    return false;
		                }
				} else if (parameterData.getType() == 'l'){
						try {
		                    if (value.equals("")) return true;
		                    Long.parseLong(value);
		                    return true;
		                } catch (NumberFormatException e) {
		                    return false;
		                }
				}
				
				return false;
			}		
			
			@Override
			public boolean isValidInContext(ParameterEntry parameterData, java.lang.String value) {
				boolean bMinExists = isParameterSet(parameterData, MIN_NAME, value, INDEX_0);
				boolean bMaxExists = isParameterSet(parameterData, MAX_NAME, value, INDEX_1);
				if ( (!bMinExists && !bMaxExists) || (bMinExists && !bMaxExists) || (!bMinExists && bMaxExists) ) {
					return false;
				}
				
				if (!bMinExists && !bMaxExists) return true;		
				// With the pending value substituted, both bounds must be ints and min may not
				// exceed max: min 1 and max 10 pass, min 10 and max 1 fail, and min "x" fails.
				if (canParseInt(parameterData, MIN_NAME, value, INDEX_0) && canParseInt(parameterData, MAX_NAME, value, INDEX_1)) {
					return java.lang.Integer.parseInt(getParameterValue(parameterData, MIN_NAME, value, INDEX_0)) <= java.lang.Integer.parseInt(getParameterValue(parameterData, MAX_NAME, value, INDEX_1));
				} else {
					return false;
				}
			}
			@Override
			public java.lang.String toString() {
				StringBuilder sb = new StringBuilder(getFunctionName());
				sb.append("(");
				boolean isParamter = false;
				// Joins only the non-empty values with commas and drops the trailing comma, e.g.
				// min 1, max 10 and seed 7 give "random_int(1,10,7)" in legacy mode, and all-empty
				// entries give "random_int()".
				for (int i = 0; i < parameters.length; i++) {
					if (parameters[i].getValue() != null && !parameters[i].getValue().equals("")) {
						sb.append( parameters[i].getValue() );
						sb.append(",");
						isParamter = true;
					}
				}
				if (isParamter) sb.deleteCharAt( sb.length() - 1 );
				sb.append(")");
				return sb.toString();
			}
			
		}
		
		private static class RandomLongFunction extends CommandFunction {
			private static final java.lang.String LEGACY_NAME = "random_long";
			private static final java.lang.String NAME = "randomLong";
			
			public RandomLongFunction(boolean isNewCTL) {
				super();
				// Same three-entry shape as RandomIntFunction, but every entry is typed 'l', so
				// bounds may go past the int range; parsing and rendering follow the same rules.
				this.functionName = isNewCTL ? NAME : LEGACY_NAME;
				this.parameters = new ParameterEntry[]{
						new ParameterEntry(MIN_NAME, 'l', ""), 
						new ParameterEntry(MAX_NAME, 'l', ""),
						new ParameterEntry(RANDOM_SEED_NAME, 'l', "")
			    };
			}
			public RandomLongFunction(long from, long to, boolean isNewCTL) {
				super();
				this.functionName = isNewCTL ? NAME : LEGACY_NAME;
				this.parameters = new ParameterEntry[]{
						new ParameterEntry(MIN_NAME, 'l', java.lang.Long.toString(from)), 
						new ParameterEntry(MAX_NAME, 'l', java.lang.Long.toString(to)),
						new ParameterEntry(RANDOM_SEED_NAME, 'l', "")
			    };
			}
			public RandomLongFunction(long from, long to, long randomSeed, boolean isNewCTL) {
				this(from, to, isNewCTL);
				this.parameters[INDEX_2].setValue(java.lang.Long.toString(randomSeed));
			}
			
			public final static RandomLongFunction parse(java.lang.String sCommand, boolean isNewCTL) throws Exception {
				java.lang.String fName = extractName(sCommand);
				if (isNewCTL) {
					if ( !NAME.equals(fName) ) throw PARSE_ERROR;
				} else {
					if ( !LEGACY_NAME.equals(fName) ) throw PARSE_ERROR;
				}
				
				java.lang.String[] paramters = splitParameters(sCommand);
				
				if (paramters.length == 0 || paramters.length == 1 && paramters[0].length() == 0)
					return new RandomLongFunction(isNewCTL);
	
				if (paramters.length < 2 && paramters.length > 3) throw PARSE_ERROR;
				
				if (paramters.length == 2)
					return new RandomLongFunction(java.lang.Long.parseLong(paramters[0]), java.lang.Long.parseLong(paramters[1]), isNewCTL);
				else
					return new RandomLongFunction(java.lang.Long.parseLong(paramters[0]), java.lang.Long.parseLong(paramters[1]), java.lang.Long.parseLong(paramters[2]), isNewCTL);
			}
	
			@Override
			public boolean isValidValue(ParameterEntry parameterData, java.lang.String value) {
				// Every entry here is typed 'l'; an empty value clears it and any other value must
				// fit in a long.
				if (parameterData.getType() == 'l'){
						try {
		                    if (value.equals("")) return true;
		                    Long.parseLong(value);
		                    return true;
		                } catch (NumberFormatException e) {
		                    return false;
		                }
				}
				
				return false;
			}		
			
			@Override
			public boolean isValidInContext(ParameterEntry parameterData, java.lang.String value) {
				boolean bMinExists = isParameterSet(parameterData, MIN_NAME, value, INDEX_0);
				boolean bMaxExists = isParameterSet(parameterData, MAX_NAME, value, INDEX_1);
				if ( (!bMinExists && !bMaxExists) || (bMinExists && !bMaxExists) || (!bMinExists && bMaxExists) ) {
					return false;
				}
				
				if (!bMinExists && !bMaxExists) return true;		
				// E.g. min 3000000000 and max 5000000000 pass here, though they would fail the int
				// check.
				if (canParseLong(parameterData, MIN_NAME, value, INDEX_0) && canParseLong(parameterData, MAX_NAME, value, INDEX_1)) {
					return Long.parseLong(getParameterValue(parameterData, MIN_NAME, value, INDEX_0)) <= Long.parseLong(getParameterValue(parameterData, MAX_NAME, value, INDEX_1));
				} else {
					return false;
				}
			}
			@Override
			public java.lang.String toString() {
				StringBuilder sb = new StringBuilder(getFunctionName());
				sb.append("(");
				boolean isParamter = false;
				for (int i = 0; i < parameters.length; i++) {
					if (parameters[i].getValue() != null && !parameters[i].getValue().equals("")) {
						sb.append( parameters[i].getValue() );
						sb.append(",");
						isParamter = true;
					}
				}
				if (isParamter) sb.deleteCharAt( sb.length() - 1 );
				sb.append(")");
				return sb.toString();
			}
			
		}

		private static class RandomStringFunction extends CommandFunction {
			private static final java.lang.String LEGACY_NAME = "random_string";
			private static final java.lang.String NAME = "randomString";
			public RandomStringFunction(int from, int to, boolean isNewCTL) {
				super();
				// There is no empty constructor, so "randomString()" fails on parseInt("") and is
				// rejected; min and max must always be given.
				this.functionName = isNewCTL ? NAME : LEGACY_NAME;
				this.parameters = new ParameterEntry[]{
						new ParameterEntry(MIN_NAME, 'i', java.lang.Integer.toString(from)),
						new ParameterEntry(MAX_NAME, 'i', java.lang.Integer.toString(to)),
						new ParameterEntry(RANDOM_SEED_NAME, 'l', "")
				};	
			}
			public RandomStringFunction(int from, int to, long randomSeed, boolean isNewCTL) {
				this(from, to, isNewCTL);
				this.parameters[INDEX_2].setValue(java.lang.Long.toString(randomSeed));
			}
			
			public final static RandomStringFunction parse(java.lang.String sCommand, boolean isNewCTL) throws Exception {
				java.lang.String fName = extractName(sCommand);
				if (isNewCTL) {
					if ( !NAME.equals(fName) ) throw PARSE_ERROR;
				} else {
					if ( !LEGACY_NAME.equals(fName) ) throw PARSE_ERROR;
				}
				
				java.lang.String[] paramters = splitParameters(sCommand);
				if (paramters.length < 2 && paramters.length > 3) throw PARSE_ERROR;
				
				if (paramters.length == 2)
					return new RandomStringFunction(java.lang.Integer.parseInt(paramters[0]), java.lang.Integer.parseInt(paramters[1]), isNewCTL);
				else
					return new RandomStringFunction(java.lang.Integer.parseInt(paramters[0]), java.lang.Integer.parseInt(paramters[1]), java.lang.Long.parseLong(paramters[2]), isNewCTL);
			}
	
			@Override
			public boolean isValidValue(ParameterEntry parameterData, java.lang.String value) {
				// Int entries must be non-negative ints and, unlike the seed, may not be empty:
				// "0" passes, while "-1" and "" fail.
				if (parameterData.getType() == 'i'){
						try {
		                    return java.lang.Integer.parseInt(value) >= 0;
		                } catch (NumberFormatException e) {
		                    return false;
		                }
				} else if (parameterData.getType() == 'l'){
						try {
		                    if (value.equals("")) return true;
		                    Long.parseLong(value);
		                    return true;
		                } catch (NumberFormatException e) {
		                    return false;
		                }
				}
				
				return false;
			}		
			
			@Override
			public boolean isValidInContext(ParameterEntry parameterData, java.lang.String value) {
				boolean bMinExists = isParameterSet(parameterData, MIN_NAME, value, INDEX_0);
				boolean bMaxExists = isParameterSet(parameterData, MAX_NAME, value, INDEX_1);
				if ( (!bMinExists && !bMaxExists) || (bMinExists && !bMaxExists) || (!bMinExists && bMaxExists) ) {
					return false;
				}
				
				if (!bMinExists && !bMaxExists) return true;		
				// Both bounds must be ints with 0 <= min <= max, so min 2 and max 8 pass while min
				// 8 and max 2 fail.
				if (canParseInt(parameterData, MIN_NAME, value, INDEX_0) && canParseInt(parameterData, MAX_NAME, value, INDEX_1)) {
					int min = java.lang.Integer.parseInt(getParameterValue(parameterData, MIN_NAME, value, INDEX_0));
					int max = java.lang.Integer.parseInt(getParameterValue(parameterData, MAX_NAME, value, INDEX_1));
					return min <= max && min >= 0;
				} else {
					return false;
				}
			}
			@Override
			public java.lang.String toString() {
				StringBuilder sb = new StringBuilder(getFunctionName());
				sb.append("(");
				boolean isParamter = false;
				for (int i = 0; i < parameters.length; i++) {
					if (parameters[i].getValue() != null && !parameters[i].getValue().equals("")) {
						sb.append( parameters[i].getValue() );
						sb.append(",");
						isParamter = true;
					}
				}
				if (isParamter) sb.deleteCharAt( sb.length() - 1 );
				sb.append(")");
				return sb.toString();
			}
			
		}
		
		private static class RandomNumericDateFunction extends CommandFunction {	
			private static final java.lang.String LEGACY_NAME = "random_date";
			private static final java.lang.String NAME = "randomDate";
			public RandomNumericDateFunction(long from, long to, boolean isNewCTL) {
				super();
				// Date bounds given as plain numbers, typed 'D'; parse fails unless both bounds
				// parse as long, which is how this form claims a randomDate call before the string
				// and formatted forms are tried.
				this.functionName = isNewCTL ? NAME : LEGACY_NAME;
				this.parameters = new ParameterEntry[]{
						new ParameterEntry(MIN_NAME, 'D', java.lang.Long.toString(from)),
						new ParameterEntry(MAX_NAME, 'D', java.lang.Long.toString(to)),
						new ParameterEntry(RANDOM_SEED_NAME, 'l', "")
				};	
			}
			public RandomNumericDateFunction(long from, long to, long randomSeed, boolean isNewCTL) {
				this(from, to, isNewCTL);
				this.parameters[INDEX_2].setValue(java.lang.Long.toString(randomSeed));
			}
			
			public final static RandomNumericDateFunction parse(java.lang.String sCommand, boolean isNewCTL) throws Exception {
				java.lang.String fName = extractName(sCommand);
				if (isNewCTL) {
					if ( !NAME.equals(fName) ) throw PARSE_ERROR;
				} else {
					if ( !LEGACY_NAME.equals(fName) ) throw PARSE_ERROR;
				}
				
				java.lang.String[] paramters = splitParameters(sCommand);
				if (paramters.length < 2 && paramters.length > 3) throw PARSE_ERROR;
				
				// Two arguments give bounds with an empty seed; with more, the third is read as
				// the seed.
				if (paramters.length == 2)
					return new RandomNumericDateFunction(java.lang.Long.parseLong(paramters[0]), java.lang.Long.parseLong(paramters[1]), isNewCTL);
				else
					return new RandomNumericDateFunction(java.lang.Long.parseLong(paramters[0]), java.lang.Long.parseLong(paramters[1]), java.lang.Long.parseLong(paramters[2]), isNewCTL);
			}
	
			@Override
			public boolean isValidValue(ParameterEntry parameterData, java.lang.String value) {
				// Bounds must be non-negative longs, and an empty bound fails; the seed may be
				// empty.
				if (parameterData.getType() == 'D'){
						try {
		                    long l = java.lang.Long.parseLong(value);
		                    return l >= 0;
		                } catch (NumberFormatException e) {
		                    return false;
		                }
				}else if (parameterData.getType() == 'l'){
						try {
		                    if (value.equals("")) return true;
		                    Long.parseLong(value);
		                    return true;
		                } catch (NumberFormatException e) {
		                    return false;
		                }
				}
				return false;
			}		
			
			@Override
			public boolean isValidInContext(ParameterEntry parameterData, java.lang.String value) {
				try {		
					// -1 marks a bound that is not being edited: the pending value fills its own
					// bound and the other comes from the stored entry. A real pending -1 cannot
					// arrive through modify, because isValidValue rejects negatives first. E.g.
					// editing max to 100 while min holds 200 gives false.
					long lMin = -1;
					long lMax = -1;
					if (parameterData.getParameterName().equals(MIN_NAME))  lMin = java.lang.Long.parseLong(value);
					else if  (parameterData.getParameterName().equals(MAX_NAME)) lMax = java.lang.Long.parseLong(value);
					if (lMin == -1) lMin = java.lang.Long.parseLong(parameters[INDEX_0].getValue());
					if (lMax == -1) lMax = Long.parseLong(parameters[INDEX_1].getValue());
					if (lMax < lMin) return false;
					
					// When the seed itself is being edited, the pending value is checked;
					// otherwise the stored seed is, and an empty seed passes through isLong. Any
					// parse exception above ends in false.
					java.lang.String randomSeed = parameterData.getType() == 'l' ? value : parameters[INDEX_2].getValue();
					if (isLong(randomSeed)) {
						return true;
					} else{
						return false;
					}
				} catch (Exception e) {
					return false;
				}
			}
			@Override
			public java.lang.String toString() {
				StringBuilder sb = new StringBuilder(getFunctionName());
				sb.append("(");
				boolean isParamter = false;
				for (int i = 0; i < parameters.length; i++) {
					if (parameters[i].getValue() != null && !parameters[i].getValue().equals("")) {
						sb.append( parameters[i].getValue() );
						sb.append(",");
						isParamter = true;
					}
				}
				if (isParamter) sb.deleteCharAt( sb.length() - 1 );
				sb.append(")");
				return sb.toString();
			}
			
		}
		
		private static class RandomDateStringFunction extends CommandFunction {
			private static final java.lang.String LEGACY_NAME = "random_date";
			private static final java.lang.String NAME = "randomDate";
			/**
			 * Bounds are kept as raw argument text, quotes included, under the "function min" and
			 * "function max" names; newCtl is kept because only new naming checks the seed in
			 * isValidInContext.
			 */
			private final boolean newCtl;
			public RandomDateStringFunction(java.lang.String from, java.lang.String to, boolean isNewCTL) {
				super();
				this.newCtl = isNewCTL;
				this.functionName = isNewCTL ? NAME : LEGACY_NAME;
				this.parameters = new ParameterEntry[]{
						new ParameterEntry(FUNCTION_MIN_NAME, 'S', from),
						new ParameterEntry(FUNCTION_MAX_NAME, 'S', to),
						new ParameterEntry(RANDOM_SEED_NAME, 'l', "")
				};	
			}
			public RandomDateStringFunction(java.lang.String from, java.lang.String to, long randomSeed, boolean isNewCTL) {
				this(from, to, isNewCTL);
				this.parameters[INDEX_2].setValue(java.lang.Long.toString(randomSeed));
			}
			
			public final static RandomDateStringFunction parse(java.lang.String sCommand, boolean isNewCTL) throws Exception {
				java.lang.String fName = extractName(sCommand);
				if (isNewCTL) {
					if ( !NAME.equals(fName) ) throw PARSE_ERROR;
				} else {
					if ( !LEGACY_NAME.equals(fName) ) throw PARSE_ERROR;
				}
				
				java.lang.String[] paramters = splitParameters(sCommand);
				if (paramters.length < 2 && paramters.length > 3) throw PARSE_ERROR;
				try {
					java.lang.Long.parseLong(paramters[INDEX_0]);
				} catch (NumberFormatException e) {
				}
				try {
					java.lang.Long.parseLong(paramters[INDEX_1]);
				} catch (NumberFormatException e) {
				}
				
				// Two arguments give bounds with an empty seed; otherwise the third must parse as
				// a long, so a format string there throws and parseFunction moves on to the
				// formatted form.
				if (paramters.length == 2)
					return new RandomDateStringFunction(paramters[INDEX_0], paramters[INDEX_1], isNewCTL);
				else
					return new RandomDateStringFunction(paramters[INDEX_0], paramters[INDEX_1], java.lang.Long.parseLong(paramters[INDEX_2]), isNewCTL);
			}
	
			@Override
			public boolean isValidValue(ParameterEntry parameterData, java.lang.String value) {
				if (parameterData.getType() == 'l'){
					try {
	                    if (value.equals("")) return true;
	                    Long.parseLong(value);
	                    return true;
	                } catch (NumberFormatException e) {
	                    return false;
	                }
				} else {
					// Non-seed entries pass only when they do not parse as long, since numeric
					// bounds belong to RandomNumericDateFunction: "5" fails, and any text that is
					// not a long, even empty, passes.
					try {
	                    java.lang.Long.parseLong(value);
	                    return false;
	                } catch (NumberFormatException e) {
	                    return true;
	                }
				}
			}		
			
			
			@Override
			public boolean isValidInContext(ParameterEntry parameterData, java.lang.String value) {
				// Uses NumberFormatException as the branch signal. The result is true only when
				// both bounds, pending or stored, are non-empty and do not parse as long, and,
				// under new naming, the seed is empty or a long. An empty or numeric bound returns
				// false along the way.
				try {	
					if (parameterData.getParameterName().equals(FUNCTION_MIN_NAME)) {
						if (value.length() == 0) return false; 
						java.lang.Long.parseLong(value);
						return false;
					} else {
						if (parameters[INDEX_0].getValue().length() != 0) 
							java.lang.Long.parseLong(parameters[INDEX_0].getValue());
						return false;
					} 
				} catch (NumberFormatException e) {
					try {
						if (parameterData.getParameterName().equals(FUNCTION_MAX_NAME)) {
							if (value.length() == 0) return false; 
							java.lang.Long.parseLong(value);
							return false;
						} else {
							if (parameters[INDEX_1].getValue().length() != 0) 
								java.lang.Long.parseLong(parameters[INDEX_1].getValue());
							return false;
						}
					} catch (NumberFormatException ex) {
						if (newCtl) {
							java.lang.String randomSeed = parameterData.getType() == 'l' ? value : parameters[INDEX_2].getValue();
							return isLong(randomSeed);
						} else
							return true;
					}
				}
			}
			
			@Override
			public java.lang.String toString() {
				StringBuilder sb = new StringBuilder(getFunctionName());
				sb.append("(");
				boolean pass = false;
				// Trims only trailing empty entries. The first loop finds the last set entry, and
				// the second writes every entry up to it, empty ones included. So bounds a and b
				// with no seed give "randomDate(a,b)", and all-empty entries give "randomDate()".
				int lastValidIndex = parameters.length - 1;
				for (int i = lastValidIndex; i >= 0; i--) {
					lastValidIndex = i;
					if (parameters[i].getValue() != null && !parameters[i].getValue().equals("")) break;
				}
				for (int i = 0; i <= lastValidIndex; i++) {
					sb.append( parameters[i].getValue() );
					sb.append(",");
					pass = true;
				}
				if (pass) sb.deleteCharAt( sb.length() - 1 );
				sb.append(")");
				return sb.toString();
			}
			
		}
	
		private static class RandomFormattedDateFunction extends CommandFunction {	
			private static final java.lang.String LEGACY_NAME = "random_date";
			private static final java.lang.String NAME = "randomDate";
			public RandomFormattedDateFunction(java.lang.String from, java.lang.String to, java.lang.String sFormat, boolean isNewCTL) {
				super();
				this.functionName = isNewCTL ? NAME : LEGACY_NAME;
				// Five positional entries: the min and max date text, the format, the locale and
				// the seed; bounds and format keep the quotes from splitParameters.
				this.parameters = new ParameterEntry[]{
						new ParameterEntry(MIN_NAME, 'D', from),
						new ParameterEntry(MAX_NAME, 'D', to),
						new ParameterEntry(FORMAT_NAME, 'S', sFormat),
						new ParameterEntry(LOCALE_NAME, 'S', ""),
						new ParameterEntry(RANDOM_SEED_NAME, 'l', "")
				};	
			}
			public RandomFormattedDateFunction(java.lang.String from, java.lang.String to, java.lang.String sFormat, java.lang.String sLocale, boolean isNewCTL) {
				this(from, to, sFormat, isNewCTL);
				this.parameters[INDEX_3].setValue(sLocale);
			}
			public RandomFormattedDateFunction(java.lang.String from, java.lang.String to, java.lang.String sFormat, java.lang.String sLocale, long randomSeed, boolean isNewCTL) {
				this(from, to, sFormat, sLocale, isNewCTL);
				this.parameters[INDEX_4].setValue(java.lang.Long.toString(randomSeed));
			}
			
			public final static RandomFormattedDateFunction parse(java.lang.String sCommand, boolean isNewCTL) throws Exception {
				java.lang.String fName = extractName(sCommand);
				if (isNewCTL) {
					if ( !NAME.equals(fName) ) throw PARSE_ERROR;
				} else {
					if ( !LEGACY_NAME.equals(fName) ) throw PARSE_ERROR;
				}
				
				java.lang.String[] paramters = splitParameters(sCommand);
				if (paramters.length < 3 && paramters.length > 5) throw PARSE_ERROR;
				try {
					java.lang.Long.parseLong(paramters[INDEX_0]);
				} catch (NumberFormatException e) {
				}
				try {
					java.lang.Long.parseLong(paramters[INDEX_1]);
				} catch (NumberFormatException e) {
				}
				
				// Three arguments give bounds and format, with empty locale and seed.
				if (paramters.length == 3)
					return new RandomFormattedDateFunction(paramters[INDEX_0], paramters[INDEX_1], paramters[INDEX_2], isNewCTL);
				else if (paramters.length == 4){
					// either a random seed (long) or a locale name
					try {
						// E.g. bounds a and b, format f and 42 set seed 42 with an empty locale,
						// while a, b, f and en set locale en with an empty seed; five arguments
						// set both.
						long l = java.lang.Long.parseLong(paramters[INDEX_3]);
						return new RandomFormattedDateFunction(paramters[INDEX_0], paramters[INDEX_1], paramters[INDEX_2], "", l, isNewCTL);
					} catch (NumberFormatException e){
						return new RandomFormattedDateFunction(paramters[INDEX_0], paramters[INDEX_1], paramters[INDEX_2], paramters[INDEX_3], isNewCTL);
					}
				}
				else
					return new RandomFormattedDateFunction(paramters[INDEX_0], paramters[INDEX_1], paramters[INDEX_2], paramters[INDEX_3], java.lang.Long.parseLong(paramters[INDEX_4]), isNewCTL);
			}
	
			@Override
			public boolean isValidValue(ParameterEntry parameterData, java.lang.String value) {
				if (parameterData.getType() == 'l'){
					try {
	                    if (value.equals("")) return true;
	                    Long.parseLong(value);
	                    return true;
	                } catch (NumberFormatException e) {
	                    return false;
	                }
				} else {
					// As in the string form, non-seed entries pass only when they are not plain
					// longs.
					try {
		                java.lang.Long.parseLong(value);
		                return false;
		            } catch (NumberFormatException e) {
		                return true;
		            }
				}
			}		
			
			
			@Override
			public boolean isValidInContext(ParameterEntry parameterData, java.lang.String value) {
				
				// Format and locale come from the stored entries unless the edited entry is one of
				// them, in which case the pending value replaces it, so a format edit re-checks
				// the stored bounds against the new pattern.
				java.lang.String format = parameters[INDEX_2].getValue();
				java.lang.String sLocale = parameters[INDEX_3] == null ? null : parameters[INDEX_3].getValue();
				
				if (parameterData.getType() == 'S'){
					if (parameterData.getParameterName().equals(FORMAT_NAME)) format = value;
					else if (parameterData.getParameterName().equals(LOCALE_NAME)) sLocale = value;
				}
				
				try {
					long lMin = -1;
					long lMax = -1;
					// A 'D' edit replaces the bound it names and is parsed with the effective
					// format and locale; the other bound is parsed from storage. A bound that
					// fails to parse, or a min later than max, gives false.
					if (parameterData.getType() == 'D'){
						if (parameterData.getParameterName().equals(MIN_NAME))  lMin = parseDate(value, format, sLocale);
						else lMax = parseDate(value, format, sLocale);
					}
					
					if (lMin == -1) lMin = parseDate( parameters[INDEX_0].getValue(), format, sLocale  );
					if (lMax == -1) lMax = parseDate( parameters[INDEX_1].getValue(), format, sLocale  );
					if (lMax < lMin) return false;
					
					// The seed check works as in the numeric form, with entry 4 holding the seed.
					java.lang.String randomSeed = parameterData.getType() == 'l' ? value : parameters[INDEX_4].getValue();
					if (isLong(randomSeed)) {
						return true;
					} else{
						return false;
					}
				} catch (Exception e) {
					return false;
				}
			}
			
			@Override
			public java.lang.String toString() {
				StringBuilder sb = new StringBuilder(getFunctionName());
				sb.append("(");
				boolean pass = false;
				// Like the string form it trims trailing empty entries, but it also skips empty
				// ones in between. So an empty locale with seed 42 gives "randomDate(a,b,f,42)",
				// which parse reads back as a seed because 42 is a long.
				int lastValidIndex = parameters.length - 1;
				for (int i = lastValidIndex; i >= 0; i--) {
					lastValidIndex = i;
					if (parameters[i].getValue() != null && !parameters[i].getValue().equals("")) break;
				}
				for (int i = 0; i <= lastValidIndex; i++) {
					java.lang.String value = parameters[i].getValue();
					if (value.length() != 0) {
						sb.append( value );
						sb.append(",");
						pass = true;
					}
				}
				if (pass) sb.deleteCharAt( sb.length() - 1 );
				sb.append(")");
				return sb.toString();
			}
			
		}

		// tries each known function form in turn; null when none of them matches
		public final static CommandFunction parseFunction(java.lang.String sCommand, boolean isNewCTL){
			// Order matters because the first form whose parse does not throw wins. The three
			// randomDate forms share one name, so the numeric form, which needs long bounds, is
			// tried before the string and formatted forms; any exception, not only PARSE_ERROR,
			// counts as a mismatch.
			try { return RandomFunction.parse(sCommand, isNewCTL); } catch (Exception e) { }
			try { return RandomGaussianFunction.parse(sCommand, isNewCTL); } catch (Exception e1) { }
			try { return RandomBooleanFunction.parse(sCommand, isNewCTL); } catch (Exception e2) { }
			try { return RandomIntFunction.parse(sCommand, isNewCTL); } catch (Exception e3) { }
			try { return RandomLongFunction.parse(sCommand, isNewCTL); } catch (Exception e4) { }
			try { return RandomStringFunction.parse(sCommand, isNewCTL); } catch (Exception e5) { }
			try { return RandomNumericDateFunction.parse(sCommand, isNewCTL); } catch (Exception e6) { }
			try { return RandomDateStringFunction.parse(sCommand, isNewCTL); } catch (Exception e7) { }
			try { return RandomFormattedDateFunction.parse(sCommand, isNewCTL); } catch (Exception e8) { }
			return null;		
		}
	}
	
	/**
	 * Parameter names are shown in the Parameter column, and validation, getParameterValue and
	 * canModify compare against these strings to tell which entry is being edited.
	 */
	private static java.lang.String MIN_NAME = "min";
	private static java.lang.String MAX_NAME = "max";
	private static java.lang.String FUNCTION_MIN_NAME = "function min";
	private static java.lang.String FUNCTION_MAX_NAME = "function max";
	private static java.lang.String FORMAT_NAME = "format";
	private static java.lang.String LOCALE_NAME = "locale";
	private static java.lang.String RANDOM_SEED_NAME = "random seed";
}
