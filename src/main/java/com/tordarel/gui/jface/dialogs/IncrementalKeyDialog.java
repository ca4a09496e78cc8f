package com.tordarel.gui.jface.dialogs;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.MappingTableEditor;
import com.tordarel.gui.editors.mapping.modular.MappingProperty;
import com.tordarel.gui.jface.viewers.ObjectComboCellEditor;
import com.tordarel.gui.model.primitive.ExString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.aldetec.connection.jdbc.IncrementalKeyType;
import org.aldetec.database.sql.JdbcSpecific;
import org.aldetec.util.joinKey.JoinKeyUtils;
import org.aldetec.util.string.StringUtils;

/**
 * Dialog for configuring incremental key. 
 *  
 */
public class IncrementalKeyDialog extends Dialog {
	
	public static final TextResource TITLE = GraphEditor.getResources().createText(
			"SQLIncrementalKeyDialog.Title", "Define incremental key");
	
	private List<Object[]> keyRows; 
	private String[] dbFields;
	private String titleText;
	private MappingTableEditor keyTable;
	private JdbcSpecific jdbcSpecific;
	
	public IncrementalKeyDialog(Shell parentShell, String[] dbFields, String initialValue, JdbcSpecific jdbcSpecific) {
		super(parentShell);
		this.setShellStyle(super.getShellStyle() | SWT.RESIZE);
		this.jdbcSpecific = jdbcSpecific;
		this.titleText = TITLE.toString();
		this.dbFields = dbFields;
		// split input into multiple incremental keys
		String[] key = StringUtils.split(initialValue);
		Properties keyDefinition = new Properties();
		// parse all incremental key definition items
		for (int i = 0; i < key.length; i++) {
            String[] def = JoinKeyUtils.getMappingItemsFromMappingString(key[i], "=");
            // The right-hand side, with one pair of surrounding double quotes stripped before
            // matching.
            String value = def[1].trim();
            // TODO resolve quotes
            if (value.startsWith("\"") && value.endsWith("\"")) {
            	value = value.substring(1, value.length()-1);
            }
			// Properties keys are unique, so a repeated key name keeps only its last definition,
			// and row order follows the Properties iteration, not the input.
			keyDefinition.setProperty(def[0].trim(), value);
		}
		// create key rows for incremental keys
		this.keyRows = new ArrayList<Object[]>();
		for (Iterator<Map.Entry<Object, Object>> iterator = keyDefinition.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<Object, Object> tmp = iterator.next();
			// match the right side of equation (eg. MAX(cars2012))
            Matcher keyDefMatcher = createKeyPattern().matcher((String)tmp.getValue());
            // A value that does not match the expected form is skipped.
            if (!keyDefMatcher.find()) {
            	continue;
            }
            // incremental key type is in group 1
            IncrementalKeyType type = IncrementalKeyType.valueOf(keyDefMatcher.group(1).toUpperCase());
            // db field is in group 2
            String dbField = keyDefMatcher.group(2);
            String sInitialValue;
            // Group 5 counts groups inside the field pattern; the optional "!initial" suffix loses
            // its leading "!", and a missing suffix gives an empty string.
            if (keyDefMatcher.groupCount() >= 5 && (sInitialValue = keyDefMatcher.group(5)) != null) {
            	if (sInitialValue.length() > 0) {
            		sInitialValue = sInitialValue.substring(1);
            	}
            } else {
            	sInitialValue = "";
            }
            // Row columns: key name, db field, key type, initial value; getKeyString reads them
            // back by these indexes.
            keyRows.add(new Object[] {tmp.getKey(), dbField, type, sInitialValue});
		}
		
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
		// main dialog composite
		Composite composite1 = (Composite) super.createDialogArea(composite);
		composite1.setLayout(new FillLayout());

		MappingProperty[] propertys = new MappingProperty[4];
		// name of the incremental key
		propertys[0] = new MappingProperty("Key name", "name", "keyXXX", new TextCellEditor());
		// field (database field). combo box for possible values
		propertys[1] = new MappingProperty("Db field", "dbField", dbFields[0],
				new ObjectComboCellEditor(new LabelProvider(), dbFields, ExString.class));
		// combo box with the values of aggregation function (MIN, MAX...) 
		propertys[2] = new MappingProperty("Type", "type", IncrementalKeyType.MAX,
				new ObjectComboCellEditor(new LabelProvider(), IncrementalKeyType.values(), ExString.class));
		// value used at the first time. Works as a string, can be a number, can be a time... whatever
		propertys[3] = new MappingProperty("Initial value", "initialValue", "", new TextCellEditor());

		keyTable = new MappingTableEditor(composite1, SWT.NONE, propertys);
		// set initial data
		keyTable.setRows(keyRows);
		// enable functional buttons
		keyTable.createControls();

		return composite1;
	}
	
	public ExString getKeyString() {
		// get data to be processed
		keyRows = keyTable.getRows();
		if (keyRows.isEmpty()) {
			return new ExString();
		} else {
			// process data. create expression for key
			StringBuilder value = new StringBuilder();
			for(Object[] key : keyRows) {
	      		value.append(key[0]); 
	      		value.append('='); 
	      		value.append('"'); 
	      		value.append(key[2]); 
	      		value.append('('); 
	      		value.append(key[1]); 
	      		value.append(")");
	      		// The "!" marker is written only for a non-empty initial value, matching how the
	      		// constructor parses it.
	      		if (key[3] != null && !key[3].equals("")) {
	      			value.append("!"+key[3]);
	      		}
	      		value.append('"');
	      		value.append(";");
			}
			// Drops the trailing ";", e.g. two rows give k1="MAX(a)";k2="MIN(b)!5".
			return new ExString(value.substring(0, value.length()-1));
		}
	}

	/**
	 * Builds TYPE(field) followed by an optional "!..." suffix, case-insensitive; the field
	 * pattern comes from the database dialect.
	 */
	private Pattern createKeyPattern() {
        return Pattern.compile(
        		new StringBuilder()
                	.append("(")
                	.append(IncrementalKeyType.getKeyTypePattern())
                	.append(")")
                	.append("\\((")
                	.append(jdbcSpecific.getDbFieldPattern())
                	.append(")\\)")
                	.append("(\\!.+)?").toString(), 
                	Pattern.CASE_INSENSITIVE);
    }

	
}
