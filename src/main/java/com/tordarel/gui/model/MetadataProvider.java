/*
 * Supplies candidate metadata for a port; the implementations shown return null when they have
 * nothing to offer.
 */
package com.tordarel.gui.model;

import java.util.List;

public interface MetadataProvider {
	
	List<GraphMetadata> getMetadata(Port port);

}
