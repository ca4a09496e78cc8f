/*
 * Lets the user edit the parameter set behind a selected graph parameter or external parameter
 * group, then replaces the graph's parameters with the edited ones through a single compound
 * command. run finds the selected model and its graph, loads either the internal parameters or
 * those of one external file as annotated properties, and shows them in a lockable properties
 * dialog. For an external file the edited properties are serialized in memory and written back
 * through a workspace operation, and when the target is a workspace resource run ends after that
 * save. Otherwise it builds a delete command for each current parameter and an add command for
 * each edited key, keeping the old id when a key already existed. The fields graphParameters and
 * editedProperties carry state between the steps of one run.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.project.ProjectDirs;
import com.tordarel.commons.properties.AnnotatedProperties;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.Lockable;
import com.tordarel.gui.LockAnnotationHandler;
import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.commands.DeleteElementCommand;
import com.tordarel.gui.commands.DeleteExternGraphParamtersCommand;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.GraphParameterEditPart;
import com.tordarel.gui.graph.edit.GraphParameterExternTreeGroupEditPart;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.EclipseIResource;
import com.tordarel.gui.model.GraphParameter;
import com.tordarel.gui.model.ICommonResource;
import com.tordarel.gui.model.TreeGroup;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.wizard.graphParameter.GraphParameterPropertiesPage;
import com.tordarel.gui.wizard.graphParameter.GraphParameterWizard;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.resources.IResource;
import org.eclipse.gef.Request;
import org.eclipse.gef.TreeEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.aldetec.util.property.PropertiesUtils;

/**
 * Action to handle editing graph parameters
 * 
 */
public class EditGraphParameterAction extends SelectionAction {

	/**
	 * Initial capacity of the in-memory stream that receives the serialized external properties;
	 * the stream grows if the output is larger.
	 */
	private static final int BUFFER_SIZE = 1000;

	/**
	 * Localizable texts looked up in the editor's resources with these defaults; the title also
	 * heads the error dialogs shown by run.
	 */
	private static final TextResource titleText = GraphEditor.getResources().createText("EditGraphParameterAction.Title", "Edit parameters");
	private static final TextResource tooltipText = GraphEditor.getResources().createText("EditGraphParameterAction.Tooltip", "Edit parameters");	
	private static final TextResource iconPath = GraphEditor.getResources().createText("EditGraphParameterAction.Icon", "icons/metadata.gif");
	private static final TextResource commandTitle = GraphEditor.getResources().createText("AddGraphParameterAction.CommandTitle", "Edit Graph Paramters");
	private static final TextResource connectionErrorTitle = GraphEditor.getResources().createText("ETLGraph.ConnectionErrorTitle", "Resource loading error");
	private static final TextResource connectionErrorMessage = GraphEditor.getResources().createText("ETLGraph.ConnectionErrorMessage", "Unable to load external parameters");
	
	/**
	 * Edit Parameter Command ID
	 */
	public final static java.lang.String EDIT_GRAPH_PARAMTER = "EditGraphParameter";
	
	/**
	 * Passed to the selected edit part's getCommand to obtain delete and add commands; run casts
	 * the results to the command classes it expects.
	 */
	private final Request addChildrenRequest = new Request("add children");
	private final Request deleteRequest = new Request("delete");
	
	/**
	 * Filled during run: the parameters being replaced, and the properties returned by the dialog.
	 */
	private List<GraphParameter> graphParameters;
	private Properties editedProperties;
	/**
	 * Constructs an action.
	 * 
	 * @param diagramPart the workbench part on which this action is active
	 */
	public EditGraphParameterAction(IWorkbenchPart diagramPart) {
		super(diagramPart);
		setId(EDIT_GRAPH_PARAMTER);
		setText(titleText.toString());
		setToolTipText(tooltipText.toString());
		setImageDescriptor(IconRegistry.getDescriptor(iconPath.toString()));
		setDisabledImageDescriptor(IconRegistry.getDescriptor(iconPath.toString()));
	}
	
