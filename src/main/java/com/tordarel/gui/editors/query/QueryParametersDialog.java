/*
 * Collects a JDBC type, a value and a NULL flag for each positional parameter of an SQL query,
 * shown as one editable table row per Parameter created in the constructor. Each column has a
 * label provider for display, and every column except the order column has an EditingSupport that
 * writes straight into the Parameter's fields and then calls updateButtons. updateButtons enables
 * the "View Data" (OK) button only when every parameter either has a value or is marked NULL, then
 * refreshes the table. Type choices are combo indexes into typeNames, translated to java.sql.Types
 * ids through typeNameById. Callers read the edited list through getParameters.
 */
package com.tordarel.gui.editors.query;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

/**
 * Dialog for entering parameters of SQL query.
 */
public class QueryParametersDialog extends TitleAreaDialog {

	/**
	 * Id used for the "Auto" choice, kept apart from the java.sql.Types constants; it is also the
	 * fallback id when a type name cannot be found in setValue below.
	 */
	static final int AUTO_TYPE_ID = Integer.MIN_VALUE;
	
	/**
	 * Keys into the shared JFace font registry, built from the class's string form, so these fonts
	 * do not collide with other registry entries.
	 */
	private static final String BOLD_FONT_KEY = QueryParametersDialog.class + "_bold";
	private static final String ITALIC_FONT_KEY = QueryParametersDialog.class + "_italic";

	/**
	 * Maps a java.sql.Types id to the name shown in the Type column; filled by the static block so
	 * that each id gets the entry of typeNames at the matching position.
	 */
	private static final Map<Integer, String> typeNameById = new HashMap();
	/**
	 * Order of this array is the order of the type combo, and a Parameter's type is edited as an
	 * index into it, so index 0 must stay "Auto".
	 */
	private static final String[] typeNames = new String[] { 
		"Auto", "ARRAY", "BIGINT", "BINARY", "BIT", "BLOB", "BOOLEAN", "CHAR", "CLOB", "DATALINK", "DATE", "DECIMAL", "DISTINCT", "DOUBLE", "FLOAT", "INTEGER", "JAVA_OBJECT", "LONGVARCHAR", "LONGVARBINARY", "NCHAR", "NCLOB", "NULL", "NUMERIC", "NVARCHAR", "OTHER", "REAL", "REF", "ROWID", "SMALLINT", "SQLXML", "STRUCT", "TIME", "TIMESTAMP", "TINYINT", "VARBINARY", "VARCHAR"
	};

	private static final String NULL_TEXT = "NULL";

	static {
		// The "Auto" entry lets a parameter start with a displayable type before the user picks
		// one.
		typeNameById.put(AUTO_TYPE_ID, typeNames[0]);
		typeNameById.put(Types.ARRAY, typeNames[1]);
		typeNameById.put(Types.BIGINT, typeNames[2]);
		typeNameById.put(Types.BINARY, typeNames[3]);
		typeNameById.put(Types.BIT, typeNames[4]);
		typeNameById.put(Types.BLOB, typeNames[5]);
		typeNameById.put(Types.BOOLEAN, typeNames[6]);
		typeNameById.put(Types.CHAR, typeNames[7]);
		typeNameById.put(Types.CLOB, typeNames[8]);
		typeNameById.put(Types.DATALINK, typeNames[9]);
		typeNameById.put(Types.DATE, typeNames[10]);
		typeNameById.put(Types.DECIMAL, typeNames[11]);
		typeNameById.put(Types.DISTINCT, typeNames[12]);
		typeNameById.put(Types.DOUBLE, typeNames[13]);
		typeNameById.put(Types.FLOAT, typeNames[14]);
		typeNameById.put(Types.INTEGER, typeNames[15]);
		typeNameById.put(Types.JAVA_OBJECT, typeNames[16]);
		typeNameById.put(Types.LONGNVARCHAR, typeNames[17]);
		typeNameById.put(Types.LONGVARBINARY, typeNames[18]);
		typeNameById.put(Types.NCHAR, typeNames[19]);
		typeNameById.put(Types.NCLOB, typeNames[20]);
		typeNameById.put(Types.NULL, typeNames[21]);
		typeNameById.put(Types.NUMERIC, typeNames[22]);
		typeNameById.put(Types.NVARCHAR, typeNames[23]);
		typeNameById.put(Types.OTHER, typeNames[24]);
		typeNameById.put(Types.REAL, typeNames[25]);
		typeNameById.put(Types.REF, typeNames[26]);
		typeNameById.put(Types.ROWID, typeNames[27]);
		typeNameById.put(Types.SMALLINT, typeNames[28]);
		typeNameById.put(Types.SQLXML, typeNames[29]);
		typeNameById.put(Types.STRUCT, typeNames[30]);
		typeNameById.put(Types.TIME, typeNames[31]);
		typeNameById.put(Types.TIMESTAMP, typeNames[32]);
		typeNameById.put(Types.TINYINT, typeNames[33]);
		typeNameById.put(Types.VARBINARY, typeNames[34]);
		typeNameById.put(Types.VARCHAR, typeNames[35]);
	}
	
