/*
 * Lets the user edit one graph metadata element, reached from a metadata tree item or from a
 * connector that carries metadata. `run` picks the metadata, passes it to `editMetadata`, and
 * swaps the old element for the result with one delete-then-add compound command. `editMetadata`
 * works on a copy and opens `EditMetadataDialog`. For external metadata it also writes the edited
 * result back to its file through a `SaveOperation`. If that file changed on disk, the user can
 * instead save to a new file via `saveMetadataAsNewFile`, which adds a separate metadata element
 * to the graph.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.project.ProjectDirs;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.commands.DeleteElementCommand;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.metadata.EditMetadataDialog;
import com.tordarel.gui.graph.edit.ConnectorEditPart;
import com.tordarel.gui.graph.edit.MetadataTreeEditPart;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.EclipseIResource;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.ICommonResource;
import com.tordarel.gui.model.builder.MetadataBuilder;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.utils.ResourceUtil;
import com.tordarel.gui.wizard.DummyWizardDialog;
import com.tordarel.gui.wizard.OutputPage;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

/**
 * Action for editing of metadata - opens {@link EditMetadataDialog}.
 * 
 */
public class EditMetadataAction extends SelectionAction {

	private static final TextResource TITLE = GraphEditor.getResources().createText("EditMetadataAction.Title", "Edit metadata");
	private static final TextResource TOOLTIP = GraphEditor.getResources().createText("EditMetadataAction.Tooltip", "Edit metadata");
	private static final TextResource ICON = GraphEditor.getResources().createText("EditMetadataAction.Icon", "icons/gear.gif");
	private static final TextResource PROGRESS = GraphEditor.getResources().createText("EditMetadataAction.Progress", "Exporting metadata");
	
	private static final TextResource COMMAND_TITLE = GraphEditor.getResources().createText("EditMetadataAction.CommandTitle", "Edit metadata");
	private static final TextResource RESOURCE_ERROR_TITLE = GraphEditor.getResources().createText("EditMetadataAction.ResourceErrorTitle", "Resource loading error");
	private static final TextResource METADATA_ERROR_MESSAGE = GraphEditor.getResources().createText("EditMetadataAction.MetadataErrorMessage", "Can't load external metadata");
	
	// ---------------------------------------------------------------------------------------------------

	public static final String EDIT_METADATA = "EditMetadataAction"; //$NON-NLS-1$

	/**
	 * Sets the action id, label, tooltip and icon from text resources; the same icon serves the
	 * enabled and disabled states.
	 */
	@SuppressWarnings("unchecked")
	protected void init() {
		super.init();
		
		setId(EDIT_METADATA);
		setText(TITLE.toString());
		setToolTipText(TOOLTIP.toString());
		setImageDescriptor(IconRegistry.getDescriptor(ICON.toString()));
		setDisabledImageDescriptor(IconRegistry.getDescriptor(ICON.toString()));
	}

	public EditMetadataAction(IWorkbenchPart part) {
		super(part);
	}
	
    /**
     * Only the first selected object is checked, so extra selected items of any kind do not
     * disable the action; an empty selection does.
     */
    protected boolean calculateEnabled() {
        final List<?> selected = getSelectedObjects();
        if (selected.isEmpty()) {
            return false;
        }
        return selected.get(0) instanceof MetadataTreeEditPart || selected.get(0) instanceof ConnectorEditPart;
    }
    

	/**
	 * `run` sends these requests to the selected edit part's `getCommand` and casts the answers to
	 * `AddElementCommand` and `DeleteElementCommand`, so a different command class would throw a
	 * `ClassCastException`.
	 */
	private final Request deleteRequest = new Request("delete");
	private final Request deleteDependantRequest = new Request("delete dependant");
	private final Request addChildrenRequest = new Request("add children");

