/*
 * Supplies text, colours, fonts and tooltips for the port trees. Column 0 shows any node's visual
 * name, and column 1 shows a field's type name decorated by its container kind. A field in the
 * FieldsSelectable's current selection array gets the widget foreground colour and the registry's
 * highlight background. A field reported as assigned is drawn in a bold font that is derived
 * lazily from the tree's font and disposed along with the provider.
 */
package com.tordarel.gui.editors.transform;

import com.tordarel.gui.editors.transform.model.FieldElement;
import com.tordarel.gui.editors.transform.model.FieldTE;
import com.tordarel.gui.editors.transform.model.TransformVariable;
import com.tordarel.gui.editors.transform.model.VisualNode;
import com.tordarel.gui.jface.ColumnToolTipProvider;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.ColorRegistry;

import java.util.Arrays;

import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.aldetec.metadata.DataFieldContainerType;

/**
 * LabelProvider for PortsTreeViewer
 * Highlights attributes in use as transformations inputs/outputs.
 */
public class PortsLabelProvider extends LabelProvider implements
		ColumnToolTipProvider, ITableColorProvider, ITableFontProvider, ITableLabelProvider {
	
	protected TreeViewer viewer;
	protected FieldsSelectable selectable;
	private Font boldFont;
	
	/**
	 * Static, so it is resolved when the class loads; Display.getCurrent() is non-null only on a
	 * UI thread, so the class must first be loaded there. System colours are not disposed by their
	 * users.
	 */
	private static final Color selectedColor = Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND);
  
	public PortsLabelProvider(TreeViewer viewer, FieldsSelectable selectable) {
		this.viewer = viewer;
		this.selectable = selectable;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object, int)
	 */
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object, int)
	 */
	public String getColumnText(Object element, int columnIndex) {
		// Column 0 gets the visual name of any node; other columns get text only for fields.
		if (element instanceof VisualNode) {
			if (columnIndex == 0)
				return ((VisualNode) element).getVisualName();
			else if (element instanceof FieldTE) {
				FieldTE field = (FieldTE) element;
				int fieldType = field.getType();
				// The type is an index into the type-name array, and any negative value yields
				// "!unknown!".
				String result = fieldType > -1? TransformVariable.getTypeNames(false)[fieldType] : "!unknown!";
				// With no container property, the field is treated as SINGLE. For a type name T,
				// LIST gives "T[]" and MAP gives "map[string, T]".
				DataFieldContainerType fieldContainer = DataFieldContainerType.SINGLE;
				ExString containerProperty = ((FieldTE) element).getModel().getContainerType();
				if (containerProperty != null)
					fieldContainer = DataFieldContainerType.fromString(containerProperty.getValue());
				if (fieldContainer == DataFieldContainerType.LIST)
					result += "[]";
				else if (fieldContainer == DataFieldContainerType.MAP)
					result = "map[string, " + result + "]";
				return result;
			}
		}
		// Elements that are not nodes, and non-field nodes outside column 0, get an empty string.
		return "";
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITableColorProvider#getForeground(java.lang.Object, int)
	 */
	public Color getForeground(Object element, int columnIndex) {
		// The selectable may return null; InputPortsViewer never does, but the interface does not
		// promise it.
		if (selectable.getSelection() == null)
			return null;

		if (element instanceof FieldTE) {
			// (highlighted rows apply to nodes and leaves only)
			if (Arrays.asList(selectable.getSelection()).contains(element)) {
				return selectedColor;
			}
			return null;
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITableColorProvider#getBackground(java.lang.Object, int)
	 */
	public Color getBackground(Object element, int columnIndex) {
		if (selectable.getSelection() == null)
			return null;

		if (element instanceof FieldTE) {
			// (highlighted rows apply to nodes and leaves only)
			if (Arrays.asList(selectable.getSelection()).contains(element)) {
				return ColorRegistry.getColorRegistry().get(ColorRegistry.HIGHLIGHT_COLOR_KEY);
			}
			return null;
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITableFontProvider#getFont(java.lang.Object, int)
	 */
	public Font getFont(Object element, int columnIndex) {
		// isAssigned is told whether the selectable is an OutputPortsViewer.
		if ((element instanceof FieldElement) && ((FieldElement)element).isAssigned(selectable instanceof OutputPortsViewer)) {
			if (boldFont == null) {
				// The bold font is built once from the first FontData of the tree's font and then
				// cached; this provider owns it.
				FontData fd = viewer.getControl().getFont().getFontData()[0];
				fd.setStyle(SWT.BOLD);
				boldFont = new Font(null,fd);
			}
			return boldFont;
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.LabelProvider#dispose()
	 */
	@Override
	public void dispose() {
		super.dispose();
		// Releases the cached bold font, which exists only if a bold cell was ever drawn.
		if (boldFont != null) boldFont.dispose();
	}

	/* (non-Javadoc)
	 * @see com.tordarel.gui.jface.ColumnToolTipProvider#getColumnToolTipText(java.lang.Object, int)
	 */
	public String getColumnToolTipText(Object element, int columnIndex) {
		// Tooltip text is delegated to the node itself, per column.
		if (element instanceof VisualNode) {
			return ((VisualNode) element).getColumnToolTipText(columnIndex);
		}
		return null;
	}
}
