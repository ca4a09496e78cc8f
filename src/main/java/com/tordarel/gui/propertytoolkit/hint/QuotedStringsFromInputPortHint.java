/*
 * Reports whether strings are quoted, read from the metadata on the edge feeding input port 0. It
 * checks the port, the edge, the metadata and the loaded engine metadata in order. Any missing
 * link or load failure gives "false" followed by the reason, so the hint falls back to the
 * unquoted value.
 */
package com.tordarel.gui.propertytoolkit.hint;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.model.Port;
import com.tordarel.gui.plugin.hint.DefaultHintProvider;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.aldetec.metadata.DataRecordMetadata;

public class QuotedStringsFromInputPortHint implements DefaultHintProvider {

	@Override
	public String getDefaultHint(ETLComponent component) {
		Port inputPort = component.getInputPort("0");
		if (inputPort == null) {
			return formatFalseError("(input port 0 not found)");
		}
		
		Connector connector = inputPort.getConnector();
		if (connector == null) {
			return formatFalseError("(no edge connected to input port 0)");
		}
		
		GraphMetadata metadata = connector.getMetadata();
		if (metadata == null) {
			return formatFalseError("(no metadata on input port 0)");
		}
		
		DataRecordMetadata engineMetadata;
		try {
			engineMetadata = metadata.getMetadata();
		} catch (MetadataException e) {
			// The failure is logged at error level, and its unparenthesised message follows
			// "false" in the hint.
			IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(), "Failed to load metadata: " + e.getMessage(), e);
			GuiPlugin.getDefault().getLog().log(status);
			return formatFalseError(status.getMessage());
		}
		
		// The boolean prints as "true" or "false", for example "true (from input port 0
		// metadata)".
		boolean quoted = engineMetadata.isQuotedStrings();
		return quoted + " (from input port 0 metadata)";
	}
	
	/**
	 * Produces, for example, "false (no edge connected to input port 0)".
	 */
	private static String formatFalseError(String message) {
		return "false" + " " + message;
	}
}
