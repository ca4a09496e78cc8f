/*
 * Tree edit part for one dictionary entry. It is a leaf with no model children, and its label and
 * image come from a label provider that is pointed at the entry on each refresh. An open request
 * runs the editor's EditDictionaryAction when that action is enabled. The part also offers the
 * entry as a property source and installs the graph component edit policy.
 */
package com.tordarel.gui.graph.edit;

import com.tordarel.gui.DictionaryTreeLabelProvider;
import com.tordarel.gui.actions.EditDictionaryAction;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.GraphDictEntry;
import com.tordarel.gui.propertytoolkit.ElementPropertySource;

import java.util.Collections;
import java.util.List;

import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.views.properties.IPropertySource;

public class DictionaryEntryTreeEditPart extends BaseTreeEditPart {

	/**
	 * One provider per edit part. setDictionary is called before the image and label are read, so
	 * both reflect the current model.
	 */
	final DictionaryTreeLabelProvider labelProvider = new DictionaryTreeLabelProvider();
	
	public DictionaryEntryTreeEditPart(Object model) {
		super(model);
	}

	@Override
	public Object getAdapter(Class c) {
		if (c == IPropertySource.class)
			return new ElementPropertySource((ElementBase) getModel());
		else
			return super.getAdapter(c);
	}

	@Override
	protected void createEditPolicies() {
		installEditPolicy(EditPolicy.COMPONENT_ROLE, new GraphComponentEditPolicy());
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected List getModelChildren() {
		return Collections.EMPTY_LIST;
	}


	@Override
	public void performRequest(Request req) {
		if (req.getType() == RequestConstants.REQ_OPEN) {
			EditDictionaryAction editAction = (EditDictionaryAction)
					EditPartUtil.getAction(this, "EditDictionaryAction");
			if (editAction.isEnabled()) {
				// Records this part in the shared static field just before the action runs;
				// nothing is recorded when the action is disabled.
				ContainerEditPart.clickedTreeEditPart = this;
				editAction.run();
			}
		}
		else
			super.performRequest(req);
	}

	@Override
	public boolean understandsRequest(Request req) {
		// Open requests are accepted here to match performRequest; every other request type is
		// judged by the superclass.
		if (req.getType() == RequestConstants.REQ_OPEN) 
			return true;
		else
			return super.understandsRequest(req);
	}
	

	protected void refreshVisuals() {
		GraphDictEntry entry = (GraphDictEntry)getModel();
		TreeItem item = (TreeItem)getWidget();
		labelProvider.setDictionary(entry);
		Image image = labelProvider.getImage();
		// The background is set only when the provider returned an image; a null image is passed
		// to setWidgetImage unchanged.
		if (image != null)
			image.setBackground(item.getParent().getBackground());
		setWidgetImage(image);
		setWidgetText(labelProvider.getLabel());
	}
}
