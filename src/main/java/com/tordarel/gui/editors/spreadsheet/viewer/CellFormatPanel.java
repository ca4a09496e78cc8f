/*
 * Builds a row holding a label and a read-only combo that lists every ExtractMode label, and
 * reports the chosen mode through ExtractModeProvider. Until createControl has run, or while
 * nothing is selected, getExtractMode answers NONE.
 */
package com.tordarel.gui.editors.spreadsheet.viewer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Lets the user choose how the cells' formats are extracted into metadata (not at all by
 * default).
 */
public class CellFormatPanel implements ExtractModeProvider {

	private Composite control;
	private Combo modeCombo;

	public void createControl(Composite parent) {
		control = new Composite(parent, SWT.NONE);
		control.setLayout(new GridLayout(2, false));
		new Label(control, SWT.NONE).setText("Format extraction:");
		modeCombo = new Combo(control, SWT.READ_ONLY);
		for (ExtractMode mode : ExtractMode.getValues()) {
			modeCombo.add(mode.getLabel());
		}
		// The first entry of ExtractMode.getValues() is the initial choice, so the combo never
		// starts without a selection.
		modeCombo.select(0);
	}

	public Control getControl() {
		return control;
	}

	@Override
	public ExtractMode getExtractMode() {
		// Combo indices match getValues() because the items were added in that order; a missing
		// combo or a selection index of -1 falls back to NONE.
		return modeCombo == null || modeCombo.getSelectionIndex() < 0 ? ExtractMode.NONE : ExtractMode.getValues()[modeCombo.getSelectionIndex()];
	}

}
