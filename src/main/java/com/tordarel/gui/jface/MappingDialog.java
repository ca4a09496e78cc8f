/*
 * Lets the user map the fields of an input record onto the fields of an output record, with an
 * extra true/false flag column on each row. The constructor wraps both records' fields as
 * FieldItem objects tagged INPUT or OUTPUT. createDialogArea then calls configureEditor, which
 * builds the MappingEditor, installs its label providers, value provider and auto-mapping rule,
 * and seeds it from the mapping iterator. The editor turns the rows into assignments of the form
 * $0.target:=$0.source, which getMappingValue returns. getMappingValue can only work after the
 * dialog area has been created, because mappingEditor is set only inside configureEditor.
 */
package com.tordarel.gui.jface;

import com.tordarel.commons.Assert;
import com.tordarel.gui.editors.mapping.modular.BaseMappingValueProvider;
import com.tordarel.gui.editors.mapping.modular.CustomMappingValueProviderAdapter;
import com.tordarel.gui.editors.mapping.modular.DefaultColumnMappingLabelProvider;
import com.tordarel.gui.editors.mapping.modular.MappingEditor;
import com.tordarel.gui.editors.mapping.modular.MappingItem;
import com.tordarel.gui.editors.mapping.modular.MappingLabelProvider;
import com.tordarel.gui.editors.mapping.modular.MappingProperty;
import com.tordarel.gui.editors.mapping.modular.PairAutoMapping;
import com.tordarel.gui.editors.mapping.modular.SimplePropertyLabelProvider;
import com.tordarel.gui.jface.viewers.ObjectComboCellEditor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.aldetec.component.transform.XSLTMappingTransition;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;

public class MappingDialog extends Dialog {
	
	/**
	 * Shared by the flag property column and the mapping column, so both get the same width.
	 */
	private static final int COLUMN_WIDTH = 100;
	
	/**
	 * The flag combo offers "", TRUE_VALUE and FALSE_VALUE. Only TRUE_VALUE changes the generated
	 * assignment, so "" and FALSE_VALUE both produce a plain copy.
	 */
	private static final String TRUE_VALUE = "true";
	private static final String FALSE_VALUE = "false";
	/**
	 * Key under which each MappingItem stores its flag. The property column is created with this
	 * key, and the value provider reads it back.
	 */
	private static final String VALUE_PROPERTY = "value";
	
	/**
	 * Read once, in configureEditor, to build the initial rows.
	 */
	private XSLTMappingTransition.MappingItarator mappingIterator;
	/**
	 * One FieldItem per metadata field, in metadata order, handed to the editor as its source and
	 * target lists.
	 */
	private FieldItem[] inputs, outputs;
	private DataRecordMetadata inputMetadata,outputMetadata;
	/**
	 * Stays null until createDialogArea runs configureEditor.
	 */
	private MappingEditor mappingEditor;

	/**
	 * Tags each FieldItem with its side, so an input and an output field with the same name are
	 * not equal.
	 */
	private enum Direction {
		INPUT, OUTPUT;
		
		/**
		 * Returns a separate copy of the constants array, so changing it has no effect on the
		 * enum.
		 */
		public static Direction[] all() {
			return values().clone();
		}

		/**
		 * Enum.valueOf throws IllegalArgumentException for an unknown name and
		 * NullPointerException for null.
		 */
		public static Direction fromName(String s) {
			return Enum.valueOf(Direction.class, s);
		}

	}

	public MappingDialog(Shell shell,XSLTMappingTransition.MappingItarator mapingIterator, DataRecordMetadata inMetadata, DataRecordMetadata outMetadata) {
        super(shell);
        // SHELL_TRIM gives the dialog a title bar, close, minimize and maximize buttons, and makes
        // it resizable.
        setShellStyle(SWT.SHELL_TRIM | SWT.BORDER);        
        inputMetadata=inMetadata;
        outputMetadata=outMetadata;
        // The field items are built here, before any widget exists, so configureEditor can pass
        // them straight to the editor.
        inputs = createFieldItems(inMetadata,Direction.INPUT);
        outputs = createFieldItems(outMetadata,Direction.OUTPUT);
        this.mappingIterator = mapingIterator;
        
		Assert.notNull(outMetadata, "output metadata for simple mapping dialog cannot be null");
	}

    protected Control createDialogArea(Composite parent) {
    	Composite composite = (Composite) super.createDialogArea(parent);
		FillLayout layout = new FillLayout();
		// FillLayout makes the single mapping editor take up the whole dialog area.
		composite.setLayout(layout);
		
        getShell().setText(JFaceMessages.XSLTMappingDialog_title.toString());
		
		configureEditor(composite);

		return composite;
	}

