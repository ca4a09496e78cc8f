/*
 * Turns the selected external parameter files back into internal graph parameters. For each
 * selected external group, run asks its edit part for a delete command and then, per child
 * parameter, an add command for an internal copy. Everything is gathered into one compound command
 * and executed once. Deletes and adds therefore apply in order and undo as a single step.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.commands.DeleteExternGraphParamtersCommand;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.GraphParameterExternTreeGroupEditPart;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphParameter;
import com.tordarel.gui.model.TreeGroup;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.IconRegistry;

import java.util.List;
import java.util.Properties;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Action which removes the selected external parameter files from the graph
 * and adds their parameters to the graph as internal parameters.
 * It is enabled only when external graph parameter groups are selected.
 */
public class InternalizeGraphParametersAction extends SelectionAction {
	
	/** Action's identifier */
	public final static String internalizeActionId = "InternalizeGraphParametersActionId";
	
	/** Action's label */
	public final static String internalizeLabel = "Internalize parameters";
	
	/** Action's tooltip text */
	public final static String internalizeTooltip = "Internalize parameters from external file.";
	
	/** Icon of the action */
    public static final String iconPath = "icons/parameter-16.png"; //$NON-NLS-1$
    
    private static final TextResource errorTitleText = GraphEditor.getResources().createText
        ("InternalizeGraphParametersAction.ErrorTitle", "Loading error");
    private static final TextResource loadErrorMessage = GraphEditor.getResources().createText
        ("InternalizeGraphParametersAction.ErrorTitle", "The file could not be loaded.");
    private static final TextResource commandTitleText = GraphEditor.getResources().createText
        ("InternalizeGraphParametersAction.CommandTitle", "Internalize parameters");

    private static final Integer nullInteger = null;
    
    /**
     * Creates the action.
	 * 
	 * @param part Part which the action belongs to
     */
    public InternalizeGraphParametersAction(IWorkbenchPart part) {
        super(part);
		setId(internalizeActionId);
		setText(internalizeLabel);
        setToolTipText(internalizeTooltip);
        setImageDescriptor(IconRegistry.getDescriptor(iconPath));
        setDisabledImageDescriptor(IconRegistry.getDescriptor(iconPath));
    }
    
    /**
     * Enabled only if the selection is non-empty and every item is an external parameter group;
     * mixing in anything else disables it.
     */
    @Override
    protected boolean calculateEnabled() {
        final List selected= getSelectedObjects();
        if (selected.isEmpty()) {
            return false;
        }
        for (Object o : selected) {
            if (!(o instanceof GraphParameterExternTreeGroupEditPart)) {
                return false;
            }
        }
        return true;
    }
    
    @Override
    public void run() {
        final List selected = getSelectedObjects();
        ETLGraph graph = null; 
        // These requests are reused for every group and child. Only the command each edit part
        // returns for them matters.
        GroupRequest deleteReq = new GroupRequest(RequestConstants.REQ_DELETE);
        GroupRequest addReq = new GroupRequest(RequestConstants.REQ_ADD);
        CompoundCommand compCmd = new CompoundCommand(commandTitleText.toString());
        Command delCmd;
        Command addCmd;
        for (Object o : selected) {
        	graph = ((TreeGroup) ((GraphParameterExternTreeGroupEditPart) o).getModel()).getGraph();
        	delCmd = ((GraphParameterExternTreeGroupEditPart) o).getCommand(deleteReq);
        	// A delete command of this type needs the graph and the group's value before it can
        	// remove the external file link; other command types are added as returned.
        	if (delCmd instanceof DeleteExternGraphParamtersCommand) {
            	((DeleteExternGraphParamtersCommand) delCmd).setElement(((TreeGroup) ((GraphParameterExternTreeGroupEditPart) o).getModel()).getGraph(), ((TreeGroup) ((GraphParameterExternTreeGroupEditPart) o).getModel()).getValue());
        	}
            compCmd.add(delCmd);
	        for (Object ep: ((GraphParameterExternTreeGroupEditPart) o).getChildren()) {
	        	if (ep instanceof EditPart) {
		        	GraphParameter p = ((GraphParameter) ((EditPart) ep).getModel());
		        	// The edit part must return an AddElementCommand for an add request, since the
		        	// result is cast and configured as one.
		        	addCmd = ((GraphParameterExternTreeGroupEditPart) o).getCommand(addReq);
		        	((AddElementCommand) addCmd).setGraph(graph);
		        	// Only the id, name and value are copied from the external parameter; its id is
		        	// free again, as the delete added above runs first.
		        	Properties extProperty = p.getPropertiesAsProperties();
		            ((AddElementCommand) addCmd).setElement(new GraphParameter(p.getId(),new ExString(extProperty.getProperty(GraphParameter.NAME_PROPERTY)),
		            		new ExString(extProperty.getProperty(GraphParameter.VALUE_PROPERTY))));
		            compCmd.add(addCmd);
	        	}
	        }	
        }
        // The label is set again, to the action label, just before execution, replacing the title
        // given at construction.
        compCmd.setLabel(internalizeLabel);
        execute(compCmd);
    }
}