	/** Parameters of the SQL query. */
	private final List<Parameter> parameters;
	/** SQL query entered by user. */
	private final String query;

	/** Visualizer used to enter all query parameters. */
	private TableViewer parameterViewer;

    /**
     * Builds one Parameter per placeholder, each starting as NULL with the Auto type; rows stay in
     * creation order.
     */
    public QueryParametersDialog(Shell parentShell, String query, int parametersCount) {
    	super(parentShell);
    	
    	// A dialog with no parameters has nothing to edit, so zero or negative counts are rejected
    	// before any state is set.
    	if (parametersCount < 1) {
    		throw new IllegalArgumentException("At least one parametr is required");
    	}
    	
    	this.query = query;
    	this.parameters = new ArrayList<>();
    	
    	// Orders are 1-based: for parametersCount 3 the rows are labelled #1, #2 and #3.
    	for (int i = 0; i < parametersCount; i++) {
    		this.parameters.add(new Parameter(i + 1));
    	}
    }
    
    /**
     * Returns the list the editors modify, so its contents reflect every edit made in the table.
     */
    public List<Parameter> getParameters() {
    	return parameters;
    }

	@Override
	protected Control createDialogArea(Composite parent) {

		getShell().setText("Parametrize query");
		setTitle("Values of query parameters needs to be entered");
		setHelpAvailable(false);
		setMessage("Type check of entered values isn't performed.", IMessageProvider.INFORMATION);
		
		Composite dialogArea = new Composite(parent, SWT.TOP);
		GridLayout dagl = new GridLayout(1, false);
		dagl.marginTop = 10;
		dialogArea.setLayout(dagl);
		dialogArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label introLabel = new Label(dialogArea, SWT.TOP);
		introLabel.setText("Entered query:"); 

		Label queryLabel = new Label(dialogArea, SWT.TOP);
		
		// Bold and italic fonts are derived from the label's default font before the bold one is
		// applied, and only the first FontData entry's style is changed; the italic font is used
		// later by ValueLabelProvider.
		FontData[] boldFontData = queryLabel.getFont().getFontData().clone();
		boldFontData[0].setStyle(SWT.BOLD);
		// Putting under the same key again replaces the earlier entry, so reopening the dialog
		// does not add new keys.
		JFaceResources.getFontRegistry().put(BOLD_FONT_KEY, boldFontData);
		
		FontData[] italicFontData = queryLabel.getFont().getFontData().clone();
		italicFontData[0].setStyle(SWT.ITALIC);
		JFaceResources.getFontRegistry().put(ITALIC_FONT_KEY, italicFontData);

		queryLabel.setText(query);
		queryLabel.setFont(JFaceResources.getFontRegistry().get(BOLD_FONT_KEY));

		// spacer
		new Label(dialogArea, SWT.TOP);

		// The parameter table is created directly in parent rather than inside dialogArea.
		createParameterTable(parent);
		
		return super.createDialogArea(parent);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The OK button starts disabled and is only re-evaluated by updateButtons after the first
		// edit in the table.
		createButton(parent, IDialogConstants.OK_ID, "View Data", true).setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
	}

	
	/**
	 * Builds the four columns and binds the viewer to the parameters list; the Parameter column
	 * has no EditingSupport, so it is read-only.
	 */
	private void createParameterTable(Composite parent) {
		Table table = new Table(parent, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION);
		parameterViewer = new TableViewer(table);

		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		GridData parameterTableData = new GridData(SWT.FILL, SWT.FILL, false, false);
		table.setLayoutData(parameterTableData);

		TableViewerColumn parameterColumn = createColumn(parameterViewer, "Parameter", 90);
		parameterColumn.setLabelProvider(new OrderLabelProvider());

		TableViewerColumn typeViewer = createColumn(parameterViewer, "Type", 100);
		typeViewer.setLabelProvider(new TypeLabelProvider());
		typeViewer.setEditingSupport(new TypeEditingSupport(parameterViewer));

		TableViewerColumn valueViewer = createColumn(parameterViewer, "Value", 150);
		valueViewer.setLabelProvider(new ValueLabelProvider());
		valueViewer.setEditingSupport(new ValueEditingSupport(parameterViewer));

		TableViewerColumn nullValueViewer = createColumn(parameterViewer, "NULL Value", 100);
		nullValueViewer.setLabelProvider(new NullLabelProvider());
		nullValueViewer.setEditingSupport(new NullEditingSupport(parameterViewer));

		parameterViewer.setContentProvider(new ParameterContentProvider());
		parameterViewer.setInput(parameters);
	}
	
