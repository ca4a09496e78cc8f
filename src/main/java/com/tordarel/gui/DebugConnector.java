package com.tordarel.gui;

import com.tordarel.gui.model.Connector;

import java.io.File;

/**
 * Palette item for a debug connector backed by a debug data file.
 */
public class DebugConnector extends ConnectorItem {

	/**
	 * May be null; removal then stays disabled.
	 */
	private File debugDataFile;
	
	public DebugConnector(Connector connector, File debugDataFile) {
		super(connector);
		this.debugDataFile = debugDataFile;
	}
	
	public File getDebugDataFile() {
		return debugDataFile;
	}

	/**
	 * Debug connectors show no text label.
	 */
	@Override
	public String getLabel() {
		return "";
	}
	
	/**
	 * It is possible to delete DebugConnector only if the debug data file is set and exists.
	 * @return true if it is possible to delete DebugConnector
	 */
	@Override
	public boolean isRemovable() {
		// Checked against the file system on every call, so the result changes if the file is
		// deleted.
		return debugDataFile != null && debugDataFile.exists();
	}

}
