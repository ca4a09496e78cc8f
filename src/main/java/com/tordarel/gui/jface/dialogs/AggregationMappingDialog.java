/*
 * A title-area dialog for editing an aggregation mapping string that maps input record fields,
 * constants and aggregate functions onto output record fields. The constructor turns the
 * aggregation key into input field names, creates one instance of each registered function, and
 * parses the starting mapping. createDialogArea then builds a MappingEditor and seeds it with the
 * parser's constant, field and function mappings. After each edit, MappingValueProvider rebuilds
 * the mapping string and validateMapping parses it again to show errors. okPressed parses the
 * string once more and asks the user to confirm if parsing throws.
 */
package com.tordarel.gui.jface.dialogs;

import com.tordarel.gui.editors.mapping.modular.BaseMappingValueProvider;
import com.tordarel.gui.editors.mapping.modular.CustomMappingValueProviderAdapter;
import com.tordarel.gui.editors.mapping.modular.DefaultColumnMappingLabelProvider;
import com.tordarel.gui.editors.mapping.modular.MappingEditor;
import com.tordarel.gui.editors.mapping.modular.MappingItem;
import com.tordarel.gui.editors.mapping.modular.MappingLabelProvider;
import com.tordarel.gui.editors.mapping.modular.MappingProperty;
import com.tordarel.gui.editors.mapping.modular.PairAutoMapping;
import com.tordarel.gui.editors.mapping.modular.PropertyLabelProvider;
import com.tordarel.gui.jface.viewers.ObjectComboCellEditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.aldetec.component.aggregate.AggregateFunction;
import org.aldetec.component.aggregate.AggregateMappingParser;
import org.aldetec.component.aggregate.AggregationException;
import org.aldetec.component.aggregate.FunctionRegistry;
import org.aldetec.data.Defaults;
import org.aldetec.data.RecordKey;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * A dialog for aggregation mapping editing.
 *
 */
public class AggregationMappingDialog extends TitleAreaDialog {

	/**
	 * Minimum shell size, applied in createDialogArea.
	 */
	private static final int MIN_DIALOG_WIDTH = 520;
	private static final int MIN_DIALOG_HEIGHT = 200;

	/**
	 * Starting shell size, returned by getInitialSize.
	 */
	private static final int INITIAL_DIALOG_WIDTH = 800;
	private static final int INITIAL_DIALOG_HEIGHT = 500;
	
	/**
	 * Widths handed to the mapping editor; DEFAULT_COLUMN_WIDTH is used for the function property
	 * column.
	 */
	private static final int TARGET_COLUMN_WIDTH = 125;
	private static final int MAPPING_COLUMN_WIDTH = 100;
	private static final int DEFAULT_COLUMN_WIDTH = 100;
	private static final int SOURCE_LIST_WIDTH = 30;
	
	/** Used to display aggregation function placeholder values (...). */
	private static final String ARGUMENT_PLACEHOLDER = "(...)";
	
	/** Used to display aggregation functions without arguments. */
	private static final String EMPTY_ARGUMENTS = "()";
	
	/**
	 * Property key under which each MappingItem stores its function name; the function column, the
	 * initial mapping and MappingValueProvider all read and write this same key.
	 */
	private static final String FUNCTION_PROPERTY = "function";
	
	/**
	 * Bold copy of the parent shell's font, returned by ItemLabelProvider.getFont so constant
	 * sources stand out from field names.
	 */
	private final Font labelFont;

	private String mapping;
	private RecordKey recordKey;
	/**
	 * Input field names that form the aggregation key; auto-mapping pairs only these with
	 * same-named output fields.
	 */
	private Set<String> keyFieldNames;
	private DataRecordMetadata inMetadata;
	private DataRecordMetadata outMetadata;
	/**
	 * One function instance per registered name, kept in registry order; FunctionLabelProvider
	 * uses it to ask whether a function takes an input field.
	 */
	private Map<String,AggregateFunction> functionsByName = new LinkedHashMap<String, AggregateFunction>();
	private FunctionRegistry functionRegistry;
	/**
	 * Parser of the mapping passed to the constructor; createMappingEditor reads it once to fill
	 * the editor.
	 */
	private AggregateMappingParser mappingParser;
	
	/**
	 * Assigned in createMappingEditor, so it is null until the dialog area has been created.
	 */
	MappingEditor mappingEditor;
	
