/*
 * Shows a dialog that maps spreadsheet fields, given as strings, onto the fields of a record's
 * metadata, and returns the mapping as a string. Each spreadsheet string is parsed into an
 * XlsField holding a code and/or a value. Each metadata field is wrapped in a CloverFieldItem, and
 * the two lists become the source and target of a MappingEditor. createMappingEditor rebuilds the
 * initial mapping from the passed string and decides whether entries refer to spreadsheet fields
 * by value or by "#"-prefixed code; a checkbox then updates that choice in the shared
 * returnValueType flag. The value provider reads this flag each time it formats an entry.
 * XlsAutoMapping pairs the selected rows, or else matches fields by name or by position.
 */
package com.tordarel.gui.jface.dialogs;

import com.tordarel.gui.editors.mapping.modular.AutoMapping;
import com.tordarel.gui.editors.mapping.modular.BaseMappingValueProvider;
import com.tordarel.gui.editors.mapping.modular.CustomMappingValueProviderAdapter;
import com.tordarel.gui.editors.mapping.modular.DefaultColumnMappingLabelProvider;
import com.tordarel.gui.editors.mapping.modular.MappingEditor;
import com.tordarel.gui.editors.mapping.modular.MappingItem;
import com.tordarel.gui.editors.mapping.modular.MappingLabelProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.aldetec.data.Defaults;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.string.StringUtils;

/**
 * A dialog for editing Tordarel to Microsoft Excel field mapping.
 *
 */
public class XlsMappingDialog extends Dialog {
	
	/**
	 * Incoming mapping string, parsed into the initial mapping in createMappingEditor.
	 */
	private String mappingString;
	private DataRecordMetadata metadata;
	private XlsField[] xlsFields;
	private String dialogTitle;
	private MappingEditor mappingEditor;
	/**
	 * When true, generated entries refer to a spreadsheet field by its value; when false, by "#"
	 * plus its code. It is first set from the first parsed entry, then by the checkbox.
	 */
	private transient boolean returnValueType = false;
	
	public XlsMappingDialog(Shell parentShell, String value, DataRecordMetadata metadata, String[] xlsFields) {
		super(parentShell);
		
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.MIN);
		this.mappingString = value;
		this.metadata = metadata;
		this.xlsFields = new XlsField[xlsFields.length];
		for (int i = 0; i < xlsFields.length; i++) {
			this.xlsFields[i] = new XlsField(xlsFields[i]);
		}
		this.dialogTitle = JFaceDialogsMessages.XlsMappingDialog_dialog_title.toString();
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		GridLayout layout = new GridLayout();
		composite.setLayout(layout);
		
		getShell().setText(dialogTitle);
		
		createMappingEditor(composite);
		
