/*
 * Marks a cache item invalid once the binding object is collected, which a weak reference allows
 * as soon as no strong references to it remain.
 */
package com.tordarel.gui.cache.impl;

import com.tordarel.gui.cache.InvalidationCondition;

import java.lang.ref.WeakReference;

/**
 * This implementation of {@link InvalidationCondition} checks weak reference
 * to binding object. 
 * 
 *
 */
public class WeakBindInvalidationCondition implements InvalidationCondition {

	private WeakReference<Object> bindingReference;
	
	public WeakBindInvalidationCondition(Object binding) {
		this.bindingReference = new WeakReference<Object>(binding);
	}
	
	@Override
	public boolean isInvalid(SimpleCacheItem cacheItem) {
		if (bindingReference.get() == null) {
			return true;
		}
		return false;
	}

}
