/*
 * Supplies graph metadata for a given integer type code.
 */
package com.tordarel.gui;

import com.tordarel.gui.model.GraphMetadata;

public interface GraphMetadataProvider {
	
	public GraphMetadata getMetadata(int type);

}
