/*
 * Adds graph parameters in one of three modes, fixed at construction. run first resolves the graph
 * from the first selected edit part, then fills the properties and internalParameters fields.
 * EXTERNAL fills them from files picked in a URL dialog, INTERNAL from a parameter wizard, and
 * NEW_FILE from a wizard that creates a file, which is then loaded. From these fields run builds a
 * single CompoundCommand that deletes existing non-external parameters, then adds one parameter
 * per property key, reusing the id of a same-named existing parameter. Both fields are shared by
 * run and loadParameterFiles and are overwritten on each run.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.StringValidator;
import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.commands.DeleteElementCommand;
import com.tordarel.gui.dialog.url.URLConstants;
import com.tordarel.gui.dialog.url.URLDialog;
import com.tordarel.gui.dialog.url.URLDialogConfiguration;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.GraphEditPart2;
import com.tordarel.gui.graph.edit.GraphParameterEditPart;
import com.tordarel.gui.graph.edit.GraphParameterExternTreeGroupEditPart;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphParameter;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.utils.ResourceUtil;
import com.tordarel.gui.wizard.graphParameter.GraphParameterWizard;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.aldetec.util.file.FileURLParser;
import org.aldetec.util.file.FileUtils;

/**
 * An action used for adding graph parameters in three different modes: by creating a new internal parameter, by linking
 * a parameter file, or by creating and linking a new parameter file.
 * 
 */
public class ModeAction extends SelectionAction {

	public static final TextResource addParametersTitle = GraphEditor.getResources().createText(
			"AddGraphParameterAction.Title", "Add parameters");
	private static final TextResource internalParameterTitle = GraphEditor.getResources().createText("AddGraphParameterAction.InternalTitle", "Create internal parameter");
	private static final TextResource linkParameterTitle = GraphEditor.getResources().createText("AddGraphParameterAction.LinkTitle", "Link parameter file");
	private static final Object newParameterFileTitle = GraphEditor.getResources().createText("AddGraphParameterAction.NewFileTitle", "New parameter file");
	private static final TextResource internalParameterTooltip = GraphEditor.getResources().createText("AddGraphParameterAction.InternalTooltip", "Create internal parameter");
	private static final TextResource linkParameterTooltip = GraphEditor.getResources().createText("AddGraphParameterAction.LinkTooltip", "Link mode parameter");
	private static final TextResource newParameterFileTooltip = GraphEditor.getResources().createText("AddGraphParameterAction.NewFileTooltip", "Create new parameter file");
	private static final TextResource parameterIcon = GraphEditor.getResources().createText("AddGraphParameterAction.Icon", "icons/parameter-16.png");
	private static final TextResource parameterFileIcon = GraphEditor.getResources().createText("AddGraphParameterExternalAction.Icon", "icons/parameter-file-16.png");
	private static final TextResource newParameterFileIcon = GraphEditor.getResources().createText("AddGraphParameterExternalAction.Icon", "icons/parameter-file-16.png");
	private static final TextResource editGraphParametersTitle = GraphEditor.getResources().createText("AddGraphParameterAction.CommandTitle", "Edit Graph Parameters");
	private static final TextResource connectionErrorTitle = GraphEditor.getResources()
			.createText("ETLGraph.ConnectionErrorTitle", "Resource loading error");
	private static final TextResource connectionErrorMessage = GraphEditor.getResources().createText("ETLGraph.ConnectionErrorMessage", "Unable to load mode parameters");

	public static final String internalModeId = "AddGraphParameterAction.INTERNAL";
	public static final String externalModeId = "AddGraphParameterAction.EXTERNAL";
	public static final String newFileModeId = "AddGraphParameterAction.NEW_FILE";

	/**
	 * The mode picks the id, text and icons in the constructor and the branch taken in run.
	 */
	public enum Mode {
		INTERNAL, EXTERNAL, NEW_FILE;
		public static Mode[] copyValues() {
			return values().clone();
		}

		/**
		 * Enum.valueOf matches the exact constant name: "INTERNAL" works, while "internal" throws
		 * IllegalArgumentException.
		 */
		public static Mode byName(String label) {
			return Enum.valueOf(Mode.class, label);
		}
	}

	private Mode mode;
	/**
	 * These request objects are passed to the target edit part's getCommand to obtain add and
	 * delete commands, and are reused on every run.
	 */
	private final Request addChildrenRequest = new Request("add children");
	private final Request deleteRequest = new Request("delete");
	/**
	 * Parameters already present in the graph for the current source; non-external ones are
	 * deleted, and all of them supply ids for same-named keys.
	 */
	private List<GraphParameter> internalParameters;
	/**
	 * One Properties per source; in the file modes, index i lines up with fileURLs[i].
	 */
	private Properties[] properties;

