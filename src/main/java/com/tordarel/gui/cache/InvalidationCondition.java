package com.tordarel.gui.cache;

import com.tordarel.gui.cache.impl.SimpleCacheItem;

/**
 * This is interface for all conditions, which are checked for
 * each cache entry.
 * 
 *
 */
public interface InvalidationCondition {
	
	/**
	 * Implementations should test specified cache item for
	 * validity (e.g. timeout).
	 * 
	 * @param cacheItem
	 * @return true if the item is invalid, false otherwise
	 */
	public boolean isInvalid(SimpleCacheItem cacheItem);
	
}
