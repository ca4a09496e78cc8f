/*
 * Draws curved lines between rows of the mapping tree on the left and the output field table on
 * the right, painting inside a vertical Sash that sits between them. Each paint reads the viewer's
 * current model and links five kinds of pairs: XML field mappings, input field mappings, ancestor
 * mappings, the sequence field, and parent key to generated key. For each pair it finds a tree
 * item and a table row, matched by exact text. It then draws a Bezier curve from x 0 at the tree
 * row's height to x LINE_END_X at the table row's height. A tree item hidden under a collapsed
 * parent is replaced by its shown ancestor. A missing tree item falls back to an item chosen by
 * relative position.
 */
package com.tordarel.gui.editors.tree.reader;

import com.tordarel.gui.MappingEntry2;
import com.tordarel.gui.MappingTreeViewer;
import com.tordarel.gui.XMLNodeModel;
import com.tordarel.gui.XmlTreeNode;
import com.tordarel.gui.FieldModel;
import com.tordarel.gui.FieldMapping;
import com.tordarel.gui.XmlFieldKey;
import com.tordarel.gui.editors.transform.BezierCurve;

import java.util.Map;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.aldetec.util.string.StringUtils;

class MappingConnectorPainter {

	/**
	 * Sash width in pixels and also the x where every curve ends on the table side.
	 */
	static final int LINE_END_X = 50;

	private final XmlMappingViewer mappingEditor;
	private final Sash sash;
	
	/**
	 * Set until the first paint, which lines the sash's top up with the tree control once the
	 * layout has placed it.
	 */
	private boolean pendingTopAlignment = true;

