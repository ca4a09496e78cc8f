/*
 * Lets the user edit an aggregation mapping between an input and an output record metadata in a
 * MappingEditor. The constructor parses the initial mapping text with AggregateMappingParser,
 * using a record key built from every input field. createDialogArea then builds the editor and
 * seeds it with the parser's constant mappings and field mappings. Fields are wrapped in
 * FieldWrapper with a Direction, literal values in ConstantValue, and the label providers turn
 * both into text. On OK the editor's mapping value is parsed again with the same key and metadata,
 * and a parse error keeps the dialog open.
 */
package com.tordarel.gui.jface.dialogs;

import com.tordarel.commons.Assert;
import com.tordarel.gui.editors.mapping.modular.BaseMappingValueProvider;
import com.tordarel.gui.editors.mapping.modular.CustomMappingValueProviderAdapter;
import com.tordarel.gui.editors.mapping.modular.DefaultColumnMappingLabelProvider;
import com.tordarel.gui.editors.mapping.modular.MappingEditor;
import com.tordarel.gui.editors.mapping.modular.MappingItem;
import com.tordarel.gui.editors.mapping.modular.MappingLabelProvider;
import com.tordarel.gui.editors.mapping.modular.PairAutoMapping;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.aldetec.component.aggregate.AggregateMappingParser;
import org.aldetec.component.aggregate.AggregationException;
import org.aldetec.component.aggregate.FunctionRegistry;
import org.aldetec.data.Defaults;
import org.aldetec.data.RecordKey;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;

public class MetadataMappingDialog extends Dialog {

    /**
     * Input fields metadata
     */
    private DataRecordMetadata inMetadata;

    /**
     * Output fields metadata
     */
    private DataRecordMetadata outMetadata;

    /**
     * Created mapping editor
     */
    private MappingEditor mappingEditor;
    
    /**
     * Mapping text
     */
    private String mappingText;
    
    /**
     * Built once in the constructor; createMappingEditor reads its constant and field mappings to
     * fill the editor's initial state.
     */
    private AggregateMappingParser parser;
    
    /**
     * Indexes of all input fields in order, so a record with three fields gives {0, 1, 2};
     * okPressed reuses this array so validation uses the same key as the initial parse.
     */
    private int[] keyFields;
    
    public MetadataMappingDialog(Shell shell, String value, DataRecordMetadata inMetadata, DataRecordMetadata outMetadata) 
    		throws AggregationException {
        super(shell);
        // The style is set outright rather than combined with getShellStyle(), so the shell has
        // trim and can be resized, maximized and minimized.
        setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.MIN);
        this.inMetadata = inMetadata;
        this.outMetadata = outMetadata;
        mappingText = value;
        
        // These checks run before inMetadata.getFields() below, which needs the input metadata.
        Assert.notNull(this.inMetadata, JFaceDialogsMessages.MetadataMappingDialog_assertion_input_null);
        Assert.notNull(this.outMetadata, JFaceDialogsMessages.MetadataMappingDialog_assertion_output_null);
        
        parser = null;
        keyFields = new int[inMetadata.getFields().length];
        for (int i = 0; i < keyFields.length; i++){
        	keyFields[i] = i;
        }
        // An invalid initial mapping makes this throw AggregationException, which leaves the
        // constructor, so no dialog object is created.
        parser = new AggregateMappingParser(mappingText, true, false, new RecordKey(keyFields, inMetadata), new FunctionRegistry(), inMetadata, outMetadata);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        
        // FillLayout stretches the single mapping editor over the whole dialog area.
        FillLayout layout = new FillLayout();	// only one component is supposed to be inserted here
        composite.setLayout(layout);
        
        // title of the dialog
        getShell().setText(JFaceDialogsMessages.MetadataMappingDialog_dialog_title.toString());
            