	@Override
	protected boolean calculateEnabled() {
		// Only the first selected object decides; any further selected items are ignored here and
		// in run.
		List selected = getSelectedObjects();
		if (selected.isEmpty())
			return false;
		return selected.get(0) instanceof GraphParameterEditPart || selected.get(0) instanceof GraphParameterExternTreeGroupEditPart;
	}	
	
	@Override
	public void run() {
		GraphParameter selectedGraphParameter;
		// The cast relies on calculateEnabled having accepted only these two edit part types as
		// the first selection.
		TreeEditPart selected = (TreeEditPart) getSelectedObjects().get(0);
		ETLGraph graph;
		
		if (selected instanceof GraphParameterEditPart) {
			graph = ((GraphParameter) ((GraphParameterEditPart) selected).getModel()).getGraph();
			selectedGraphParameter = (GraphParameter) selected.getModel();
		} else {
			// For an external group, the group value names the file, and the first parameter from
			// that file supplies the file and external flag used below.
			TreeGroup tg = (TreeGroup) ((GraphParameterExternTreeGroupEditPart) selected).getModel();
			graph = tg.getGraph();
			selectedGraphParameter = graph.getExternGraphParameters(new ExString(tg.getValue())).get(0);
		}
		
		boolean external = selectedGraphParameter.isExternal();
		GraphParameterWizard wizard = new GraphParameterWizard(graph, selectedGraphParameter);
		
		AnnotatedProperties properties = null;
		
		// External editing loads only the properties of the selected parameter's file; internal
		// editing loads all internal parameters.
		if (external) {
			properties = graph.getExternalGraphPatametersAsProperties(selectedGraphParameter.getFile());
		} else {
			properties = graph.getInternalGraphPatametersAsProperties();
		}
		
		wizard.setGraphParameters(properties);
		
		// Lock annotations stored under GraphParameter's lock keys in the loaded properties feed
		// the dialog's locking helper.
		Lockable lockable = new LockAnnotationHandler(properties, GraphParameter.LOCK_PROPERTY, GraphParameter.LOCK_MESSAGE_PROPERTY);
		
		wizard.init(PlatformUI.getWorkbench(), (IStructuredSelection) getSelection());
		
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		
		GraphParameterPropertiesPage dialog = new GraphParameterPropertiesPage(shell, wizard,lockable);
		// Locking is turned off for external parameters, so lock settings apply only to internal
		// ones.
		dialog.getLockingHelper().setLockingDisabled(external);
		dialog.create();
		ShellUtils.center(dialog.getShell());
		int retCode = dialog.open();
		// Cancelling leaves both the graph and any external file untouched.
		if (retCode == Window.CANCEL) {
			return;
		}
		editedProperties = dialog.createAnnotatedProperties();

		// The old parameters are taken from the same scope that was loaded, so the delete commands
		// below cover exactly the set being replaced.
		if (external) {
			graphParameters = graph.getExternGraphParameters(selectedGraphParameter.getFile());
		} else {
			graphParameters = graph.getInternGraphParameters();
		}
		
		if (external) {
			try {
	        	ByteArrayOutputStream bos = new ByteArrayOutputStream(BUFFER_SIZE);
	        	// Writes the properties with the project directory property name, a header text
	        	// and a separator into the buffer.
	        	PropertiesUtils.storeGraphProperties(editedProperties, bos, ProjectDirs.PROJECT_DIR.getPropertyName(), "#Project path", "\n\n");
	        	
	    		ICommonResource location = selectedGraphParameter.getExternalData();
	        	
	    		if (location instanceof EclipseIResource) {
		        	//inform user about different time stamp
		            if (!((EclipseIResource) location).isSynchronized(IResource.DEPTH_ZERO)
		            		&& !MessageDialog.openQuestion(shell, "Synchronization problem",
									"The Graph Parameter file '" + location.toProjectPath() +
									"'has been changed on the file system. " +
									"Do you want to overwrite the changes made on the file system?")) {
		                return;
		            }
	    		}	    		
	    		
	            // Runs the write in the UI thread with a cancelable progress dialog.
	            WorkspaceModifyOperation op = new SaveOperation(bos.toByteArray(), location);
				new ProgressMonitorDialog(shell).run(false, true, op);
				
				// For a workspace resource run ends after saving; other external locations fall
				// through and update the graph model with commands below.
				if (location instanceof EclipseIResource)
					return;
			} catch (InvocationTargetException e) {
				MessageDialog.openError(dialog.getShell(), titleText.toString(), e.getTargetException().getMessage());
				return;
			} catch (Exception e) {
				MessageDialog.openError(dialog.getShell(), titleText.toString(), e.getMessage());
				return;
			}
		}
		
		CompoundCommand result = new CompoundCommand(commandTitle.toString());
		DeleteElementCommand delCmd;
		
		AddElementCommand addCmd;
		List<?> children;
		// Commands are requested from a parameter edit part: for a group its first child is used
		// when one exists, otherwise the group part itself.
		if(selected instanceof GraphParameterExternTreeGroupEditPart){
			children = selected.getChildren();
			if(children.size()>0){
				selected = (TreeEditPart) children.get(0);
			}
		}
		
		for(GraphParameter gp: graphParameters){
			gp.setGraph(graph);
			
			// When the part yields the external delete command, it is pointed at the graph and the
			// parameter's file; otherwise a per-element delete command is bound to each old
			// parameter.
			Command command = selected.getCommand(deleteRequest); 
			if(command instanceof DeleteExternGraphParamtersCommand ){
				DeleteExternGraphParamtersCommand delCmd2 = (DeleteExternGraphParamtersCommand) selected.getCommand(deleteRequest);
				delCmd2.setElement(graph, gp.getFile().toString());
				result.add(delCmd2);
			}else{
				delCmd = (DeleteElementCommand) selected.getCommand(deleteRequest);
				delCmd.setElement(gp);
				result.add(delCmd);
			}
		}
		
		// Maps old names to ids so edited keys can keep their id. Example: old a→id1 and b→id2,
		// edited keys a and c: a reuses id1 as an update, c gets a null id and is new, and b is
		// only deleted.
		Map<java.lang.String,java.lang.String> keysToIds = new HashMap<java.lang.String,java.lang.String>();
		for(GraphParameter gp: graphParameters){
			java.lang.String key = gp.getName().getValue();
			keysToIds.put(key, gp.getId());
		}
		
		// Updates are added to the compound command before new parameters; within each list the
		// order follows the Properties key enumeration, which is unspecified.
		List<AddElementCommand> updateCommands = new ArrayList<AddElementCommand>();
		List<AddElementCommand> newCommands = new ArrayList<AddElementCommand>();
		Enumeration<java.lang.Object> e = editedProperties.keys();
		GraphParameter parameter;
		while (e.hasMoreElements()) {
			java.lang.String key = (java.lang.String) e.nextElement();
			
			addCmd = (AddElementCommand) selected.getCommand(addChildrenRequest);
			
			java.lang.String id = keysToIds.get(key);
			
			parameter=null;
			if (external) {
				parameter = new GraphParameter(id, selectedGraphParameter.getFile(), new ExString(key), new ExString(editedProperties.getProperty(key)));
			} else {
				parameter = new GraphParameter(id, new ExString(key), new ExString(editedProperties.getProperty(key)));
			}
			addCmd.setElement(parameter);
			
			// The lock state chosen in the dialog is applied to every rebuilt parameter.
			dialog.getLockingHelper().getLockData().applyTo(parameter);
			
			if (id != null) {
				updateCommands.add(addCmd);				
			} else {
				newCommands.add(addCmd);
			}
			addCmd.setGraph(graph);
		}

		for (AddElementCommand updateCommand : updateCommands) {
			result.add(updateCommand);
		}
		
		for (AddElementCommand newCommand : newCommands) {
			result.add(newCommand);
		}
		
		// SelectionAction.execute runs the compound command on the part's command stack, so the
		// whole edit undoes as one step.
		execute(result);
	}
}
