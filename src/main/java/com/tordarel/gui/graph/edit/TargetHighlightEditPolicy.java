package com.tordarel.gui.graph.edit;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.editpolicies.GraphicalEditPolicy;
import org.eclipse.swt.graphics.Color;

/**
 * EditPolicy that highlights the host figure while a create or add request
 * targets it.
 */
public class TargetHighlightEditPolicy extends GraphicalEditPolicy {
	/**
	 * Non-null only while highlighted; it guards against saving the highlight color as the
	 * original.
	 */
	private Color originalColor;

	/**
	 * Shared by all instances and never disposed here.
	 */
	private static Color HIGHLIGHT_COLOR = new Color(null, 200, 200, 240);

	/**
	 * @see org.eclipse.gef.EditPolicy#eraseTargetFeedback(Request)
	 */
	public void eraseTargetFeedback(Request request) {
		if (originalColor != null) {
			setBackground(originalColor);
			originalColor = null;
		}
	}

	/**
	 * Returns the background Color of the host's figure.
	 * 
	 * @return The background color of the figure
	 */
	private Color getOriginalBackground() {
		return getContainerFigure().getBackgroundColor();
	}

	/**
	 * Returns the {@link IFigure} of the host.
	 * 
	 * @return The host figure
	 */
	private IFigure getContainerFigure() {
		return ((GraphicalEditPart) getHost()).getFigure();
	}

	/**
	 * @see org.eclipse.gef.EditPolicy#getTargetEditPart(Request)
	 */
	public EditPart getTargetEditPart(Request request) {
		// Claims the host only for selection hover, so this policy never becomes the target of
		// other requests.
		return request.getType().equals(RequestConstants.REQ_SELECTION_HOVER) ? getHost() : null;
	}

	/**
	 * Sets the background Color of the host's figure.
	 * 
	 * @param c
	 *            The new Color
	 */
	private void setBackground(Color c) {
		getContainerFigure().setBackgroundColor(c);
	}

	/**
	 * Remembers the current background and switches to the highlight color,
	 * unless the host is already highlighted.
	 */
	protected void highlightTarget() {
		// Repeated feedback calls keep the first saved background, so erasing restores the real
		// original.
		if (originalColor == null) {
			originalColor = getOriginalBackground();
			setBackground(HIGHLIGHT_COLOR);
		}
	}

	/**
	 * @see org.eclipse.gef.EditPolicy#showTargetFeedback(Request)
	 */
	public void showTargetFeedback(Request request) {
		if (request.getType().equals(RequestConstants.REQ_CREATE) || request.getType().equals(RequestConstants.REQ_ADD))
			highlightTarget();
	}
}
