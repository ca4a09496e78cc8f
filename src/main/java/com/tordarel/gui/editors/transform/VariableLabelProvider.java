/*
 * Supplies text and selection colours for the parameter table and shows no icons. Group rows show
 * the name of the group's resource in column 0 only. Parameter rows show their name and value, and
 * parameters in the viewer's selected list are drawn in the widget foreground colour on the info
 * background.
 */
package com.tordarel.gui.editors.transform;

import com.tordarel.commons.Assert;
import com.tordarel.gui.editors.transform.model.GraphParameterTE;
import com.tordarel.gui.editors.transform.model.ParameterGroup;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class VariableLabelProvider extends LabelProvider implements IColorProvider, ITableLabelProvider {
	
	private ParameterTableViewer viewer;
	
	/**
	 * Both colours are read through Display.getCurrent() when the class initialises, so it must
	 * load on the UI thread.
	 */
	private static final Color FOREGROUND = Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND);
	private static final Color BACKGROUND = Display.getCurrent().getSystemColor(SWT.COLOR_INFO_BACKGROUND);
	
	public VariableLabelProvider(ParameterTableViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public Image getColumnImage(Object element, int columnIndex) {		
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		if (element instanceof ParameterGroup) {
			// Group rows leave every column except the first empty.
			return (columnIndex == 0) ? ((ParameterGroup)element).getResource().getName() : "";
		} else if(element instanceof GraphParameterTE) {
			GraphParameterTE param = (GraphParameterTE) element;
			// Parameters have only columns 0 and 1; any other index reaches Assert.fail.
			switch (columnIndex) {
			case 0:// name
				return param.getName();
			case 1:// value
				return param.getValue();
			default:
				Assert.fail();
				return null;
			}
		}
		
		// Marker text for element types this provider does not handle.
		return "!unknown!";
	}

	@Override
	public Color getForeground(Object element) {
		// No colour is given while the viewer has no selection list, and the list is checked
		// before any membership test.
		if (viewer.getSelectedParameters() == null) { return null; }
		
		if(element instanceof GraphParameterTE) {
			if(viewer.getSelectedParameters().contains(element)) {
				return FOREGROUND;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	@Override
	public Color getBackground(Object element) {
		if (viewer.getSelectedParameters() == null) { return null; }
		
		if(element instanceof GraphParameterTE) {
			// Uses the same membership test as getForeground, so a selected parameter changes its
			// text and background colour together.
			if(viewer.getSelectedParameters().contains(element)) {
				return BACKGROUND;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	

}
