/*
 * A contract for loading metadata from a flat file model or a graph, listing its fields, creating
 * a DataRecord and resetting its state.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.metadata.flat.heuristic.FlatFileMetadataModel;
import com.tordarel.gui.model.GraphMetadata;

import java.util.List;

import org.aldetec.data.DataRecord;

public interface MetadataSource {

	void loadFromFlatFile(FlatFileMetadataModel flatFile, int i) throws Exception;
	
	void loadFromGraph(GraphMetadata graph) throws Exception;
	
	DataRecord createRecord() throws Exception;
   
    List<MetadataField> getFields();
    
    void reset();
    
}
