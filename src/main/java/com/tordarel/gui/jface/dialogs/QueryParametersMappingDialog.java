/*
 * Shows an SQL query with each "?" parameter mark highlighted and lets the user map record
 * metadata fields onto the parameter numbers 1..n through a MappingEditor. buildQueryMapping
 * splits the query into coloured labels, builds the editor with one FieldItem source per metadata
 * field and one Integer target per mark, and preloads the mapping parsed from the incoming value
 * by DBExecute.convertMappingToMap. A modify listener recolours each mark as it is mapped or
 * unmapped. Each mapping entry is rendered as "param:=prefixedField", and getMappingValue reads
 * the result from the editor, so it is only usable after the dialog area has been created.
 */
package com.tordarel.gui.jface.dialogs;

import com.tordarel.gui.editors.mapping.modular.AutoMapping;
import com.tordarel.gui.editors.mapping.modular.BaseMappingValueProvider;
import com.tordarel.gui.editors.mapping.modular.CustomMappingValueProviderAdapter;
import com.tordarel.gui.editors.mapping.modular.DefaultColumnMappingLabelProvider;
import com.tordarel.gui.editors.mapping.modular.MappingEditor;
import com.tordarel.gui.editors.mapping.modular.MappingItem;
import com.tordarel.gui.editors.mapping.modular.MappingLabelProvider;

import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.aldetec.component.DBExecute;
import org.aldetec.data.Defaults;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.string.StringUtils;

/**
 * Provides dialog for setting a mapping between SQL query parameters '?' 
 * and the metadata fields. 
 */
public class QueryParametersMappingDialog extends Dialog {
    
    /**
     * Blue marks plain query text, red marks an unmapped parameter and dark green a mapped one;
     * all three are system colours of the default display.
     */
    private static final Color fieldNameColor = Display.getDefault().getSystemColor(SWT.COLOR_BLUE);
    private static final Color paramMarkColor = Display.getDefault().getSystemColor(SWT.COLOR_RED);
    private static final Color mappedColor = Display.getDefault().getSystemColor(SWT.COLOR_DARK_GREEN);

	/** Symbol in SQL query denoting a position where parameter is to be substituted. */
	public static final String parameterMark = "?";
    
	/** Evaluated mapping string. */
	private String mappingValue;
	/**
	 * Raw SQL text; every "?" in it becomes one mapping target.
	 */
	private String queryText;
	private DataRecordMetadata metadata;
	/**
	 * Assigned only in buildQueryMapping, so it is null until the dialog area has been created.
	 */
	private MappingEditor mappingEditor;
	private String title;

