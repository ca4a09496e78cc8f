/*
 * Selection policy for connectors that places two BendpointHandle figures on the handle layer and
 * sets the ConnectorFigure's selection flag together with them. Adding first clears any handles
 * already shown, so repeated selection does not stack handles.
 */
package com.tordarel.gui.graph.edit;

import com.tordarel.gui.graph.figures.BendpointHandle;
import com.tordarel.gui.graph.figures.ConnectorFigure;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.editpolicies.ConnectionEndpointEditPolicy;

/**
 * Selection policy for connectors that shows bendpoint handles instead of
 * endpoint handles and marks the connector figure as selected.
 */
public class ConnectorSelectionEditPolicy extends ConnectionEndpointEditPolicy {

	protected void addSelectionHandles() {
		removeSelectionHandles();
		IFigure layer = getLayer(LayerConstants.HANDLE_LAYER);
		handles = createSelectionHandles();
		for (int i = 0; i < handles.size(); i++)
			layer.add((IFigure) handles.get(i));

		((ConnectorFigure)getConnectionFigure()).setSelection(true);
	}

	protected void removeSelectionHandles() {
		// A null list means nothing is shown, so the selection flag is left as it is.
		if (handles == null)
			return;
		IFigure layer = getLayer(LayerConstants.HANDLE_LAYER);
		for (int i = 0; i < handles.size(); i++) {
			layer.remove((IFigure) handles.get(i));

		}
		// Null marks the handles as gone for the next add or remove call.
		handles = null;

		((ConnectorFigure)getConnectionFigure()).setSelection(false);
	}

	/**
	 * Returns handles for the bendpoints at indexes 2 and 3.
	 * 
	 * @return List of Handle's
	 */
	@SuppressWarnings("unchecked")
	protected List createSelectionHandles() {
		List list = new ArrayList();
		
		// Indexes 2 and 3 are fixed, whatever number of points the connection has.
		list.add(new BendpointHandle((ConnectionEditPart) getHost(), 2));
		list.add(new BendpointHandle((ConnectionEditPart) getHost(), 3));

		return list;
	}

	private PolylineConnection getConnectionFigure() {
		// The host must be a ConnectorEditPart whose polyline is a ConnectorFigure, because the
		// callers cast to that type.
		return ((ConnectorEditPart) getHost()).getPolyline();
	}
}
