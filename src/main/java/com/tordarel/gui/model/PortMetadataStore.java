package com.tordarel.gui.model;

import com.tordarel.gui.model.descriptors.PortDescriptor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Metadata prescribed for ports in the component definition, kept by port descriptor.
 */
public class PortMetadataStore implements MetadataProvider {

	private final Map<PortDescriptor, List<GraphMetadata>> metadata = new HashMap<PortDescriptor, List<GraphMetadata>>();

	public void setMetadata(PortDescriptor port, List<GraphMetadata> portMetadata) {
		// A later list for the same descriptor replaces the earlier one; ports sharing a
		// descriptor share the list.
		metadata.put(port, portMetadata);
	}

	/** @return the metadata prescribed for the port's descriptor, or null */
	@Override
	public List<GraphMetadata> getMetadata(Port port) {
		// Returns null when nothing is prescribed for that descriptor.
		return metadata.get(port.getPortDescriptor());
	}
}
