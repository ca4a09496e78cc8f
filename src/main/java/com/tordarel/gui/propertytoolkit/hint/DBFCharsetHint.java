/*
 * Works out which charset a DBF-reading component uses when none is set, and returns it as a hint.
 * It follows output port 0 to its edge and that edge's metadata, and uses the metadata's charset
 * property when there is one. Otherwise it reads the component's fileURL and analyses the file's
 * code page. A missing port, edge, metadata or file URL gives an "Unknown (...)" hint that names
 * the gap.
 */
package com.tordarel.gui.propertytoolkit.hint;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.ICommonResource;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.model.Port;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.plugin.hint.DefaultHintProvider;
import com.tordarel.gui.utils.ResourceUtil;

import java.io.InputStream;
import java.nio.channels.Channels;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.aldetec.database.dbf.DBFAnalyzer;
import org.aldetec.database.dbf.DBFTypes;
import org.aldetec.metadata.DataRecordMetadata;

public class DBFCharsetHint implements DefaultHintProvider {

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
			// A load failure is logged to the plugin log at error level, and its message, starting
			// with "Failed to load metadata:", goes inside the Unknown hint.
			IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(), "Failed to load metadata: " + e.getMessage(), e);
			GuiPlugin.getDefault().getLog().log(status);
			return formatUnknown(status.getMessage());
		}
		
		// A charset set on the port metadata wins over the file, so "UTF-8" there gives "UTF-8
		// (from output port 0 metadata)".
		String charset = engineMetadata.getProperty("charset");
		if (charset != null) {
			return charset + " (from output port 0 metadata)";
		}
		
		// get charset from the input file
		String fileURL = ((ExString) component.getPropertyValue("fileURL")).getValue(); 
		if (fileURL == null) {
			return formatUnknown("No input file specified");
		}
		
		ICommonResource resource = ResourceUtil.getResource(component.getGraph(), fileURL);
		DBFAnalyzer analyzer = new DBFAnalyzer();
		// The input stream is closed once the file has been analysed.
		try (InputStream is = resource.getInputStream()) {
			analyzer.analyze(Channels.newChannel(is), resource.getName());
			charset = DBFTypes.dbfCodepage2Java(analyzer.getDBFCodePage());
		} catch (Exception e) {
			charset = DBFTypes.dbfCodepage2Java((byte) 0);
		}
		return charset + " (from input file)";
	}
	
	/**
	 * Wraps a reason as, for example, "Unknown (No input file specified)".
	 */
	private static String formatUnknown(String message) {
		return ("Unknown (" + message + ")");
	}
}
