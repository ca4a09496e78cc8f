package com.tordarel.gui.cache.impl;

import com.tordarel.gui.cache.InvalidationCondition;

/**
 * This implementation looks at time of last usage of cache item
 * and determines validity according to that.
 *
 */
public class UseTimeoutInvalidationCondition implements InvalidationCondition {

	
	private long timeToLive = (long)1000 * 60 * 60 * 1;
	
	public UseTimeoutInvalidationCondition() {
	}
	
	public UseTimeoutInvalidationCondition(long timeToLive) {
		this.timeToLive = timeToLive;
	}
	
	@Override
	public boolean isInvalid(SimpleCacheItem cacheItem) {
		long now = System.currentTimeMillis();
		// If the item was never read, the last-use time is -1, so the item counts as idle since it
		// was created.
		long timeLastUsed = cacheItem.getTimeLastUsed() >= 0 ? cacheItem.getTimeLastUsed() : cacheItem.getTimeCreated();
		if (now - timeLastUsed > timeToLive) {
			return true;
		}
		return false;
	}

}