	MappingConnectorPainter(Composite parent, XmlMappingViewer mappingEditor) {
		this.sash = new Sash(parent, SWT.VERTICAL);
		this.mappingEditor = mappingEditor;

		FormData data = new FormData();
		data.top = new FormAttachment(0, 20);
		data.bottom = new FormAttachment(100, 0);
		// Centres the sash on 48% of the parent's width: the left edge sits at 48% minus half the
		// width, 25 px.
		data.left = new FormAttachment(48, -LINE_END_X / 2);
		data.width = LINE_END_X;
		sash.setLayoutData(data);

		sash.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				((FormData) sash.getLayoutData()).left = new FormAttachment(0, event.x);
				sash.getParent().layout();
			}
		});

		sash.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				e.gc.setAntialias(SWT.ON);
				drawMappings(e.gc);
			}
		});
	}

	Sash getSash() {
		return sash;
	}

	private void drawMappings(GC gc) {

		XMLNodeModel currentModel = mappingEditor.getCurrentModel();
		MappingTreeViewer xmlFieldsTree = mappingEditor.getMappingTreeViewer();
		TableViewer metadataViewer = mappingEditor.getCloverFieldsViewer();
		
		if (pendingTopAlignment) {
			((FormData) sash.getLayoutData()).top = new FormAttachment(0, xmlFieldsTree.getControl().getLocation().y);
			pendingTopAlignment = false;
		}
		
		if (currentModel == null) {
			return;
		}

		
		Map<XmlFieldKey, String> xmlCloverMap = currentModel.getFieldMap();
		if (xmlCloverMap != null) {
			for (XmlFieldKey fieldModel : xmlCloverMap.keySet()) {
				String xmlString = fieldModel.getResolvedName();
				String cloverString = xmlCloverMap.get(fieldModel);

				// A mapped name may have no leaf in the model; that pair is skipped, and a missing
				// table row is skipped later in drawConnection.
				XmlTreeNode xmlLeaf = currentModel.getLeafByName(xmlString);
				if (xmlLeaf != null) {  // can be null
					TreeItem xmlFieldItem = xmlFieldsTree.findTreeItem(xmlLeaf);

					TableItem cloverFieldItem = findTableItem(metadataViewer.getTable().getItems(), cloverString);
					if (xmlFieldItem != null) {
						drawConnection(gc, xmlFieldItem, cloverFieldItem);
					}
				}
			}
		}

		Map<FieldModel, String> inputFieldMap = currentModel.getInputFieldMap();
		if (inputFieldMap != null) {
			for (Map.Entry<FieldModel, String> fieldModel : inputFieldMap.entrySet()) {
				// Fallback -1 means the last top-level tree item, or its deepest last child when
				// expanded.
				TreeItem inputFieldItem = findTreeItem(fieldModel.getKey(), -1);
				// if the connection is to foreign parent key, do not draw
				if (inputFieldItem == null || !(inputFieldItem.getData() instanceof FieldModel) || ((FieldModel)inputFieldItem.getData()).isParentField()) {
					continue;
				}
				
				TableItem cloverFieldItem = findTableItem(metadataViewer.getTable().getItems(), fieldModel.getValue());
	
				drawConnection(gc, inputFieldItem, cloverFieldItem);
			}
		}
		
		
		if (currentModel.hasAncestorMappings()) {
			for (XMLNodeModel.AncestorFieldMapping m : currentModel.getAncestorMappings()) {
				if (currentModel.getMappedField(m) == null) {
					continue;
				}
				// The fallback counts back from the end by the number of input metadata ports:
				// with 3 ports it is -3, the third item from the end, and with none it is -1, the
				// last item.
				TreeItem treeItem = 
						findTreeItem(new XMLNodeModel.AncestorField(m), mappingEditor.getConfig().getComponent().getInMetadata().size() == 0 ? -1 : mappingEditor.getConfig().getComponent().getInMetadata().size() * -1);
				if (treeItem != null) {
					TableItem tableItem = findTableItem(metadataViewer.getTable().getItems(), m.mappedField);
					drawConnection(gc, treeItem, tableItem);
				}
			}
		}
		
		
		// Drawn only when both the sequence id and the target field are set; the source is the
		// first sequence with that id, and the found item must hold a FieldMapping or
		// MappingEntry2.
		if (!StringUtils.isEmpty(currentModel.getSequenceId()) && !StringUtils.isEmpty(currentModel.getSequenceField())) {
			FieldMapping source = null;
			for (FieldMapping seq : mappingEditor.getSequences()) {
				if (seq.getId().equals(currentModel.getSequenceId())) {
					source = seq;
					break;
				}
			}
			TreeItem treeItem = findTreeItem(source, 0);
			if (treeItem != null && (treeItem.getData() instanceof FieldMapping || treeItem.getData() instanceof MappingEntry2)) {
				TableItem tableItem = findTableItem(metadataViewer.getTable().getItems(), currentModel.getSequenceField());
				drawConnection(gc, treeItem, tableItem);
			}
		}
		
		if (!StringUtils.isEmpty(currentModel.getParentKey()) && !StringUtils.isEmpty(currentModel.getGeneratedKey())) {
			// Both keys are semicolon-separated lists paired by position; if the counts differ,
			// every parent key links to the first generated key, so "a;b" with "x" draws a to x
			// and b to x.
			String[] parentKeys = currentModel.getParentKey().split(";");
			String[] generatedKeys = currentModel.getGeneratedKey().split(";");
			for (int i = 0; i < parentKeys.length; i++) {
				TreeItem treeItem = findTreeItem(new FieldModel(parentKeys[i], true), 0);
				if (treeItem != null && treeItem.getData() instanceof FieldModel && ((FieldModel)treeItem.getData()).isParentField()) {
					TableItem tableItem = findTableItem(metadataViewer.getTable().getItems(), generatedKeys[generatedKeys.length == parentKeys.length ? i : 0]);
					drawConnection(gc, treeItem, tableItem);
				}
			}
		}
		
		
	}

	private void drawConnection(GC gc, TreeItem treeItem, TableItem tableItem) {
		// A null table row means the target is not in the table, so no line is drawn.
		if (tableItem != null) {
			if (isConnectionSelected(treeItem, tableItem)) {
				// Width 2 marks a connection touching the current selection; 0 gives the thinnest
				// line.
				gc.setLineWidth(2);
			} else {
				gc.setLineWidth(0);
			}

			int fromx = 0;
			int fromy = getTreeAnchorY(treeItem);
			int tox = LINE_END_X;
			int toy = getTableAnchorY(tableItem);

			BezierCurve.drawCurve(gc, fromx, fromy, tox, toy);
		}
	}

	private int getTableAnchorY(TableItem item) {
		Table table = item.getParent();
		if (item.getBounds().y < table.getClientArea().y + table.getHeaderHeight()) {
			return 0;
		} else if (item.getBounds().y + ((double)table.getItemHeight() * 0.5 + table.getGridLineWidth()) > table.getClientArea().y + table.getClientArea().height) {
			return table.getClientArea().height;
		} else {
			return (int) (item.getBounds().y - table.getClientArea().y + (double)table.getItemHeight() * 0.5 + 2 * table.getGridLineWidth());
		}
	}

	private int getTreeAnchorY(TreeItem item) {
		Tree tree = item.getParent();
		// Same clamping as the table anchor, applied to the tree; both sides use this scheme so
		// the curve ends stay within the sash's height.
		if (item.getBounds().y < tree.getClientArea().y + tree.getHeaderHeight()) {
			return 0;
		} else if (item.getBounds().y + ((double)tree.getItemHeight() * 0.5 + tree.getGridLineWidth()) > tree.getClientArea().y + tree.getClientArea().height) {
			return tree.getClientArea().height;
		} else {
			return (int) (item.getBounds().y - tree.getClientArea().y + (double)tree.getItemHeight() * 0.5 + 2 * tree.getGridLineWidth());
		}
	}

	private boolean isConnectionSelected(TreeItem treeItem, TableItem tableItem) {
		// True when the first selected tree item is this tree item, or the first selected table
		// row is this row; && binds tighter than ||, so each check guards its own empty selection.
		return !mappingEditor.getMappingTreeViewer().getSelection().isEmpty() && mappingEditor.getMappingTreeViewer().getTree().getSelection()[0] == treeItem
				|| !mappingEditor.getCloverFieldsViewer().getSelection().isEmpty() && mappingEditor.getCloverFieldsViewer().getTable().getSelection()[0] == tableItem;
	}

	private TableItem findTableItem(TableItem[] items, String itemToFind) {
		for (TableItem item : items) {
			// Compares the first column's text exactly; the first matching row wins, and null is
			// returned when none matches.
			if (item != null && item.getText() != null && item.getText().equals(itemToFind)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Tries to find a tree item for the given object.
	 * if it doesn't exist, then the tree item is determined from relative position:
	 * for negative number n returns nth item from the end   - e.g. -1 returns last item
	 * for positive number n returns nth item from the beginning
	 */
	private TreeItem findTreeItem(Object data, int defaultRelativePosition) {
		// The viewer's own lookup is tried first; the relative-position fallback runs only when
		// that fails and the tree has items.
		TreeItem inputFieldItem = mappingEditor.getMappingTreeViewer().findTreeItem(data);
		if (inputFieldItem == null && mappingEditor.getMappingTreeViewer().getTree().getItemCount() > 0) {
			TreeItem[] items = mappingEditor.getMappingTreeViewer().getTree().getItems();
			// wrapIndex(length + position, length) turns the relative position into an index: with
			// 5 items, -1 gives 4, -3 gives 2, 0 gives 0, and 2 gives 2.
			inputFieldItem = items[wrapIndex(items.length + defaultRelativePosition, items.length)];
			// Follows expanded items down their last child, ending on the lowest shown row under
			// that item.
			while (inputFieldItem.getExpanded()) {
				items = inputFieldItem.getItems();
				inputFieldItem = items[items.length - 1]; // select last child
			}
		}
		if (inputFieldItem != null) {
			// The line must end at a row actually shown, so a hidden item is swapped for its
			// outermost collapsed ancestor.
			inputFieldItem = getVisibleAncestor(inputFieldItem);
		}
		return inputFieldItem;
	}
	
	/**
	 * Remainder that is never negative, so -1 with b = 5 gives 4; b must be positive, which the
	 * item-count check in findTreeItem ensures.
	 */
	private int wrapIndex(int a, int b) {
		int mod = a % b;
		if (mod < 0) {
			mod += b;
		}
		return mod;
	}
	
	private TreeItem getVisibleAncestor(TreeItem treeItem) {
		TreeItem candidate = treeItem;
		// Walks up to the root, replacing the candidate each time a parent is collapsed, so the
		// result is the highest collapsed ancestor; all of its own ancestors are expanded, so it
		// is visible.
		for (TreeItem currentItem = treeItem; currentItem.getParentItem() != null; currentItem = currentItem.getParentItem()) {
			if (!currentItem.getParentItem().getExpanded()) {
				candidate = currentItem.getParentItem();
			}
		}
		return candidate;
	}

}
