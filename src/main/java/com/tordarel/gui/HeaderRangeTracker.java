/*
 * Follows the focus cell of a spreadsheet selection and maps it to the header ranges group that
 * contains it, keeping that group as the current one. On each selection event it asks the
 * spreadsheet mapping for the group of the new focus cell. Only when the group instance differs
 * from the previous one does it store the new group and notify every registered listener with the
 * old and new groups.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.spreadsheet.mapping.model.HeaderRangesGroup;
import com.tordarel.gui.editors.spreadsheet.mapping.model.SpreadsheetMapping;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;

/**
 * Class tracking current header range in the spreadsheet editor spreadsheet preview.
 * Provide listener interface to fire change when editor spreadsheet selection changes.
 *
 */
public class HeaderRangeTracker {
	
	public interface GroupChangeListener {
		
		public abstract void onGroupChanged(HeaderRangesGroup oldGroup, HeaderRangesGroup newGroup);
		
	}
	
	private SpreadsheetMapping spreadsheetMapping;
	private CellSelectionProvider selectionProvider;

	private HeaderRangesGroup currentGroup;
	/**
	 * A set, so adding the same listener twice notifies it only once; notification order is
	 * unspecified.
	 */
	private Set<GroupChangeListener> listeners = new HashSet<GroupChangeListener>();
	
	public HeaderRangeTracker(CellSelectionProvider selectionProvider, SpreadsheetMapping spreadsheetMapping) {
		this.selectionProvider = selectionProvider;
		this.spreadsheetMapping = spreadsheetMapping;
		this.selectionProvider.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Point newFocusCell = HeaderRangeTracker.this.selectionProvider.getFocusCell();
				HeaderRangesGroup oldGroup = currentGroup;
				HeaderRangesGroup newGroup = newFocusCell == null ? null : HeaderRangeTracker.this.spreadsheetMapping
						.getGroupForCell(newFocusCell);
				// Groups are compared by identity, and a null focus cell makes the new group null,
				// which fires a change only if a group was set before.
				if (oldGroup != newGroup) {
					currentGroup = newGroup;
					for (GroupChangeListener listener : listeners) {
						listener.onGroupChanged(oldGroup, newGroup);
					}
				}
			}
		});
	}
	
	public void addListener(GroupChangeListener listener) {
		listeners.add(listener);
	}
	
	/**
	 * Null until a selection event has set a group.
	 */
	public HeaderRangesGroup getCurrentGroup() {
		return currentGroup;
	}

}
