/*
 * Check-box actions that set the routing mode of selected connectors to automatic (Manhattan) or
 * manual. Three instances come from the factory methods, each with its own id; the automatic and
 * manual ones carry a fixed router value, while the toggle instance picks its value at run time
 * from the first selected connector. Enablement and run share one selection rule: connectors, with
 * notes skipped, and at least one connector. The change is applied as a single
 * PropertyChangeCommand over all selected connectors.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.commands.PropertyChangeCommand;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.descriptors.EdgeDescriptor;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.model.primitive.ExType;

import java.util.List;

import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IWorkbenchPart;

public class EdgeRouterAction extends SelectionAction {

    private static final TextResource manhattanText = GraphEditor.getResources().createText("SetEdgeRouterAction.Manhattan", "Automatic");
    private static final TextResource manualText = GraphEditor.getResources().createText("SetEdgeRouterAction.Manual", "Manual");
    private static final TextResource toggleText = GraphEditor.getResources().createText("SetEdgeRouterAction.Toggle", "Edge Autorouting");

    /**
     * The router descriptor's property name is both the property the command changes and the
     * prefix of each action id, e.g. prefix followed by "Manual" for the manual action.
     */
    private static final String routerPrefix = EdgeDescriptor.guiRouter.getName();
    private static final String manhattanRouter = "Manhattan";
    private static final String manualRouter = "Manual";
    private static final String toggleRouter = "toggle";

    public static final String manhattanId = routerPrefix + manhattanRouter;
    public static final String manualId = routerPrefix + manualRouter;
    public static final String toggleId = routerPrefix + toggleRouter;

    private ExType routerValue;

    /**
     * Private so that instances are built only through the factory methods, which add the text and
     * id.
     */
    private EdgeRouterAction(IWorkbenchPart part, ExType value) {
        super(part, AS_CHECK_BOX);
        routerValue = value;
    }

    public static EdgeRouterAction createManhattanAction(IWorkbenchPart part) {
        EdgeRouterAction result = new EdgeRouterAction(part, new ExString(manhattanRouter));
        result.setText(manhattanText.toString());
        result.setId(manhattanId);
        
        return result;
    }

    public static EdgeRouterAction createManualAction(IWorkbenchPart part) {
        EdgeRouterAction result = new EdgeRouterAction(part, new ExString(manualRouter));
        result.setText(manualText.toString());
        result.setId(manualId);
        
        return result;
    }

    public static EdgeRouterAction createToggleAction(IWorkbenchPart part) {
        EdgeRouterAction result = new EdgeRouterAction(part, new ExString(toggleRouter));
        result.setText(toggleText.toString());
        result.setId(toggleId);

        return result;
    }

    @Override
    public void run() {
        List<Connector> selectedConnectors = getSelectedConnectors();
        
        if (getId() == toggleId) { // get the other router than the first connector has
            // Example: if the first connector uses "Manhattan", every selected connector gets
            // "Manual"; any other value gives "Manhattan". The routers of later connectors are not
            // consulted.
            routerValue = new ExString(selectedConnectors.get(0).getRouter().equals(manhattanRouter) ? manualRouter : manhattanRouter);
        }
        
        execute(new PropertyChangeCommand(selectedConnectors.toArray(new Connector[selectedConnectors.size()]), routerPrefix, routerValue));
    }

    @Override
    protected boolean calculateEnabled() {
        // The helper yields null when the selection is empty, has no connector, or contains
        // anything other than connectors and notes.
        return getSelectedConnectors() != null;
    }

    private List<Connector> getSelectedConnectors() {
        return ConnectorSelections.getConnectorsSkippingNotes(getSelectedObjects());
    }
    
    /**
     * Refresh the check status based on the status of first connector in given selection
     */
    public void refreshChecked() {
        List<Connector> selectedConnectors = getSelectedConnectors();
        // Checked means the first selected connector uses Manhattan routing. The helper returns
        // null outside the enabled states, so this should be called only while the action is
        // enabled.
        boolean checked = selectedConnectors.get(0).getRouter().equals(manhattanRouter);
        setChecked(checked);
    }

}
