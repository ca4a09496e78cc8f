/*
 * Base for tree edit parts that swaps the default drag tracker for TreeSelectionTracker, so clicks
 * follow its modifier-key selection rules.
 */
package com.tordarel.gui.graph.edit;

import org.eclipse.gef.DragTracker;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractTreeEditPart;

public abstract class BaseTreeEditPart extends AbstractTreeEditPart {

    public BaseTreeEditPart(Object model) {
        super(model);
    }

    public DragTracker getDragTracker(Request req) {
        return new TreeSelectionTracker(this);
    }

}