	/**
	 * Columns have a fixed position but can be resized; width is in pixels.
	 */
	private TableViewerColumn createColumn(TableViewer viewer, String label, int width) {
		TableViewerColumn columnViewer = new TableViewerColumn(viewer, SWT.CHECK);
		columnViewer.getColumn().setWidth(width);
		columnViewer.getColumn().setText(label);
		columnViewer.getColumn().setMoveable(false);
		columnViewer.getColumn().setResizable(true);
		
		return columnViewer;
	}
	
	/**
	 * Runs after every cell edit: a parameter counts as empty when it has no value and is not
	 * marked NULL. For example, switching a fresh parameter's NULL Value to "No" leaves value
	 * null, which disables OK until a value is typed.
	 */
	private void updateButtons() {
		boolean emptyParametrFound = false;
		
		for (Parameter param : parameters) {
			if (param.getValue() == null && !param.isNull()) {
				emptyParametrFound = true;
				break;
			}
		}
		
		getButton(IDialogConstants.OK_ID).setEnabled(!emptyParametrFound);
		// Refresh is needed because the editors change Parameter fields directly and the viewer
		// would otherwise keep showing the old labels.
		parameterViewer.refresh();
	}
	
	
	/**
	 * One query parameter; its fields are written directly by the editing supports rather than
	 * through setters.
	 */
	class Parameter {
		private final int order;
		private String value;
		private boolean nullValue;
		private int typeId;
		
		/**
		 * A new parameter has no value, is marked NULL and uses the Auto type.
		 */
		public Parameter(int order) {
			this.value = null;
			this.nullValue = true;
			this.typeId = AUTO_TYPE_ID;
			this.order = order;
		}
		
		public String getValue() {
			return value;
		}
		
		public int getTypeId() {
			return typeId;
		}
		
		public int getOrder() {
			return order;
		}
		