		return composite;
	}
	
	/**
	 * Wraps the metadata fields in their original order; the result is the editor's target list.
	 */
	private CloverFieldItem[] getFieldItems(DataRecordMetadata metadata) {
		DataFieldMetadata[] fields = metadata.getFields();
		CloverFieldItem[] result = new CloverFieldItem[fields.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = new CloverFieldItem(fields[i]);
		}
		return result;
	}
	
	private class CloverFieldItem {
		private DataFieldMetadata field;
		
		public CloverFieldItem(DataFieldMetadata metadata) {
			this.field = metadata;
		}
		
		public DataFieldMetadata getField() {
			return field;
		}
		
		public String getName() {
			return field.getName();
		}
		
		/**
		 * Two items are equal when their field names are equal.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof CloverFieldItem && obj != null) {
				return this.getName().equals(((CloverFieldItem) obj).getName());
			} else {
				return false;
			}
		}
	}
	
	private static class XlsField {
		private static final String DOLLAR_PREFIX = "$";
		
		/**
		 * Matches "code - value" text: word characters, optional whitespace, a dash, then
		 * anything, including line breaks.
		 */
		private static final Pattern NAME_CODE_PATTERN = Pattern.compile("\\w+\\s*-.+", Pattern.DOTALL); //$NON-NLS-1$
		
		private String code = ""; //$NON-NLS-1$
		private String value = ""; //$NON-NLS-1$
		
		/**
		 * Text is split at the first dash and trimmed, so "B - Price" gives code "B" and value
		 * "Price". "#B" and "$B" give code "B" with an empty value. Any other text becomes the
		 * value, with an empty code.
		 */
		public XlsField(String field) {
			if (NAME_CODE_PATTERN.matcher(field).matches()) {
				int index = field.indexOf('-');
				code = field.substring(0, index).trim();
				value = field.substring(index + 1).trim();
			} else if (field.startsWith("#")) { //$NON-NLS-1$
				code = field.substring("#".length()); //$NON-NLS-1$
			} else if (field.startsWith(DOLLAR_PREFIX)) {
				code = field.substring(DOLLAR_PREFIX.length());
			} else {
				value = field;
			}
		}
		
		public XlsField(String code, String value) {
			this.code = code;
			this.value = value;
		}
		
		@Override
		public String toString() {
			// Always renders both parts, so a field with only a value shows as " - Price".
			return code + " - " + value; //$NON-NLS-1$
		}
		
		public String getCode() {
			return code;
		}
		
		public String getValue10() {
			return value;
		}
		
		@Override
		public boolean equals(Object obj) {
			// Expects an XlsField argument. It returns false when one side has only a code and the
			// other only a value, since nothing can be compared. Otherwise the code and the value
			// each count as equal when either side's is empty. So "#B" equals "B - Price", while
			// "#B" and "Price" differ.
			XlsField field = (XlsField) obj;

			if ((StringUtils.isEmpty(code) && StringUtils.isEmpty(field.value))
					|| (StringUtils.isEmpty(field.code) && StringUtils.isEmpty(value))) {
				return false;
			}
			
			boolean codeEqals = StringUtils.isEmpty(code) || StringUtils
					.isEmpty(field.code) ? true : code.equals(field.code);
			boolean valueEquals = StringUtils.isEmpty(value) || StringUtils
					.isEmpty(field.value) ? true : value.equals(field.value);
			
			return codeEqals && valueEquals;
		}
		
		/**
		 * Returns the first index that satisfies the lenient equals above, or -1 when none does.
		 */
		public static int indexOf(XlsField[] items, XlsField toFind) {
			for (int i = 0; i < items.length; i++) {
				if (toFind.equals(items[i])) {
					return i;
				}
			}
			return -1;
		}
		
		/**
		 * Case-insensitive substring match: the lowercased value, optionally passed through
		 * StringUtils.normalizeString, must contain the lowercased clover name; for example, "Unit
		 * Price" contains "price". Entries with a null value are skipped, and the first hit wins.
		 */
		public static int indexOfByName(XlsField[] item, CloverFieldItem toFind, boolean normalizeNames) {
			String itemName;
			for (int i = 0; i < item.length; i++) {
				if (item[i].value != null) {
					itemName = normalizeNames ? StringUtils.normalizeString(item[i].value.toLowerCase()) : item[i].value.toLowerCase();
					if (itemName.contains(toFind.getName().toLowerCase())) {
						return i;
					}
				}
			}
			return -1;
		}
		
	}
	
	private class XlsAutoMapping implements AutoMapping {

		@Override
		public MappingItem[] autoMap(Object[] sourceElements, Object[] targetElements) {
			IStructuredSelection sourceSelection = (IStructuredSelection) mappingEditor.getSourceSelection();
			IStructuredSelection targetSelection = (IStructuredSelection) mappingEditor.getMappingSelection();
			
			// With more than one source selected and the same number of mapping rows selected, the
			// two selections are paired in order. Otherwise the full lists are mapped.
			if (sourceSelection.size() > 1 && sourceSelection.size() == targetSelection.size()) {
				return mapSelectedPairs(sourceSelection.toArray(), targetSelection.toArray());
			}
			
			return mapByIndex(((XlsField[]) sourceElements), (CloverFieldItem[]) targetElements);
		}

		public MappingItem[] mapByIndex(XlsField[] sourceElements, CloverFieldItem[] targetElements) {
			List<MappingItem> result = 
					new ArrayList<MappingItem>(Math.min(sourceElements.length, targetElements.length));
			
			// Needs at least one source element. If the first spreadsheet field has a value, each
			// clover field is looked up by name. Otherwise fields are paired by position up to the
			// shorter list, so 3 spreadsheet fields and 5 clover fields map only the first three.
			if (!StringUtils.isEmpty(sourceElements[0].getValue10())) {
				int index;
				for (int i = 0; i < targetElements.length; i++) {
					index = XlsField.indexOfByName(sourceElements, targetElements[i], true);
					if (index > -1) {
						MappingItem mapping = new MappingItem(targetElements[i], null);
						mapping.setSource(sourceElements[index]);
						result.add(mapping);
					}
					
				}
			} else {
				MappingItem mapping;
				for (int i = 0; i < Math.min(sourceElements.length, targetElements.length); i++) {
					mapping = new MappingItem(targetElements[i], null);
					mapping.setSource(sourceElements[i]);
					result.add(mapping);
				}
			}
			
			return result.toArray(new MappingItem[0]);
		}

		public MappingItem[] mapSelectedPairs(Object[] sourceSelection, Object[] targetSelection) {
			MappingItem[] result = new MappingItem[sourceSelection.length];
			
			for (int i = 0; i < result.length; i++) {
				// The item's target is the element selected in the mapping viewer; its source is
				// the spreadsheet field selected at the same position.
				result[i] = new MappingItem(targetSelection[i], null);
				result[i].setSource(sourceSelection[i]);
			}
			return result;
		}
		
	}
	
	private class FieldLabelProvider extends DefaultColumnMappingLabelProvider {

		@Override
		public String getText(Object element) {
			if (element instanceof CloverFieldItem) {
				CloverFieldItem field = (CloverFieldItem) element;
				return field.getName();
			}
			return null;
		}
		
		@Override
		public String getColumnText(Object element, int columnIndex) {
			// Column 0 shows the field name and column 1 the data type rendered with its container
			// type; any other column has no text.
			DataFieldMetadata fieldMetadata = ((CloverFieldItem) element).getField();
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
	
	private void createMappingEditor(Composite composite) {
		mappingEditor = new MappingEditor(composite, SWT.NONE, xlsFields, getFieldItems(metadata), null);
		mappingEditor.setSourceLabelText(JFaceDialogsMessages.XlsMappingDialog_source_label.toString());
		mappingEditor.setTargetLabelText(JFaceDialogsMessages.XlsMappingDialog_target_label.toString());
		mappingEditor.setTargetColumnName(JFaceDialogsMessages.XlsMappingDialog_target_name_column.toString());
		
		mappingEditor.setAdditionalTargetColumnNames(new String[] { JFaceDialogsMessages.XlsMappingDialog_target_type_column.toString() });
		mappingEditor.setMappingColumnName(JFaceDialogsMessages.XlsMappingDialog_xls_field.toString());
		
		mappingEditor.setEditableMapping(true);
		mappingEditor.setShowMappedSourceInBold(true);
		
		mappingEditor.setTargetLabelProvider(new FieldLabelProvider());
		
		mappingEditor.setValueProvider(new BaseMappingValueProvider() {

			@Override
			protected String getItemValue(MappingItem item, MappingLabelProvider sourceLabelProvider,
					MappingLabelProvider targetLabelProvider) {
				// returnValueType is read each time a value is generated, so toggling the checkbox
				// changes the output. For example, clover field "price" with spreadsheet field "B
				// - Price" gives the indicator plus "price:=Price", or "price:=#B" when the flag
				// is off.
				return Defaults.CLOVER_FIELD_INDICATOR + ((CloverFieldItem) item.getTarget()).getName()
						+ ":=" + ((returnValueType) ? //$NON-NLS-1$
								((XlsField) item.getSource()).getValue10() : ("#" + ((XlsField) item.getSource()).getCode())); //$NON-NLS-1$
			}
			
		});
		
		mappingEditor.setCustomValueProvider(new CustomMappingValueProviderAdapter() {
			
			@Override
			public Object getValue(String text) {
				// Text typed into the mapping column becomes a field with that text as its code
				// and an empty value.
				return new XlsField(text, ""); //$NON-NLS-1$
			}

		});
		
		// show longer 'fields' after 'shorter' one
		mappingEditor.setSourceViewerComparator(new ViewerComparator() {
			
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				String f1Code = ((XlsField) e1).getCode();
				String f2Code = ((XlsField) e2).getCode();
				
				// Orders by code length first, so "Z" comes before "AA"; codes of equal length
				// fall back to the default ViewerComparator order.
				int lengthDiff = f1Code.length() - f2Code.length();
				
				return (lengthDiff != 0) ? lengthDiff : super.compare(viewer, e1, e2); 
			}
			
		});
		
		String[] iMapping = StringUtils.split(mappingString);
		List<MappingItem> initialMapping = new ArrayList<MappingItem>(iMapping.length);
		for (int i = 0; i < iMapping.length; i++) {
			// Splits on Defaults.ASSIGN_SIGN or a plain "=" (regex alternation). The left part is
			// the clover field, with an optional indicator prefix; the right part is parsed as an
			// XlsField.
			String field, mapping[] = iMapping[i].split(Defaults.ASSIGN_SIGN + "|=");//$NON-NLS-1$ 
			
			field = mapping[0];
			if (field.startsWith(Defaults.CLOVER_FIELD_INDICATOR)) {
				field = field.substring(Defaults.CLOVER_FIELD_INDICATOR.length());
			}
			
			DataFieldMetadata fieldMetadata = metadata.getField(field);
			// Entries naming an unknown clover field are skipped. Known fields are added even when
			// no spreadsheet field matches, and their source is then left unset.
			if (fieldMetadata == null) {
				continue;
			}
			MappingItem item = new MappingItem(new CloverFieldItem(fieldMetadata), null);
			initialMapping.add(item);
			
			XlsField tmp = new XlsField(mapping[1]);
			int index = XlsField.indexOf(xlsFields, tmp);
			if (index > -1) {
				item.setSource(xlsFields[index]);
			}
			
			// set initial return value type from the first mapping item
			if (i == 0 && index > -1) {
				// A parsed value such as "B - Price" turns the flag on; a code-only form such as
				// "#B" turns it off.
				returnValueType = !StringUtils.isEmpty(tmp.getValue10());
			}
		}
		mappingEditor.setInitialMapping(initialMapping.toArray(new MappingItem[0]));
		
		mappingEditor.setShowAutoMappingButton(true);
		
		// Multi-selection in both viewers enables the paired-selection branch of XlsAutoMapping.
		mappingEditor.setSourceViewerMultiselect(true);
		mappingEditor.setMappingViewerMultiselect(true);
		
		mappingEditor.create();
		mappingEditor.setAutoMapping(new XlsAutoMapping());
		mappingEditor.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// The checkbox starts from the parsed flag and writes each change back to it.
		Button returnValueTypeButton = new Button(composite, SWT.CHECK);
		returnValueTypeButton.setText(JFaceDialogsMessages.XlsMappingDialog_return_value_type.toString());
		returnValueTypeButton.setSelection(returnValueType);
		returnValueTypeButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		returnValueTypeButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				returnValueType = ((Button) e.getSource()).getSelection();
			}
			
		});
	}
	
	/**
	 * Requires createDialogArea to have run, since mappingEditor is created there.
	 */
	public String getMappingValue() {
		return mappingEditor.getMappingValue();
	}
	
}
