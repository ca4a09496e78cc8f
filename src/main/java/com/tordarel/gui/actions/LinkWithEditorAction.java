/*
 * A checkbox action that ties a viewer's selection to the graph editor through the editor's
 * selection synchronizer. Each toggle goes through applyChecked: checking connects the viewer, and
 * unchecking disconnects it. Connecting registers the viewer, pushes the current site selection
 * and adds dispose listeners. If either the editor control or the viewer control is disposed,
 * those listeners call disconnect, so the synchronizer does not keep a viewer that is gone.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.utils.IconRegistry;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

public class LinkWithEditorAction extends Action {

	public final static String actionId = "LinkWithEditorAction";

	private final static TextResource linkTitle = GraphEditor.getResources().createText("LinkWithEditorAction.Title", "Link With Editor");
	private final static TextResource linkTooltip = GraphEditor.getResources().createText("LinkWithEditorAction.Tooltip", "Link With Editor");
	private final static TextResource linkIcon = GraphEditor.getResources().createText("LinkWithEditorAction.Icon", "icons/sync.gif");

	private GraphEditor graphEditor;
	private EditPartViewer viewer;

	private DisposeListener editorDisposeListener = new DisposeListener() {

		@Override
		public void widgetDisposed(DisposeEvent e) {
			disconnect();
		}

	};

	private DisposeListener viewerDisposeListener = new DisposeListener() {

		@Override
		public void widgetDisposed(DisposeEvent e) {
			disconnect();
		}

	};

	public LinkWithEditorAction(GraphEditor graphEditor, EditPartViewer viewer) {
		super(linkTitle.toString(), Action.AS_CHECK_BOX);
		setId(actionId);
		setText(linkTitle.toString());
		setToolTipText(linkTooltip.toString());
		setImageDescriptor(IconRegistry.getDescriptor(linkIcon.toString()));

		this.graphEditor = graphEditor;
		this.viewer = viewer;
	}

	protected void connect() {
		graphEditor.getSelectionSynchronizer().addViewer(viewer);
		// Resends the site's current selection so the newly added viewer matches the editor right
		// away, rather than after the next selection change.
		graphEditor.setSelection(graphEditor.getSite().getSelectionProvider().getSelection());
		addDisposeListeners();
	}

	protected void addDisposeListeners() {
		// Listeners go only onto live widgets, because SWT throws when a listener is added to a
		// disposed widget.
		if (graphEditor != null && graphEditor.getEditor() != null && !graphEditor.getEditor().isDisposed()) {
			graphEditor.getEditor().addDisposeListener(editorDisposeListener);
		}
		if (viewer != null && viewer.getControl() != null && !viewer.getControl().isDisposed()) {
			viewer.getControl().addDisposeListener(viewerDisposeListener);
		}
	}

	protected void removeDisposeListeners() {
		if (graphEditor != null && graphEditor.getEditor() != null) {
			graphEditor.getEditor().removeDisposeListener(editorDisposeListener);
		}
		if (viewer != null && viewer.getControl() != null) {
			viewer.getControl().removeDisposeListener(viewerDisposeListener);
		}
	}

	/**
	 * Reached both from unchecking and from either dispose listener, so it removes the viewer and
	 * also detaches both listeners.
	 */
	protected void disconnect() {
		graphEditor.getSelectionSynchronizer().removeViewer(viewer);
		removeDisposeListeners();
	}

	protected void applyChecked(boolean checked) {
		if (checked) {
			connect();
		} else {
			disconnect();
		}
	}

	@Override
	public void run() {
		// Mirrors the checkbox state at the time of the call: checked connects, and unchecked
		// disconnects.
		applyChecked(isChecked());
	}

}