	public ModeAction(IWorkbenchPart part, Mode mode) {
		super(part);
		this.mode = mode;
		// A null mode fails here with a NullPointerException from the enum switch.
		switch (mode) {
		case EXTERNAL:
			// Link parameter file
			setId(ModeAction.externalModeId);
			setText(linkParameterTitle.toString());
			setToolTipText(linkParameterTooltip.toString());
			setImageDescriptor(IconRegistry.getDescriptor(parameterFileIcon.toString()));
			setDisabledImageDescriptor(IconRegistry.getDescriptor(parameterFileIcon.toString()));
			break;
		case INTERNAL:
			// Create internal parameter
			setId(ModeAction.internalModeId);
			setText(internalParameterTitle.toString());
			setToolTipText(internalParameterTooltip.toString());
			setImageDescriptor(IconRegistry.getDescriptor(parameterIcon.toString()));
			setDisabledImageDescriptor(IconRegistry.getDescriptor(parameterIcon.toString()));
			break;
		case NEW_FILE:
			// Create and link parameter file
			setId(ModeAction.newFileModeId);
			setText(newParameterFileTitle.toString());
			setToolTipText(newParameterFileTooltip.toString());
			setImageDescriptor(IconRegistry.getDescriptor(newParameterFileIcon.toString()));
			setDisabledImageDescriptor(IconRegistry.getDescriptor(newParameterFileIcon.toString()));
			break;
		
		default:
			throw new IllegalArgumentException("unrecognized mode: " + mode);
		}
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.gef.ui.actions.SelectionAction#calculateEnabled()
	 */
	@Override
	protected boolean calculateEnabled() {
		List<?> selected = getSelectedObjects();
		if (selected.isEmpty()) return false;
		// Only the first selected part is tested, matching run, which reads only element 0 and
		// casts it according to these three types.
		return (selected.get(0) instanceof GraphEditPart2 
				|| selected.get(0) instanceof GraphParameterEditPart
				|| selected.get(0) instanceof GraphParameterExternTreeGroupEditPart);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.IAction#run()
	 */
	@Override
	public void run() {
		String[] fileURLs = null;
		
		EditPart selected = (EditPart) getSelectedObjects().get(0);
        
		ETLGraph graph = null;
        if (selected instanceof GraphParameterEditPart) {
        	graph = ((GraphParameter) ((GraphParameterEditPart) selected).getModel()).getGraph();
        } else if (selected instanceof GraphParameterExternTreeGroupEditPart) {
			graph = ((GraphParameterExternTreeGroupEditPart) selected).getGraph();
        } else {
        	// Any other first element is cast to GraphEditPart2, the remaining type that
        	// calculateEnabled accepts.
        	graph = ((GraphEditPart2) selected).getGraph();
        }

		if (mode == Mode.EXTERNAL) {
			// The project location becomes the base directory of the URL dialog; when it is null,
			// the dialog gets no relative base.
			IPath projectPath = graph.getResourceLoader().getProjectContainer().getLocation();
			
			String relativePath = null;
			if (projectPath != null) {
				relativePath = projectPath.toString();
			}
			
			String fileUrlString = selectUrl(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), graph, relativePath);
			
			if (fileUrlString == null) {
				return;
			}
			
			// The dialog may return several URLs joined by URL_SEPARATOR; each one is loaded as
			// its own Properties entry.
			fileURLs = fileUrlString.split(URLConstants.URL_SEPARATOR);
			if (!loadParameterFiles(fileURLs, graph)) {
				return;
			}
		}
		
		else if (mode == Mode.INTERNAL) {
			GraphParameterWizard wizard = new GraphParameterWizard(graph, false, true);
			
			// The wizard starts from the current internal parameters, so its result is the full
			// new set: the old internal parameters get delete commands and the result is re-added
			// with their ids.
			wizard.setGraphParameters(graph.getInternalGraphPatametersAsProperties());
			wizard.init(PlatformUI.getWorkbench(), (IStructuredSelection) getSelection());
			WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
			
			dialog.create();
			ShellUtils.center(dialog.getShell());
			int retCode = dialog.open();
			if (retCode == Window.CANCEL) {
				return;
			}

			
			// A single Properties with no file, so the command-building loop below runs once and
			// uses no fileURLs entry.
			this.properties = new Properties[] { wizard.getGraphParameters() };
			internalParameters = graph.getInternGraphParameters();
			
		}
		
		else if (mode == Mode.NEW_FILE) {
			GraphParameterWizard wizard = new GraphParameterWizard(graph, true, false);
			
			wizard.init(PlatformUI.getWorkbench(), (IStructuredSelection) getSelection());
			WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
			
			dialog.create();
			ShellUtils.center(dialog.getShell());
			// Cancelling ends run before any field is used, so no command is built.
			int retCode = dialog.open();
			
			if (retCode == Window.CANCEL) {
				return;
			}
			
			String fileURL = wizard.getFileUrl();
			fileURLs = new String[1];
			fileURLs[0] = fileURL;
			
			// Loading the newly created file supplies its properties and any parameters already
			// linked to it.
			if (!loadParameterFiles(fileURLs, graph)) {
				return;
			}
		}

		else {
			throw new IllegalStateException("unrecognized mode: " + mode);
		}
		
		CompoundCommand result = new CompoundCommand(editGraphParametersTitle.toString());
		
		// find a parameter edit part among the children
		if (selected instanceof GraphEditPart2 || selected instanceof GraphParameterExternTreeGroupEditPart) {
			for (Object oParameter : selected.getChildren()) {
				if (oParameter instanceof GraphParameterEditPart) {
					selected = (EditPart) oParameter;
					break;
				}
			}
		}
		
		// delete edit commands
		for (GraphParameter gp : internalParameters) {
			// Parameters reporting isExternal are kept. A null delete command is skipped, so the
			// compound can end up with no deletes.
			if (!gp.isExternal()) {
				// delete command
				DeleteElementCommand delCmd = (DeleteElementCommand) selected.getCommand(deleteRequest);
				if (delCmd != null) {
					delCmd.setElement(gp);
					result.add(delCmd);
				}
			}
		}
				
		// map parameter names to their ids
		Map<String, String> keysToIds = new HashMap<String, String>();
		// Maps names to ids so that an added key matching an existing parameter keeps its id.
		// Example: existing DATA_DIR with id p1 makes key DATA_DIR an update with id p1, while a
		// new key OUT gets a null id and a new-parameter command. For duplicate names, the last
		// one iterated wins.
		Iterator it = internalParameters.iterator();
		
		while (it.hasNext()) {
			GraphParameter gp = (GraphParameter) it.next();
			String key = gp.getName().getValue();
			keysToIds.put(key, gp.getId());
		}
		
		List<AddElementCommand> updateCommands = new ArrayList<AddElementCommand>();
		List<AddElementCommand> newCommands = new ArrayList<AddElementCommand>();
		// create add commands
		for (int i = 0; i < this.properties.length; i++) {
			Enumeration<?> e = this.properties[i].keys();
			
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				
				// add command
				AddElementCommand addCmd = (AddElementCommand) selected.getCommand(addChildrenRequest);
				
				String id = keysToIds.get(key);
				// The file modes also store the source URL, fileURLs[i], as already rewritten by
				// loadParameterFiles, so each parameter records the file it came from.
				if (mode == Mode.EXTERNAL || mode == Mode.NEW_FILE) {
					addCmd.setElement(new GraphParameter(id, new ExString(fileURLs[i]), 
							new ExString(key), new ExString(this.properties[i].getProperty(key))));

				}else {
					addCmd.setElement(new GraphParameter(id, new ExString(key), new ExString(
							this.properties[i].getProperty(key))));
				}
				
				if (id != null) {
					updateCommands.add(addCmd); // update command
				} else {
					newCommands.add(addCmd); // add a new parameter
				}
				
				addCmd.setGraph(graph);
			}	
		}
		
		// update commands go first, new parameters after them
		for (AddElementCommand updateCommand : updateCommands) {
			result.add(updateCommand);
		}
		for (AddElementCommand newCommand : newCommands) {
			result.add(newCommand);
		}
		
		// The compound therefore runs the deletes first, then the updates, then the new
		// parameters, all in one execute call.
		execute(result);
	}
    