    @Override
	public void run() {
    	GraphMetadata oldGraphMeta;
		// The casts here rely on `calculateEnabled`, which allows only a metadata tree part or a
		// connector part as the first selected object.
		final EditPart editPart = (EditPart) getSelectedObjects().get(0);
		if(editPart instanceof MetadataTreeEditPart) {
			oldGraphMeta = (GraphMetadata) editPart.getModel();
		} else {
			// the metadata are attached to a connector
			oldGraphMeta = ((Connector)editPart.getModel()).getMetadata();
		}
		// Null means the user cancelled, the metadata had no fields, or loading or saving failed;
		// the graph then stays untouched.
		GraphMetadata metaToPass = editMetadata(oldGraphMeta);
		if (metaToPass == null) 
			return;
		
		final AddElementCommand addCmd = (AddElementCommand) editPart.getCommand(addChildrenRequest);
		addCmd.setElement(metaToPass);
		
		// The replacement takes the old element's id, so it is added under the same identifier the
		// deleted element had.
		metaToPass.setId(oldGraphMeta.getId());
		addCmd.setGraph(oldGraphMeta.getGraph());
		
		final DeleteElementCommand delCmd = (DeleteElementCommand) editPart.getCommand(deleteDependantRequest);
		delCmd.setElement(oldGraphMeta);
		
		// The delete is added before the add, so the old element is gone before its same-id
		// replacement arrives, and both run as one undoable step.
		final CompoundCommand result = new CompoundCommand(COMMAND_TITLE.toString());  
		result.add(delCmd);
		result.add(addCmd);
		execute(result);    	
    }

	
    /**
     * Passing a null shell makes the two-argument version use the active workbench window's shell.
     */
    public static GraphMetadata editMetadata(GraphMetadata metadata) {
    	return editMetadata(metadata, null);
    }

    /**
     * Edits and returns the edited metadata.
     * Returns null if the metadata have no fields or the Cancel button was pressed.
     */
    public static GraphMetadata editMetadata(GraphMetadata metadata, Shell shell){
		if (shell == null) {
			shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		}
		// Edits go to a copy, so the caller's metadata is unchanged when the method returns null.
		GraphMetadata editableCopy = metadata.createCopy();
		if (editableCopy.isExternal()) {
			try {
				editableCopy.loadExternalMetadata();
			} catch (Exception e) {
	        	ErrorDialog.openError(shell,"Error","Cannot load external metadata",
	        	      new Status(IStatus.ERROR, GuiPlugin.getID(), 0, e.getMessage(), e));
	        	return null;
			}
		}
		// Metadata without fields returns null before any dialog opens.
		if (editableCopy.getFields().isEmpty()) {
			return null;
		}
		final EditMetadataDialog dialog = new EditMetadataDialog(shell, editableCopy);
		dialog.create();
		if (dialog.open() == Dialog.CANCEL) {
			return null;
		}
		GraphMetadata metaToPass = dialog.getEditedMetadata();
		// Only external metadata is written back to its file; internal metadata is just returned
		// for the caller to put into the graph.
		if (metadata.isExternal()) {					
			try {
				final ICommonResource location = metadata.getExternalFile();
				// Only Eclipse workspace resources are checked for sync; any other
				// `ICommonResource` is written without asking.
				if(location instanceof EclipseIResource && !((EclipseIResource)location).isSynchronized(IResource.DEPTH_ZERO)) {
					MessageDialog messageDialog = new MessageDialog(shell,"Synchronization problem",
							null, "The Metadata file '" + ((EclipseIResource)location).getIResource().getFullPath() + 
							"'has been changed on the file system. " +
							"Do you want to overwrite the changes made on the file system? You may also save the "+
							"metadata to a different file.",
							MessageDialog.QUESTION, new String[] {"Save as...", "OK", "Cancel"}, 2);
					int result = messageDialog.open();
					// Button indices follow the array: 0 = "Save as...", 1 = "OK", 2 = "Cancel".
					// Cancel is also the default button. Closing the dialog by other means is
					// treated like Cancel.
					if(result == 0) {
						// save as - open outputpage to select filename to save to.
						saveMetadataAsNewFile(metaToPass, metadata, shell);
						// After a save-as, null is returned, so the existing element and its file
						// are left as they were; the new file becomes a separate element.
						return null;
					} else if(result != 1) {
						// cancel
						return null;
					} // otherwise ok
				}
				
				// The metadata is serialized into memory first, so a serialization error is thrown
				// before the workspace operation starts.
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				MetadataBuilder.writeMetadataToStream(metaToPass, bos);
				bos.flush();
				final WorkspaceModifyOperation op = new SaveOperation(bos.toByteArray(), location);
				// `run(false, true, op)` runs the save in the UI thread and allows the user to
				// cancel it.
				new ProgressMonitorDialog(
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()
					).run(false, true, op);					
			} catch (Exception e) {
				// A failed write is reported and null is returned, so the graph is not updated
				// when the file was not.
				e.printStackTrace();
				ErrorDialog.openError(shell, "Error", "Cannot save external metadata",
						new Status(IStatus.ERROR, GuiPlugin.getID(), 0, String.valueOf(e.getMessage()), e));
				return null;
			}
		}
		return metaToPass;
    	
    }