        // create mapping editor
        createMappingEditor(composite);
        composite.layout();
        return composite;
    }
    
    /**
     * Creates wrapper objects from {@link DataFieldMetadata} array.
     * FieldWrappers represent data fields in mapping editor.
     * 
     * @param metadata record metadata whose fields are wrapped
     * @param direction direction of the wrapped fields
     * @return wrappers of all fields of the metadata
     */
    private FieldWrapper[] createFieldWrappers(DataRecordMetadata metadata, Direction direction) {
        // Builds one wrapper per field in field order; metadata with no fields gives an empty
        // array.
        DataFieldMetadata[] fields = metadata.getFields();
        FieldWrapper[] result = new FieldWrapper[fields.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = new FieldWrapper(fields[i], direction);
        }
        return result;
    }

    /**
     * Creates and initializes mapping editor.
     * 
     * @param composite parent composite of the editor
     */
    private void createMappingEditor(Composite composite) {
    	
        // create input wrappers
        FieldWrapper[] inFields = createFieldWrappers(inMetadata, Direction.INPUT);

        // create output wrappers
        FieldWrapper[] outFields = createFieldWrappers(outMetadata, Direction.OUTPUT);

        // create mapping editor
        mappingEditor = new MappingEditor(composite, SWT.NONE, inFields, outFields, null);
        
        // configure mapping editor
        mappingEditor.setSourceLabelText(JFaceDialogsMessages.MetadataMappingDialog_source_label.toString());
        // The target side shows a name column plus one extra type column, matching cases 0 and 1
        // of TargetLabelProvider.getColumnText.
        mappingEditor.setTargetLabelText(JFaceDialogsMessages.MetadataMappingDialog_target_label.toString());
        mappingEditor.setTargetColumnName(JFaceDialogsMessages.MetadataMappingDialog_target_name_column.toString());
        mappingEditor.setAdditionalTargetColumnNames(new String[]{JFaceDialogsMessages.MetadataMappingDialog_target_type_column.toString()});
        mappingEditor.setMappingColumnName(JFaceDialogsMessages.MetadataMappingDialog_mapping_column.toString());
        // Two source columns, name and type, match cases 0 and 1 of
        // SourceLabelProvider.getColumnText.
        mappingEditor.setSourceColumnNames(new String[]{JFaceDialogsMessages.MetadataMappingDialog_field_name_column.toString(), JFaceDialogsMessages.MetadataMappingDialog_field_type_column.toString()});
        mappingEditor.setShowHeader(true);
        mappingEditor.setShowLines(true);
        mappingEditor.setShowMappedSourceInBold(true);
        mappingEditor.setEditableMapping(true);
        // Text the user types as a mapping source becomes a ConstantValue, which every label
        // provider here renders through getText.
        mappingEditor.setCustomValueProvider(new CustomMappingValueProviderAdapter() {
            
            @Override
            public Object getValue(String text) {
                return new ConstantValue(text);
            }
        });
        mappingEditor.setSourceLabelProvider(new SourceLabelProvider());
        mappingEditor.setTargetLabelProvider(new TargetLabelProvider());
        // A fresh PrefixedLabelProvider has prefixing off, so mapped sources show plain field
        // names.
        mappingEditor.setMappedSourceLabelProvider(new PrefixedLabelProvider());
        // Turns each mapping item into one "target:=source" string.
        mappingEditor.setValueProvider(new BaseMappingValueProvider() {
            
            @Override
            protected String getItemValue(MappingItem item, MappingLabelProvider sourceLabelProvider,
                    MappingLabelProvider targetLabelProvider) {
                // A new provider is made on each call with prefixing on, so target "total" mapped
                // from field "amount" gives CLOVER_FIELD_INDICATOR + "total" + ":=" +
                // CLOVER_FIELD_INDICATOR + "amount", while a constant source keeps its raw text.
                PrefixedLabelProvider labelProvider = new PrefixedLabelProvider();
                labelProvider.setPrefixFields(true);
                String left = labelProvider.getText(item.getTarget());
                Object source = item.getSource();
                // An item with no source yields null instead of a half-built assignment.
                if (source == null) {
                    return null;
                }
                String right = labelProvider.getText(source);
                return left + ":=" + right;
            }
        });
        
        // Constant mappings are added first, then field mappings, each as an item whose target is
        // an OUTPUT wrapper.
        ArrayList<MappingItem> initialMapping = new ArrayList<MappingItem>();

        List<AggregateMappingParser.ConstantMapping> constantMapping = parser.getConstantMapping();
        for (AggregateMappingParser.ConstantMapping mapping : constantMapping) {
            MappingItem item = new MappingItem(new FieldWrapper(outMetadata.getField(mapping.getOutputField()), Direction.OUTPUT), null);
            // The constant's string value is wrapped like user-typed text, so initial and edited
            // constants look alike.
            item.setSource(new ConstantValue(mapping.getStringValue()));
            initialMapping.add(item);
        }

        List<AggregateMappingParser.FieldMapping> fieldMapping = parser.getFieldMapping();
        for (AggregateMappingParser.FieldMapping mapping : fieldMapping) {
        	MappingItem item = new MappingItem(new FieldWrapper(outMetadata.getField(mapping.getOutputField()), Direction.OUTPUT) , null);
        	// Field sources are INPUT wrappers, so they differ under equals from output wrappers
        	// of the same name.
        	item.setSource(new FieldWrapper(inMetadata.getField(mapping.getInputField()), Direction.INPUT));
        	initialMapping.add(item);
        }
        
        mappingEditor.setInitialMapping(initialMapping.toArray(new MappingItem[initialMapping.size()]));
        
        // Auto mapping pairs a source and a target when their field names match, whatever their
        // direction.
        mappingEditor.setAutoMapping(new PairAutoMapping() {
            
            @Override
            protected boolean doMap(Object source, Object target) {
                // The cast assumes every auto-mapping source is a FieldWrapper.
                FieldWrapper sourceWrapper = (FieldWrapper) source;
                return sourceWrapper.sameName(target);
            }
        });
        
        // create runs after all the configuration above, so the editor is built with those
        // settings and the initial mapping.
        mappingEditor.create();
        mappingEditor.getShell().layout(true);
    }
    
    /**
     * Renders output fields; any element that is not a FieldWrapper has no text.
     */
    private class TargetLabelProvider extends DefaultColumnMappingLabelProvider {
        
        @Override
        public String getText(Object element) {
            if (element instanceof FieldWrapper) {
                FieldWrapper field = (FieldWrapper) element;
                return field.getName();
            } else {
                return null;
            }
        }
        
        @Override
        public String getColumnText(Object element, int columnIndex) {
            // The cast has no type check, so only FieldWrapper targets can be shown in columns.
            DataFieldMetadata fieldMetadata = ((FieldWrapper) element).getField();
            switch (columnIndex) {
            case 0: // name
                return fieldMetadata.getName();
            case 1: // type
                // The type column combines the field's data type with its container type.
                return fieldMetadata.getDataType().toString(fieldMetadata.getContainerType());
            default:
                return null;
            }
        }
    }

    /**
     * Renders sources, which may be input fields or typed constants.
     */
    private class SourceLabelProvider extends DefaultColumnMappingLabelProvider {
        
        @Override
        public String getText(Object element) {
            if (element instanceof FieldWrapper) {
                FieldWrapper field = (FieldWrapper) element;
                return field.getName();
            } else if (element instanceof ConstantValue) {
                // A constant shows exactly the text it was created with.
                return ((ConstantValue) element).getText();
            } else {
                // The assertion only fires when assertions are enabled; otherwise null is
                // returned.
                assert false : JFaceDialogsMessages.MetadataMappingDialog_error_unsupported_element_type + element.getClass().getName();
                return null;
            }
        }
        
        @Override
        public String getColumnText(Object element, int columnIndex) {
            // Constants, and column indexes past 1, get null in every column.
            if (element instanceof FieldWrapper) {
                DataFieldMetadata fieldMetadata = ((FieldWrapper) element).getField();
                switch (columnIndex) {
                case 0: // name
                    return fieldMetadata.getName();
                case 1: // type
                    return fieldMetadata.getDataType().toString(fieldMetadata.getContainerType());
                }
            }
            return null;
        }
    }
    
    
    /**
     * Renders sources either as plain names or with the field indicator in front, as chosen by
     * prefixFields.
     */
    private class PrefixedLabelProvider implements MappingLabelProvider {
        
        /**
         * Defaults to false; only the value provider turns it on, to build mapping text.
         */
        private boolean prefixFields = false;

        /**
         * @return the prefixFields
         */
        public boolean isPrefixFields() {
            return prefixFields;
        }

        /**
         * @param prefixFields the prefixFields to set
         */
        public void setPrefixFields(boolean prefixFields) {
            this.prefixFields = prefixFields;
        }

        public String getText(Object element) {
            if (element instanceof FieldWrapper) {
                FieldWrapper field = (FieldWrapper) element;
                if (prefixFields) {
                    return Defaults.CLOVER_FIELD_INDICATOR + field.getName();
                } else {
                    return field.getName();
                }
            } else if (element instanceof ConstantValue) {
                return ((ConstantValue) element).getText();
            } else {
                assert false : JFaceDialogsMessages.MetadataMappingDialog_error_unsupported_element_type + element.getClass().getName();
                return null;
            }
        }
        
        public Font getFont(Object element) {
            return null;    // use the default font for each item
        }
    }
    
    /**
     * Holds the literal text of a constant source; without an equals override, two constants are
     * equal only when they are the same object.
     */
    private class ConstantValue {
        
        private String text;
        
        public ConstantValue(String text) {
            this.text = text;
        }
        
        public String getText() {
            return text;
        }
    }
    
    /**
     * Reads the current text from the editor, so createDialogArea must have run first.
     */
    public String getMappingValue(){
    	return mappingEditor.getMappingValue();
    }
    
    @Override
    protected void okPressed() {
    	// Parses the edited mapping only to check it; the new parser object is thrown away.
    	boolean error = false;
    	try{
    		new AggregateMappingParser(getMappingValue(), true, false, new RecordKey(keyFields, inMetadata), new FunctionRegistry(), inMetadata, outMetadata);
    	}catch(AggregationException e){
    		error = true;
    		// The error box shows the exception's message and the dialog stays open.
    		MessageBox mbox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
    		mbox.setText(JFaceDialogsMessages.MetadataMappingDialog_error_invalid_mapping.toString());
    		mbox.setMessage(e.getMessage());
    		mbox.open();
    	}
    	// The dialog closes with OK only when the parse succeeded.
    	if (!error)	super.okPressed();
    }
    
    /**
     * Tells input wrappers from output wrappers, so fields with the same name on both sides are
     * not equal.
     */
    private enum Direction {
        INPUT, OUTPUT;
        
        /**
         * Returns a fresh copy of the constants array on each call.
         */
        public static Direction[] copyValues() {
            return values().clone();
        }
        
        public static Direction parse(String s) {
            // Uses Enum.valueOf, which throws IllegalArgumentException for a name that is not a
            // constant.
            return Enum.valueOf(Direction.class, s);
        }
    }
    
    /**
     * Pairs a field's metadata with its side of the mapping, for use as a source or target item in
     * the editor.
     */
    private class FieldWrapper {
        
        private DataFieldMetadata field;
        private Direction direction;
        
        public FieldWrapper(DataFieldMetadata metadata, Direction direction) {
            this.field = metadata;
            this.direction = direction;
        }
        
        /**
         * @return the field
         */
        public DataFieldMetadata getField() {
            return field;
        }
        
        /**
         * @return the direction
         */
        public Direction getDirection() {
            return direction;
        }
        
        /**
         * @return name of the field wrapped in the {@link FieldWrapper} object
         */
        public String getName() {
            return field.getName();
        }
        
        @Override
        public boolean equals(Object obj) {
            // instanceof is already false for null; equality needs both the same field name and
            // the same direction.
            if ((obj instanceof FieldWrapper) && (obj != null)) {
                return this.getName().equals( ((FieldWrapper) obj).getName() ) && this.getDirection().equals( ((FieldWrapper) obj).getDirection());
            } else {
                return false;
            }
        }
        
        /**
         * Compares names only and ignores direction; the auto mapping uses this to match an input
         * field with an output field of the same name.
         */
        public boolean sameName(Object obj) {
            if ((obj instanceof FieldWrapper) && (obj != null)) {
                return this.getName().equals( ((FieldWrapper) obj).getName() );
            } else {
                return false;
            }
        }
    }
}
