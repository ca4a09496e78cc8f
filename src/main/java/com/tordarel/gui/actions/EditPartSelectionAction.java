package com.tordarel.gui.actions;

import com.tordarel.gui.graph.edit.ConnectionEditPart2;
import com.tordarel.gui.graph.edit.ConnectorEditPart;
import com.tordarel.gui.graph.edit.ConnectorEditPart2;
import com.tordarel.gui.graph.edit.MetadataTreeEditPart;
import com.tordarel.gui.graph.edit.MetadataTreeGroupEditPart;
import com.tordarel.gui.graph.edit.NoteEditPart;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.editparts.AbstractEditPart;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Common abstract class for all actions using an edit part selection.
 *
 */
public abstract class EditPartSelectionAction extends SelectionAction {

	public EditPartSelectionAction(IWorkbenchPart part) {
		super(part);
	}

	public EditPartSelectionAction(IWorkbenchPart part, int style) {
		super(part, style);
	}

	/**
	 * Checks whether selection contains only metadata or connection edit parts.
	 *
	 * @return <code>true</code> if the selection contains at least one edit part and all
	 * selected edit parts are metadata or connections; <code>false</code> if the selection
	 * is null or empty or contains other edit parts than metadata or connections
	 */
	protected boolean justMetadataOrConnectionEditPartsSelected() {
		List<?> selection = getSelectedObjects();
		
		// Counts by type: the selection qualifies only if every object falls into one of the
		// listed groups. The counts assume each object falls into just one group.
		return selection != null && !selection.isEmpty()
				&& (selection.size() == getSelectedMetadataEditParts().size()
						+ getSelectedConnectionEditParts().size());
	}

	/**
	 * Same as the check above, but note edit parts are accepted as well.
	 */
	protected boolean justMetadataOrConnectionorNoteEditPartsSelected() {
		List<?> selection = getSelectedObjects();
		
		return selection != null && !selection.isEmpty()
				&& (selection.size() == getSelectedMetadataEditParts().size()
						+ getSelectedConnectionEditParts().size()
						+ getSelectedNoteEditParts().size());
	}


	/**
	 * Extracts all selected metadata edit parts.
	 *
	 */
	
	protected List<AbstractEditPart> getSelectedMetadataEditParts() {
		List<AbstractEditPart> selectedEditParts = new ArrayList<AbstractEditPart>();
		
		for (Object part : getSelectedObjects()) {
			// Connector edit parts are counted here with the metadata parts, so connector
			// selections also pass the metadata checks above.
			if (part instanceof MetadataTreeGroupEditPart
					|| part instanceof ConnectorEditPart2
					|| part instanceof MetadataTreeEditPart
					|| part instanceof ConnectorEditPart) {
				selectedEditParts.add((AbstractEditPart) part);
			}
		}
		
		return selectedEditParts;
	}

	/**
	 * Extracts all selected connection edit parts.
	 *
	 */
	
	protected List<AbstractEditPart> getSelectedConnectionEditParts() {
		List<AbstractEditPart> selectedEditParts = new ArrayList<AbstractEditPart>();
		
		for (Object part : getSelectedObjects()) {
			if (part instanceof ConnectionEditPart2) {
				selectedEditParts.add((AbstractEditPart) part);
			}
		}
		
		return selectedEditParts;
	}

	/**
	 * Extracts all selected note edit parts.
	 *
	 */
	
	protected List<AbstractEditPart> getSelectedNoteEditParts() {
		List<AbstractEditPart> selectedEditParts = new ArrayList<AbstractEditPart>();
		
		for (Object part : getSelectedObjects()) {
			if (part instanceof NoteEditPart) {
				selectedEditParts.add((AbstractEditPart) part);
			}
		}
		
		return selectedEditParts;
	}

}
