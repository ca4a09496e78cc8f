/*
 * Shows the graph's dictionary as a tree node whose children are the dictionary entries, with a
 * fixed label and icon. While active it listens to the graph's dictionary property and inserts or
 * removes child edit parts as entries are added or removed, so the tree tracks the model without a
 * full refresh. Double-clicking the node runs the edit-dictionary action when that action is
 * enabled.
 */
package com.tordarel.gui.graph.edit;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.actions.EditDictionaryAction;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphDictEntry;
import com.tordarel.gui.model.TreeGroup;
import com.tordarel.gui.utils.IconRegistry;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.swt.graphics.Image;

/**
 * A tree edit part for the dictionary tree group.
 */
public class DictionaryGroupEditPart extends ContainerEditPart implements PropertyChangeListener {
        
    /**
     * A resource key paired with a default icon path, resolved once for all instances.
     */
    private static final TextResource iconResource = GraphEditor.getResources().createText("DictionaryTreeGroupEditPart.Icon", "icons/dictionary-group-16.png");
    
    private static final Image icon = IconRegistry.getImage(iconResource.toString());
    
    /**
     * Constructs an instance of this class with the specified model object.
     * @param model an instance of TreeGroup
     */
    public DictionaryGroupEditPart(Object model) {
        super(model);
    }
    
    @Override
    protected void createEditPolicies() {
        super.createEditPolicies();
        // Registered under the role key "ContainerEditPolicy", so adding children to this node is
        // handled by AddChildrenEditPolicy.
        installEditPolicy("ContainerEditPolicy", new AddChildrenEditPolicy());
    }
    
    @Override
    public void activate() {
        super.activate();
        
        ETLGraph graph = ((TreeGroup) getModel()).getGraph();
        // Registration follows super.activate and removal follows super.deactivate; the listener
        // lives exactly as long as the part is active, and missing the removal would keep the
        // graph notifying a discarded tree part.
        graph.addPropertyChangeListener("dictionary", this);
    }

    @Override
    public void deactivate() {
        super.deactivate();

        ETLGraph graph = ((TreeGroup) getModel()).getGraph();
        graph.removePropertyChangeListener("dictionary", this);
    }

    public void propertyChange(PropertyChangeEvent change) {
        if ("dictionary".equals(change.getPropertyName())) {
            // A null old value marks an added entry; the new child is inserted at that entry's
            // position in the graph's dictionary list, so tree order matches model order.
            if (change.getOldValue() == null) {
                ETLGraph graph = ((TreeGroup) getModel()).getGraph();
                addChild(createChild(change.getNewValue()), graph.getDictionary().indexOf(change.getNewValue()));
            }
            else if (change.getNewValue() == null) {
                GraphDictEntry entry = (GraphDictEntry) change.getOldValue();
                // For a removed entry the child edit part is found through the viewer's registry
                // keyed by model object; if no part was ever made for it, nothing happens.
                Object child = getViewer().getEditPartRegistry().get(entry);
                if (child != null) {
                    removeChild((EditPart) child);
                }
            }
        }
    }
        
    /**
     * Returns a List of dictionary entries.
     * @see ContainerEditPart#getModelChildren() 
     */
    @Override
    public List<GraphDictEntry> getModelChildren() {
        ETLGraph graph = ((TreeGroup) getModel()).getGraph();
        return graph.getDictionary();
    }

    @Override
    public void performRequest(Request req) {
        if (req.getType() == RequestConstants.REQ_OPEN) {
            EditDictionaryAction editAction = (EditDictionaryAction) EditPartUtil.getAction(this, "EditDictionaryAction");
            // The action is looked up by its id each time and only run when enabled, so
            // double-clicking a node whose action is disabled does nothing.
            if (editAction.isEnabled()) {
                editAction.run();
            }
        }
        else {
            super.performRequest(req);
        }
    }
    
    @Override
    public boolean understandsRequest(Request req) {
        if (req.getType() == RequestConstants.REQ_OPEN) {
            // Claiming open requests is what lets the viewer pass a double-click to
            // performRequest.
            return true;
        }
        return super.understandsRequest(req);
    }
    
    @Override
    protected void refreshVisuals() {
        setWidgetImage(icon);
        // The label is the fixed text "Dictionary", replacing the TreeGroup label that the base
        // class would show.
        setWidgetText("Dictionary");
    }
    
}
