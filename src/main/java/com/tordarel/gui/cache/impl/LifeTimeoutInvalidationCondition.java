package com.tordarel.gui.cache.impl;

import com.tordarel.gui.cache.InvalidationCondition;

/**
 * This implementation of {@link InvalidationCondition} performs check
 * of life time on cache item. If life is too long, then item is invalid. 
 * It's default time to life is 1 hour. 
 *
 */
public class LifeTimeoutInvalidationCondition implements InvalidationCondition {

	/**
	 * Default is 1000 * 60 * 60 * 1 = 3,600,000 ms; the cast to long keeps the multiplication out
	 * of int range for larger factors.
	 */
	private long timeToLive = (long)1000 * 60 * 60 * 1;  
	
	public LifeTimeoutInvalidationCondition() {
	}
	
	public LifeTimeoutInvalidationCondition(long timeToLive) {
		this.timeToLive = timeToLive;
	}
	
	@Override
	public boolean isInvalid(SimpleCacheItem cacheItem) {
		long now = System.currentTimeMillis();
		// Strictly greater, so an item exactly timeToLive old is still valid.
		if (now - cacheItem.getTimeCreated() > timeToLive) {
			return true;
		}
		return false;
	}

}