		public boolean isNull() {
			return nullValue;
		}
	}
	
	
    private class OrderLabelProvider extends ColumnLabelProvider {
    	public String getText(Object element) {
    		if (element instanceof Parameter) {
				return "#" + ((Parameter)element).getOrder();
    		}
    		return "";
    	}
    }
    
    
    /**
     * Shows the type name for the parameter's id; the text is gray while the parameter is marked
     * NULL.
     */
    private class TypeLabelProvider extends ColumnLabelProvider {
    	public String getText(Object element) {
    		if (element instanceof Parameter) {
				return typeNameById.get(((Parameter)element).getTypeId());
    		}
    		return "";
    	}
    	
    	public Color getForeground(Object element) {
    		if (element instanceof Parameter && ((Parameter)element).isNull()) {
    			return Display.getDefault().getSystemColor(SWT.COLOR_GRAY);
    		}
    		return Display.getDefault().getSystemColor(SWT.COLOR_BLACK);
    	}
    }
    
    
    /**
     * Shows the entered value only when one exists and the parameter is not marked NULL; otherwise
     * it shows "NULL".
     */
    private class ValueLabelProvider extends ColumnLabelProvider {
    	public String getText(Object element) {
    		if (element instanceof Parameter) {
    			if (((Parameter)element).getValue() != null
    					&& !((Parameter)element).isNull()) {
    				return ((Parameter)element).getValue();
    			}
    		}
    		return NULL_TEXT;
    	}

    	/**
    	 * Gray and italic (see getFont) mark the same case in which getText shows "NULL".
    	 */
    	public Color getForeground(Object element) {
    		if (element instanceof Parameter
    				&& (((Parameter)element).isNull() 
    						|| ((Parameter)element).getValue() == null)) {
    			return Display.getDefault().getSystemColor(SWT.COLOR_GRAY);
    		}
    		return Display.getDefault().getSystemColor(SWT.COLOR_BLACK);
    	}
    	
    	public Font getFont(Object element) {
    		if (element instanceof Parameter
    				&& (((Parameter)element).getValue() == null
    						|| ((Parameter)element).isNull())) {
    			return JFaceResources.getFontRegistry().get(ITALIC_FONT_KEY);
    		}
    		// Non-placeholder values use the dialog shell's font.
    		return getShell().getFont();
    	}
    }
    
    
    /**
     * Displays "Yes" or "No" from the NULL flag, matching the two items of the NullEditingSupport
     * combo.
     */
    private class NullLabelProvider extends ColumnLabelProvider {
    	public String getText(Object element) {
    		if (element instanceof Parameter) {
    			if (((Parameter)element).isNull()) {
    				return "Yes";
    			}
    		}
    		return "No";
    	}
    }
    

    /**
     * Turns the parameters list into the viewer's rows; any other input yields no rows.
     */
    private class ParameterContentProvider extends ArrayContentProvider {
        @Override
        public Object[] getElements(Object inputElement) {
            if (inputElement instanceof List) 
            	return ((List) inputElement).toArray();
            return new Object[0];
        }

	}
    
	
    private class TypeEditingSupport extends EditingSupport {
        public TypeEditingSupport(ColumnViewer viewer) {
        	super(viewer);
        }
        
        /**
         * The combo returns an index into typeNames; the name at that index is looked up in
         * typeNameById to get the Types id. For example, index 15 gives "INTEGER" and so
         * Types.INTEGER.
         */
        protected void setValue(Object element, Object value) {
        	if (element instanceof Parameter && value instanceof Integer) {
        		String type = typeNames[(Integer)value];
        		
        		// Stays Integer.MIN_VALUE, the Auto id, when no map entry has the chosen name.
        		int typeID = Integer.MIN_VALUE;
        		
        		for (Entry<Integer, String> entry : typeNameById.entrySet()) {
        			if (type.equals(entry.getValue())) {
        				typeID = entry.getKey();
        				break;
        			}
        		}
        		
        		((Parameter)element).typeId = typeID;
        	}
        	updateButtons();
        }
        
