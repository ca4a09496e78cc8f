/*
 * Lets the user edit a single sequence element of a graph through `SequenceDialog`. `run` calls
 * `editSequence` and, on a non-null result, replaces the old element with one compound
 * delete-then-add command. For an external sequence, `editSequence` stores the dialog's values as
 * properties in the sequence's file. It then returns a fresh sequence that refers to the same
 * config, so the graph keeps pointing to that file. An internal sequence is returned straight from
 * the dialog.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.commands.DeleteElementCommand;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.SequenceTreeEditPart;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.EclipseIResource;
import com.tordarel.gui.model.GraphSequence;
import com.tordarel.gui.model.ICommonResource;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.wizard.sequence.SequenceDialog;
import com.tordarel.gui.wizard.sequence.SequencePage;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

/**
 * Action for editing of sequences - opens {@link SequenceDialog}.
 * 
 */
public class EditSequenceAction extends SelectionAction {

	private static final TextResource TITLE = GraphEditor.getResources().createText("EditSequenceAction.Title", "Edit sequence");
	private static final TextResource TOOLTIP = GraphEditor.getResources().createText("EditSequenceAction.Tooltip", "Edit sequence");
	private static final TextResource ICON = GraphEditor.getResources().createText("EditSequenceAction.Icon", "icons/gear.gif");
	
	public static final String EDIT_SEQUENCE = "EditSequenceAction"; //$NON-NLS-1$
	
	private static final TextResource SEQUENCE_ERROR_TITLE = GraphEditor.getResources().createText("EditSequenceAction.SequenceErrorTitle", "Resource loading error");
	private static final TextResource SEQUENCE_ERROR_MESSAGE = GraphEditor.getResources().createText("EditSequenceAction.SequenceErrorMessage", "Unable to load external sequence");

	
	/**
	 * Sets the action id, label, tooltip and icon from text resources; the same icon serves both
	 * states.
	 */
	@SuppressWarnings("unchecked")
	protected void init() {
		super.init();
		
		setId(EDIT_SEQUENCE);
		setText(TITLE.toString());
		setToolTipText(TOOLTIP.toString());
		setImageDescriptor(IconRegistry.getDescriptor(ICON.toString()));
		setDisabledImageDescriptor(IconRegistry.getDescriptor(ICON.toString()));
	}

	public EditSequenceAction(IWorkbenchPart part) {
		super(part);
	}
	
    /**
     * Unlike metadata editing, exactly one selected object is required, and it must be a sequence
     * tree part.
     */
    protected boolean calculateEnabled() {		
        final List<?> selected = getSelectedObjects();
        return selected.size() == 1 && selected.get(0) instanceof SequenceTreeEditPart;
    }
    
    /**
     * The edit part answers these requests with the commands that `run` casts to
     * `DeleteElementCommand` and `AddElementCommand`.
     */
    private final Request deleteRequest = new Request("delete");
	private final Request addChildrenRequest = new Request("add children");

    @SuppressWarnings("unchecked")
	@Override
	public void run() {
		final SequenceTreeEditPart editPart = (SequenceTreeEditPart) getSelectedObjects().get(0);
		final GraphSequence oldGraphSeq = (GraphSequence) editPart.getModel();
		// Null means cancel, a missing external file, a declined overwrite, or a failure before
		// the new sequence was built.
		GraphSequence seqToPass = editSequence(oldGraphSeq, oldGraphSeq.getGraph());
		if (seqToPass == null) 
			return;
		
		final DeleteElementCommand delCmd = (DeleteElementCommand) editPart.getCommand(deleteRequest);
		delCmd.setElement(oldGraphSeq);
		
		final AddElementCommand addCmd = (AddElementCommand) editPart.getCommand(addChildrenRequest);
		addCmd.setElement(seqToPass);
		addCmd.setGraph(oldGraphSeq.getGraph());
		
		// Delete comes before add, so the old element is removed first; both run as one undoable
		// step.
		final CompoundCommand result = new CompoundCommand("Edit sequence");  
		result.add(delCmd);
		result.add(addCmd);
		execute(result);
    }
    
    /**
     * Edits and returns the edited sequence.
     * Returns null if the Cancel button was pressed.
     */
    public static GraphSequence editSequence(GraphSequence oldSequence,ETLGraph graph) {
		// The dialogs always use the active workbench window's shell; no shell can be passed in.
		final Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();

		// An external sequence whose data file is missing shows an error naming its config path
		// and opens no dialog.
		if(oldSequence.isExternal() && !oldSequence.getExternalDataPath().exists()) {
        	MessageDialog.openError(shell, "File not found",
        			"External sequence definition file not found.\n" +
        			"\nDefinition file path: " + oldSequence.getSeqConfig());
        	return null;
		}
		
		// The dialog works on a copy. An external copy is swapped for its internal instance so the
		// dialog sees the values; if that throws, the trace is printed and the external copy is
		// used.
		GraphSequence copy = oldSequence.createCopy();
		if (copy.isExternal()) {
			try {
				copy = copy.getInternalInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		final SequenceDialog dialog = new SequenceDialog(shell, new SequencePage(graph, copy), copy);
		dialog.create();
		if (dialog.open() == Dialog.CANCEL) {
			return null;
		}
		
		GraphSequence seqToPass = null;
		if (oldSequence.isExternal()) {
			try {
				ICommonResource location = oldSequence.getExternalDataPath();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// The sequence built from the dialog under the old id is serialized in
				// `Properties` format into memory before anything is written.
				dialog.createSequence(oldSequence.getId()).getPropertiesAsProperties().store(bos, null);
				
				// Short-circuit: a non-Eclipse resource or an in-sync file is written without
				// asking; an out-of-sync file is written only if the user answers yes, otherwise
				// null is returned.
				if(!(location instanceof EclipseIResource) || ((EclipseIResource)location).isSynchronized(IResource.DEPTH_ZERO) 
						|| MessageDialog.openQuestion(shell,"Synchronization problem","The Sequence file '" + ((EclipseIResource)location).toAbsolutePath() + 
								"'has been changed on the file system. "+
								"Do you want to overwrite the changes made on the file system?")) {
					bos.flush();
					final WorkspaceModifyOperation op = new SaveOperation(bos.toByteArray(), location);
					new ProgressMonitorDialog(
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell())
						.run(false, true, op);					
					// The returned element is a new sequence with the old id and the same config,
					// not the dialog's object, so it still refers to the external file.
					seqToPass = new GraphSequence(oldSequence.getId(),oldSequence.getSeqConfig(),graph);
					seqToPass.setGraph(graph);
					seqToPass.getCurrentValue();
				} else {
					return null;
				}							
			} catch (Exception e) {
				// The message gets the exception text on a new line only when it is non-null. The
				// method then returns `seqToPass`, which is null if the failure came before it was
				// built.
				e.printStackTrace();
				MessageDialog.openError(shell, SEQUENCE_ERROR_TITLE.toString(),
						SEQUENCE_ERROR_MESSAGE.toString() + (e.getMessage() != null ? "\n" + e.getMessage() : ""));
			}
		} else {
			// An internal sequence is taken straight from the dialog, keeping the old id.
			seqToPass = (GraphSequence)dialog.createSequence(oldSequence.getId());
		}
		return seqToPass;
    }
}
