package com.tordarel.gui.actions;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.ComponentLayouter;

import java.util.List;

import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editparts.AbstractEditPart;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Action for auto-layouting {@link ETLGraph}.
 */
public class GraphLayoutAction extends SelectionAction{
    
    /**
     * Title of the action.
     */
    public static final TextResource title = GraphEditor.getResources().createText("GraphLayoutAction.Title", "Graph auto-layout");
    
    /**
     * Tooltip text for the action.
     */
    private static final TextResource tooltip = GraphEditor.getResources().createText("GraphLayoutAction.Tooltip", "Graph auto-layout");
    
    /**
     * Command label.
     */
    private static final TextResource commandTitle = GraphEditor.getResources().createText("GraphLayoutAction.CommandTitle", "Graph auto-layout");
    
    /**
     * ID of the action.
     */
    public static final String actionId = "GraphLayout";

    /**
     * Creates a selection action with the specified part.
     *
     * @param part part for the selection
     */
    public GraphLayoutAction(IWorkbenchPart part) {
        super(part);
    }


    @Override
    protected void init() {
        super.init();
        setId(actionId);
        setText(title.toString());
        setToolTipText(tooltip.toString());
    }


    /**
     * The action is enabled when the model of the first selected edit part belongs to a graph.
     *
     * @see org.eclipse.gef.ui.actions.SelectionAction#calculateEnabled()
     */
    @Override
    protected boolean calculateEnabled() {
        // Disabled for an empty selection or when the first selected object is not an edit part
        // whose model is an ElementBase; later selected objects are never checked.
        return getSelectedGraph() != null;
    }
    
    
    @Override
    public void run() {
        CompoundCommand command = new CompoundCommand(commandTitle.toString());
        
        ETLGraph graph = getSelectedGraph();
        
        // The layouter adds its moves to the compound command rather than applying them, so the
        // whole layout becomes one undoable step.
        ComponentLayouter layoutAlgorithm = new ComponentLayouter(graph, command);

        layoutAlgorithm.layout();
        
        // Nothing is executed when the layouter added no commands, so no empty step lands on the
        // command stack.
        if (!command.isEmpty()) {
            execute(command);
        }
    }
    
    
    private ETLGraph getSelectedGraph() {
        List selection = getSelectedObjects();
        if (selection.size() != 0 && selection.get(0) instanceof AbstractEditPart &&
                (((AbstractEditPart) selection.get(0)).getModel() instanceof ElementBase)) {
            
            // Only the first selected edit part decides which graph is laid out.
            return ((ElementBase) ((AbstractEditPart) selection.get(0)).getModel()).getGraph();
        }
        
        return null;
    }
}
