/*
 * Factory interface that the configuration supplies; it returns label providers for the input and
 * output port trees, each given the viewer and a FieldsSelectable.
 */
package com.tordarel.gui.editors.transform;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;

public interface PortTreeLabelProviderProvider {
	IBaseLabelProvider getOutputPortViewerLabelProvider(final TreeViewer outputPortTreeViewer, FieldsSelectable selectable);
	IBaseLabelProvider getInputPortViewerLabelProvider(final TreeViewer outputPortTreeViewer, FieldsSelectable selectable);
}
