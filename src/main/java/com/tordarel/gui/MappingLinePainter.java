package com.tordarel.gui;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.aldetec.component.tree.writer.model.design.ContainerNode;
import org.aldetec.component.tree.writer.util.MappingTagger;

import com.tordarel.gui.utils.DisplayUtils;

/**
 * Paints mapping lines between tree viewer of input data ports and tree viewer of tree model.
 */
public class MappingLinePainter implements PaintListener {
	
	/**
	 * Uses system colors, which belong to the display and need no disposal.
	 */
	final static public Color NORMAL_LINE_COLOR = DisplayUtils.getDisplay().getSystemColor(SWT.COLOR_BLACK);
	final static public Color HIGHLIGHT_LINE_COLOR = DisplayUtils.getDisplay().getSystemColor(SWT.COLOR_BLUE);

	/**
	 * Horizontal length of the arrow head in pixels; the curve ends this many pixels before the
	 * right edge.
	 */
	private static final int ARROW_SIZE = 10;

	/**
	 * The arrow head is 2 * 4 = 8 pixels tall at its base.
	 */
	private static final int ARROW_HALF_HEIGHT = 4;
	
	private TreeViewer dataViewer;
	
	private MappingTreeViewer modelViewer;

	private Map<ContainerNode, MappingTagger.Tag> tagMap;

	private List<MappingFieldCollector.MappingFieldReference> fieldConnections;
	
	private int paintCompositeWidth;
	
	/**
	 * Stays negative until the first paint, when it is computed once from the tree's parent
	 * positions and then kept.
	 */
	private int yOffset = -1;

	private Viewer focusedViewer;

	public MappingLinePainter(int paintCompositeWidth, TreeViewer portViewer, MappingTreeViewer modelViewer) {
		this.paintCompositeWidth = paintCompositeWidth;
		this.dataViewer = portViewer;
		this.modelViewer = modelViewer;
	}
	
	public void setTagMap(Map<ContainerNode, MappingTagger.Tag> tagMap) {
		// Both setters must have been called before the first paint, since paintControl walks both
		// collections without a null check.
		if (tagMap == null)
			throw new NullPointerException("tag map");
		
		this.tagMap = tagMap;
	}
	
	public void setFieldConnections(List<MappingFieldCollector.MappingFieldReference> fieldConnections) {
		if (fieldConnections == null)
			throw new NullPointerException("field connections");
		
		this.fieldConnections = fieldConnections;
	}
	
	@Override
	public void paintControl(PaintEvent pe) {
		if (yOffset < 0)
			yOffset = modelViewer.getTree().getParent().getLocation().y + modelViewer.getTree().getParent().getParent().getLocation().y;
		
		for (Map.Entry<ContainerNode, MappingTagger.Tag> entry : tagMap.entrySet()) {
			// Tags without a port index have no source port, so no line is drawn for them.
			if (entry.getValue().getPortIndex() == null)
				continue;
			
			// The port index selects a top-level item of the data tree; an index past the item
			// count throws rather than being skipped.
			TreeItem dataItem = dataViewer.getTree().getItems()[entry.getValue().getPortIndex()];
			
			TreeItem modelItem = modelViewer.findTreeItem(entry.getKey());

			if (dataItem == null || modelItem == null)
				continue;

			//calculate the final Y coordinates according to the position in the tree and the position of the table in the visual editor
			int yLeft, yRight;
			yLeft = getItemCenterY(dataItem, false);
			yRight = getItemCenterY(modelItem, true);
			
			// Keeps the last focused viewer when neither viewer has focus, so highlighting
			// survives focus moving elsewhere.
			if (dataViewer.getControl().isFocusControl())
				focusedViewer = dataViewer;
			else
				if (modelViewer.getControl().isFocusControl())
					focusedViewer = modelViewer;

			if (((StructuredSelection) dataViewer.getSelection()).toList().indexOf(dataItem.getData()) != -1 && focusedViewer == dataViewer
					|| ((StructuredSelection) modelViewer.getSelection()).toList().indexOf(entry.getKey()) != -1 && focusedViewer == modelViewer
					) {
				drawLine(HIGHLIGHT_LINE_COLOR, SWT.LINE_SOLID, pe, yLeft, yRight);
			} else {
				drawLine(NORMAL_LINE_COLOR, SWT.LINE_SOLID, pe, yLeft, yRight);
			}
		}
		
		for (MappingFieldCollector.MappingFieldReference connection : fieldConnections) {
			TreeItem dataItem = dataViewer.getTree().getItems()[connection.getField().getPort()];
			
			TreeItem modelItem = modelViewer.findTreeItem(connection.getModelElement());

			// Skips references whose field index goes past the visible children of the port item.
			if (dataItem == null || modelItem == null || dataItem.getItems().length <= connection.getField().getFieldIndex())
				continue;
			else
				dataItem = dataItem.getItems()[connection.getField().getFieldIndex()];
			
			//field connections are drawn only when selected in the focused viewer
			boolean selectionContainsField = false;
			for (Object obj : ((StructuredSelection) dataViewer.getSelection()).toArray())
				if (obj == dataItem.getData()) {
					selectionContainsField = true;
					break;
				}
			if (selectionContainsField && focusedViewer == dataViewer
					|| ((StructuredSelection) modelViewer.getSelection()).toList().indexOf(connection.getModelElement()) != -1 && focusedViewer == modelViewer
					) {
				drawLine(HIGHLIGHT_LINE_COLOR, SWT.LINE_SOLID, pe, getItemCenterY(dataItem, false), getItemCenterY(modelItem, true));
			}
			
		}
	}
	
