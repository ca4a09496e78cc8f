/*
 * Shows one graph sequence as a leaf in the tree viewer, with text and image from a
 * SequenceLabelProvider and properties from an ElementPropertySource. Open (double-click) requests
 * run the EditSequenceAction when it is enabled, and add or delete requests go through
 * GraphComponentEditPolicy.
 */
package com.tordarel.gui.graph.edit;

import com.tordarel.gui.actions.EditSequenceAction;
import com.tordarel.gui.SequenceLabelProvider;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.GraphSequence;
import com.tordarel.gui.propertytoolkit.ElementPropertySource;
import com.tordarel.gui.utils.LockIconDecorator;

import java.util.Collections;
import java.util.List;

import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.views.properties.IPropertySource;

public class SequenceTreeEditPart extends BaseTreeEditPart {

	final SequenceLabelProvider labeler = new SequenceLabelProvider();

	public SequenceTreeEditPart(Object model) {
		super(model);
	}

	/**
	 * Use ElementPropertySource to show properties of the sequence in Properties view.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public Object getAdapter(Class c) {
		if (c == IPropertySource.class) {
			return new ElementPropertySource((ElementBase) getModel());
		} else {
			return super.getAdapter(c);
		}
	}

	@Override
	protected void createEditPolicies() {
		installEditPolicy(EditPolicy.COMPONENT_ROLE, new GraphComponentEditPolicy());
	}

	protected List getModelChildren() {
		return Collections.EMPTY_LIST;
	}

	@Override
	public void performRequest(Request req) {
		if (req.getType() == RequestConstants.REQ_OPEN) {
			EditSequenceAction editAction = (EditSequenceAction) EditPartUtil.getAction(this, "EditSequenceAction");
			if (editAction.isEnabled()) {
				// the action works on the clicked tree edit part
    			ContainerEditPart.clickedTreeEditPart = this;
    			editAction.run();
			}
		} else {
			super.performRequest(req);
		}
	}

	@Override
	public boolean understandsRequest(Request req) {
		if (req.getType() == RequestConstants.REQ_OPEN)
			return true;
		else
			return super.understandsRequest(req);
	}

	protected void refreshVisuals() {
		final GraphSequence seq = (GraphSequence) getModel();
		// refreshVisuals relies on the widget already existing whenever the label provider returns
		// an image, since item is dereferenced without a check.
		TreeItem item = (TreeItem) getWidget();

		labeler.setSequence(seq);
		Image image = labeler.getImage();
		if (image!= null) {
			image.setBackground(item.getParent().getBackground());
		}
		setWidgetImage(image);
		setWidgetText(labeler.getLabel());
		// The lock decoration, based on whether the sequence is external, arrives later through a
		// callback. The callback checks the widget again because the tree item may be disposed
		// before the decorated image is ready, and it then replaces the plain image set just
		// above.
		if(image != null) {
			LockIconDecorator.decorateIconAsync(seq, seq.isExternal(), image, new LockIconDecorator.ImageCallback(){
				public void onImage(Image i){
					Widget w = getWidget();
					if(w!=null && !w.isDisposed()) {
						setWidgetImage(i);
					}
				}});
		}
	}
}