	private boolean loadParameterFiles(String[] fileURLs, ETLGraph graph) {
		// Both fields are replaced before any file is read. On an IOException an error dialog is
		// shown and false is returned, so run stops before building any command.
		this.properties = new Properties[fileURLs.length];
		internalParameters = new ArrayList<GraphParameter>();
		
		for (int i = 0; i < fileURLs.length; i++) {
			// parameters are stored as properties
			fileURLs[i] = ResourceUtil.toProjectPath(ResourceUtil.getResource(graph, fileURLs[i]));
			try {
				this.properties[i] = GraphParameter.loadExternalData(graph, fileURLs[i]);
			} catch (IOException e) {
				MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
				connectionErrorTitle.toString(), connectionErrorMessage.toString() + ": " + e.getMessage());
				return false;
			}

			// Collects the parameters already linked to this file, so same-named keys in it reuse
			// their ids.
			internalParameters.addAll(graph.getExternGraphParameters(new ExString(fileURLs[i])));
		}
		return true;
	}
	
	private String selectUrl(Shell shell, ETLGraph graph, String relativePath) {
		// ensure the path ends with /
		if (relativePath != null) {
			relativePath = FileUtils.appendSlash(relativePath);
		}
		
		/*
		 * select context url
		 */
		List<StringValidator> lRestrictions = new ArrayList<StringValidator>();
		lRestrictions.add(new StringValidator() {
			@Override
			public boolean isValid(String urlResource) {
				// An archive URL is valid only if the user answers yes to the question; any other
				// URL is accepted.
				if (FileURLParser.isArchiveURL(urlResource)) {
					return MessageDialog.openQuestion(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Question",
							"Archived file probably wont be accessed in the ETL engine. Do you want to select it anyway?\n\n" + urlResource);
				}
				return true;
			}
		});

		URLDialog dialog = new URLDialog(shell);
		URLDialogConfiguration conf = new URLDialogConfiguration(graph);
		conf.setUseParameters(false);
		conf.setRelativePath(relativePath);
		if (lRestrictions != null) {
			conf.addResourceRestriction(lRestrictions);
		}
		dialog.setConfiguration(conf);
		dialog.setInputData(relativePath);
		// A cancelled dialog yields null, which run treats as an abort.
		if (dialog.open() == Window.CANCEL) {
			return null;
		}
		return dialog.getResult();
	}
}
