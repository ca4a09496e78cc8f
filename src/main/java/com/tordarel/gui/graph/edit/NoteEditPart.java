/*
 * Draws a note on the graph canvas as a FoldableFigure and keeps it in sync with the note model.
 * refreshVisuals copies every displayed note property onto the figure and sets its bounds in the
 * parent. propertyChange calls refreshVisuals for the note-specific properties. A direct-edit
 * request opens a NoteDirectEditManager on either the title label or the content page, depending
 * on where the click landed. An open request always edits the body text.
 */
package com.tordarel.gui.graph.edit;

import org.eclipse.gef.tools.DragEditPartsTracker;
import com.tordarel.gui.graph.figures.FoldableFigure;
import com.tordarel.gui.model.Note;

import java.beans.PropertyChangeEvent;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.draw2d.text.FlowPage;
import org.eclipse.gef.AccessibleEditPart;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.swt.accessibility.AccessibleEvent;

public class NoteEditPart extends BaseElementEditPart {

	/**
	 * Names which part of the note an in-place edit changes, and is passed on as the direct-edit
	 * feature.
	 */
	public enum EditTarget {
		TEXT, LABEL;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public DragTracker getDragTracker(Request request) {
		return new DragEditPartsTracker(this);
	}

	@Override
	protected void createEditPolicies() {
		super.createEditPolicies();
		// Installing null in this role clears any graphical node policy the superclass set up.
		installEditPolicy(EditPolicy.GRAPHICAL_NODE_ROLE, null);
		installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new NoteDirectEditPolicy());
		installEditPolicy(EditPolicy.COMPONENT_ROLE, new NoteComponentEditPolicy());
	}

	@Override
	protected AccessibleEditPart createAccessibleEditPart() {
		return new AbstractGraphicalEditPart.AccessibleGraphicalEditPart() {
			public void getName(AccessibleEvent e) {
				e.result = getModel().toString();
			}
		};
	}

	protected IFigure createFigure() {
		final Note note = getNote();
		// A part without a note model gets no figure.
		if (note == null)
			return null;

		return new FoldableFigure();
	}

	private Note getNote() {
		return (Note) getModel();
	}

	protected void refreshVisuals() {
		final FoldableFigure figure = (FoldableFigure) getFigure();
		final Note note = getNote();

		figure.setContentText(note.getText().toString());
		figure.setTitle(note.getTitle().toString());
		figure.setContentFontSize(note.getTextFontSize().getValue());
		figure.setHorizontalAlignment(note.getAlignment().getValue());
		figure.setBackgroundColor(note.getBackgroundColor());
		figure.setContentColor(note.getTextColor());
		figure.setTitleColor(note.getTitleColor());
		figure.setTitleFontSize(note.getTitleFontSize().getValue());
		figure.setFolded(note.isFolded().getValue());
		figure.setEnabled(note.isEnabled());
		// Bounds come directly from the note's location and size and are given to the parent as
		// this part's layout constraint, then the figure is repainted.
		Point loc = note.getLocation();
		Dimension size = note.getSize();
		// change bounds
		Rectangle r = new org.eclipse.draw2d.geometry.Rectangle(loc, size);
		((GraphicalEditPart) getParent()).setLayoutConstraint(this, getFigure(), r);
		getFigure().repaint();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// A null event is handled as a full refresh instead of being dispatched by property name.
		if (evt == null) {
			refreshVisuals();
			return;
		}
		final String prop = evt.getPropertyName();
		// Every listed note property is redrawn through the full refreshVisuals; any other
		// property goes to the superclass.
		if (prop.equals(Note.LOCATION_PROPERTY) || prop.equals(Note.SIZE_PROPERTY) 
				|| prop.equals(Note.TEXT_PROPERTY) || prop.equals(Note.TEXT_FONT_SIZE_PROPERTY) 
				|| prop.equals(Note.ALIGNMENT_PROPERTY) || prop.equals(Note.BACKGROUND_COLOR_PROPERTY) 
				|| prop.equals(Note.TEXT_COLOR_PROPERTY) || prop.equals(Note.TITLE_FONT_SIZE_PROPERTY)
				|| prop.equals(Note.TITLE_COLOR_PROPERTY) || prop.equals(Note.FOLDED_PROPERTY) 
				|| prop.equals(Note.ENABLED_PROPERTY) || prop.equals(Note.TITLE_PROPERTY)) {
			refreshVisuals();
		} else {
			super.propertyChange(evt);
		}
	}

	@Override
	public boolean understandsRequest(Request request) {
		if (request.getType() == REQ_OPEN)
			return true;
		else
			return super.understandsRequest(request);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void performRequest(Request request) {
		if (request.getType() == RequestConstants.REQ_DIRECT_EDIT) {
			if (request instanceof DirectEditRequest) {
				DirectEditRequest directEditRequest = (DirectEditRequest) request;

				// A copy is passed because findFigureAt translates the point in place, which would
				// otherwise alter the request's own location.
				Figure targetFigure = findFigureAt(directEditRequest.getLocation().getCopy());
				EditTarget targetType;
				targetType = null;
				if (targetFigure instanceof Label) {
					targetType = EditTarget.LABEL;
				}
				if (targetFigure instanceof org.eclipse.draw2d.text.FlowPage) {
					// Clicking the body of a folded note opens no editor.
					if (getNote().isFolded().getValue())
						return;
					targetType = EditTarget.TEXT;
				}
				showDirectEditor(targetFigure, targetType);
				// The feature is recorded on the request only after the editor has been shown.
				directEditRequest.setDirectEditFeature(targetType);
			} else {
				// Direct-edit requests that carry no location edit the body text.
				showDirectEditor(getTextFlowFigure(), EditTarget.TEXT);
			}
		} else if (request.getType() == RequestConstants.REQ_OPEN) {
			showDirectEditor(getTextFlowFigure(), EditTarget.TEXT);
		}
	}

	private void showDirectEditor(Figure figure, EditTarget target) {
		// Each call builds a new manager, located over the given figure.
		new NoteDirectEditManager(this, new FigureCellEditorLocator(figure), target).show();
	}

	private Figure findFigureAt(Point requestLoc) {
		FoldableFigure figure = (FoldableFigure) getFigure();
		Label titleLabel = figure.getTitleLabel();
		// The point is made relative to the title label. Example: with the label at y 0 and height
		// 20, a click at y 12 edits the title, and one at y 30 falls through to the content page.
		titleLabel.translateToRelative(requestLoc);
		if (requestLoc.y < titleLabel.getLocation().y + titleLabel.getBounds().height)
			return titleLabel;

		FlowPage textFlow = figure.getContentPage();

		return textFlow;
	}

	private Figure getTextFlowFigure() {
		FoldableFigure figure = (FoldableFigure) getFigure();
		return figure.getContentPage();
	}

}
