/*
 * Opens the edit dialog of the selected edit part by sending it a GEF open request. Several parts
 * may be selected only when all of them are connectors sharing the same metadata instance, and
 * even then only the first one receives the request.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.ConnectorEditPart;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.GraphMetadata;

import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IWorkbenchPart;

public class OpenAction extends SelectionAction {

	private static final TextResource editTitle = GraphEditor.getResources().createText("OpenAction.Title", "Edit");

	private static final TextResource editTooltip = GraphEditor.getResources().createText("OpenAction.Tooltip", "Opens edit dialog.");

	private static final TextResource editIconPath = GraphEditor.getResources().createText("OpenAction.Icon", "icons/gear.gif");

	private Request openRequest;
	
	
	public OpenAction(IWorkbenchPart part) {
		super(part);
		// The request is built after super(part), which already runs init; init does not use the
		// request.
		openRequest = new Request(org.eclipse.gef.RequestConstants.REQ_OPEN);
	}
	
	@Override
	protected void init() {
		super.init();
		setId("com.tordarel.gui.action.open");
		setText(editTitle.toString());
		setToolTipText(editTooltip.toString());
	}
	
	@Override
	protected boolean calculateEnabled() {
		List selected = getSelectedObjects();
		if (selected.size() == 0) {
			return false;
		}
		if (selected.size() > 1) {
			GraphMetadata metadata = null;
			for (int i = 0; i < selected.size(); i++) {
				Object selectedObject = selected.get(i);
				if (!(selectedObject instanceof ConnectorEditPart)) {
					return false;
				}
				ConnectorEditPart editPart = (ConnectorEditPart) selectedObject;
				GraphMetadata selectionMetadata = ((Connector) editPart.getModel()).getMetadata();

				// Metadata is compared by identity: connectors whose metadata are all null also
				// pass, while one connector with metadata and one without fail.
				if (i == 0) {
					metadata = selectionMetadata;
				} else if (metadata != selectionMetadata) {
					return false;
				}
				// metadata is already set -> we must make sure that all selected
				// connectors have the same metadata
			}
		}

		Object o = selected.get(0);

		if (o instanceof EditPart) {
			EditPart part = (EditPart) o;
			// Whether the first part handles REQ_OPEN decides enablement, and run sends the
			// request to that same part.
			return part.understandsRequest(openRequest);
		}
		return false;
	}
	
	@Override
	public void run() {
		EditPart part = (EditPart) getSelectedObjects().get(0);
		part.performRequest(openRequest);
	}

}
