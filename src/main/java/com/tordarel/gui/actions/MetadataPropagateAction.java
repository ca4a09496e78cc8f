/*
 * Propagates metadata along the connectors selected in a graph editor by running one
 * PropagateMetadataCommand over all of them. Enablement requires every selected object to be an
 * edit part whose model is a Connector or a Note, with at least one Connector. run() keeps only
 * ConnectorEditPart instances, so selected notes take no part.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.commands.PropagateMetadataCommand;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.ConnectorEditPart;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.Note;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.editparts.AbstractEditPart;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IWorkbenchPart;

public class MetadataPropagateAction extends SelectionAction {

	/**
	 * title of this action
	 */
	private static final TextResource title = GraphEditor.getResources().createText("MetadataPropagateAction.Title", "Propagate metadata");
	
	/**
	 * tooltip of this action
	 */
	private static final TextResource tooltip = GraphEditor.getResources().createText("MetadataPropagateAction.Tooltip", "Propagate metadata");

	/**
	 * ID of this action
	 */
	public static final String ID = "MetadataPropagateAction";

	/**
	 * @param part
	 */
	public MetadataPropagateAction(IWorkbenchPart part) {
		super(part);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.gef.ui.actions.WorkbenchPartAction#init()
	 */
	@Override
	protected void init() {
		super.init();
		// init() is called from the GEF superclass constructor, so the id and labels are already
		// set when the constructor body runs.
		this.setId(ID);

		setText(title.toString());
		setToolTipText(tooltip.toString());
	}

	/* (non-Javadoc)
	 * @see org.eclipse.gef.ui.actions.SelectionAction#calculateEnabled()
	 */
	@Override
	protected boolean calculateEnabled() {
		List selected = getSelectedObjects();
		Iterator it = selected.iterator();
		int connectorCount = 0;
		while (it.hasNext()) {
			//only EditParts
			Object o = it.next();
			// A single object that is not an edit part, or whose model is neither a Connector nor
			// a Note, disables the action.
			if (!(o instanceof AbstractEditPart)) 
				return false;
			AbstractEditPart epart = (AbstractEditPart) o;
			//is the editpart a connector or a note
			if (!(epart.getModel() instanceof Connector) && !(epart.getModel() instanceof Note)) 
				return false;
			if (epart.getModel() instanceof Connector)
				connectorCount ++;
		}
		// For example, a note with two connectors gives a count of 2 and is enabled. A lone note,
		// or an empty selection, gives 0 and is disabled.
		return (connectorCount > 0);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	@Override
	public void run() {
		int phase = 0;
		
		List selected = getSelectedObjects();
		
		ArrayList<Connector> conns = new ArrayList<Connector>();
		// The unchecked iterator relies on calculateEnabled() having ensured that every element is
		// an AbstractEditPart.
		Iterator<AbstractEditPart> it = selected.iterator();
		while (it.hasNext()) {
			AbstractEditPart aep = it.next();
			if (aep instanceof ConnectorEditPart) {
				Connector conn = (Connector) aep.getModel();
				conns.add(conn);
			}
		}

		Connector[] connsArr = conns.toArray(new Connector[0]);
		// propagate metadata along the selected connections
		this.execute(new PropagateMetadataCommand(connsArr));
		
	}
}
