/*
 * Shows a dialog in which fields of a record's metadata are assigned to database field names, and
 * returns the result as a mapping string. The constructor only stores its inputs. createDialogArea
 * sets the layout and title, then calls createMappingEditor, which parses the initial string into
 * mapping items, configures a MappingEditor and installs a case-insensitive auto-mapping.
 * getMappingValue reads from that editor, so it works only after the dialog area has been created.
 */
package com.tordarel.gui.jface.dialogs;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.mapping.modular.AutoMapping;
import com.tordarel.gui.editors.mapping.modular.BaseMappingValueProvider;
import com.tordarel.gui.editors.mapping.modular.MappingEditor;
import com.tordarel.gui.editors.mapping.modular.MappingItem;
import com.tordarel.gui.editors.mapping.modular.MappingLabelProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.aldetec.data.Defaults;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.joinKey.JoinKeyUtils;
import org.aldetec.util.string.StringUtils;

/**
 * A dialog for editing Tordarel to DB field mapping.
 *
 */
public class DbMappingDialog extends Dialog {
	private static final TextResource DIALOG_TITLE = GraphEditor.getResources()
			.createText("DbCloverMappingDialog.DialogTitle", "Clover fields to DB mapping");

	private static final TextResource SOURCE_LABEL = GraphEditor.getResources()
			.createText("DbCloverMappingDialog.SourceLabel", "Clover fields");
	private static final TextResource TARGET_LABEL = GraphEditor.getResources()
			.createText("DbCloverMappingDialog.TargetLabel", "Mappings");
	private static final TextResource TARGET_COLUMN = GraphEditor.getResources()
			.createText("DbCloverMappingDialog.TargetColumn", "Database fields");
	private static final TextResource MAPPING_COLUMN = GraphEditor.getResources()
			.createText("DbCloverMappingDialog.MappingColumn", "Clover fields");
	
	/**
	 * Raw mapping string passed in; it is parsed once, when the editor is built, and is not
	 * updated afterwards.
	 */
	private String initialMappingString;
	private DataRecordMetadata metadata;
	/**
	 * Index-aligned with dbFields, so a position found by searching dbFields selects the matching
	 * item here.
	 */
	private NamedItem[] dbFieldItems;
	private String dialogTitleText;
	private MappingEditor mappingEditor;
	private String queryText;
	private String[] dbFields;
	/**
	 * Characters escaped with StringUtils.unicodeEscapeChars in both the field name and the target
	 * of each generated mapping entry.
	 */
	private static final String ESCAPE_CHARS = ";|:#=$";
	
	public DbMappingDialog(Shell parentShell, String value, DataRecordMetadata metadata, String[] dbFields, String query) {
		super(parentShell);
		
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.MIN);
		this.initialMappingString = value;
		this.metadata = metadata;
		// Each database name gets its own item, even when names repeat; the initial-mapping
		// parsing depends on this to tell duplicate columns apart.
		this.dbFieldItems = new NamedItem[dbFields.length];
		for (int i = 0; i < dbFields.length; i++) {
			this.dbFieldItems[i] = new NamedItem(dbFields[i]);
		}
		this.dbFields = dbFields;
		this.queryText = query;
		this.dialogTitleText = DIALOG_TITLE.toString();
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		GridLayout layout = new GridLayout();
		layout.marginTop = 5;
		layout.marginLeft = 5;
		composite.setLayout(layout);
		
		getShell().setText(dialogTitleText);
		
		createMappingEditor(composite);
		