	/**
	 * Fails with AggregationException if the key fields can't be resolved, if any function can't
	 * be instantiated, or if the parser throws on the starting mapping.
	 */
	public AggregationMappingDialog(Shell parentShell, String mapping, String[] aggregationKey, DataRecordMetadata inMetadata, DataRecordMetadata outMetadata) throws AggregationException {
		super(parentShell);
		setShellStyle(SWT.SHELL_TRIM | SWT.BORDER);
		
		this.mapping = mapping;
		this.inMetadata = inMetadata;
		this.outMetadata = outMetadata;

		// Only the first FontData entry is used, so parentShell must be non-null and have a font.
		Font shellFont = parentShell.getFont();
		FontData fontData = shellFont.getFontData()[0];
		fontData.setStyle(SWT.BOLD);
		labelFont = new Font(null, fontData); // bold font used for constant values
		
		recordKey = new RecordKey(aggregationKey, inMetadata);
		try {
			recordKey.init(); // this will translate the string keys into numeric indexes; may throw RuntimeException!
		} catch (RuntimeException e) {
			// Wrapped so that callers only need to handle AggregationException.
			throw new AggregationException(e);
		}
		
		keyFieldNames = new HashSet<String>();
		
		int[] keyFieldIndices = recordKey.getKeyFields(); // safe after key initialization
		// Turns key indices back into names; for example, a key "id" that resolves to index 0 adds
		// the input field's name "id" to the set.
		for (int i : keyFieldIndices) {
			keyFieldNames.add(inMetadata.getField(i).getName());
		}
		
		functionRegistry = new FunctionRegistry();
		
		List<String> functionNames = functionRegistry.getFunctionNames();
		
		try {
			for (String functionName : functionNames) {
				// Each registry entry is instantiated here; one failure aborts the whole
				// constructor and reports the cause's message.
				AggregateFunction function = functionRegistry.getFunction(functionName).newInstance();
				functionsByName.put(functionName, function);
			}
		} catch (Exception e) {
			throw new AggregationException("Cannot create aggregation function: " + e.getMessage(), e);
		}

		// Uses the same flags as validateMapping; okPressed passes false as the third argument.
		mappingParser = new AggregateMappingParser(mapping, true, true, recordKey, functionRegistry, inMetadata, outMetadata);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(JFaceDialogsMessages.AggregationMappingDialog_description);
		Composite composite = (Composite) super.createDialogArea(parent);
		
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		
		getShell().setText(JFaceDialogsMessages.AggregationMappingDialog_title);
		
		// Stops the user from shrinking the shell so far that the editor becomes unusable.
		getShell().setMinimumSize(MIN_DIALOG_WIDTH, MIN_DIALOG_HEIGHT);
		
		createMappingEditor(composite);
		
		return composite;
	}
	
	/**
	 * Formats list of errors as multi-line string.
	 * @param errors
	 * @return
	 */
	private String formatErrors(List<String> errors) {
		// Every error is followed by a newline, including the last one; an empty list gives an
		// empty string.
		StringBuilder builder = new StringBuilder();
		for (String error : errors) {
			builder.append(error + "\n");
		}
		return builder.toString();
	}
	
