/*
 * Turns each selected in-graph metadata entry into an external metadata file and relinks the graph
 * to that file. For every selected entry, run opens a one-page file wizard whose file name comes
 * from the metadata's name property plus the metadata extension, and whose folder defaults to the
 * project's metadata directory. On finish, the metadata is serialized into memory, the page writes
 * those bytes to a new file, and a linked GraphMetadata with the same id is built and loaded. The
 * old entry is then swapped for the new one by a single compound command. The action is offered
 * only when every selected item is a non-external metadata tree part and the product is not the
 * community edition.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.project.ProjectDirs;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.commands.DeleteElementCommand;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.MetadataTreeEditPart;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.ICommonResource;
import com.tordarel.gui.model.builder.MetadataBuilder;
import com.tordarel.gui.model.GraphParameter;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.plugin.ExtensionLoader;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.utils.ResourceUtil;
import com.tordarel.gui.wizard.DummyWizardDialog;
import com.tordarel.gui.wizard.OutputPage;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchPart;

public class ExternalizeMetadataAction extends SelectionAction {

	public final static String externalizeActionId = "ExternalizeMetadataActionId";
	
	public static final String externalizeTitle = "Externalize metadata";
	public static final String externalizeTooltip = "Save metadata as an external file and link them to graph.";
	public static final String externalizeIconPath = "icons/metadata-external-16.png";
	
	/**
	 * Used both in the suggested file name and as the page's automatic extension, so a name typed
	 * without an extension still ends up as a metadata file.
	 */
	private static final String formatExtension = "fmt";
	
	private static final TextResource errorTitle = GraphEditor.getResources()
			.createText("ExternalizeMetadataAction.ErrorTitle", "Saving error");
	private static final TextResource errorMessage = GraphEditor.getResources()
			.createText("ExternalizeMetadataAction.ErrorMessage", "The file could not be created.");
	private static final TextResource commandTitle = GraphEditor.getResources()
			.createText("ExternalizeMetadataAction.CommandTitle", "Externalize metadata");

    /**
     * Constructor
     * @param part from where the action is called -- not null
     */
	public ExternalizeMetadataAction(IWorkbenchPart part) {
		super(part);
		setId(externalizeActionId);
		setText(externalizeTitle.toString());
		setToolTipText(externalizeTooltip.toString());
		setImageDescriptor(IconRegistry.getDescriptor(externalizeIconPath.toString()));
		// The same icon serves the enabled and disabled states.
		setDisabledImageDescriptor(IconRegistry.getDescriptor(externalizeIconPath.toString()));
	}
	
	@Override
	protected boolean calculateEnabled() {
		List<?> selected = this.getSelectedObjects();
		// An empty selection leaves nothing to externalize.
		if (selected.isEmpty()) {
			return false;
		}
		for (Object element: selected) {
			// A single item that is not a metadata tree part, or whose metadata is already
			// external, disables the action for the whole selection.
			if (!(element instanceof MetadataTreeEditPart) || (((GraphMetadata)((MetadataTreeEditPart)element).getModel()).isExternal())) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public void run() {
		List<?> selected = this.getSelectedObjects();
		for (Object element: selected) {
			// The unchecked casts rely on calculateEnabled having admitted only metadata tree
			// parts.
			final MetadataTreeEditPart metadataTreeEditPart = (MetadataTreeEditPart) element;
			final GraphMetadata graphMetadata = (GraphMetadata) metadataTreeEditPart.getModel();
			ETLGraph graph = graphMetadata.getGraph();
			// The graph's project becomes the page's selection, which anchors the new file inside
			// that project.
			StructuredSelection project = new StructuredSelection(graph.getContainer().getProject());
			final OutputPage page = new OutputPage(project);
			// For example, metadata named "customers" is suggested as "customers.fmt".
			page.setFileName((ExString) graphMetadata.getPropertyValue(GraphParameter.NAME_PROPERTY) + "." + formatExtension);
			page.setAutoExtension(formatExtension);
			// The default folder is read from the project property for the metadata directory. As
			// a fallback, findProjectPath supplies the full path of "workspace.prm", or an empty
			// string when the project has no such file.
			page.setDefaultByProjectProperty(project, ProjectDirs.META_DIR.getPropertyName(), findProjectPath(
					"workspace.prm", project));
			
			// One dialog is created for each selected element, in selection order.
			final DummyWizardDialog dialog = new DummyWizardDialog(getWorkbenchPart().getSite().getShell(), page) {
				@Override
				protected void finishPressed() {
					// Serialization happens before any file exists. If writing fails, the error is
					// shown and the method returns without calling super.finishPressed, so no file
					// or command is produced.
					final ByteArrayOutputStream os = new ByteArrayOutputStream();
			        try {
						MetadataBuilder.writeMetadataToStream(graphMetadata, os);
			        } catch (Exception e) {
			        	MessageDialog.openError(getWorkbenchPart().getSite().getShell(), errorTitle.toString(), e.getMessage());
			        	return;
			        }
			        // These bytes become the contents of the file that createNewFile writes.
			        page.setInitialContents(os.toByteArray());
			        
			        IFile file = null;
			        // A null result or a file that does not exist afterwards goes to the generic
			        // error message instead of the replacement.
			        if ((file = page.createNewFile()) != null && file.exists()) {
			            // The workspace path is turned into a project-relative path, which is what
			            // the external entry stores.
			            ICommonResource res = ResourceUtil.getResource(graph, file.getFullPath().toPortableString());
			            ExString metadataPath = ResourceUtil.toProjectPath(graph, res);
			            // The replacement keeps the original id, parent and graph, so it takes the
			            // old entry's place. Its content is loaded from the file just written.
			            GraphMetadata newMetadata = new GraphMetadata(graphMetadata.getId(), metadataPath);
			            newMetadata.setParent(graphMetadata.getParent());
			            newMetadata.setGraph(graph);
			            try {
			            	newMetadata.loadExternalMetadata();
			            } catch (Exception e) {
			            	MessageDialog.openError(getWorkbenchPart().getSite().getShell(), errorTitle.toString(), e.getMessage());
			            }
			            // Delete runs before add, and both are executed as one command, so a
			            // single undo restores the internal entry.
			            CompoundCommand compound = new CompoundCommand(commandTitle.toString());
						DeleteElementCommand deleteCommand = new DeleteElementCommand();
						deleteCommand.setElement(graphMetadata);
						compound.add(deleteCommand);
						AddElementCommand addCommand = new AddElementCommand();
				        addCommand.setElement(newMetadata);
				        addCommand.setGraph(graphMetadata.getGraph());
				        compound.add(addCommand);
			            execute(compound);
						
			            super.finishPressed();
				        return;
			        } else {
			        	MessageDialog.openError(getWorkbenchPart().getSite().getShell(), errorTitle.toString(), errorMessage.toString());
			        }
					super.finishPressed();
				}
			};
			dialog.create();
			ShellUtils.center(dialog.getShell());
			dialog.open();
		}
	}
	
	/**
	 * Looks up the file relative to the project held as the selection's first element and returns
	 * its full workspace path, or an empty string if it is absent.
	 */
	private String findProjectPath(String defaultParamsFile, StructuredSelection selection) {
		IResource res = ((IProject) selection.getFirstElement()).findMember(defaultParamsFile);
		return res == null ? "" : res.getFullPath().toString(); //$NON-NLS-1$
	}

	@Override
    public boolean isEnabled() {
		// Beyond the selection check, the action is never available in the community edition.
		return super.isEnabled() && !ExtensionLoader.licenseManager.isCommunity(GuiPlugin.getCloverProduct());
    }
}
