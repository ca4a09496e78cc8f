/*
 * Marks a cache item invalid once the garbage collector has cleared the soft reference to the
 * binding object; the item itself is not examined.
 */
package com.tordarel.gui.cache.impl;

import com.tordarel.gui.cache.InvalidationCondition;

import java.lang.ref.SoftReference;

/**
 * This implementation of {@link InvalidationCondition} checks soft reference
 * to binding object.
 * 
 *
 */
public class SoftBindInvalidationCondition implements InvalidationCondition {

	private SoftReference<Object> bindingReference;
	
	public SoftBindInvalidationCondition(Object binding) {
		this.bindingReference = new SoftReference<Object>(binding);
	}
	
	@Override
	public boolean isInvalid(SimpleCacheItem cacheItem) {
		if (bindingReference.get() == null) {
			return true;
		}
		return false;
	}

}