		return composite;
	}
	
	private void createMappingEditor(Composite composite) {
		// A null query shows no label; otherwise the text is shown bold and wrapped above the
		// editor.
		if (queryText != null) {
			Label queryLabel = new Label(composite, SWT.WRAP);
			FontData[] fontData = queryLabel.getFont().getFontData();
			fontData[0].setStyle(SWT.BOLD);
			queryLabel.setFont(new Font(null, fontData));
			queryLabel.setText(queryText);
			
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);

	        queryLabel.setLayoutData(gd);
		}
		
		final DataFieldMetadata[] cloverFields = metadata.getFields();
		mappingEditor = new MappingEditor(composite, SWT.NONE, cloverFields, dbFieldItems, null);
		mappingEditor.setSourceLabelText(SOURCE_LABEL.toString());
		mappingEditor.setTargetLabelText(TARGET_LABEL.toString());
		mappingEditor.setTargetColumnName(TARGET_COLUMN.toString());
		mappingEditor.setMappingColumnName(MAPPING_COLUMN.toString());
		
		mappingEditor.setEditableMapping(false);
		
		// The same provider serves both the available and the mapped sources; elements that are
		// not field metadata get null text.
		MappingLabelProvider fieldMetadataLabelProvider = new MappingLabelProvider() {
			
			@Override
			public String getText(Object element) {
				if (element instanceof DataFieldMetadata) {
					return ((DataFieldMetadata) element).getName();
				} else {
					return null;
				}
			}
			
			@Override
			public Font getFont(Object element) { return null; }
		};
		mappingEditor.setSourceLabelProvider(fieldMetadataLabelProvider);
		mappingEditor.setMappedSourceLabelProvider(fieldMetadataLabelProvider);
		
		mappingEditor.setValueProvider(new BaseMappingValueProvider() {

			@Override
			protected String getItemValue(MappingItem item, MappingLabelProvider sourceLabelProvider,
					MappingLabelProvider targetLabelProvider) {
				
				// Each entry is CLOVER_FIELD_INDICATOR, the escaped clover field name, ":=" and
				// the escaped target text; for example, field "id" mapped to "ID" gives the
				// indicator followed by "id:=ID".
				return Defaults.CLOVER_FIELD_INDICATOR
						+ StringUtils.unicodeEscapeChars(((DataFieldMetadata) item.getSource()).getName(), ESCAPE_CHARS)
						+ ":="
						+ StringUtils.unicodeEscapeChars(String.valueOf(item.getTarget()), ESCAPE_CHARS);
			}
			
		});
		
		// JoinKeyUtils turns each split entry into [clover field, db field]. An entry is dropped
		// when its db name is not in dbFields or its clover field is not in the metadata.
		String[] iMapping = StringUtils.split(initialMappingString);
		List<TargetMappingItem> initialMapping = new ArrayList<TargetMappingItem>(iMapping.length);
		for (int i = 0; i < iMapping.length; i++) {
			String mapping[] = JoinKeyUtils.getMappingItemsFromMappingString(iMapping[i]);
			
			int index = StringUtils.findString(mapping[1], dbFields);
			if (index > -1) {
				TargetMappingItem mappingItem = new TargetMappingItem(dbFieldItems[index]);
				DataFieldMetadata fieldMetadata = metadata.getField(mapping[0]);
				if (fieldMetadata != null) {
					mappingItem.setSource(fieldMetadata);
					// If an equal item is already listed, the same db name is searched again past
					// the first match, so that duplicate columns each get a row. With dbFields
					// {"ID","ID"} and two entries targeting "ID", the second lands on index 1.
					// Nothing is added when no later match exists.
					if (initialMapping.contains(mappingItem)) {
						index = StringUtils.findString(mapping[1], dbFields, index + 1);
						
						if (index > -1) {
							TargetMappingItem tmpItem = new TargetMappingItem(dbFieldItems[index]);
							tmpItem.setSource(fieldMetadata);
							initialMapping.add(tmpItem);
						}
					} else {
						initialMapping.add(mappingItem);
					}
				}
			}	
		}
		mappingEditor.setInitialMapping(initialMapping.toArray(new MappingItem[0]));
		
		mappingEditor.setShowAutoMappingButton(true);

		mappingEditor.create();
		
		mappingEditor.setAutoMapping(new AutoMapping() {
			
			@Override
			public MappingItem[] autoMap(Object[] sourceElements, Object[] targetElements) {
				// Uses the dialog's own field arrays rather than the passed ones. Each database
				// field is matched case-insensitively against the clover field names, and the
				// first match becomes its source; for example, "CUSTOMER_ID" picks "customer_id".
				List<MappingItem> mappings = new ArrayList<MappingItem>(dbFieldItems.length); 
				
				String[] fieldLabels = new String[cloverFields.length]; 
				String[] fieldNames = new String[cloverFields.length]; 
				for (int i = 0; i < cloverFields.length; i++) {
					fieldLabels[i] = cloverFields[i].getLabelOrName();
					fieldNames[i] = cloverFields[i].getName();
				}
				
				int index;
				for (int i = 0; i < dbFieldItems.length; i++) {
					index = StringUtils.findStringIgnoreCase(dbFields[i], fieldNames);
					if (index > -1) {
						MappingItem mapping = new MappingItem(dbFieldItems[i], null);
						mapping.setSource(cloverFields[index]);
						mappings.add(mapping);
					}
					
				}
				
				return mappings.toArray(new MappingItem[0]);
			}
			
		});
		
		mappingEditor.setLayoutData(new GridData(GridData.FILL_BOTH));
	}
	
	/**
	 * Returns the editor's generated string. mappingEditor is assigned in createDialogArea, so
	 * that must have run first.
	 */
	public String getMappingValue() {
		return mappingEditor.getMappingValue();
	}
	
}
