/*
 * Writes edits to a GraphSequence back into the graph through replaceElement, saving external
 * sequences to their file first. apply hands out the instance to edit: the loaded internal
 * instance for an external sequence, or a plain copy otherwise. For an external sequence,
 * applyWithCommand stores the edited properties at the original's location and replaces the
 * original with a new sequence built from the original's id, configuration and graph. For an
 * internal one, it puts the edited sequence in directly. Every path returns null or throws.
 */
package com.tordarel.gui;

import com.tordarel.gui.actions.SaveOperation;
import com.tordarel.gui.model.EclipseIResource;
import com.tordarel.gui.model.GraphSequence;
import com.tordarel.gui.model.ICommonResource;

import java.io.ByteArrayOutputStream;
import java.util.Properties;

import org.eclipse.core.resources.IResource;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

public class GraphSequencePersistence extends ElementReplacer<GraphSequence> {

	public GraphSequencePersistence() {
		super(GraphSequence.class);
	}

	@Override
	public GraphSequence applyWithCommand(GraphSequence sequence, GraphSequence original, CompoundCommand command)
			throws GuiException {
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		if (original.isExternal()) {
			try {
				ICommonResource location = original.getExternalDataPath();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				Properties props = sequence.getPropertiesAsProperties();
				props.store(bos, null);
				// The save goes ahead when the location is not an EclipseIResource, when the
				// resource is in sync with the file system, or when the user agrees to overwrite.
				// The question is asked only when the first two checks fail.
				if (!(location instanceof EclipseIResource) || ((EclipseIResource) location).isSynchronized(IResource.DEPTH_ZERO)
						|| MessageDialog.openQuestion(shell, "Synchronization problem", "The Sequence file '" + ((EclipseIResource)location).toAbsolutePath() + "'"
						+ "has been changed on the file system. "
						+ "Do you want to overwrite the changes made on the file system?")) {
					bos.flush();
					WorkspaceModifyOperation op = new SaveOperation(bos.toByteArray(), location);
					// With fork set to false the save runs in the calling UI thread, and the user
					// can cancel it.
					new ProgressMonitorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()).run(false, true, op);
					
					//Put the new sequence into the same graph as the original
					GraphSequence seqToPass = new GraphSequence(original.getId(),original.getSeqConfig(),original.getGraph());
					seqToPass.setGraph(original.getGraph());
					seqToPass.getCurrentValue();
					
					replaceElement(seqToPass, original, command);
					return null;
				} else {
					//Write-back was cancelled, nothing should change
					return null;
				}
			} catch (Exception e) {
				// Any failure, including a cancelled progress run, is wrapped into one
				// GuiException.
				throw new GuiException("Could not store sequence", e);
			}
		} else {
			replaceElement(sequence, original, command);
			return null;
		}
	}
	
	public GraphSequence apply(GraphSequence element) throws GuiException {
		GraphSequence sequence = null;
		
		if (element.isExternal()) {
			try {
				sequence = element.getInternalInstance();
			} catch (Exception e) {
				// Any exception while loading the external data is reported with the sequence id.
				throw new GuiException("Unable to load external data for sequence " + element.getId(), e);
			}
		} else {
			sequence = element.createCopy();
		}
		return sequence;
	}
	

}
