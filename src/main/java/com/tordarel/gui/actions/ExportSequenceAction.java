/*
 * Exports one or more selected internal sequences to external files. The action is enabled only
 * for a non-empty selection of sequence tree parts whose sequences are not yet external, and never
 * in the community edition. Running it opens one file-output wizard for each selected sequence.
 * The wizard suggests a file name built from the sequence name and a default folder taken from a
 * project property. When the user finishes, an empty file is created and passed to the sequence's
 * getExternalInstance, and any failure is shown as an error dialog.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.project.ProjectDirs;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphSequence;
import com.tordarel.gui.model.descriptors.SequenceDescriptor;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.graph.edit.SequenceGroupEditPart;
import com.tordarel.gui.graph.edit.SequenceTreeEditPart;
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
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchPart;

public class ExportSequenceAction extends SelectionAction {
	
	public static final String ACTION_ID = "ExportSequenceActionId";

	public static final String EXPORT_TEXT 			= "Export sequence";
	public static final String EXPORT_TOOLTIP 		= "Save sequence as an external file and link it to graph.";
	public static final String EXPORT_ICON_PATH 	= "icons/sequence-external-16.png";

	/**
	 * Used twice: as the suffix of the suggested file name and as the extension the output page
	 * appends automatically.
	 */
	private static final String DEFAULT_EXTENSION = "cfg";
	
	private final static TextResource SAVING_ERROR_TITLE = GraphEditor.getResources().createText("ExportSequenceAction.ErrorTitle","Saving error");
	private final static TextResource FILE_CREATE_ERROR_MESSAGE = GraphEditor.getResources().createText("ExportSequenceAction.ErrorMessage","The file could not be created.");

	/**
	 * Declared as Object but built through createText like the TextResource fields, so each is
	 * read with toString() when shown in a dialog.
	 */
	protected final static Object ALREADY_EXTERNAL_ERROR_TITLE =
			GraphEditor.getResources().createText("ExportSequenceAction.AlreadtExternalErrorTitle", "Sequence already external.");
	protected final static Object IFILE_ERROR_TITLE =
			GraphEditor.getResources().createText("ExportSequenceAction.IFileErrorTitle", "Problem handle eclipse file resource.");
	protected final static Object IO_ERROR_TITLE =
			GraphEditor.getResources().createText("ExportSequenceAction.IOErrorTitle", "I/O error.");
	private final static TextResource COMMAND_TITLE = 
            GraphEditor.getResources().createText("ExportSequenceAction.CommandTitle", "Export metadata");

	public ExportSequenceAction(IWorkbenchPart part) {
		super(part);
		setId(ACTION_ID);
		setText(EXPORT_TEXT.toString());
		setToolTipText(EXPORT_TOOLTIP.toString());
		// The enabled and disabled states share one icon.
		setImageDescriptor(IconRegistry.getDescriptor(EXPORT_ICON_PATH.toString()));
		setDisabledImageDescriptor(IconRegistry.getDescriptor(EXPORT_ICON_PATH.toString()));
	}

    /**
     * Returns true only when every selected object is a SequenceTreeEditPart whose GraphSequence
     * is not external. For example, two internal sequences enable the action, while one internal
     * and one external sequence disable it. An empty selection also disables it.
     */
    @Override
	protected boolean calculateEnabled() {
        List<?> selected = getSelectedObjects();
        if (selected.isEmpty()) {
            return false;
        }
        for (Object o : selected) {
            if (o instanceof SequenceTreeEditPart && !((GraphSequence) ((SequenceTreeEditPart)o).getModel()).isExternal()) {
                continue;
            } else {
                return false;
            }
        }
        return true;
    }
    
    @SuppressWarnings("restriction")
	@Override
    public void run() {
        List<?> selected = getSelectedObjects();
        for (Object oSequenceTreeEditPart : selected) {
        	SequenceTreeEditPart sequenceTreeEditPart = (SequenceTreeEditPart) oSequenceTreeEditPart;
        	final GraphSequence sequence = (GraphSequence) sequenceTreeEditPart.getModel();
        	ETLGraph graph;
        	EditPart sel = sequenceTreeEditPart;
        	if (sel instanceof SequenceTreeEditPart) {
                GraphSequence model = (GraphSequence) ((SequenceTreeEditPart)sel).getModel();
                graph = model.getGraph();
            } else {
                graph = ((SequenceGroupEditPart)sel).getGraph();
            }
            
	        // The output page works on a selection holding just the project that contains the
	        // sequence's graph. findMemberPath reads that project back as the selection's first
	        // element.
	        final StructuredSelection project = new StructuredSelection(graph.getContainer().getProject());
	        final OutputPage page = new OutputPage(project);
            page.setTitle(COMMAND_TITLE.toString());
            // The suggested file name is the sequence name property plus ".cfg". For example, a
            // sequence named "orders" gives "orders.cfg".
            page.setFileName(new StringBuilder().append((ExString)sequence.getPropertyValue(SequenceDescriptor.NAME_PROPERTY.getName())).append(".").append(DEFAULT_EXTENSION).toString());
            page.setAutoExtension(DEFAULT_EXTENSION);
            // The default folder comes from the project's sequence-directory property. The
            // workspace path of the project's "workspace.prm", or an empty string when that file
            // is absent, is passed as the third argument.
            page.setDefaultByProjectProperty(project, ProjectDirs.SEQ_DIR.getPropertyName(), findMemberPath("workspace.prm", project));
            
            final DummyWizardDialog dialog = new DummyWizardDialog(getWorkbenchPart().getSite().getShell(), page) {
                @Override
                protected void finishPressed()
                {
                    IFile file = null;
                    
                    // The new file is created with zero bytes; its contents come only from
                    // getExternalInstance.
                    page.setInitialContents(new byte[0]);
                    if ((file = page.createNewFile()) != null && file.exists()) {
                    	try {
							// UnsupportedOperationException is reported as "already external",
							// CoreException as a workspace-resource problem, and any other
							// exception as an I/O error. Each of these returns before
							// super.finishPressed(), so the base finish handling runs only on
							// success.
							sequence.getExternalInstance(file);
						} catch (UnsupportedOperationException e) {
							MessageDialog.openError(getWorkbenchPart().getSite().getShell(), SAVING_ERROR_TITLE.toString(), ALREADY_EXTERNAL_ERROR_TITLE.toString());
        					return;
						} catch (CoreException e) {
	    					MessageDialog.openError(getWorkbenchPart().getSite().getShell(), IFILE_ERROR_TITLE.toString(), e.getMessage());
	    					return;
						} catch (Exception e) {
	    					MessageDialog.openError(getWorkbenchPart().getSite().getShell(), IO_ERROR_TITLE.toString(),e.getMessage());
	    					return;
	    				}
                        super.finishPressed();   
                        return;
                    }
                    // Reached when createNewFile returns null or a file that does not exist. The
                    // error is shown and the base finish handling still runs.
                    MessageDialog.openError(getWorkbenchPart().getSite().getShell(), SAVING_ERROR_TITLE.toString(), FILE_CREATE_ERROR_MESSAGE.toString());
                    super.finishPressed();
                }

            };
            dialog.create();
    	    ShellUtils.center(dialog.getShell());
    		dialog.open();
        }
    }
     
    /**
     * Looks up the given name relative to the project and returns its full workspace path. Returns
     * an empty string when there is no such member.
     */
    private String findMemberPath(String defaultParamsFile, StructuredSelection selection) {
    	IResource resource = ((IProject)selection.getFirstElement()).findMember(defaultParamsFile);
    	return resource != null ? resource.getFullPath().toString() : "";
    }

	@Override
	public boolean isEnabled() {
		// Adds a product-edition check to the selection-based state, so the action stays disabled
		// in the community edition whatever is selected.
		return super.isEnabled() && !ExtensionLoader.ProductEdition.isCommunity(GuiPlugin.getCloverProduct());
	}
	
}
