/*
 * Turns each selected internal sequence of a graph into a sequence backed by its own .cfg file in
 * the project. The action is enabled only when every selected object is a sequence tree edit part
 * whose sequence is not yet external. For each selected sequence, run opens a wizard dialog whose
 * output page suggests a file name and folder. On finish, the handler creates an empty file and
 * asks the sequence for an external instance bound to that file. It then replaces the original in
 * the graph with one compound delete-then-add command, and any failure is reported in an error
 * dialog.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.project.ProjectDirs;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.commands.DeleteElementCommand;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.SequenceGroupEditPart;
import com.tordarel.gui.graph.edit.SequenceTreeEditPart;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphSequence;
import com.tordarel.gui.model.descriptors.SequenceDescriptor;
import com.tordarel.gui.model.primitive.ExString;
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

public class ExternalizeSequenceAction extends SelectionAction {

	public final static String ACTION_ID = "ExternalizeSequenceActionId";
	public final static String ACTION_TEXT = "Externalize sequence";
	public final static String ACTION_TOOLTIP = "Save sequence as an external file and link it to graph.";
	public final static String ICON_PATH = "icons/sequence-external-16.png";
	
	/**
	 * Used both to build the suggested file name and as the page's automatic extension, so the
	 * created file always ends in ".cfg".
	 */
	private static final String EXTENSION = "cfg";
	
	private final static TextResource ERROR_TITLE = GraphEditor.getResources()
		.createText("ExternalizeSequenceAction.ErrorTitle", "Saving error");
	private final static TextResource FILE_ERROR_MESSAGE = GraphEditor.getResources()
		.createText("ExternalizeSequenceAction.ErrorMessage", "The file could not be created.");
	
	/**
	 * Declared as Object but only ever read through toString(), so the TextResource behaviour is
	 * kept.
	 */
	protected final static Object ALREADY_EXTERNAL_TITLE = GraphEditor.getResources()
		.createText("ExternalizeSequenceAction.AlreadtExternalErrorTitle", "Sequence already external.");

	protected final static Object IFILE_ERROR_TITLE = GraphEditor.getResources().createText("ExternalizeSequenceAction.IFileErrorTitle",
			"Problem handle eclipse file resource.");
	protected final static Object IO_ERROR_TITLE = GraphEditor.getResources().createText("ExternalizeSequenceAction.IOErrorTitle",
			"I/O error.");
	
	private static final TextResource COMMAND_TITLE = GraphEditor.getResources()
		.createText("ExternalizeSequenceAction.CommandTitle", "Externalize sequence");
	
	public ExternalizeSequenceAction(IWorkbenchPart part) {
		super(part);
		
		setId(ACTION_ID);
		setText(ACTION_TEXT.toString());
		setToolTipText(ACTION_TOOLTIP.toString());
		setImageDescriptor(IconRegistry.getDescriptor(ICON_PATH.toString()));
		setDisabledImageDescriptor(IconRegistry.getDescriptor(ICON_PATH.toString()));
	}
	
	@Override
	protected boolean calculateEnabled() {
		final List<?> selected = getSelectedObjects();
		
		if (selected.isEmpty()) {
			return false;
		}
		
		// Any object that fails the test falls through to return false; only a non-external
		// sequence reaches continue. For example, selecting two sequences where one is already
		// external disables the action.
		for (Object o : selected) {
			if (o instanceof SequenceTreeEditPart) {
				if (!((GraphSequence)((SequenceTreeEditPart)o).getModel()).isExternal()) {
					continue;
				}
			}
			return false;
		}

		return true;
	}

	public void run() {
		final List<?> selected = getSelectedObjects();
		
		// The unchecked cast relies on calculateEnabled having allowed only SequenceTreeEditPart
		// selections. A separate dialog is built and opened for each selected sequence, one after
		// another.
		for (Object oSequenceTreeEditPart : selected) {
			final SequenceTreeEditPart sequenceTreeEditPart = (SequenceTreeEditPart)oSequenceTreeEditPart;
			final GraphSequence sequence = (GraphSequence) sequenceTreeEditPart.getModel();
			
			final ETLGraph graph;
			final EditPart sel = sequenceTreeEditPart;
			
			if (sel instanceof SequenceTreeEditPart) {
				graph = ((GraphSequence) ((SequenceTreeEditPart)sel).getModel()).getGraph();
			} else {
				graph = ((SequenceGroupEditPart)sel).getGraph();
			}
			
			// Wraps the graph's project as a selection so the output page and resolveFullPath both
			// treat it as the target container.
			final StructuredSelection project = new StructuredSelection(graph.getContainer().getProject());
			
			final OutputPage page = new OutputPage(project);
			page.setTitle(COMMAND_TITLE.toString());
			// The suggested name is the sequence's NAME property plus the extension; a sequence
			// named "ids" yields "ids.cfg".
			page.setFileName((ExString) sequence.getPropertyValue(SequenceDescriptor.NAME_PROPERTY.getName()) + "." + EXTENSION);
			page.setAutoExtension(EXTENSION);
			// The default folder comes from the project's sequence-directory property. It is
			// resolved against the project's "workspace.prm" file path, or against "" when that
			// file is absent.
			page.setDefaultByProjectProperty(project, ProjectDirs.SEQ_DIR.getPropertyName(),
					resolveFullPath("workspace.prm", project));
			
			final DummyWizardDialog dialog = new DummyWizardDialog(getWorkbenchPart().getSite().getShell(), page) {
				protected void finishPressed() {
					// Gives the page empty content, so createNewFile produces a zero-byte file for
					// the external sequence to take over.
					page.setInitialContents(new byte[0]);
					IFile file = null;
					
					if ((file = page.createNewFile()) != null && file.exists()) {
						GraphSequence newSequence = null;
						
						try {
							// Each failure shows its own error dialog and returns before
							// super.finishPressed(). UnsupportedOperationException is reported as
							// the sequence already being external, CoreException as a workspace
							// resource problem, and anything else as an I/O error.
							newSequence = sequence.getExternalInstance(file);
						} catch (UnsupportedOperationException e) {
							MessageDialog.openError(getWorkbenchPart().getSite().getShell(), ERROR_TITLE.toString(),
									ALREADY_EXTERNAL_TITLE.toString());
							return;
						} catch (CoreException e) {
							MessageDialog.openError(getWorkbenchPart().getSite().getShell(), IFILE_ERROR_TITLE.toString(), e.getMessage());
							return;
						} catch (Exception e) {
							MessageDialog.openError(getWorkbenchPart().getSite().getShell(), IO_ERROR_TITLE.toString(), e.getMessage());
							return;
						}
						
						// Deleting the old sequence and adding the file-backed one inside one
						// compound command lets them execute and undo as a single step.
						final CompoundCommand com = new CompoundCommand(COMMAND_TITLE.toString());
						
						DeleteElementCommand deleteCom = new DeleteElementCommand();
						deleteCom.setElement(sequence);
						com.add(deleteCom);
						
						AddElementCommand addCommand = new AddElementCommand();
						addCommand.setElement(newSequence);
						addCommand.setGraph(graph);
						com.add(addCommand);
						
						// The command runs before the dialog's own finish handling, so the graph
						// is already updated when that handling takes place.
						execute(com);

						super.finishPressed();
					} else {
						// Reached when createNewFile returns null or the file does not exist
						// afterwards; the graph is left unchanged.
						MessageDialog.openError(getWorkbenchPart().getSite().getShell(), ERROR_TITLE.toString(), FILE_ERROR_MESSAGE.toString());
						super.finishPressed();
					}
				}
			};
		
			dialog.create();
			ShellUtils.center(dialog.getShell());
			dialog.open();
		}
	}
	
	/**
	 * Looks up the given file as a member of the project held in the selection and returns its
	 * workspace full path, or "" if there is no such member. The first element of the selection
	 * must be an IProject.
	 */
	private String resolveFullPath(String defaultParamsFile, StructuredSelection selection) {
		IResource resource = ((IProject)selection.getFirstElement()).findMember(defaultParamsFile);
		return resource != null ? resource.getFullPath().toString() : "";
	}
}
