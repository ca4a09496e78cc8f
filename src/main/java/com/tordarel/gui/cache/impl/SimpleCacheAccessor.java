package com.tordarel.gui.cache.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * This difference comparing to {@link SimpleCache} is that 
 * cache have it's identifier. User has no need to instantiate
 * cache, but ask accessor for specified cache.
 * It also provides all functionality of {@link SimpleCache}
 * and allows to access specified cache.
 * 
 *
 */
public class SimpleCacheAccessor {

	private static final String DEFAULT_CACHE_NAME = "_default";
	
	/**
	 * One registry shared by all callers; only getOrCreateCache holds its lock.
	 */
	private static Map<String, SimpleCache> caches = new HashMap<String, SimpleCache>();

	/**
	 * Lookup and insert share one lock, so two callers asking for the same name get one instance.
	 */
	public static SimpleCache getOrCreateCache(String cacheName) {
		synchronized (caches) {
			SimpleCache cache = getCache(cacheName);
			if (cache == null) {
				cache = new SimpleCache();
				caches.put(cacheName, cache);
			}
			return cache;
		}
	}
	
	public static SimpleCache getCache(String cacheName) {
		return caches.get(cacheName);
	}

	public static SimpleCache getDefaultCache() {
		return getOrCreateCache(DEFAULT_CACHE_NAME);
	}
	
	/**
	 * Unknown names are ignored here and in the other accessors; only getOrCreateCache and
	 * getDefaultCache create caches.
	 */
	public static void clearCache(String cacheName) {
		SimpleCache cache = caches.get(cacheName);
		if (cache != null) {
			cache.clear();
		}
	}
	
	public static void removeFromCache(String cacheName, Object key) {
		SimpleCache cache = caches.get(cacheName);
		if (cache != null) {
			cache.remove(key);
		}
	}
	
	public static void addToCache(String cacheName, Object key, Object value) {
		SimpleCache cache = caches.get(cacheName);
		if (cache != null) {
			cache.add(key, value);
		}
	}
	
	public static Object getFromCache(String cacheName, Object key) {
		SimpleCache cache = caches.get(cacheName);
		if (cache != null) {
			return cache.get(key);
		}
		return null;
	}
	
	private SimpleCacheAccessor() {}

}
