/*
 * Tree edit part that shows one graph element in an outline tree and keeps its item in step with
 * the model. While active it listens to the element and, when the element already has a graph, to
 * that graph's confStatus property. Events for the components and groups properties add or remove
 * child parts; other events repaint the item's label, icon and color. An open request on an
 * ETLComponent runs the EditComponentAction, and the IPropertySource adapter feeds the properties
 * view.
 */
package com.tordarel.gui.graph.edit;

import com.tordarel.gui.actions.EditComponentAction;
import com.tordarel.gui.ComponentLabelProvider;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.propertytoolkit.ElementPropertySource;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Tree edit part for a graph component.
 *
 */
public class ComponentEditPart extends BaseTreeEditPart implements PropertyChangeListener {

    /**
     * One label provider is reused for every refresh; refreshVisuals points it at the current
     * model before reading image and text.
     */
    private final ComponentLabelProvider componentLabel = new ComponentLabelProvider();

    public ComponentEditPart(Object model) {
        super(model);
    }

    @Override
    public Object getAdapter(Class c) {
        if (c == IPropertySource.class) {
            // A new property source wrapping the model is built on each adapter request rather
            // than cached.
            return new ElementPropertySource((ElementBase) getModel());
        }
        return super.getAdapter(c);
    }

    @Override
    public void activate() {
        super.activate();
        ElementBase model = (ElementBase) getModel();
        // Listener registration here is undone in deactivate; the graph listener is added only
        // when the element has a graph at activation time.
        model.addPropertyChangeListener(this);
        if (model.getGraph() != null) {
            model.getGraph().addPropertyChangeListener("confStatus", this);
        }
    }

    @Override
    public void deactivate() {
        ElementBase model = (ElementBase) getModel();
        model.removePropertyChangeListener(this);
        if (model.getGraph() != null) {
            model.getGraph().removePropertyChangeListener("confStatus", this);
        }
        super.deactivate();
    }

    @Override
    protected void createEditPolicies() {
        installEditPolicy(EditPolicy.COMPONENT_ROLE, new ComponentEditPolicy());
        // The drag policy is registered under its own string key, not one of the EditPolicy role
        // constants.
        installEditPolicy("PrimaryDrag Policy", new MoveToParentEditPolicy());
    }

    protected ETLGraph getGraphModel() {
        return (ETLGraph) getModel();
    }

    @Override
    protected List getModelChildren() {
        // No model children are reported, so a refresh builds none; child parts appear only
        // through addChild in propertyChange.
        return Collections.EMPTY_LIST;
    }

    @Override
    public void performRequest(Request req) {
        if (req.getType() == RequestConstants.REQ_OPEN) {
            if (!(getModel() instanceof ETLComponent)) {
                // do nothing if this is other than ETLComponent instance
                return;
            }

            // The action is looked up by id through EditPartUtil and cast; it runs only when
            // enabled.
            EditComponentAction editAction = (EditComponentAction) EditPartUtil.getAction(this,
                    "EditComponentAction");
            if (editAction.isEnabled()) {
                editAction.run();
            }
        } else {
            super.performRequest(req);
        }
    }

    @Override
    public boolean understandsRequest(Request req) {
        if (req.getType() == RequestConstants.REQ_OPEN) {
            // Open is claimed only for ETLComponent models, matching the guard in performRequest.
            return (getModel() instanceof ETLComponent);
        }
        return super.understandsRequest(req);
    }

    @Override
    public void propertyChange(PropertyChangeEvent change) {

        if (change.getPropertyName().equals("components")) {
            // A null old value marks an addition and a null new value a deletion; the deleted
            // element's part is found through the viewer's edit part registry, which is keyed by
            // model.
            if (change.getOldValue() == null) {
                // new component added
                addChild(createChild(change.getNewValue()), -1);
            } else if (change.getNewValue() == null) {
                // a component has been deleted
                ETLComponent comp = (ETLComponent) change.getOldValue();
                removeChild((EditPart) getViewer().getEditPartRegistry().get(comp));
            }
        }

        // This check is separate from the one above, so a components event also falls into the
        // else branch and refreshes the item; only groups events skip the refresh.
        if (change.getPropertyName().equals("groups")) {
            if (change.getOldValue() == null) {
                // new component group added
                addChild(createChild(change.getNewValue()), -1);
            }
        } else {
            refreshVisuals();
        }
    }

    protected void refreshVisuals() {
        Widget w = getWidget();
        if (w instanceof Tree) { // the tree itself has no item to update
            return;
        }
        TreeItem item = (TreeItem) w;

        // Non-component models keep whatever text and image the item already has.
        if (!(getModel() instanceof ETLComponent)) {
            return;
        }

        ETLComponent model = (ETLComponent) getModel();

        componentLabel.setComponent(model);

        Image image = componentLabel.getImage();
        // The icon background is matched to the tree's background; item is null when no widget has
        // been assigned yet.
        if (image != null && item != null) {
            image.setBackground(item.getParent().getBackground());
        }
        setWidgetImage(image);
        setWidgetText(componentLabel.getLabel());

        if (item != null) {
            // Disabled components are greyed out; enabled ones take the tree's own foreground, so
            // a re-enabled item loses the grey.
            if (!model.isEnabled()) {
                item.setForeground(ColorConstants.lightGray);
            } else {
                item.setForeground(item.getParent().getForeground());
            }
        }
    }

}