	private void configureEditor(Composite composite) {
		// The flag column is edited with a combo of the empty string, true and false. The plain
		// LabelProvider shows each item by its toString.
		ObjectComboCellEditor editor = new ObjectComboCellEditor();
		editor.setItems(new String[] { "", TRUE_VALUE, FALSE_VALUE });
		editor.setLabelProvider(new LabelProvider());

		MappingProperty prop = new MappingProperty(JFaceMessages.XSLTMappingDialog_function_column_title, VALUE_PROPERTY, "", editor);
		prop.setColumnWidth(COLUMN_WIDTH);
		prop.setLabelProvider(new SimplePropertyLabelProvider());

		mappingEditor = new MappingEditor(composite, SWT.NONE, inputs, outputs, new MappingProperty[] { prop });
		mappingEditor.setSourceLabelText(JFaceMessages.XSLTMappingDialog_source_label);
		mappingEditor.setTargetLabelText(JFaceMessages.XSLTMappingDialog_target_label);
		mappingEditor.setEditableMapping(true);
		mappingEditor.setSourceColumnNames(new String[] { JFaceMessages.XSLTMappingDialog_field_name_column.toString(), JFaceMessages.XSLTMappingDialog_field_type_column.toString() });
		mappingEditor.setShowHeader(true);
		mappingEditor.setShowLines(true);
		mappingEditor.setShowMappedSourceInBold(true);
		// Text that the user types as a source becomes a CustomValue. The source label providers
		// display it by its text.
		mappingEditor.setCustomValueProvider(new CustomMappingValueProviderAdapter() {
			
			@Override
			public Object getValue(String text) {
				return new CustomValue(text);
			}
		});
		
		mappingEditor.setSourceLabelProvider(new SourceLabelProvider());
		mappingEditor.setTargetLabelProvider(new TargetLabelProvider());
		mappingEditor.setMappedSourceLabelProvider(new MappedSourceLabelProvider());
		// Builds one assignment per row. For target "name", source "fullName" and flag "true", the
		// result is "$0.name:=transform($0.fullName)". With flag "" the result is
		// "$0.name:=$0.fullName".
		mappingEditor.setValueProvider(new BaseMappingValueProvider() {
			
			// builds "$0.target:=$0.source", wrapping the source in transform() when flagged
			@Override
			protected String getItemValue(MappingItem item, MappingLabelProvider sourceLabelProvider, MappingLabelProvider targetLabelProvider) {
				
				// A fresh MappedSourceLabelProvider is used instead of the providers passed in, so
				// both sides render as the bare field name or the custom text.
				MappedSourceLabelProvider labelProvider = new MappedSourceLabelProvider();
				String left = "$0." + labelProvider.getText(item.getTarget());
				Object source = item.getSource();
				String xsltValue = (String) item.getProperties().get(VALUE_PROPERTY);
				
				// A target with no source yields null instead of an assignment.
				if (source == null) {
					return null;
				}
				
				String right = "$0." + labelProvider.getText(source);
				if (xsltValue.equals(TRUE_VALUE)) {
					right = "transform(" + right + ")";
				}
				
				return left + ":=" + right;
			}
		});
		
		ArrayList<MappingItem> initialMapping=new ArrayList<MappingItem>();

		MappingItem item;
		// Each stored mapping becomes a row that is built target-first. A source is attached only
		// when the input metadata still has a field of that name, so otherwise the row stays as an
		// unmapped target.
		for (Iterator<XSLTMappingTransition.Mapping> it = mappingIterator.iterator(); it.hasNext();) {
			XSLTMappingTransition.Mapping mappingAssignment = it.next();
			// A name that the output metadata does not know gives a null field; such a mapping is
			// skipped.
			DataFieldMetadata outputField = outputMetadata.getField(mappingAssignment.getOutputFieldName());
			if (outputField == null) {
				continue;
			}
			item=new MappingItem(new FieldItem(outputField, Direction.OUTPUT), null);
			// The flag is stored as "true" or "", matching two of the combo's items.
			item.getProperties().setProperty(VALUE_PROPERTY, mappingAssignment.isTransform() ? TRUE_VALUE:"");
			DataFieldMetadata inputField = inputMetadata.getField(mappingAssignment.getInputFieldName());
			if (inputField != null) {
				item.setSource(new FieldItem(inputField, Direction.INPUT));
			}
			initialMapping.add(item);			
		}

		// The initial rows are passed in iterator order, with skipped mappings left out.
		mappingEditor.setInitialMapping(initialMapping.toArray(new MappingItem[initialMapping.size()]));
		// Auto-mapping pairs a source and a target whose field names are equal; direction is
		// ignored. Because String.equals is used, input "id" matches output "id" but not "ID".
		mappingEditor.setAutoMapping(new PairAutoMapping() {
			
			@Override
			protected boolean doMap(Object source, Object target) {
				FieldItem sourceWrapper = (FieldItem) source;
				
				return sourceWrapper.sameNameAs(target);
			}
		});
				
		mappingEditor.setSourceListWidth(40);
		mappingEditor.setMappingColumnWidth(COLUMN_WIDTH);
		mappingEditor.setTargetColumnName(JFaceMessages.XSLTMappingDialog_target_name_column.toString());
		mappingEditor.setAdditionalTargetColumnNames(new String[]{JFaceMessages.XSLTMappingDialog_target_type_column.toString()});
		mappingEditor.setMappingColumnName(JFaceMessages.XSLTMappingDialog_mapping_column_name);
		mappingEditor.create();
	}

