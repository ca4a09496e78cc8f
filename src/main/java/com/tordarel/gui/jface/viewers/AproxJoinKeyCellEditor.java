/*
 * Edits an approximate join key, stored as an ExString, for one master port and one slave port.
 * openDialogBox first checks that the master port has a connector whose metadata resolves. It
 * checks the slave port the same way only if the master passed, and keeps the first problem found
 * as a warning box. When a warning exists, it is shown and the user falls back to a plain text
 * dialog checked by the cell's validator; otherwise the structured key dialog receives the field
 * names and both ports. With either dialog, cancel returns null and OK returns the dialog's text.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.gui.jface.ValidatorBridge;
import com.tordarel.gui.jface.dialogs.AproxJoinKeyDialog;
import com.tordarel.gui.jface.dialogs.TextEditorDialog;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.model.Port;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;

/**
 * Multi-input aprox join key editor
 * 
 */
public class AproxJoinKeyCellEditor extends EditableDialogCellEditor {
	
	private String[] fieldNames;
	private Port masterPort;
	private Port slavePort;

	public AproxJoinKeyCellEditor(Composite composite, Port masterPort, Port slavePort, String[] fieldNames) {
		super(composite,ExString.class);
		this.masterPort = masterPort;
		this.slavePort = slavePort;
		this.fieldNames = fieldNames;
	}

	
	@Override
	protected Object openDialogBox(final Control cellEditorWindow) {
		MessageBox messageBox = null;
		
		if (masterPort != null && masterPort.getConnector() != null) {
			GraphMetadata graphMetadata = masterPort.getConnector().getMetadata();
			if (graphMetadata != null) {
				// metadata != null
				try {
					// Called only to see whether the metadata resolves; the result is discarded,
					// and a MetadataException's message becomes the warning text.
					graphMetadata.getMetadata();
				} catch (MetadataException e) {
					messageBox = new MessageBox(cellEditorWindow.getShell(), SWT.ICON_WARNING);
					messageBox.setMessage(e.getMessage());
				}
			} else {
				messageBox = new MessageBox(cellEditorWindow.getShell(), SWT.ICON_WARNING);
				messageBox.setMessage("No defined master metadata.");
			}
		} else {
			messageBox = new MessageBox(cellEditorWindow.getShell(), SWT.ICON_WARNING);
			messageBox.setMessage("Master connector is null.");
		}
		
		// The slave is inspected only when the master produced no warning, so at most one warning
		// box is built and shown.
		if (messageBox == null) {
			if (slavePort != null && slavePort.getConnector() != null) {
				GraphMetadata graphMetadata = slavePort.getConnector().getMetadata();
				if (graphMetadata != null) {
					// metadata != null
					try {
						// Unlike the master check, any exception here, not only MetadataException,
						// becomes the warning text.
						graphMetadata.getMetadata();
					} catch (Exception e) {
						messageBox = new MessageBox(cellEditorWindow.getShell(), SWT.ICON_WARNING);
						messageBox.setMessage(e.getMessage());
					}
				} else {
					messageBox = new MessageBox(cellEditorWindow.getShell(), SWT.ICON_WARNING);
					messageBox.setMessage("No defined slave metadata.");
				}
			} else {
				messageBox = new MessageBox(cellEditorWindow.getShell(), SWT.ICON_WARNING);
				messageBox.setMessage("Slave connector is null.");
			}
		}
		
		if (messageBox != null) {
			messageBox.open();
			
			// Fallback path: the current key is edited as raw text, and the cell's validator is
			// wrapped so the dialog can check the input.
			TextEditorDialog dialog = new TextEditorDialog(
					cellEditorWindow.getShell(), "Aprox key", //$NON-NLS-1$
					((ExString) getValue()).getValue(),
					new ValidatorBridge(getValidator())
			);
			dialog.create();
			if (dialog.open() != Window.OK) return null;
			
			return dialog.getInputText();
		}
		
		// The single slave port is wrapped in a one-element array for the dialog.
		AproxJoinKeyDialog dialog = new AproxJoinKeyDialog(cellEditorWindow.getShell(),
				((ExString) getValue()).getValue(),
				fieldNames, masterPort, new Port[]{slavePort});
		dialog.create();
		if (dialog.open() != Window.OK) return null;
		
		return dialog.getValue();
	}

}