	/**
	 * Opens an output-page wizard to pick a new file. On finish it writes the edited metadata
	 * there and, if the file now exists, adds a new `GraphMetadata` that points to it by project
	 * path.
	 */
	private static void saveMetadataAsNewFile(GraphMetadata metaToPass, GraphMetadata metadata, final Shell shell) {
		
		final ETLGraph graph = metadata.getGraph();
		final StructuredSelection project = new StructuredSelection(graph.getContainer().getProject());
		final OutputPage page = new OutputPage(project);

		// The suggested file name starts as the absolute path of the edited metadata's current
		// external file.
		page.setFileName(metaToPass.getExternalFile().toAbsolutePath());
		page.setDefaultByProjectProperty(project, ProjectDirs.META_DIR.getPropertyName(), getDefaultParamsPath("workspace.prm", project));
		DummyWizardDialog dialog = new DummyWizardDialog(shell, page) {
			@Override
			protected void finishPressed() {
				
				ByteArrayOutputStream os = new ByteArrayOutputStream(); 
				try {
					MetadataBuilder.writeMetadataToStream(metaToPass, os);
				} catch (Exception e) {
					MessageDialog.openError(shell,"Error",e.getMessage());
				}

				page.setInitialContents(os.toByteArray());	
				IFile file;
				if((file = page.createNewFile())!=null && file.exists()) {
					ICommonResource resource = ResourceUtil.getResource(graph, file.getFullPath().toPortableString());
					ExString projectPath = ResourceUtil.toProjectPath(graph, resource);
					GraphMetadata metaToCreate;
					metaToCreate = new GraphMetadata(null, projectPath);
					// The new element's id is derived from the old id through `getUniqueId`, so it
					// does not clash with the old element, which stays in the graph.
					metaToCreate.setId(graph.getUniqueId(metadata.getId()));
					graph.addElement(metaToCreate);
				} else {
					MessageDialog.openError(shell,"Error","Failed to create new file");
				}
				// The base finish handling runs whether or not the file was created.
				super.finishPressed();
			}
		};
		dialog.create();
		ShellUtils.center(dialog.getShell());
		dialog.open();
	}
	
    /**
     * Returns the full workspace path of the named file when it exists directly under the
     * selection's first element, a project; otherwise returns an empty string. For example, a
     * project holding `workspace.prm` yields that file's full path.
     */
    private static String getDefaultParamsPath(String defaultParamsFile, StructuredSelection selection) {
		if (((IProject) selection.getFirstElement()).findMember(defaultParamsFile) != null) {
	    	return "" + ((IProject) selection.getFirstElement()).findMember(defaultParamsFile).getFullPath();
	    }
	    return "";
	}
	
}
