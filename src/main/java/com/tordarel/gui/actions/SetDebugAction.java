/*
 * Toggles the debug flag on the connectors selected in the graph editor.
 * collectDebuggableConnectors both checks the selection and sets debugState: the state starts as
 * true and turns false as soon as one selected connector already has debug on. calculateEnabled
 * uses this to label the action as enable or disable. run collects again and applies that single
 * state to all selected connectors.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.commands.SetConnectionDebugCommand;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.Note;
import com.tordarel.gui.model.primitive.ExBoolean;
import com.tordarel.gui.utils.IconRegistry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.editparts.AbstractEditPart;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IWorkbenchPart;

public class SetDebugAction extends SelectionAction {
    private static final TextResource enableDebugName = GraphEditor.getResources().createText("SetDebugAction.NameEnableDebug", "Enable debug");
    private static final TextResource disableDebugName = GraphEditor.getResources().createText("SetDebugAction.NameDisableDebug", "Disable debug");
    private static final TextResource debugTooltip = GraphEditor.getResources().createText("SetDebugAction.Tooltip", "Set enabled/disable debug");

    public final static String actionId = "SetDebugAction";
    /**
     * Value the command will set: true unless a selected connector already has debug on. Both
     * calculateEnabled and run reset and recompute it.
     */
    private ExBoolean debugState;

	public SetDebugAction(IWorkbenchPart part) {
		super(part);
	}
	
	@Override
	protected void init() {
		super.init();
		setId(actionId);
        setText(enableDebugName.toString());
        setToolTipText(debugTooltip.toString());
	}
	
	protected boolean calculateEnabled() {
        // Reset is required because collecting can only switch the state to false, never back to
        // true.
        debugState = new ExBoolean(true);

        // Test if every selected model has debug property
        if (collectDebuggableConnectors() == null) return false;
        
        
        // Update actions presentation - icon and text
        setText(debugState.getValue() ? enableDebugName.toString() : disableDebugName.toString());
        // Icon follows the same state as the text: the debug icon when enabling, the disable icon
        // when disabling.
        setImageDescriptor(debugState.getValue() ? IconRegistry.getDescriptor("icons/debug.gif") : IconRegistry.getDescriptor("icons/debug_disable.gif"));
        return true;
	}
	
	/**
	 * Returns null for an empty selection, for any non-edit-part, for any model other than a
	 * connector or a note, and when no connector is selected. Otherwise it returns the connectors
	 * only.
	 */
	private List collectDebuggableConnectors() {
        List selected = getSelectedObjects();
        if (selected.size() == 0) return null;

        List ret = new ArrayList();
        
        for (Iterator it = selected.iterator(); it.hasNext(); ) {
            Object o = it.next();
            if (!(o instanceof AbstractEditPart)) return null;

            AbstractEditPart epart = (AbstractEditPart) o;
            if (epart.getModel() instanceof Connector) {
                Connector connector = (Connector) epart.getModel();
                // Example: two connectors, one with debug on, set debugState to false, so run
                // turns debug off on both.
                if (connector.getDebug().getValue()) debugState = new ExBoolean(false);
                ret.add(connector);
            } else if (epart.getModel() instanceof Note) {
                // notes are allowed in the selection but ignored
            } else return null;
        }
        if (ret.size() == 0) return null;
        
        return ret;
	}

	public void run() {
        // Recomputed from the current selection so the applied state matches what the action text
        // showed.
        debugState = new ExBoolean(true);
        List edges = collectDebuggableConnectors();
        Connector[] edgesArr = (Connector[]) edges.toArray(new Connector[edges.size()]);

		// One command receives all connectors and the one state, so the change is a single undo
		// step.
		execute(new SetConnectionDebugCommand(edgesArr, debugState));        
	}
}