	/**
	 * Creates mapping editor.
	 * 
	 * @param parent
	 */
	private void createMappingEditor(Composite parent) {

		FieldItem[] inFields = wrapFields(inMetadata);
		FieldItem[] outFields = wrapFields(outMetadata);
		
		ObjectComboCellEditor editor = new ObjectComboCellEditor();

		ArrayList<String> items = new ArrayList<String>();

		// an empty string allows to reset aggregate function
		items.add("");
		
		List<String> functionNames = functionRegistry.getFunctionNames();
		// Sorted only for the combo list; functionsByName keeps registry order.
		Collections.sort(functionNames);
		items.addAll(functionNames);

		editor.setItems(items.toArray(new String[items.size()]));
		
		// The same label class formats both the combo entries and the cell text, so a function
		// named f appears as "f(...)" or "f()".
		editor.setLabelProvider(new FunctionLabelProvider());
		
		MappingProperty prop = new MappingProperty(
				JFaceDialogsMessages.AggregationMappingDialog_function_column_title,
				FUNCTION_PROPERTY, "", editor);
		prop.setColumnWidth(DEFAULT_COLUMN_WIDTH);
		prop.setLabelProvider(new FunctionLabelProvider());
		
		mappingEditor = new MappingEditor(parent, 0, inFields, outFields,
				new MappingProperty[] { prop });
		mappingEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// configure the mapping editor
		mappingEditor.setSourceLabelText(JFaceDialogsMessages.AggregationMappingDialog_source_label);
		mappingEditor.setTargetLabelText(JFaceDialogsMessages.AggregationMappingDialog_mapping_label);
		mappingEditor.setTargetColumnName(JFaceDialogsMessages.AggregationMappingDialog_output_field_name.toString());
		mappingEditor.setAdditionalTargetColumnNames(new String[] {JFaceDialogsMessages.AggregationMappingDialog_output_field_type.toString()});
		mappingEditor.setMappingColumnName(JFaceDialogsMessages.AggregationMappingDialog_mapping_column_title);
		mappingEditor.setSourceListWidth(SOURCE_LIST_WIDTH);
		mappingEditor.setTargetColumnWidth(TARGET_COLUMN_WIDTH);
		mappingEditor.setMappingColumnWidth(MAPPING_COLUMN_WIDTH);
		mappingEditor.setEditableMapping(true);
		mappingEditor.setShowAutoMappingButton(true);
		mappingEditor.setSourceColumnNames(new String[] {
				JFaceDialogsMessages.AggregationMappingDialog_field_name_column.toString(),
				JFaceDialogsMessages.AggregationMappingDialog_field_type_column.toString()
		});
		
		mappingEditor.setShowHeader(true);
		mappingEditor.setShowLines(true);
		mappingEditor.setShowMappedSourceInBold(true);
		mappingEditor.setSourceLabelProvider(new ColumnTextLabelProvider());
		mappingEditor.setMappedSourceLabelProvider(new ItemLabelProvider());
		mappingEditor.setTargetLabelProvider(new ColumnTextLabelProvider());
		
		// Text typed by the user becomes a ConstantItem, which the label providers show unchanged
		// and in bold.
		mappingEditor.setCustomValueProvider(new CustomMappingValueProviderAdapter() {
			@Override
			public Object getValue(String text) {
				return new ConstantItem(text);
			}
		});
		
		// Builds the mapping string from the editor's items; see MappingValueProvider.
		mappingEditor.setValueProvider(new MappingValueProvider());
		
		mappingEditor.setAutoMapping(new PairAutoMapping() {
			
			@Override
			protected boolean doMap(Object source, Object target) {
				String inFieldName = ((FieldItem) source).getName();
				String outFieldName = ((FieldItem) target).getName();
				
				if (keyFieldNames.contains(inFieldName) && outFieldName.equals(inFieldName)) {
					return true;
				}
				
				return false;
			}
		});
		
		mappingEditor.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				// Every change is parsed again, so the error area in the title always reflects the
				// current mapping.
				validateMapping();
			}
		});

		// Items are added in this order: constants, then plain field copies, then function
		// mappings.
		ArrayList<MappingItem> initialMapping = new ArrayList<MappingItem>();
		
		List<AggregateMappingParser.ConstantMapping> constantMapping = mappingParser.getConstantMapping();
		
		for (AggregateMappingParser.ConstantMapping mapping : constantMapping) {
			// The output field reference from the parser is resolved against outMetadata and
			// wrapped, so the target compares equal to the editor's own target items by name.
			MappingItem item = new MappingItem(new FieldItem(outMetadata.getField(mapping.getOutputField())), null);
			item.setSource(new ConstantItem(mapping.getStringValue()));
			initialMapping.add(item);
		}

		List<AggregateMappingParser.FieldMapping> fieldMapping = mappingParser.getFieldMapping();
		
		for (AggregateMappingParser.FieldMapping mapping : fieldMapping) {
			MappingItem item = new MappingItem(new FieldItem(outMetadata.getField(mapping.getOutputField())), null);
			item.setSource(new FieldItem(inMetadata.getField(mapping.getInputField())));
			initialMapping.add(item);
		}
		
		List<AggregateMappingParser.FunctionMapping> functionMapping = mappingParser.getFunctionMapping();
		
		for (AggregateMappingParser.FunctionMapping mapping : functionMapping) {
			MappingItem item = new MappingItem(new FieldItem(outMetadata.getField(mapping.getOutputField())), null);
			// Functions that take no input field come back with no input field, so the source
			// stays null and MappingValueProvider writes "f()".
			if (mapping.getInputField() != null) {
				item.setSource(new FieldItem(inMetadata.getField(mapping.getInputField())));
			}
			item.getProperties().setProperty(FUNCTION_PROPERTY, mapping.getFunctionName());
			initialMapping.add(item);
		}
		
		// Must be set before create(), which builds the editor's controls.
		mappingEditor.setInitialMapping(initialMapping.toArray(new MappingItem[initialMapping.size()]));
				
		mappingEditor.create();

	}
	
	/**
	 * Tries to parse new value from mapping editor.
	 * Displays general error message if not successful.
	 */
	private void validateMapping() {
		// Parser errors are shown one per line; if the parser throws instead, its message is
		// shown. A null message clears the error area.
		try {
			AggregateMappingParser parser = new AggregateMappingParser(mappingEditor.getMappingValue(),
					true, true, recordKey, functionRegistry, inMetadata, outMetadata);
			List<String> errors = parser.getErrors();
			if (errors.isEmpty()) {
				setErrorMessage(null);
			}
			else {
				setErrorMessage(formatErrors(errors));
			}
		} catch (AggregationException e1) {
			setErrorMessage(e1.getMessage());
		}
	}
	
	/**
	 * Wraps fields in metadata with field item wrappers.
	 * @param metadata
	 * @return
	 */
	private FieldItem[] wrapFields(DataRecordMetadata metadata) {
		// Returns a new array of the same length and order as the metadata's fields.
		DataFieldMetadata[] fields = metadata.getFields();
		
		FieldItem[] result = new FieldItem[fields.length];
		
		for (int i = 0; i < result.length; i++) {
			result[i] = new FieldItem(fields[i]);
		}
		
		return result;
	}
	
	/**
	 * Label provider for items.
	 */
	private class ItemLabelProvider implements MappingLabelProvider {
		
		/**
		 * False for display. MappingValueProvider turns it on so that field names in the generated
		 * string carry Defaults.CLOVER_FIELD_INDICATOR.
		 */
		private boolean prefixFields = false;
		
		/**
		 * Sets whether field names are prefixed with the field indicator in the resulting text.
		 * 
		 * @param prefixFields
		 */
		public void setPrefixFields(boolean prefixFields) {
			this.prefixFields = prefixFields;
		}

		public boolean isPrefixFields() {
			return prefixFields;
		}

		@Override
		public String getText(Object element) {
			if (element instanceof FieldItem) {
				FieldItem field = (FieldItem) element;
				
				if (prefixFields) {
					return Defaults.CLOVER_FIELD_INDICATOR + field.getName();
				}
				else {
					return field.getName();
				}
			}
			else if (element instanceof ConstantItem) {
				return ((ConstantItem) element).getText();
			}
			
			// The assertion fires only when assertions are enabled; otherwise null is returned for
			// an unknown element type.
			assert(false) : JFaceDialogsMessages.AggregationMappingDialog_error_unsupported_element_type + element.getClass().getName();
			
			return null;
		}
		
		public Font getFont(Object element) {
			if (element instanceof ConstantItem) {
				return labelFont;
			}
			
			return null;
		}
	}
	
	/**
	 * Label provider for specific columns (name & type).
	 */
	private class ColumnTextLabelProvider extends DefaultColumnMappingLabelProvider {
		
		@Override
		public String getText(Object element) {
			if (element instanceof FieldItem) {
				FieldItem field = (FieldItem) element;
				return field.getName();
			}
			else if (element instanceof ConstantItem) {
				return ((ConstantItem) element).getText();
			}
			
			assert(false) : JFaceDialogsMessages.AggregationMappingDialog_error_unsupported_element_type + element.getClass().getName();
			
			return null;
		}
		
		@Override
		public String getColumnText(Object element, int columnIndex) {
			DataFieldMetadata fieldMetadata = ((FieldItem) element).getMetadata();
			
			switch (columnIndex) {
			case 0:
				return fieldMetadata.getName();
			case 1:
				return fieldMetadata.getDataType().toString(fieldMetadata.getContainerType());
			default:
				return null;
			}
		}		
	}
	
	/**
	 * Representation of input/output field in the mapping.
	 */
	private class FieldItem {
		
		private DataFieldMetadata metadata;

		public FieldItem(DataFieldMetadata metadata) {
			this.metadata = metadata;
		}

		public DataFieldMetadata getMetadata() {
			return metadata;
		}
		
		public String getName() {
			return metadata.getName();
		}
		
		@Override
		public boolean equals(Object obj) {
		    // Equality depends only on the field name, so an input field and an output field with
		    // the same name compare equal.
		    if (obj instanceof FieldItem && obj != null) {
		        return (getName().equals(((FieldItem) obj).getName()));
		    }

		    return false;
		}
	}
	
	/**
	 * Representation of custom text in the mapping.
	 */
	private class ConstantItem {
		
		private String text;
		
		public ConstantItem(String text) {
			this.text = text;
		}
		
		public String getText() {
			return text;
		}
		
		@Override
		public String toString() {
			return text;
		}
	}
	
	
	/**
	 * Turns one MappingItem into a single "target:=expression" entry of the mapping string.
	 */
	private class MappingValueProvider extends BaseMappingValueProvider {
		
		public MappingValueProvider() {
			// Unmapped targets are also passed to getItemValue, so a target that has a function
			// but no source still produces an entry.
			setProcessUnmappedItems(true);
		}
		
		@Override
		protected String getItemValue(MappingItem item, MappingLabelProvider sourceLabelProvider,
				MappingLabelProvider targetLabelProvider) {
			// A new prefixing provider on every call, so the sourceLabelProvider and
			// targetLabelProvider arguments are not used.
			ItemLabelProvider labelProvider = new ItemLabelProvider();
			labelProvider.setPrefixFields(true);
			
			String left = labelProvider.getText(item.getTarget());
			String right = null;
			
			String function = item.getProperties().getProperty(FUNCTION_PROPERTY);
			
			// Example: target total, function sum and source amount give
			// indicator+"total:=sum("+indicator+"amount)". If there is no function and no source,
			// the method returns null. A constant source "5" gives indicator+"total:=5".
			if (function != null && !function.equals("")) {
				right = function + "(";
				if (item.getSource() != null) {
					right += labelProvider.getText(item.getSource());
				}
				right += ")";
			}
			else {
				Object source = item.getSource();
				if (source == null) {
					return null;
				}
				right = labelProvider.getText(source);
			}
			
			return left + ":=" + right;
		}
	}
	
	/**
	 * Label provider for aggregation functions.
	 */
	private class FunctionLabelProvider extends LabelProvider implements PropertyLabelProvider {
		
		@Override
		public String getText(Object element) {
			String functionName = (String) element;
			return getFunctionLabel(functionName);
		}
		
		/**
		 * Null or empty gives an empty label. Otherwise the suffix depends on requiresInputField
		 * of the matching instance in functionsByName.
		 */
		public String getFunctionLabel(String propertyValue) {
			if (propertyValue == null || propertyValue.equals("")) {
				return "";
			}
			
			AggregateFunction function = functionsByName.get(propertyValue);
			
			if (function.requiresInputField()) {
				return propertyValue + ARGUMENT_PLACEHOLDER;
			}
			else {
				return propertyValue + EMPTY_ARGUMENTS;
			}
		}
	}
	
	@Override
	protected void okPressed() {
		// display a question if there are errors in mapping definition
		boolean error = false;
		
		try {
			new AggregateMappingParser(getMapping(), true, false, recordKey, functionRegistry,
					inMetadata, outMetadata);
		} catch (AggregationException e) {
			// Only a parse that throws leads to this question. Answering yes closes the dialog
			// with the faulty mapping; answering no keeps it open.
			error = !MessageDialog.openQuestion(
					getShell(),
					JFaceDialogsMessages.AggregationMappingDialog_invalid_aggregation_title,
					JFaceDialogsMessages.AggregationMappingDialog_invalid_aggregation_text);
		}
		
		if (!error) {
			super.okPressed();
		}
	}

	/**
	 * @return Clover mapping definition string.
	 */
	public String getMapping() {
		return mappingEditor.getMappingValue();
	}

	@Override
	protected Point getInitialSize() {
		return new Point(INITIAL_DIALOG_WIDTH, INITIAL_DIALOG_HEIGHT);
	}
}
