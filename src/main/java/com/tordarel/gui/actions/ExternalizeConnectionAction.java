/*
 * Turns each selected externalizable connection into an external .cfg file and replaces it in the
 * graph with a connection linked to that file. calculateEnabled requires a non-empty selection of
 * ConnectionEditPart2 parts whose models are externalizable Connections, and isEnabled also turns
 * the action off for the community license. run opens one save wizard per selected connection, in
 * selection order. On finish, the wizard creates an empty file, asks the connection for an
 * external instance bound to that file, and executes one compound command that deletes the old
 * connection and adds the new one, so a single undo restores the original.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.project.ProjectDirs;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.commands.AddConnectionCommand;
import com.tordarel.gui.commands.DeleteElementCommand;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.ConnectionEditPart2;
import com.tordarel.gui.graph.edit.ConnectionGroupEditPart;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.descriptors.DbConnectionDescriptor;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.plugin.ExtensionLoader;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.wizard.DummyWizardDialog;
import com.tordarel.gui.wizard.OutputPage;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchPart;

public class ExternalizeConnectionAction extends SelectionAction {

	public static final String actionId = "ExternalizeConnectionActionId"; //$NON-NLS-1$

	public static final String actionText = "Externalize connection"; //$NON-NLS-1$

	public static final String actionTooltip =
                "Save connection as an external file and link them to graph."; //$NON-NLS-1$

	public static final String iconPath = "icons/connection-external-16.png"; //$NON-NLS-1$

	private static final String fileExtension = "cfg"; //$NON-NLS-1$

	private static final TextResource errorTitle =
                GraphEditor.getResources().createText("ExternalizeConnectionAction.ErrorTitle", //$NON-NLS-1$
                                "Saving error"); //$NON-NLS-1$

	private static final TextResource errorMessage =
                GraphEditor.getResources().createText("ExternalizeConnectionAction.ErrorTitle", //$NON-NLS-1$
                                "The file could not be created."); //$NON-NLS-1$

	private static final TextResource commandTitle =
                GraphEditor.getResources().createText("ExternalizeConnectionAction.CommandTitle", //$NON-NLS-1$
                                "Externalize Connection"); //$NON-NLS-1$
	public ExternalizeConnectionAction(IWorkbenchPart part) {
		super(part);
		this.setId(actionId);
		this.setText(actionText.toString());
		this.setToolTipText(actionTooltip.toString());
		this.setImageDescriptor(IconRegistry.getDescriptor(iconPath.toString()));
		this.setDisabledImageDescriptor(IconRegistry.getDescriptor(iconPath.toString()));
	}
	
	@Override
	protected boolean calculateEnabled() {
		List<?> selected = getSelectedObjects();
		if (selected.isEmpty())
			return false;

		for (Object o : selected) {
			// Any selected object that is not a connection edit part disables the action for the
			// whole selection.
			if (!(o instanceof ConnectionEditPart2)) return false;
			Object o2 = ((ConnectionEditPart2) o).getModel();
			if (o2 instanceof Connection && ((Connection)o2).isExternalizable()) {
				continue;
			}
			return false;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		// The unchecked cast is safe to iterate only because calculateEnabled has already limited
		// the selection to ConnectionEditPart2 objects.
		List<Object> selected = this.getSelectedObjects();

		for (Object oConnectionTreeEditPart : selected) {
			final ConnectionEditPart2 connectionTreeEditPart = (ConnectionEditPart2) oConnectionTreeEditPart;
			final Connection cref = (Connection) connectionTreeEditPart.getModel();
			// cref and graph are final because the anonymous dialog's finish handler below uses
			// them after run has moved on to the next iteration.
			final ETLGraph graph;
			EditPart sel = connectionTreeEditPart;
			if (sel instanceof ConnectionEditPart2) {
				graph = ((ConnectionEditPart2) sel).getConnection().getGraph();
			} else {
				graph = ((ConnectionGroupEditPart) sel).getGraph();
			}

			StructuredSelection project = new StructuredSelection(graph.getContainer().getProject());
			final OutputPage page = new OutputPage(project);
			page.setTitle(commandTitle.toString());
			// The default file name is the connection's NAME_PROPERTY value joined to the cfg
			// extension by a dot.
			page.setFileName((ExString) cref.getPropertyValue(DbConnectionDescriptor.NAME_PROPERTY.getName()) + "." + fileExtension);
			page.setAutoExtension(fileExtension);
			// The default folder comes from the project's connection-directory property. The
			// fallback path is workspace.prm in the project, or an empty string when that file is
			// missing.
			page.setDefaultByProjectProperty(project, ProjectDirs.CONN_DIR.getPropertyName(), resolveParamsPath("workspace.prm", project));
			
			DummyWizardDialog dialog = new DummyWizardDialog(getWorkbenchPart().getSite().getShell(), page) {

				@Override
				protected void finishPressed() {
					IFile file = null;
					// The file is created with no bytes.
					page.setInitialContents(new byte[0]);
					// A null result or a file that does not exist stops the externalization before
					// the graph is changed. The error is shown, and the dialog still gets its
					// normal finish.
					if (((file = page.createNewFile()) == null) || !file.exists()) {
						MessageDialog.openError(ExternalizeConnectionAction.this.getWorkbenchPart().getSite().getShell(),
								errorTitle.toString(), errorMessage.toString());
						super.finishPressed();
						return;
					}
					Connection conn2 = null;
					// getExternalInstance builds the replacement connection that points to the new
					// file.
					try {
						conn2 = cref.getExternalInstance(file);
					} catch (Exception e) {
						// If that fails, the file just created is force-deleted so it is not left
						// behind. A failed delete is only printed. The early return skips
						// super.finishPressed(), so the dialog's finish does not go through.
						try {
							file.delete(true, null);
						} catch (CoreException e1) {
							e1.printStackTrace();
						}
						MessageDialog.openError(ExternalizeConnectionAction.this.getWorkbenchPart().getSite().getShell(),
								errorTitle.toString(), errorMessage.toString());
						return;
					}
					

					// Delete comes before add inside one compound command, so executing, undoing
					// and redoing treat the swap as a single step.
					CompoundCommand com = new CompoundCommand(commandTitle.toString());
					DeleteElementCommand deleteCom = new DeleteElementCommand();
					deleteCom.setElement(cref);
					com.add(deleteCom);

					AddConnectionCommand addCommand = new AddConnectionCommand();
					addCommand.setConnection(conn2);
					addCommand.setGraph(graph);
					com.add(addCommand);
					// The action's execute runs the command through the editor's command stack,
					// which makes it undoable.
					ExternalizeConnectionAction.this.execute(com);

					super.finishPressed();
				}
			};

			// Each dialog is modal. With several selected connections, the wizards appear one
			// after another.
			dialog.create();
			ShellUtils.center(dialog.getShell());
			dialog.open();
		}

	}
	
	private String resolveParamsPath(String defaultParamsFile, StructuredSelection selection) {
		IResource resource = ((IProject)selection.getFirstElement()).findMember(defaultParamsFile);
		return resource != null ? resource.getFullPath().toString() : "";
	}
	
	/**
	 * This check is combined with the selection test, so even a valid selection stays disabled
	 * under a community license.
	 */
	@Override
	public boolean isEnabled() {
		return super.isEnabled() && ! ExtensionLoader.licenseManager.isCommunity(GuiPlugin.getCloverProduct());
	}

}
