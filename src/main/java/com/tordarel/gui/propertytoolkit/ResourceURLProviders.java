package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.model.ResourceResolver;
import com.tordarel.gui.plugin.ExtensionFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Registry and factory for resource URL provider instances.
 * Factories are registered by client code and when 
 * {@link #getProviders()} is called then instances of
 * {@link ResourceResolver} are created and returned.
 */
public class ResourceURLProviders {

	/**
	 * Built once, on the first getProviders call. Factories registered after that are not
	 * reflected.
	 */
	private static ResourceResolver[] cachedProviders;
	private static List<ExtensionFactory<ResourceResolver>> registeredProviders = new ArrayList<ExtensionFactory<ResourceResolver>>();

	/**
	 * Registers resourceURLProviderProvider.
	 */
	public static void register(ExtensionFactory<ResourceResolver> resourceURLProviderProvider) {
		registeredProviders.add(resourceURLProviderProvider);
	}
	
	/**
	 * @return Instances of registered providers.
	 */
	public static ResourceResolver[] getProviders() {
		if (cachedProviders == null) {
			try {
				ResourceResolver[] newCachedResourceURLProviders = new ResourceResolver[registeredProviders.size()];
				int index = 0;
				for (ExtensionFactory<ResourceResolver> provider: registeredProviders) {
					newCachedResourceURLProviders[index++] = provider.createInstance();
				}
				cachedProviders = newCachedResourceURLProviders;
			} catch (RuntimeException e) {
				// If any factory throws, an empty array is cached so later calls return no
				// providers instead of retrying. The exception is still rethrown.
				cachedProviders = new ResourceResolver[0];
				throw e;
			}
		}
		return cachedProviders;
	}
	
}
