/*
 * Shows a lookup table as a tree item in the graph outline. refreshVisuals picks an icon by
 * whether the model is an ExternalLookupTable, sets the label from a name property plus the id,
 * then later swaps in a lock-decorated icon delivered through a callback. An open request stores
 * this part in ContainerEditPart.clickedTreeEditPart and then runs the edit lookup table action.
 * Property views get an ElementPropertySource wrapping the model, and the item never has child
 * items.
 */
package com.tordarel.gui.graph.edit;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.actions.EditLookupTableAction;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.AbstractLookupTable;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.ExternalLookupTable;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.propertytoolkit.ElementPropertySource;
import com.tordarel.gui.utils.LockIconDecorator;
import com.tordarel.gui.utils.IconRegistry;

import java.util.Collections;
import java.util.List;

import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.views.properties.IPropertySource;

public class LookupTableEditPart extends BaseTreeEditPart {

    private static final TextResource iconText = GraphEditor.getResources().createText(
            "LookupTableTreeEditPart.Icon", "icons/lookup-16.png");
    private static final TextResource externalIconText = GraphEditor.getResources().createText(
            "LookupTableTreeEditPart.Icon", "icons/lookup-external-16.png");

    /**
     * Both images are looked up once, when the class loads, and every instance shares them.
     */
    private static final Image icon = IconRegistry.getImage(iconText.toString());
    private static final Image externalIcon = IconRegistry.getImage(externalIconText.toString());

    public LookupTableEditPart(Object model) {
        super(model);
    }
    
    @Override
    public Object getAdapter(Class c) {
        if (c == IPropertySource.class) {
            return new ElementPropertySource((ElementBase) getModel());
        }
        return super.getAdapter(c);
    }    
    
    @Override
    protected void createEditPolicies() {
        installEditPolicy("ComponentEditPolicy", new GraphComponentEditPolicy());
    }

    protected List getModelChildren() {
        // Lookup tables have no child tree items, so the list is always empty.
        return Collections.EMPTY_LIST;
    }

    @Override
    public void performRequest(Request req) {
        if (req.getType() == RequestConstants.REQ_OPEN) {
            EditLookupTableAction editAction = (EditLookupTableAction) EditPartUtil.getAction(this,
                    "EditLookupTableAction");
            if (editAction.isEnabled()) {
                // The part is stored before run() so that it is already in place while the action
                // executes; if the action is disabled, nothing is stored and nothing runs.
                ContainerEditPart.clickedTreeEditPart = this;
                editAction.run();
            }
        } else {
            super.performRequest(req);
        }
    }

    @Override
    public boolean understandsRequest(Request req) {
        // Claiming REQ_OPEN here lets an open request reach performRequest instead of being
        // rejected.
        if (req.getType() == RequestConstants.REQ_OPEN) {
            return true;
        }
        return super.understandsRequest(req);
    }

    protected void refreshVisuals() {
        TreeItem item = (TreeItem) getWidget();
        LookupTable lookup = (LookupTable) getModel();
        Image image = selectIcon();
        // The image's background is set to the tree's background colour before the image is shown.
        if (image != null) {
            image.setBackground(item.getParent().getBackground());
        }
        setWidgetImage(image);
        setWidgetText(getDisplayText());
        if (image != null) {
            // The decorated icon arrives later through the callback, so the undecorated icon is
            // shown first.
            LockIconDecorator.decorateIconAsync(lookup, lookup instanceof ExternalLookupTable, image,
                    new LockIconDecorator.ImageCallback() {

                        @Override
                        public void onImage(final Image image) {
                            Widget widget = getWidget();
                            // By the time the callback fires, the tree item may already be
                            // disposed, and writing an image to a disposed widget would fail.
                            if (widget != null && !widget.isDisposed()) {
                                setWidgetImage(image);
                            }
                        }
                    });
        }
    }

    private Image selectIcon() {
        LookupTable lookup = (LookupTable) getModel();
        return lookup instanceof ExternalLookupTable ? externalIcon : icon;
    }

    private String getDisplayText() {
        LookupTable lookup = (LookupTable) getModel();
        // The AbstractLookupTable check comes first, so a table that matches both types is
        // labelled by NAME_PROPERTY; a table named "rates" with id 3 shows "rates (id:3)". A table
        // that matches neither type falls back to toString().
        if (lookup instanceof AbstractLookupTable) {
            return ((ExString) lookup.getPropertyValue(AbstractLookupTable.NAME_PROPERTY)).toString() + " (id:"
                    + lookup.getId() + ")";
        } else if (lookup instanceof ExternalLookupTable) {
            return ((ExString) lookup
                    .getPropertyValue(ExternalLookupTable.EXTERNAL_NAME_PROPERTY)).toString()
                    + " (id:" + lookup.getId() + ")";
        } else {
            return lookup.toString();
        }
    }

    public LookupTable getLookupTable() {
        return (LookupTable)getModel();
    }
}
