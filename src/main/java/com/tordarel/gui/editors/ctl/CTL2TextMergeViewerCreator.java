/*
 * Tells the Eclipse compare framework how to build a viewer: each createViewer call returns a new
 * CtlMergeViewer in the given parent, using the given compare configuration.
 */
package com.tordarel.gui.editors.ctl;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.IViewerCreator;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Composite;

public class CTL2TextMergeViewerCreator implements IViewerCreator {


	public CTL2TextMergeViewerCreator() {
	}

	public Viewer createViewer(Composite parent, CompareConfiguration config) {
		return new CtlMergeViewer(parent, config);
	}

}
