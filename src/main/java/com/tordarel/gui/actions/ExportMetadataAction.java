/*
 * Exports internal metadata elements to new external `.fmt` files. The action is enabled only when
 * every selected object is a metadata tree part with internal metadata, and only when the
 * product's license is not the community edition. `run` opens one output wizard per selected
 * element, with a file name suggested from the element's name property. On finish,
 * `ExportMetadataWizardDialog` serializes the metadata and creates the file. The graph element
 * itself is not changed.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.project.ProjectDirs;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.MetadataTreeEditPart;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.builder.MetadataBuilder;
import com.tordarel.gui.model.descriptors.FileDataDescriptor;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.plugin.ExtensionLoader;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.wizard.DummyWizardDialog;
import com.tordarel.gui.wizard.OutputPage;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Action of exporting internal metadata to external file.
 * If used, the action writes the selected metadata to a new file chosen by the user.
 * 
 */
public class ExportMetadataAction extends SelectionAction {
	
	public  static final String ID = "ExportMetadataActionId"; //$NON-NLS-1$
	public  static final String NAME = "Export metadata"; //$NON-NLS-1$
	public  static final String TOOLTIP = "Save metadata as an external file."; //$NON-NLS-1$
	public  static final String ICON = "icons/metadata-external-16.png"; //$NON-NLS-1$
	
	/**
	 * Appended to the suggested file name and set as the page's automatic extension.
	 */
	private static final String EXTENSION = "fmt"; //$NON-NLS-1$
	
	private static final TextResource ERROR_TITLE = GraphEditor.getResources().createText("ExportMetadataAction.ErrorTitle", "Saving error");
	private static final TextResource ERROR_MESSAGE = GraphEditor.getResources().createText("ExportMetadataAction.ErrorMessage", "The file could not be created.");

	
	/**
	 * Action properties are set here in the constructor rather than in `init`.
	 */
	@SuppressWarnings("unchecked")
	public ExportMetadataAction(IWorkbenchPart part) {
		super(part);
		
		setId(ID);
		setText(NAME.toString());
		setToolTipText(TOOLTIP.toString());
		setImageDescriptor(IconRegistry.getDescriptor(ICON.toString()));
		setDisabledImageDescriptor(IconRegistry.getDescriptor(ICON.toString()));
	}
	
    /**
     * Returns true only if the selection is non-empty and each item is a metadata tree part
     * holding internal metadata; one external item or other object disables the action.
     */
    protected boolean calculateEnabled() {
    	List<?> selected = getSelectedObjects();
    	if (selected.isEmpty()) return false;
    	for(Object o : selected) {
    		if ((o instanceof MetadataTreeEditPart) && !((GraphMetadata)((MetadataTreeEditPart) o).getModel()).isExternal()) {
    			continue;
    		} else {
    			return false;
    		}
    	}
    	return true;
    }

	@Override
	public void run() {
		final List<?> selected = getSelectedObjects();
		// Each selected metadata element gets its own wizard dialog, opened one after another.
		for (Object oMetadataTreeEditPart : selected) {
			final GraphMetadata metadata = (GraphMetadata) ((MetadataTreeEditPart) oMetadataTreeEditPart).getModel();
			final ETLGraph graph = metadata.getGraph();
			final OutputPage page = new OutputPage(new StructuredSelection(graph.getContainer().getProject()));
			StructuredSelection project = new StructuredSelection(graph.getContainer().getProject());
			// The default name is the element's name property plus the extension; for example, a
			// name of `customers` suggests `customers.fmt`.
			page.setFileName(((ExString) metadata.getPropertyValue(FileDataDescriptor.nameProperty.getName())).getValue() + "." + EXTENSION);
			page.setAutoExtension(EXTENSION);
			page.setDefaultByProjectProperty(project, ProjectDirs.META_DIR.getPropertyName(), getDefaultParamsPath("workspace.prm", project));
			final DummyWizardDialog dialog = createDummyWizardDialog(page, metadata);
			dialog.create();
			ShellUtils.center(dialog.getShell());
			openWizardDialog(dialog);
		}
	}
	
	/**
	 * Overridable so a subclass can supply a different dialog; this version uses the workbench
	 * part's shell and passes the same page twice.
	 */
	protected DummyWizardDialog createDummyWizardDialog(final OutputPage page, GraphMetadata metadata) {
		return new ExportMetadataWizardDialog(getWorkbenchPart().getSite().getShell(), page, page, metadata);
	}
	
	/**
	 * Overridable hook for how the wizard is opened; here it just calls `open`.
	 */
	protected void openWizardDialog(final DummyWizardDialog dialog) {
		dialog.open();
	}
	
    /**
     * Returns the full path of the named file in the project root if it exists there, otherwise an
     * empty string.
     */
    private String getDefaultParamsPath(String defaultParamsFile, StructuredSelection selection) {
    	IResource resource = ((IProject) selection.getFirstElement()).findMember(defaultParamsFile);
		return (resource != null) ? "" + resource.getFullPath() : "";
	}
    
    /**
     * An inner class, so it can reach the enclosing action's workbench shell for error messages.
     */
    public class ExportMetadataWizardDialog extends DummyWizardDialog {
    	
    	private OutputPage page;
    	private GraphMetadata metadata;
    	
		public ExportMetadataWizardDialog(Shell parentShell, IWizardPage pageToDisplay, OutputPage page, GraphMetadata metadata) {
			super(parentShell, pageToDisplay);
			this.page = page;
			this.metadata = metadata;
		}

		@Override
		protected void finishPressed() {
			// The metadata is serialized into memory because the page takes the new file's
			// contents as a byte array.
			ByteArrayOutputStream os = new ByteArrayOutputStream(); 
			try {
				MetadataBuilder.writeMetadataToStream(metadata, os);
			} catch (Exception e) {
				MessageDialog.openError(ExportMetadataAction.this.getWorkbenchPart().getSite().getShell(), ERROR_TITLE.toString(), e.getMessage());
			}
			page.setInitialContents(os.toByteArray());
			// A null result from `createNewFile` means no file was created and triggers the error
			// message.
			if (page.createNewFile() == null) {
				MessageDialog.openError(ExportMetadataAction.this.getWorkbenchPart().getSite().getShell(), ERROR_TITLE.toString(), ERROR_MESSAGE.toString());
			}
			// The base finish handling runs whether or not the file was created.
			super.finishPressed();
		}

    }

	/**
	 * Adds a license check on top of the selection-based enablement: community-licensed products
	 * never enable this action.
	 */
	@Override
	public boolean isEnabled() {
		return super.isEnabled() && !ExtensionLoader.licenseManager.isCommunity(GuiPlugin.getCloverProduct());
	}    
}
