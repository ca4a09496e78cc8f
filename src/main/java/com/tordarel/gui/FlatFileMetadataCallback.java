/*
 * Callback that is handed a flat-file metadata model to process and may throw any exception.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.metadata.flat.heuristic.FlatFileMetadataModel;

public interface FlatFileMetadataCallback {

	void process(FlatFileMetadataModel metadataModel) throws Exception;
	
}
