// Property sheet of the plug-in's dialogs and panels: an ExtPropertyViewer with a root entry fed
// from a property source provider; tells its callback whether the shown object is locked.
package com.tordarel.gui.jface;

import com.tordarel.gui.Lockable;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.IPropertySheetEntry;
import org.eclipse.ui.views.properties.IPropertySourceProvider;

public class PropertySheetBase {

	private ExtPropertyViewer viewer;
	private TextCallback textCallback;

	/**
	 * Must run before the methods that use the viewer, because they all read the field it sets.
	 */
	public void createControl(Composite parent) {
		viewer = new ExtPropertyViewer(parent);
	}

	public Control getControl() {
		return viewer.getControl();
	}

	public ExtPropertyViewer getViewer() {
		return viewer;
	}

	public void setRootEntry(IPropertySheetEntry entry) {
		viewer.setRootEntry(entry);
	}

	public void setPropertySourceProvider(IPropertySourceProvider provider) {
		// The provider is given to a fresh PropertyEntry, which replaces any earlier root entry.
		PropertyEntry root = new PropertyEntry();
		root.setPropertySourceProvider(provider);
		setRootEntry(root);
	}

	public void setTextCallback(TextCallback callback) {
		textCallback = callback;
	}

	public void setInput(Object[] input) {
		viewer.setInput(input);
		// Only the first object decides the lock state; when the input is null, empty or not
		// Lockable, the callback is not called.
		if (textCallback != null && input != null && input.length > 0 && input[0] instanceof Lockable) {
			Lockable lockable = (Lockable) input[0];
			if (lockable.isLocked()) {
				textCallback.onLocked(lockable.getLockMessage());
			} else {
				textCallback.onUnlocked(null);
			}
		}
	}

	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		// A selection that is not structured clears the input by passing null.
		setInput(selection instanceof IStructuredSelection ? ((IStructuredSelection) selection).toArray() : null);
	}

	public void refresh() {
		// Refreshing is skipped until a root entry has been set.
		if (viewer.getRootEntry() != null) {
			viewer.refresh();
		}
	}
}
