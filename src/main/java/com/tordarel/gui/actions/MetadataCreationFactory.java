package com.tordarel.gui.actions;

import com.tordarel.gui.model.GraphMetadata;

import org.eclipse.gef.requests.CreationFactory;

/**
 * Hands a fixed GraphMetadata to a GEF creation tool as the object type, while the new object it
 * reports is always null. DrawEdgeWithMetadataAction uses it to carry the chosen metadata into the
 * connection tool.
 */
public class MetadataCreationFactory implements CreationFactory {
	
	private GraphMetadata metadata;
	
	public MetadataCreationFactory(GraphMetadata type) {
		this.metadata = type;
	}
	
	@Override
	public Object getNewObject() {
		return null;
	}

	@Override
	public Object getObjectType() {
		return metadata;
	}

}