	private void drawLine(Color color, int lineStyle, PaintEvent pe, int leftY, int rightY) {
		int x0 = 0;
		int x1 = paintCompositeWidth;
		
		//y coordinates of the divider between Data Ports Tab and Functions & Properties Tab
		int maxY = dataViewer.getTree().getBounds().y + dataViewer.getTree().getBounds().height;
		//the minimal y coordinate to which modelViewer is still visible
		int minRightY = modelViewer.getTree().getBounds().y + modelViewer.getTree().getHeaderHeight();
		//the minimal y coordinate to which dataViewer is still visible
		int minLeftY = dataViewer.getTree().getBounds().y + dataViewer.getTree().getHeaderHeight();
		//move the right line end on y axis to the accurate position in paintComposite
		rightY += yOffset;
		// Both right-side values get the offset so they share the paint composite's coordinates
		// with the left side.
		minRightY += yOffset;
		
		//do not draw lines above or below the viewers
		if ((leftY > maxY && rightY < minRightY) || 
				(rightY > maxY && leftY < minLeftY) ||
				(leftY > maxY && rightY > maxY) ||
				(leftY < minLeftY && rightY < minRightY))
			return;
		
		//do not allow the drawn line to reach over the viewers (draw only inside them)
		if(leftY > maxY) {
			leftY = maxY;
		}
		if(rightY > maxY) {
			rightY = maxY;
		}
		if(leftY < minLeftY)
			leftY = minLeftY;
		if(rightY < minRightY)
			rightY = minRightY;
		
		pe.gc.setAntialias(SWT.ON);
		pe.gc.setBackground(color);
		pe.gc.setForeground(color);
		pe.gc.setLineStyle(lineStyle);
		com.tordarel.gui.editors.transform.BezierCurve.drawCurve(pe.gc, x0, leftY, x1 - ARROW_SIZE, rightY);
		// Triangle with its tip at the right edge and its base ARROW_SIZE pixels to the left,
		// centred on rightY.
		pe.gc.fillPolygon(new int[] {x1 - ARROW_SIZE, rightY + ARROW_HALF_HEIGHT, x1 - ARROW_SIZE, rightY - ARROW_HALF_HEIGHT, x1, rightY});
	}
	
	private int getItemCenterY(TreeItem treeItem, boolean searchInModel) {
		TreeItem item = getVisibleAncestor(treeItem);
		Tree t;
		if (searchInModel)
			t = modelViewer.getTree();
		else 
			t = dataViewer.getTree();
		
		// Centre of the row relative to the tree's client area; for a row at y 40, client y 0,
		// item height 18 and grid width 1 this gives 40 + 9 + 2 = 51.
		return (int) (item.getBounds().y - item.getParent().getClientArea().y + t.getItemHeight() * 0.5 + 2 * t.getGridLineWidth());
	}

	/**
	 * Returns the topmost collapsed ancestor of the item, or the item itself if all its ancestors are expanded.
	 */
	private TreeItem getVisibleAncestor(TreeItem treeItem) {
		TreeItem item = treeItem;
		//search for the last ancestor that has its parentItem expanded
		for (TreeItem result = treeItem; result.getParentItem() != null; result = result.getParentItem()) {
			if (!result.getParentItem().getExpanded())
				item = result.getParentItem();
		}
		
		return item;
	}
}
