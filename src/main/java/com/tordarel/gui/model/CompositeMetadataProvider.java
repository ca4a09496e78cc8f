/*
 * Merges the metadata of several providers for one port, in the order the providers were added,
 * and skips providers that return null.
 */
package com.tordarel.gui.model;

import java.util.ArrayList;
import java.util.List;

public class CompositeMetadataProvider implements MetadataProvider {
	
	private List<MetadataProvider> providers = new ArrayList<MetadataProvider>();

	/**
	 * Adds a new metadata provider to this composite provider.
	 */
	public void addProvider(MetadataProvider provider) {
		providers.add(provider);
	}

	@Override
	public List<GraphMetadata> getMetadata(Port port) {
		List<GraphMetadata> result = new ArrayList<GraphMetadata>();
		for (MetadataProvider provider : providers) {
			List<GraphMetadata> metadata = provider.getMetadata(port);
			if (metadata != null) {
				result.addAll(metadata);
			}
		}
		// Returns null rather than an empty list when nothing was contributed, which is the same
		// "nothing to offer" result a single provider gives.
		return result.isEmpty() ? null : result;
	}

}
