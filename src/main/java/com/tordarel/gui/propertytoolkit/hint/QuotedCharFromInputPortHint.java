/*
 * Produces the default quote-character hint from the metadata on the edge that feeds input port 0.
 * It checks the port, the edge, the metadata and the loaded engine metadata in turn. If any of
 * them is missing or fails to load, it returns "both" followed by the reason, which is the same
 * value shown when the metadata sets no quote character.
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

public class QuotedCharFromInputPortHint implements DefaultHintProvider {

	private static final String BOTH = "both";
	
	@Override
	public String getDefaultHint(ETLComponent component) {
		Port inputPort = component.getInputPort("0");
		if (inputPort == null) {
			return formatBothError("(input port 0 not found)");
		}
		
		Connector connector = inputPort.getConnector();
		if (connector == null) {
			return formatBothError("(no edge connected to input port 0)");
		}
		
		GraphMetadata metadata = connector.getMetadata();
		if (metadata == null) {
			return formatBothError("(no metadata on input port 0)");
		}
		
		DataRecordMetadata engineMetadata;
		try {
			engineMetadata = metadata.getMetadata();
		} catch (MetadataException e) {
			// The failure is logged at error level, and the reason passed on has no parentheses,
			// giving "both Failed to load metadata: ...".
			IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(), "Failed to load metadata: " + e.getMessage(), e);
			GuiPlugin.getDefault().getLog().log(status);
			return formatBothError(status.getMessage());
		}
		
		// A null quote character means none is set and is shown as "both"; otherwise the character
		// itself leads the hint.
		Character character = engineMetadata.getQuoteChar();
		String characterString = null;
		
		if (character != null) {
			characterString = character.toString(); 
		} else {
			characterString = BOTH;
		}
		return characterString + " (from input port 0 metadata)";
	}
	
	/**
	 * Puts "both" and a space before the reason; callers add their own parentheses where they want
	 * them.
	 */
	private static String formatBothError(String message) {
		return BOTH + " " + message;
	}
}