        /**
         * Converts the stored id back to a combo index by finding its name in typeNames; for the
         * Auto id that is index 0.
         */
        protected Object getValue(Object element) {
        	if (element instanceof Parameter) {
        		String type = typeNameById.get(((Parameter)element).getTypeId());
        		
        		for (int i = 0; i < typeNames.length; i++) {
        			if (typeNames[i].equals(type)) {
        				return i;
        			}
        		}
        	}
        	// Index 0 selects "Auto" when the element is not a Parameter or its type is not found.
        	return 0;
        }
        
        /**
         * A new non-editable combo is built for each edit, so only the listed type names can be
         * chosen; up to 15 items are visible at once.
         */
        protected CellEditor getCellEditor(Object element) {
        	if (element instanceof Parameter) {
				ComboBoxCellEditor editor = new ComboBoxCellEditor(parameterViewer.getTable(), typeNames);
				((CCombo)editor.getControl()).setVisibleItemCount(15);
				((CCombo)editor.getControl()).setEditable(false);
        		return editor;
        	}
        	return null;
        }
        
        protected boolean canEdit(Object element) {
        	if (element instanceof Parameter) {
        		return true;
        	}
        	return false;
        }
    }
    
    
    private class ValueEditingSupport extends EditingSupport {
        public ValueEditingSupport(ColumnViewer viewer) {
        	super(viewer);
        }
        
        /**
         * Storing a value also clears the NULL flag unless the editor returns null, so typing into
         * a NULL parameter makes it non-NULL.
         */
        protected void setValue(Object element, Object value) {
        	if (element instanceof Parameter) {
        		((Parameter) element).value = (String) value;
        		((Parameter) element).nullValue = (value == null);
        	}
        	// Revalidates OK and refreshes labels after the model changes.
        	updateButtons();
        }
        
        /**
         * The text editor is given an empty string when no value has been entered.
         */
        protected Object getValue(Object element) {
        	if (element instanceof Parameter) {
        		String value = ((Parameter)element).getValue();
        		if (value != null) {
        			return value;
        		}
        	}
        	return "";
        }
        
        protected CellEditor getCellEditor(Object element) {
        	if (element instanceof Parameter) {
        		return new TextCellEditor(parameterViewer.getTable());
        	}
        	return null;
        }
        
        protected boolean canEdit(Object element) {
        	if (element instanceof Parameter) {
        		return true;
        	}
        	return false;
        }
    }
    
    
    private class NullEditingSupport extends EditingSupport {
        public NullEditingSupport(ColumnViewer viewer) {
        	super(viewer);
        }
        
        /**
         * Combo index 1 is "Yes" and marks the parameter NULL; index 0 ("No") clears the flag but
         * leaves the stored value unchanged.
         */
        protected void setValue(Object element, Object value) {
        	if (element instanceof Parameter) {
        		boolean nullValue = false;
        		
        		if (((Integer)value).intValue() == 1) {
        			nullValue = true;
        		}

        		((Parameter)element).nullValue = nullValue;
        	}
        	updateButtons();
        }
        
        /**
         * Returns the combo index matching the flag: 1 for NULL, 0 otherwise.
         */
        protected Object getValue(Object element) {
        	if (element instanceof Parameter
        			&& ((Parameter)element).isNull()) {
        		return 1;
         	}
        	return 0;
        }
        
        protected CellEditor getCellEditor(Object element) {
        	if (element instanceof Parameter) {
        		// Item order must match the indexes used in setValue and getValue: "No" is 0,
        		// "Yes" is 1.
        		ComboBoxCellEditor editor = new ComboBoxCellEditor(parameterViewer.getTable(), new String[] {"No", "Yes"});
   				((CCombo) editor.getControl()).setEditable(false);
   				
   				return editor;
        	}
        	return null;
        }
        
        protected boolean canEdit(Object element) {
        	if (element instanceof Parameter) {
        		return true;
        	}
        	return false;
        }
    }
}
