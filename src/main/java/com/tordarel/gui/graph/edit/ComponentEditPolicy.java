package com.tordarel.gui.graph.edit;

import com.tordarel.gui.commands.DeleteCommand;
import com.tordarel.gui.commands.DeleteElementCommand;
import com.tordarel.gui.graph.figures.ComponentFigure;
import com.tordarel.gui.model.ETLComponent;

import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.NonResizableEditPolicy;

/**
 * Policy of an element on the canvas. Installed by the layout as the primary drag policy it shows
 * the selection (a ComponentFigure is marked selected) and moves the element; installed in the
 * component role it only answers delete requests (a component is deleted with its guides, other
 * elements get a DeleteElementCommand the delete action fills in).
 */
public class ComponentEditPolicy extends NonResizableEditPolicy {

	/**
	 * One class, two roles: the behaviour below depends on which role this instance is installed
	 * in.
	 */
	private boolean isPrimaryDrag() {
		return getHost().getEditPolicy(EditPolicy.PRIMARY_DRAG_ROLE) == this;
	}

	@Override
	public void activate() {
		// Only the primary drag instance is activated. The component-role instance stays inactive.
		if (isPrimaryDrag()) super.activate();
	}

	@Override
	public void deactivate() {
		if (isPrimaryDrag()) super.deactivate();
	}

	@Override
	public Command getCommand(Request request) {
		if (isPrimaryDrag()) return super.getCommand(request);
		// In the component role, only delete requests get a command. Every other request gets
		// null.
		if (!RequestConstants.REQ_DELETE.equals(request.getType())) return null;
		if (getHost().getModel() instanceof ETLComponent) {
			ETLComponent component = (ETLComponent) getHost().getModel();
			DeleteCommand command = new DeleteCommand();
			command.setComponent(component);
			// The graph is taken from the component being deleted.
			command.setGraph(component.getGraph());
			return command;
		}
		// Returned empty; the delete action fills it in.
		return new DeleteElementCommand();
	}

	@Override
	public void showSourceFeedback(Request request) {
		if (isPrimaryDrag()) super.showSourceFeedback(request);
	}

	@Override
	public void eraseSourceFeedback(Request request) {
		if (isPrimaryDrag()) super.eraseSourceFeedback(request);
	}

	@Override
	protected void showSelection() {
		super.showSelection();
		// Marks the figure after the standard selection is shown, and only for ComponentFigures.
		setFigureSelected(true);
	}

	@Override
	protected void hideSelection() {
		super.hideSelection();
		setFigureSelected(false);
	}

	private void setFigureSelected(boolean selected) {
		if (((GraphicalEditPart) getHost()).getFigure() instanceof ComponentFigure) {
			((ComponentFigure) ((GraphicalEditPart) getHost()).getFigure()).setSelected(selected);
		}
	}
}
