/*
 * Shows a row with an "Output:" label and a read-only drop-down that picks where an XML element's
 * data goes. The drop-down always starts with two fixed entries, "Not mapped" and "Populate parent
 * record", followed by the caller's items. Callers see indexes shifted by MAPPED_INDEX_OFFSET, so
 * the caller's first item is index 0 and the two fixed entries are -2 and -1. Any selection change
 * is passed straight to the viewer's selectPortMetadata.
 */
package com.tordarel.gui.editors.tree.reader;

import com.tordarel.gui.XMLNodeModel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

class MappingChoiceComposite extends Composite {

	/**
	 * Added to a combo position to get a caller index: combo position 0 gives -2, and position 2,
	 * the first caller item, gives 0.
	 */
	static final int MAPPED_INDEX_OFFSET = -2;
	static final int NONE_INDEX = -1;

	private static final String NOT_MAPPED_TEXT = "Not mapped";
	private static final String POPULATE_PARENT_TEXT = "Populate parent record";
	private static final String OUTPUT_LABEL_TEXT = "Output:";

	private final XmlMappingViewer mappingEditor;
	private Combo mappingCombo;
	private Label outputLabel;

	MappingChoiceComposite(Composite parent, XmlMappingViewer mappingEditor) {
		super(parent, SWT.TOP);
		this.mappingEditor = mappingEditor;

		GridLayout cocgl = new GridLayout(2, false);
		cocgl.marginWidth = 0;
		setLayout(cocgl);
		setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));

		outputLabel = new Label(this, SWT.NONE);
		outputLabel.setText(OUTPUT_LABEL_TEXT);
		outputLabel.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false));

		mappingCombo = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
		mappingCombo.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		mappingCombo.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				MappingChoiceComposite.this.mappingEditor.selectPortMetadata();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});
	}

	void selectIndex(int index) {
		// Reverses the offset, so selectIndex(0) selects combo position 2 and selectIndex(-2)
		// selects "Not mapped".
		mappingCombo.select(index - MAPPED_INDEX_OFFSET);
	}

	int getSelectedIndex() {
		// With nothing selected the combo reports -1, which comes back as -3.
		return mappingCombo.getSelectionIndex() + MAPPED_INDEX_OFFSET;
	}

	void setItems(String[] items) {
		// The two fixed entries must be added first and in this order, or the index offset no
		// longer lines up.
		mappingCombo.removeAll();
		mappingCombo.add(MappingChoiceComposite.NOT_MAPPED_TEXT);
		mappingCombo.add(MappingChoiceComposite.POPULATE_PARENT_TEXT);
		for (String text : items) {
			mappingCombo.add(text);
		}
	}

	void showMapping(XMLNodeModel xmlElement) {
		if (xmlElement.hasOutputPort()) {
			String comboValue = String.valueOf(xmlElement.getOutputPort());
			for (String itemLabel : mappingCombo.getItems()) {
				// Matches a label that starts with the port number and a space, so port 3 picks "3
				// orders" but not "30 items"; with no match the bare number is set as the text.
				if (itemLabel.startsWith(comboValue + " ")) {
					comboValue = itemLabel;
					break;
				}
			}
			mappingCombo.setText(comboValue);
		} else {
			// With no output port, a nested element shows "Populate parent record" and any other
			// element shows "Not mapped".
			if (xmlElement.isNested()) {
				mappingCombo.setText(MappingChoiceComposite.POPULATE_PARENT_TEXT);
			} else {
				mappingCombo.setText(MappingChoiceComposite.NOT_MAPPED_TEXT);
			}
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		mappingCombo.setEnabled(enabled);
		outputLabel.setEnabled(enabled);
	}
}
