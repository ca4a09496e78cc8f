/*
 * Shows a RegexPanel with side-by-side input and result panels inside a scrolled composite that
 * fills the view. Once the view is smaller than the panel's preferred size, scrollbars appear and
 * the panel does not shrink further.
 */
package com.tordarel.gui.editors.regex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * The view of Regex tester. Contains just {@link RegexPanel},
 * see that class for more information. 
 *
 */
public class RegexTesterView extends ViewPart {

	@Override
	public void createPartControl(Composite parent) {
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		parent.setLayout(layout);
		
		// add scrolled composite
		final ScrolledComposite scrolledComposite = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Expanding both ways lets the panel grow to fill the view; the minimum size set below
		// marks where scrolling starts.
		scrolledComposite.setExpandVertical(true);
		scrolledComposite.setExpandHorizontal(true);
		layout = new GridLayout();
		layout.numColumns = 1;
		scrolledComposite.setLayout(layout);
		
		final RegexPanel tester = new RegexPanel(scrolledComposite, SWT.NONE, false);
		tester.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		// The panel's preferred size is computed once, after its controls exist, and used as both
		// its initial size and the scroll minimum.
		Point point = tester.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		tester.setSize(point);
		scrolledComposite.setMinSize(point);
		scrolledComposite.setContent(tester);
	}

	@Override
	public void setFocus() {
	}

}
