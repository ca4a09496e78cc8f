/*
 * Base class for JFace actions that change fields in a metadata panel. Subclasses read the tree
 * selection as a FieldMetadata array, check canRun (metadata present and not locked), change the
 * fields, and then call refreshAfterChange to redraw the viewer and reselect the fields. The
 * command stack is held for subclasses. The index column is kept only so isIndexColumnSorted can
 * tell whether the tree is currently sorted by that column.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.metadata.MetadataFieldsPanel;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.TreeColumn;

public abstract class AbstractMetadataAction extends Action {

	protected MetadataFieldsPanel metadataViewer;
	protected CommandStack commandStack;
	private TreeColumn indexColumn;

	public AbstractMetadataAction(MetadataFieldsPanel metadataViewer, CommandStack commandStack, TreeColumn indexColumn) {
		this.metadataViewer = metadataViewer;
		this.commandStack = commandStack;
		this.indexColumn = indexColumn;
	}

	protected GraphMetadata getMetadata() {
		return metadataViewer.getMetadata();
	}

	protected IStructuredSelection getSelection() {
		return (IStructuredSelection)metadataViewer.getViewer().getSelection();
	}

	/**
	 * Returns null rather than an empty array when nothing is selected. Each selected element is
	 * cast to FieldMetadata, so a selected element of any other type throws ClassCastException.
	 */
	protected FieldMetadata[] getSelectedFields() {
		ISelection selection = getSelection();

		if (selection != null) {
			if (!selection.isEmpty()) {
				IStructuredSelection structSelection = (IStructuredSelection) selection;
				Object[] selectedObjects = structSelection.toArray();

				FieldMetadata[] result = new FieldMetadata[selectedObjects.length];

				for (int i = 0; i < result.length; i++) {
					result[i] = (FieldMetadata) selectedObjects[i];
				}

				return result;
			}
		}

		return null;
	}

	protected void setSelectedFields(FieldMetadata[] field) {
		metadataViewer.setSelectedFields(field);
	}

	protected boolean hasSelection() {
		return !getSelection().isEmpty();
	}

	/**
	 * Fields may be changed only while the metadata is present and not locked.
	 */
	protected boolean isFieldTypeModifiable() {
		return getMetadata() != null && !getMetadata().isLocked();
	}

	protected boolean canRun() {
		return isFieldTypeModifiable();
	}

	/**
	 * Refreshes the viewer after the given fields changed and keeps them selected.
	 */
	protected void refreshAfterChange(FieldMetadata[] fields) {
		// The given fields are reselected only after the refresh, so the selection applies to the
		// rebuilt rows.
		metadataViewer.getViewer().refresh();
		setSelectedFields(fields);
	}

	protected boolean isIndexColumnSorted() {
		// The cast assumes the panel's viewer is a TreeViewer. The check compares by identity
		// against the column passed to the constructor.
		TreeColumn sortColumn = ((TreeViewer)metadataViewer.getViewer()).getTree().getSortColumn();
		return sortColumn == indexColumn;
	}

}
