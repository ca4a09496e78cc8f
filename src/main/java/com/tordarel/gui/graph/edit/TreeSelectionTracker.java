/*
 * Selection tracker for tree viewers that turns a click into a selection change according to the
 * modifier keys. Shift-clicks select the run of top-level tree items between the last selected
 * part and the clicked one, found by walking the tree's items in order. The
 * FLAG_SELECTION_PERFORMED flag keeps the selection from being applied more than once per gesture.
 */
package com.tordarel.gui.graph.edit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.tools.SelectEditPartTracker;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class TreeSelectionTracker extends SelectEditPartTracker {

	public TreeSelectionTracker(EditPart owner) {
		super(owner);
	}
	
	/**
	 * Performs the selection on the source part. With MOD1 the source part is
	 * toggled, with Shift the range of tree items from the last selected part
	 * is appended, otherwise only the source part is selected.
	 */
	protected void performSelection() {
		if (hasSelectionOccurred())
			return;
		// Setting the flag first stops later calls in the same gesture from selecting again.
		setFlag(FLAG_SELECTION_PERFORMED, true);
		EditPartViewer viewer = getCurrentViewer();
		List<?> selectedObjects = viewer.getSelectedEditParts();
		if (getCurrentInput().isModKeyDown(SWT.MOD1)) {
			if (selectedObjects.contains(getSourceEditPart()))
				viewer.deselect(getSourceEditPart());
			else
				viewer.appendSelection(getSourceEditPart());
		} else if (getCurrentInput().isShiftKeyDown()) {
			EditPart sourceEditPart = getSourceEditPart();
			if (selectedObjects == null || selectedObjects.isEmpty()) {
				// nothing selected yet
				viewer.appendSelection(sourceEditPart);
			} else {
				// The anchor is the last entry of the current selection, so repeated shift-clicks
				// extend from the most recent one.
				List<EditPart> selection = findEditPartRange((EditPart) selectedObjects.get(selectedObjects.size()-1), sourceEditPart);
				for (EditPart editPart: selection) {
					// appendSelection keeps the earlier selection; the anchor is not in the range
					// and stays selected.
					viewer.appendSelection(editPart);
				}
			}
		} else
			viewer.select(getSourceEditPart());
	}

	private List<EditPart> findEditPartRange(EditPart start, EditPart end) {
		List<EditPart> selectionRange = new ArrayList<>();
		Tree tree = (Tree) getCurrentViewer().getControl();		
		// Only top-level items from getItems are scanned, so nested tree items never become part
		// of a range.
		TreeItem[] items = tree.getItems();
		
		boolean startEditPartFound = false;
		boolean endEditPartFound = false;
		for (int i = 0; i < items.length; i++) {
			EditPart part = (EditPart) items[i].getData();
			// Parts are collected after start is seen; because the add comes before the end check,
			// end is included and start is not. Example: items A B C D, start B, end D gives [C,
			// D].
			if (startEditPartFound && !endEditPartFound) {
				selectionRange.add(part);
			}
			
			if (part == start) {
				startEditPartFound = true;
			}
			if (part == end && startEditPartFound) {
				endEditPartFound = true;
				break;
			}
		}
		
		if (!startEditPartFound) {
			return Collections.emptyList();
		}
		
		// If end lies before start, the search is retried with the roles swapped and end is put in
		// front. Example: start D, end B gives [C, D] from the retry, then [B, C, D].
		if (endEditPartFound) {
			return selectionRange;
		} else {
			List<EditPart> reversedRange = new ArrayList<>(findEditPartRange(end, start));
			// An empty reversed result stays empty rather than becoming just [end].
			if (!reversedRange.isEmpty()) {
				reversedRange.add(0, end);
			}
			return reversedRange;
		}
	}
	
}
