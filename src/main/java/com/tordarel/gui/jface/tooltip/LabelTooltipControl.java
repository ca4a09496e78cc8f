/*
 * Shows tooltip text as a wrapping plain-text label that fills the shell below the header.
 * updateContent stores the text and header, sets the label text, then lets the base class fill the
 * header.
 */
package com.tordarel.gui.jface.tooltip;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.utils.ColorRegistry;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

class LabelTooltipControl extends AbstractTooltipControl {
	
	private final Label label;
	
	LabelTooltipControl(Shell parentShell, boolean isResizable) {
		super(parentShell, isResizable);
		// Created after the base constructor, so the label is the second row of the shell's grid,
		// under the header.
		label = new Label(getShell(), SWT.WRAP);
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		label.setBackground(ColorRegistry.getColorRegistry().get(ColorRegistry.TOOLTIP_BACKGROUND_COLOR_KEY));
		// Replaces the layout data set above; the label fills horizontally and is centered
		// vertically.
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
	}	
	
	@Override
	void updateContent(String text, TooltipHeader tooltipHeader) {
		this.text = text;
		this.header = tooltipHeader;
		if (label != null) {
			label.setText(text);
		}
		super.updateContent(text, tooltipHeader);
	}
	
	@Override
	public boolean hasContents() {
		// True when either the label text or the stored text is non-empty.
		return !StringUtils.isEmpty(label.getText()) || !StringUtils.isEmpty(text);
	}
	
	@Override
	void focusContent() {
		if (label != null && !label.isDisposed()) {
			label.setFocus();
		}
	}

}
