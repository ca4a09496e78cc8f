/*
 * Shows tooltip text as HTML in an SWT Browser that fills the shell below the header. If creating
 * the Browser throws SWTError, the error is logged and the browser stays null, so the content area
 * stays empty while updateContent still stores the text and fills the header, and hasContents
 * still depends on the stored text.
 */
package com.tordarel.gui.jface.tooltip;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.utils.ColorRegistry;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Shell;

class BrowserTooltipControl extends AbstractTooltipControl {
	
	private final Browser browser;
	
	BrowserTooltipControl(Shell parentShell, boolean isResizable) {
		super(parentShell, isResizable);
		Browser b;
		try {
			b = new Browser(getShell(), SWT.TOP);
			b.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			b.setBackground(ColorRegistry.getColorRegistry().get(ColorRegistry.TOOLTIP_BACKGROUND_COLOR_KEY));
			// The browser accepts input only in the resizable shell; in the non-resizable one it
			// is disabled.
			b.setEnabled(isResizable);
		} catch (SWTError e) {
			GuiPlugin.logErrorMessage("Cannot initialize browser.", new Exception("SWTError: " + e.getMessage(), e)); //$NON-NLS-1$ //$NON-NLS-2$
			b = null;
		}
		browser = b;
	}
	
	@Override
	void updateContent(String text, TooltipHeader tooltipHeader) {
		// Stored before the header is updated, because the manager reads them back through getText
		// and getHeader when promoting.
		this.text = text;
		this.header = tooltipHeader;
		if (browser != null) {
			browser.setText(text);
		}
		super.updateContent(text, tooltipHeader);
	}
	
	@Override
	public boolean hasContents() {
		return !StringUtils.isEmpty(text);
	}
	
	@Override
	void focusContent() {
		if (browser != null && !browser.isDisposed()) {
			browser.setFocus();
		}
	}

}
