/*
 * Static map from name to provider where each name may be registered once. A second registration
 * under the same name throws IllegalArgumentException and keeps the first provider, and unknown
 * names return null.
 */
package com.tordarel.gui.plugin.hint;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds all registered default hint providers. 
 */
public class DefaultHintProviderRegistry {
    
    private static Map<String, DefaultHintProvider> providers = new HashMap<String, DefaultHintProvider>();
    
    public static void registerProvider(String name, DefaultHintProvider provider) throws IllegalArgumentException {
        if (providers.containsKey(name)) {
            throw new IllegalArgumentException("Default hint provider with the same name already registered: " + name);
        }
        providers.put(name, provider);
    }
    
    public static DefaultHintProvider getProvider(String name) {
        return providers.get(name);
    }
    
}
