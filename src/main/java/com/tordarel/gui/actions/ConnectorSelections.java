package com.tordarel.gui.actions;

import com.tordarel.gui.graph.edit.ConnectorEditPart;
import com.tordarel.gui.graph.edit.NoteEditPart;
import com.tordarel.gui.model.Connector;

import java.util.ArrayList;
import java.util.List;

public class ConnectorSelections {
    /**
     * Returns a list of all selected connectors in the given selection. If the selection
     * contains any element that is not a connector, returns null.
     * 
     * @param selection selected objects
     * @return selected connectors in a list
     */
    public static List<Connector> getConnectorsFromSelection(List selection) {
	// The whole result is null as soon as one selected object is not a connector edit part.
	List<Connector> result = new ArrayList<Connector>();
	for (Object selectedObject : selection) {
	    if (!(selectedObject instanceof ConnectorEditPart)) {
		return null;
	    }
	    ConnectorEditPart editPart = (ConnectorEditPart) selectedObject;
	    result.add((Connector) editPart.getModel());
	}
	// An empty selection also gives null, so callers can treat null as "nothing to act on".
	if (result.isEmpty()) {
	    return null;
	}
	return result;
    }

    /**
     * Returns a list of all selected connectors in the given selection, skipping
     * all elements that are Notes. If the selection
     * contains any element that is neither a Connector nor a Note, returns null.
     * 
     * @param selection selected objects
     * @return selected connectors in a list
     */
    public static List<Connector> getConnectorsSkippingNotes(List selection) {
	List<Connector> result = new ArrayList<Connector>();
	// Note edit parts are skipped, so a selection of notes plus connectors still returns the
	// connectors; a selection of notes alone returns null.
	for (Object selectedObject : selection) {
	    if (selectedObject instanceof NoteEditPart) {
		continue;
	    }
	    if (!(selectedObject instanceof ConnectorEditPart)) {
		return null;
	    }
	    ConnectorEditPart editPart = (ConnectorEditPart) selectedObject;
	    result.add((Connector) editPart.getModel());
	}
	if (result.isEmpty()) {
	    return null;
	}
	return result;
    }

}