	/**
	 * Column 0 shows the field name and column 1 shows the data type rendered with its container
	 * type. Any other column shows nothing.
	 */
	private class TargetLabelProvider extends DefaultColumnMappingLabelProvider {
		
		@Override
		public String getText(Object element) {
			if (element instanceof FieldItem) {
				FieldItem field = (FieldItem) element;
				return field.getName();
			}
			
			return null;
		}
		
		@Override
		public String getColumnText(Object element, int columnIndex) {
			FieldItem fieldItem = (FieldItem) element;
			DataFieldMetadata fieldMetadata = fieldItem.getField();
			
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
	 * Unlike the target provider, its getText also handles CustomValue. getColumnText returns null
	 * for anything other than a FieldItem in columns 0 or 1.
	 */
	private class SourceLabelProvider extends DefaultColumnMappingLabelProvider {
		
		@Override
		public String getText(Object element) {
			if (element instanceof FieldItem) {
				FieldItem field = (FieldItem) element;
				return field.getName();
			}
			
			if (element instanceof CustomValue) {
				CustomValue customValue = (CustomValue) element;
				return customValue.getText();
			}

			// When assertions are enabled, an unexpected element type raises AssertionError.
			// Otherwise the method falls through and returns null.
			assert false: JFaceMessages.XSLTMappingDialog_unsupported_element_type + element.getClass().getName();
			
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			if (element instanceof FieldItem) {
				FieldItem field = (FieldItem) element;
				DataFieldMetadata fieldMetadata = field.getField();

				switch (columnIndex) {
				case 0:
					return fieldMetadata.getName();
				case 1:
					return fieldMetadata.getDataType().toString(fieldMetadata.getContainerType());
				}
			}
			
			return null;
		}
	}

	/**
	 * Renders the mapped-source cell and also serves the value provider for both sides of each
	 * assignment. A null font keeps the default font.
	 */
	private class MappedSourceLabelProvider implements MappingLabelProvider {

		@Override
		public String getText(Object element) {
			// note: this label provider does not show full names of mapped source

			if (element instanceof FieldItem) {
				FieldItem field = (FieldItem) element;
				return field.getName();
			}
			
			if (element instanceof CustomValue) {
				CustomValue customValue = (CustomValue) element;
				return customValue.getText();
			}
			
			assert false: JFaceMessages.XSLTMappingDialog_unsupported_element_type + element.getClass().getName();
			
			return null;
		}
		
		@Override
		public Font getFont(Object element) {
			return null;
		}
	}

	/**
	 * Wraps free text that the user entered as a source in place of a field.
	 */
	private class CustomValue {
		private String text;

		public CustomValue(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}
	}

	/**
	 * Returns whatever the editor serialises from the current rows.
	 */
	public String getMappingValue(){
		return mappingEditor.getMappingValue();
	}

	
    protected void okPressed() {
    	super.okPressed();
    }

    /**
     * The result has the same length and order as metadata.getFields().
     */
    private FieldItem[] createFieldItems(DataRecordMetadata metadata,Direction direction) {
    	DataFieldMetadata[] fields = metadata.getFields();

    	FieldItem[] result = new FieldItem[fields.length];
    	for (int i = 0; i < result.length; i++) {
			result[i] = new FieldItem(fields[i], direction);
		}
    	
    	return result;
    }

	/**
	 * Collects field names in metadata order.
	 */
	private static String[] fieldNames(DataRecordMetadata metadata) {
		List<String> result = new ArrayList<String>();
		for (DataFieldMetadata field : metadata.getFields()) {
			result.add(field.getName());
		}

		return result.toArray(new String[result.size()]);
	}

	/**
	 * Pairs a field's metadata with its side. Equality depends on both the name and the direction.
	 */
	private class FieldItem {
		private DataFieldMetadata field;
		private Direction direction;

		public FieldItem(DataFieldMetadata metadata, Direction direction) {
			this.field = metadata;
			this.direction = direction;
		}

		public DataFieldMetadata getField() {
			return field;
		}

		public Direction getDirection() {
			return direction;
		}

		public String getName() {
			return field.getName();
		}
		
		@Override
		public boolean equals(Object obj) {
			// instanceof is already false for null, so the null test adds nothing beyond the type
			// check.
			if (!(obj instanceof FieldItem) || obj == null) {
				return false;
			}
			
			return getName().equals(((FieldItem) obj).getName()) && getDirection().equals(((FieldItem) obj).getDirection());
		}
		
		/**
		 * Compares names only, ignoring direction, which lets the auto-mapping match an input
		 * field to an output field.
		 */
		public boolean sameNameAs(Object obj) {
			if (!(obj instanceof FieldItem) || obj == null) {
				return false;
			}
			
			return getName().equals(((FieldItem) obj).getName());
		}
	}
}
