package com.tordarel.gui.cache.impl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The plug-in's simple cache with a use timeout.
 */
public class SimpleCacheTest {

	@Test
	public void itemAddedWithUseTimeoutIsFoundAtFirstGet() {
		SimpleCache cache = new SimpleCache();
		cache.add("key", "value", new UseTimeoutInvalidationCondition());
		// The use timeout must not invalidate an item before it has been read once.
		assertEquals("value", cache.get("key"));
	}
}
