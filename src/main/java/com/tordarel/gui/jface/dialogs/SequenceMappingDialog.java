/*
 * Lets the user pair sequence names with output fields in a MappingEditor and returns the result
 * as a mapping string. createDialogArea calls createMappingEditor, which builds the editor from
 * the sequences (sources) and the metadata field names (targets). It seeds the editor by splitting
 * the incoming value and parsing each piece into a target and a source. The value provider writes
 * each pair back in the same target-to-source form. getMappingValue reads from the editor, so it
 * works only after the dialog area has been created.
 */
package com.tordarel.gui.jface.dialogs;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.mapping.modular.BaseMappingValueProvider;
import com.tordarel.gui.editors.mapping.modular.MappingEditor;
import com.tordarel.gui.editors.mapping.modular.MappingItem;
import com.tordarel.gui.editors.mapping.modular.MappingLabelProvider;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.aldetec.data.Defaults;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.joinKey.JoinKeyUtils;
import org.aldetec.util.string.StringUtils;

public class SequenceMappingDialog extends Dialog {

	private final static TextResource dialogTitleText = GraphEditor.getResources().createText("SequenceMappingDialog.DialogTitle",
			"Sequences");
	private final static TextResource sourceLabelText = GraphEditor.getResources().createText("SequenceMappingDialog.SourceLabel", "Sequences");
	private final static TextResource targetLabelText = GraphEditor.getResources().createText("SequenceMappingDialog.TargetLabel", "Fields");
	private final static TextResource targetColumnText = GraphEditor.getResources().createText("SequenceMappingDialog.TargetColumn", "Output fields");
	private final static TextResource mappingColumnText = GraphEditor.getResources().createText("SequenceMappingDialog.MappingColumn", "Sequences");

	private DataRecordMetadata metadata;
	private String title;
	private String[] sequences;
	private MappingEditor mappingEditor;
	
	
	private String value;
	
	public SequenceMappingDialog(Shell parentShell, String value, DataRecordMetadata metadata, String[] sequence) {
		super(parentShell);
        // Replaces the default shell style instead of adding to it, so only these four flags
        // apply.
        setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.MIN);
		this.value = value;
		this.metadata = metadata;
		this.sequences = sequence;
		this.title = dialogTitleText.toString();
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        // FillLayout makes the single mapping editor take the whole dialog area.
        FillLayout layout = new FillLayout();
        composite.setLayout(layout);
        // The title is set here rather than in configureShell, once the shell exists.
        getShell().setText(title);
         
		createMappingEditor(composite);
		
		return composite;
	}
	
    private void createMappingEditor(Composite composite) {
    	// metadata must not be null here, because its field names become the target column.
    	mappingEditor = new MappingEditor(composite, SWT.NONE, sequences, metadata.getFieldNamesArray(), null);
    	mappingEditor.setSourceLabelText(sourceLabelText.toString());
    	mappingEditor.setTargetLabelText(targetLabelText.toString());
    	mappingEditor.setTargetColumnName(targetColumnText.toString());
    	mappingEditor.setMappingColumnName(mappingColumnText.toString());
    	mappingEditor.setEditableMapping(false);
    	mappingEditor.setValueProvider(new BaseMappingValueProvider() {

			@Override
			protected String getItemValue(MappingItem item, MappingLabelProvider sourceLabelProvider,
			        MappingLabelProvider targetLabelProvider) {
				// A target field "f1" mapped from sequence "seq1" gives
				// Defaults.CLOVER_FIELD_INDICATOR followed by "f1:=seq1".
				return Defaults.CLOVER_FIELD_INDICATOR + item.getTarget() + ":=" + item.getSource();
			}
    		
    	});
    			

    	// Each piece of the stored value yields a target at index 0 and a source at index 1. The
    	// target goes into the constructor and the source is set afterwards.
    	String[] iMapping = StringUtils.split(value);
    	MappingItem[] initialMapping = new MappingItem[iMapping.length];
    	for(int i=0;i<initialMapping.length;i++) {
    		String [] mapping = JoinKeyUtils.getMappingItemsFromMappingString(iMapping[i]);
    		initialMapping[i] = new MappingItem(mapping[0], null);
    		initialMapping[i].setSource(mapping[1]);
    	}
    	// The initial mapping has to be set before create() builds the editor.
    	mappingEditor.setInitialMapping(initialMapping);

    	mappingEditor.create();

	}
    
    /**
     * @return the mapping value of the mapping editor
     */
	public String getMappingValue() {
		return mappingEditor.getMappingValue();
	}
	
}
