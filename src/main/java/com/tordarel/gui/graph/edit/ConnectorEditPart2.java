/*
 * Shows an ElementGroup as a folder node in a tree viewer, labelled with the group's name, with
 * its MetaElement children taken from the group's own list. activate subscribes to the graph's
 * "metadata" and "metadataDir" events and to the group's "GroupName" event, and registers the part
 * with KeyListenerRegistry for F2. deactivate undoes each of these, so the two methods must be
 * changed together. propertyChange turns an add event into a new child part that is inserted,
 * revealed and selected, turns a remove event into removal of the registered part, and redraws the
 * label on a rename.
 */
package com.tordarel.gui.graph.edit;

import com.tordarel.gui.ElementFactory;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementGroup;
import com.tordarel.gui.model.MetaElement;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.ui.parts.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class ConnectorEditPart2 extends ContainerEditPart implements PropertyChangeListener {

	/**
	 * Fetched from the workbench's shared images when the class is initialised, so the workbench
	 * must already be running by then.
	 */
	public static final Image FOLDER_ICON = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER);
	
	public ConnectorEditPart2(Object model) {
		super(model);
	}

	@Override
	protected void createEditPolicies() {
		super.createEditPolicies();
		installEditPolicy(EditPolicy.CONTAINER_ROLE, new MetadataDropEditPolicy());
        
		ElementFactory graphFactory = ElementFactory.getInstance();
        // Drag creation uses the metadata factory from the ElementFactory singleton, and the first
        // constructor argument is null.
        installEditPolicy(EditPolicy.PRIMARY_DRAG_ROLE, new ElementCreationPolicy(null, graphFactory.getMetadataFactory()));
	}

	@Override
	public void activate() {
		super.activate();
		((ElementGroup)getModel()).getGraph().addPropertyChangeListener("metadata", this);
		((ElementGroup)getModel()).getGraph().addPropertyChangeListener("metadataDir", this);
		((ElementGroup)getModel()).addPropertyChangeListener("GroupName", this);
		KeyListenerRegistry.getInstance().addKeyListener(this, SWT.F2);
	}

	@Override
	public void deactivate() {
		super.deactivate();
		((ElementGroup)getModel()).getGraph().removePropertyChangeListener("metadata", this);
		((ElementGroup)getModel()).getGraph().removePropertyChangeListener("metadataDir", this);
		((ElementGroup)getModel()).removePropertyChangeListener("GroupName", this);
		KeyListenerRegistry.getInstance().removeListeners(this);
	}
	
    public void propertyChange(PropertyChangeEvent change) {        
    	String propertyName = change.getPropertyName();
        if ("metadataDir".equals(propertyName) || "metadata".equals(propertyName)) {
        	// A null old value marks an addition, and a null new value marks a removal. An event
        	// with both values set is ignored.
        	if (change.getOldValue() == null) {
        		MetaElement child = (MetaElement)change.getNewValue();
	    		// The listener is on the whole graph, so events for elements of other groups
	    		// arrive here too and are dropped by this parent identity check.
	    		if (child.getParent() == getModel()) {	        	
		    		EditPart childPart = createChild(child);
	        		// The insertion index comes from getModelChildren, so the element must already
	        		// be in the group's list. For example, an element at position 2 of that list
	        		// becomes the third tree child.
	        		addChild(childPart, getModelChildren().indexOf(child));
	        		((TreeViewer)getViewer()).reveal(childPart);
	        		((TreeViewer)getViewer()).select(childPart);
	    		}
	    	} else if (change.getNewValue() == null) {
	    		MetaElement child = (MetaElement)change.getOldValue();
	    		if (child.getParent() == getModel()) {
	    			// The existing part is found through the viewer's registry, which is keyed by
	    			// model object.
	    			removeChild((EditPart)getViewer().getEditPartRegistry().get(child));
	    		}
	    	}
        } else if ("GroupName".equals(propertyName)) {
        	// Only the label and icon change on a rename, so the children are not rebuilt.
        	refreshVisuals();
        }
    }
    
    @Override
    public List<MetaElement> getModelChildren() { 
        // The same list supplies the insertion indices in propertyChange, so the tree order
        // follows this list's order.
        return ((ElementGroup)getModel()).getChangeSupport();
    }

    /**
     * Returns the graph
     * 
     * @return The graph value
     */
    @Override
    public ETLGraph getGraph() {
        return ((ElementGroup)getModel()).getGraph();
    }
    
    @Override
    protected void refreshVisuals() {		   		
    	ElementGroup metadataDir = ((ElementGroup)getModel()); 
		// The icon is always the shared folder image, and only the text depends on the group.
		setWidgetImage(FOLDER_ICON);
		setWidgetText(metadataDir.getName());
    }
}
