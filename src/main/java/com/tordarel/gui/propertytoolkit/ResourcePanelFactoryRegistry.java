package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.dialog.url.resource.handler.ResourcePanelFactory;
import com.tordarel.gui.plugin.ExtensionFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * use to create ResourcePanelFactory instances.
 *
 */
public class ResourcePanelFactoryRegistry {
	
	/**
	 * Providers registered after the first call to getResourcePanelFactories are not seen, because
	 * the result is cached.
	 */
	public static void registerProvider(ExtensionFactory<ResourcePanelFactory> resourcePanelFactoryProvider) {
		providers.add(resourcePanelFactoryProvider);
	}
	
	private static List<ExtensionFactory<ResourcePanelFactory>> providers = new ArrayList<ExtensionFactory<ResourcePanelFactory>>();
	
	/**
	 * contains cached and ready to use instances of resource panel factories.
	 */
	private static ResourcePanelFactory[] factories;
	
	/**
	 * Builds one factory per provider, in registration order, on first use and caches the array.
	 */
	public static ResourcePanelFactory[] getResourcePanelFactories() {
		if (factories == null) {
			try {
				//createInstance may throw RuntimeException, let's not store the array if it fails during the first call
				ResourcePanelFactory[] newCachedResourcePanelFactories = new ResourcePanelFactory[providers.size()];
				
				int i = 0;
				for (ExtensionFactory<ResourcePanelFactory> provider : providers) {
					newCachedResourcePanelFactories[i++] = provider.createInstance();
				}
				// The cache is assigned only after every provider succeeded, so a partial array is
				// never exposed.
				factories = newCachedResourcePanelFactories;
			} catch (RuntimeException e) {
				// After a failure the empty array stays cached, so later calls return no factories
				// instead of retrying.
				factories = new ResourcePanelFactory[0]; //cache empty array so we do not call zillions of createInstance-s
				throw e;
			}
		}
		return factories;
	}
}
