/*
 * Shows how many source rows are skipped, read from the metadata on the edge leaving output port
 * 0. It checks the port, the edge, the metadata and the loaded engine metadata in order. A missing
 * link or a load failure gives an "Unknown (...)" hint naming the cause instead of a number.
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

public class SkipSourceRowsHint implements DefaultHintProvider {

	@Override
	public String getDefaultHint(ETLComponent component) {
		Port outputPort = component.getOutputPort("0");
		if (outputPort == null) {
			return formatUnknown("Output port 0 not found");
		}
		
		Connector connector = outputPort.getConnector();
		if (connector == null) {
			return formatUnknown("No edge connected to output port 0");
		}
		
		GraphMetadata metadata = connector.getMetadata();
		if (metadata == null) {
			return formatUnknown("No metadata on output port 0"); 
		}
		
		DataRecordMetadata engineMetadata;
		try {
			engineMetadata = metadata.getMetadata();
		} catch (MetadataException e) {
			// The failure is logged at error level, and its message goes inside the Unknown hint.
			IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(), "Failed to load metadata: " + e.getMessage(), e);
			GuiPlugin.getDefault().getLog().log(status);
			return formatUnknown(status.getMessage());
		}
		
		int skip = engineMetadata.getSkipSourceRows();
		// A negative count is shown as zero, so -1 gives "0 (from output port 0 metadata)".
		if (skip < 0) {
			skip = 0;
		}
		return skip + " (from output port 0 metadata)";
	}
	
	/**
	 * Wraps a reason as, for example, "Unknown (Output port 0 not found)".
	 */
	private static String formatUnknown(String message) {
		return ("Unknown (" + message + ")");
	}
}
