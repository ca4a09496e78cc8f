/*
 * Turns each selected internal database connection of a graph into an external .cfg file that the
 * user picks in a wizard dialog. calculateEnabled admits only a non-empty selection made up
 * entirely of ConnectionEditPart2 parts whose models are externalizable Connection objects, so run
 * can cast every element without further checks. For each connection, run builds an OutputPage
 * preset with the connection name and the project's connection directory. The dialog's finish step
 * creates the empty file and passes it to the connection's getExternalInstance. isEnabled also
 * disables the action in the community product edition.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.project.ProjectDirs;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.ConnectionEditPart2;
import com.tordarel.gui.graph.edit.ConnectionGroupEditPart;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.descriptors.DbConnectionDescriptor;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.plugin.ExtensionLoader.ProductEdition;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.wizard.DummyWizardDialog;
import com.tordarel.gui.wizard.OutputPage;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchPart;

/**
 * This actions transfers editor connection to external file and replaces 
 * connection info with located file in graph.
 * 
 */
public class ExportConnectionAction extends SelectionAction {
	
	public static final String ACTION_ID = "ExportConnectionActionId";
	public static final String ACTION_TEXT = "Export connection";
	public static final String TOOLTIP_TEXT = "Save connection as an external file and link them to graph.";
	public static final String ICON_PATH = "icons/" + "connection-external-16.png";
	
	private static final String EXTENSION = "cfg";
	
	private static final TextResource ERROR_TITLE = GraphEditor.getResources().createText("ExportConnectionAction.ErrorTitle", "Saving error");
	private static final TextResource ERROR_MESSAGE = GraphEditor.getResources().createText("ExportConnectionAction.ErrorMessage", "The file could not be created.");
	private static final TextResource DIALOG_TITLE = GraphEditor.getResources().createText("ExportConnectionAction.DialogTitle", "Export connection");

	public ExportConnectionAction(IWorkbenchPart part) {
		super(part);
		
		setId(ACTION_ID);
		setText(ACTION_TEXT.toString());
		setToolTipText(TOOLTIP_TEXT.toString());
		setImageDescriptor(IconRegistry.getDescriptor(ICON_PATH.toString()));
		setDisabledImageDescriptor(IconRegistry.getDescriptor(ICON_PATH.toString()));
    }

	@Override
	protected boolean calculateEnabled() {
		List<?> selection = getSelectedObjects();
		
		if(selection.isEmpty())
			return false;
		
		for(Object o : selection) {
			if(!(o instanceof ConnectionEditPart2)) {
				return false;
			}
			
			Object c =  ((ConnectionEditPart2) o).getModel();
			
			// A single non-externalizable connection, such as one already stored externally,
			// disables the action for the whole selection.
			if(!(c instanceof Connection) || !((Connection) c).isExternalizable()) {//we cannot export external
				return false;
			}
		}
		
		return true;
	}

	@Override
	public void run() {
		List<?> selection = getSelectedObjects();
			
		// One dialog is built and opened for each selected connection, in selection order.
		for(Object oConnectionTreeEditPart : selection) {
			final ConnectionEditPart2 connectionTreeEditPart = (ConnectionEditPart2) oConnectionTreeEditPart;
			final Connection cref = (Connection) connectionTreeEditPart.getModel();
			
			EditPart sel = connectionTreeEditPart;
		
			ETLGraph graph;
			if(sel instanceof ConnectionEditPart2) {
				graph = ((ConnectionEditPart2) sel).getConnection().getGraph();
			}
			else {
				graph = ((ConnectionGroupEditPart) sel).getGraph();
			}
			
			// The project of the graph's container becomes the page's selection, and
			// resolveProjectPath also reads it as its first element.
			StructuredSelection project = new StructuredSelection(graph.getContainer().getProject());
			final OutputPage page = new OutputPage(project);
			
			page.setTitle(DIALOG_TITLE.toString());
			// A connection whose name property is "Sales" is proposed as "Sales.cfg".
			page.setFileName(((ExString) cref.getPropertyValue(DbConnectionDescriptor.NAME_PROPERTY.getName())) + "." + EXTENSION);
			page.setAutoExtension(EXTENSION);
			// The default folder comes from the project's connection-directory property, resolved
			// against the project's workspace.prm member when that member exists.
			page.setDefaultByProjectProperty(project, ProjectDirs.CONN_DIR.getPropertyName(), resolveProjectPath("workspace.prm", project));
			
			DummyWizardDialog dialog = new DummyWizardDialog(getWorkbenchPart().getSite().getShell(), page) {
				
				@Override
				protected void finishPressed() {
					// The file is created empty, and getExternalInstance below is left to fill or
					// link it.
					page.setInitialContents(new byte[0]);
					IFile file;
	
					// If the file cannot be created, the error is shown and the normal finish
					// handling still runs.
					if ((file = page.createNewFile()) == null || !file.exists()) {
						MessageDialog.openError(getWorkbenchPart().getSite().getShell(), ERROR_TITLE.toString(), ERROR_MESSAGE.toString());
						super.finishPressed();
						return;
					}
					
					try {
						cref.getExternalInstance(file);
					}
					catch (Exception e) {
						// If getExternalInstance throws, the new file is deleted again and the
						// inherited finish handling is skipped.
						try {
							file.delete(true, null);
						}
						catch (CoreException e1) {
							e1.printStackTrace();
						}
						MessageDialog.openError(getWorkbenchPart().getSite().getShell(), ERROR_TITLE.toString(), ERROR_MESSAGE.toString());
						return;
					}
					
					super.finishPressed();

				}
			};
			
			// create must come before centering, because the dialog's shell exists only after
			// create.
			dialog.create();
			ShellUtils.center(dialog.getShell());
			dialog.open();
		}
		
	}

	private String resolveProjectPath(String defaultParamsFile, StructuredSelection selection) {
		// Casts the first selected element to IProject, and returns that member's full workspace
		// path, or an empty string when the project has no such member.
		IResource resource = ((IProject)selection.getFirstElement()).findMember(defaultParamsFile);
		
		return resource != null? resource.getFullPath().toString() : "";
	}

	@Override
	public boolean isEnabled() {
		return super.isEnabled() && !ProductEdition.isCommunity(GuiPlugin.getCloverProduct());
	}
}
