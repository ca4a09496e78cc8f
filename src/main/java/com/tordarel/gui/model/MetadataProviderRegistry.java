package com.tordarel.gui.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the prescribed port metadata providers registered as plug-in extensions, by id.
 */
public class MetadataProviderRegistry {

	private static Map<String, MetadataProvider> providers = new HashMap<String, MetadataProvider>();

	public static void registerProvider(String id, MetadataProvider provider) {
		// A later registration under the same id replaces the earlier one; the map is static, so
		// every caller shares it.
		providers.put(id, provider);
	}

	/** Returns null for an unregistered id. */
	public static MetadataProvider getProvider(String id) {
		return providers.get(id);
	}
}