	public QueryParametersMappingDialog(Shell parentShell, String value, String query, DataRecordMetadata metadata) {
		super(parentShell);
		setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE | SWT.MAX | SWT.MIN | SWT.BORDER);
		this.mappingValue = value;
		this.queryText = query;
		this.metadata = metadata;
		// The title is applied to the shell in createDialogArea, so setTitle only has an effect if
		// it is called before the dialog opens.
		title = JFaceDialogsMessages.QueryParametersMappingDialog_0.toString();
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		FillLayout layout = new FillLayout(); 
		// This FillLayout is replaced by a GridLayout at the start of buildQueryMapping.
		composite.setLayout(layout);
		getShell().setText(title);
		buildQueryMapping(composite);
		return composite;
	}
	
	/**
	 * Connects an information about all parameter marks in the query with metadata and creates mapping screen.
	 * @param composite 
	 */
	@SuppressWarnings("unchecked")
	private void buildQueryMapping(Composite composite) {
		GridLayout gl = new GridLayout();
		gl.marginTop = 10;
		composite.setLayout(gl);
		
		// creation of possible values for mapping
		final Integer[] params = new Integer[StringUtils.count(queryText, '?')];
		// Targets are 1-based parameter numbers; for example, "a=? and b=?" yields {1, 2}.
		for(int i = 0; i < params.length; i++) {
			params[i] = i + 1;
		}
		
		// creation of control displaying query text
		// query label should be next to query text (not after) -> layout with two labels
		Composite queryComposite = new Composite(composite,SWT.NONE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		queryComposite.setData(gd);
		// One column for the title label, two for each parameter (text before it and the mark) and
		// one for the trailing text; with two parameters the grid has 6 columns.
		gl = new GridLayout(params.length * 2 + 2, false);
		gl.marginLeft = 5;
		queryComposite.setLayout(gl);
		Label queryTitleLabel = new Label(queryComposite,SWT.NONE);
		queryTitleLabel.setText(JFaceDialogsMessages.QueryParametersMappingDialog_query_label);
		queryTitleLabel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		// A bold copy of the title label's font is used for the text segments and marks.
		FontData fd = queryTitleLabel.getFont().getFontData()[0];
		fd.setStyle(SWT.BOLD);
		Font queryFont = new Font(null,fd);
		
		int index = 0;
		int lastIndex = 0;
		// Even indexes hold the text segments and odd indexes the marks, so parameter k (0-based)
		// sits at 2k+1, which the modify listener relies on.
		final Label[] queryLabels = new Label[params.length * 2 + 1];
		
		// Each pass finds the next mark after lastIndex. For "a=? and b=?", pass 0 finds index 2
		// and takes "a=", and pass 2 finds index 10 and takes " and b=", which leaves lastIndex at
		// 11.
		for(int i = 0; i < queryLabels.length - 1; i += 2) {
			index = queryText.indexOf(parameterMark, lastIndex);
			queryLabels[i] = new Label(queryComposite,SWT.NONE);
			queryLabels[i].setText(queryText.substring(lastIndex,index));
			queryLabels[i].setForeground(fieldNameColor);
			queryLabels[i].setFont(queryFont);
			queryLabels[i].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			queryLabels[i + 1] = new Label(queryComposite,SWT.NONE);
			queryLabels[i + 1].setText(parameterMark);
			queryLabels[i + 1].setForeground(paramMarkColor);
			queryLabels[i + 1].setFont(queryFont);
			queryLabels[i + 1].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			lastIndex = index + parameterMark.length();
		}
		// The text after the last mark, which may be empty, is not set to the bold font.
		queryLabels[params.length * 2] = new Label(queryComposite,SWT.NONE);
		queryLabels[params.length * 2].setText(queryText.substring(lastIndex));
		queryLabels[params.length * 2].setForeground(fieldNameColor);
		queryLabels[params.length * 2].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// Sources are FieldItem wrappers in metadata order, and targets are the parameter numbers.
		mappingEditor = new MappingEditor(composite, SWT.NONE, toFieldItems(metadata), params, null);
		mappingEditor.setLayoutData(new GridData(GridData.FILL_BOTH));
		mappingEditor.setSourceLabelText(JFaceDialogsMessages.QueryParametersMappingDialog_metadata_label.toString());
		mappingEditor.setTargetLabelText(JFaceDialogsMessages.QueryParametersMappingDialog_mappings_label.toString());
		mappingEditor.setTargetColumnName(JFaceDialogsMessages.QueryParametersMappingDialog_target_column.toString());
		mappingEditor.setMappingColumnName(JFaceDialogsMessages.QueryParametersMappingDialog_mapping_column.toString());
		mappingEditor.setSourceColumnNames(new String[]{JFaceDialogsMessages.QueryParametersMappingDialog_field_name.toString(), JFaceDialogsMessages.QueryParametersMappingDialog_field_type.toString()});
		mappingEditor.setShowHeader(true);
		mappingEditor.setShowLines(true);
		mappingEditor.setShowMappedSourceInBold(true);

		mappingEditor.setCustomValueProvider(new CustomMappingValueProviderAdapter() {			
			public Object getValue(String text) {
				// A custom value stays a String, which PrefixedFieldLabelProvider passes through
				// unchanged.
				return text; // custom values are used as entered
			}
		});
		// The source table shows name and type columns, the mapped-source cell shows the bare
		// field name, and only the value string below uses the prefixed name.
		mappingEditor.setSourceLabelProvider(new FieldColumnLabelProvider());
		mappingEditor.setMappedSourceLabelProvider(new PrefixedFieldLabelProvider(false));
		mappingEditor.setValueProvider(new BaseMappingValueProvider() {
			
			PrefixedFieldLabelProvider labelProvider = new PrefixedFieldLabelProvider(true);
			
			@Override
			protected String getItemValue(MappingItem item, MappingLabelProvider sourceLabelProvider, MappingLabelProvider targetLabelProvider) {
				// Produces "target:=source", for example "1:=" + CLOVER_FIELD_INDICATOR + "id". A
				// parameter with no source yields null instead of an entry.
				String left = targetLabelProvider.getText(item.getTarget());
				Object source = item.getSource();
				
				if (source == null){
					return null;
				}

				String right = labelProvider.getText(source);
				
				return left + ":=" + right;
			}
		});
		
		
		// set initial mapping
		Map<Integer,String> mappingMap = DBExecute.convertMappingToMap(mappingValue);

		// A null map gives an empty initial mapping.
		MappingItem[] initialMapping = new MappingItem[mappingMap != null ? mappingMap.size() : 0];
		
		if (mappingMap != null) {
			int i = 0;
			for (Map.Entry<Integer, String> item : mappingMap.entrySet()) {
				initialMapping[i] = new MappingItem(item.getKey(),null);
				// A field name that is missing from the metadata keeps its parameter as a target
				// with no source.
				initialMapping[i].setSource(metadata.getField(item.getValue()) != null ? new FieldItem(metadata.getField(item.getValue())) : null);
				i++;
			}			
		}
		
		mappingEditor.setInitialMapping(initialMapping);
		
		// The i-th mapping item is paired with the mark label at 2i+1.
		mappingEditor.addModifyListener(new ModifyListener() {
			
			public void modifyText(ModifyEvent e) {
				MappingItem[] mapping = mappingEditor.getMapping();
				
				for (int i=0;i<mapping.length;i++){
					if (mapping[i].getSource() == null){
						queryLabels[2 * i + 1].setForeground(paramMarkColor);						
					} else {
						queryLabels[2 * i + 1].setForeground(mappedColor);
					}
				}
			}
		});
		
		mappingEditor.setShowAutoMappingButton(true);
		
		mappingEditor.create();

		// Positional auto mapping gives the j-th parameter the j-th field. With 3 fields and 4
		// parameters, parameter 4 stays unmapped, and surplus fields are ignored.
		mappingEditor.setAutoMapping(new AutoMapping() {
			
			public MappingItem[] autoMap(Object[] sourceElements, Object[] targetElements) {
				MappingItem[] mapping = new MappingItem[targetElements.length];
				
				for (int j=0;j<targetElements.length;j++){
					mapping[j] = new MappingItem(targetElements[j],null);
					mapping[j].setSource(j < sourceElements.length ? sourceElements[j] : null);
				}
				
				return mapping;
			}
		});
		
		mappingEditor.refresh();
	}
	
	/**
	 * Wraps every field of the record so that the editor can show both its name and its type.
	 */
	private FieldItem[] toFieldItems(DataRecordMetadata metadata) {
		DataFieldMetadata[] fields = metadata.getFields();
		FieldItem[] result = new FieldItem[fields.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = new FieldItem(fields[i]);
		}
		return result;
	}
	
	/**
	 * Reads the editor's current mapping rather than the initial mappingValue.
	 */
	public String getMappingValue() {
		return mappingEditor.getMappingValue();
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Wrapper class for dataField. 
	 * 
	 */
	private class FieldItem {
		private DataFieldMetadata field;
		
		public FieldItem(DataFieldMetadata metadata) {
			this.field = metadata;
		}
		
		public DataFieldMetadata getField() {
			return field;
		}
		
		public String getFieldName() {
			return field.getName();
		}
		
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof FieldItem) || obj == null) return false;
			return getFieldName().equals(((FieldItem) obj).getFieldName());
		}
		
	}
	
	private class FieldColumnLabelProvider extends DefaultColumnMappingLabelProvider {

		@Override
		public String getText(Object element) {
			// Unknown elements get null text.
			if (element instanceof FieldItem){
				FieldItem field = (FieldItem)element;
				return field.getFieldName();
			}
			return null;
		}


		@Override
		public String getColumnText(Object element, int columnIndex) {
			if (element instanceof FieldItem) {
				DataFieldMetadata fieldMetadata = ((FieldItem)element).getField();

				// Column 0 is the field name and column 1 is the data type rendered with its
				// container type. Any other column yields null.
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
	 * Renders mapping sources. Strings (custom values) are returned as they are, and field items
	 * are shown by name, prefixed with CLOVER_FIELD_INDICATOR when prefixFields is true.
	 */
	class PrefixedFieldLabelProvider implements MappingLabelProvider {
        
        private boolean prefixFields = false;
        
        PrefixedFieldLabelProvider(boolean prefixFields){
            this.prefixFields = prefixFields;
        }
    
        public Font getFont(Object element) {
            // Null means the element is shown in the default font.
            return null;
        }
    
        public String getText(Object element) {
            if (element instanceof String) return (String) element;
            if (prefixFields){
                return Defaults.CLOVER_FIELD_INDICATOR + ((FieldItem)element).getFieldName();
            }else{
                return ((FieldItem)element).getFieldName();
            }
        }
    }	
}
