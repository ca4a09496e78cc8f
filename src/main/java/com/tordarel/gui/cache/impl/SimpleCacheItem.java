/*
 * Holds one cache entry: its key, its value, its creation and last-use timestamps, and the
 * conditions that decide whether it is still valid. SimpleCache sets the creation time on add and
 * the last-use time on each successful get, and the timeout conditions read these times.
 */
package com.tordarel.gui.cache.impl;

import com.tordarel.gui.cache.InvalidationCondition;

import java.util.LinkedList;
import java.util.List;

/**
 * This simple cache item holds key, value, timestamps and
 * several invalidation conditions.
 * 
 *
 */
public class SimpleCacheItem {

	private Object key;
	
	private Object value;
	
	/**
	 * SimpleCache.add appends conditions here; an empty list means the item never becomes invalid.
	 */
	private List<InvalidationCondition> invalidationConditions = new LinkedList<InvalidationCondition>();
	
	/**
	 * -1 means never read through get; a use-timeout check then counts the item as idle since it
	 * was created.
	 */
	private long timeLastUsed = -1;
	
	/**
	 * Stays -1 until SimpleCache.add stamps it, so a lifetime check made before then treats the
	 * item as far older than any timeout.
	 */
	private long timeCreated = -1;
	
	public SimpleCacheItem(Object key, Object value) {
		this.key = key;
		this.value = value;
	}

	public Object getKey() {
		return key;
	}

	public void setKey(Object key) {
		this.key = key;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public long getTimeLastUsed() {
		return timeLastUsed;
	}

	public void setTimeLastUsed(long timeLastUsed) {
		this.timeLastUsed = timeLastUsed;
	}

	public long getTimeCreated() {
		return timeCreated;
	}

	public void setTimeCreated(long timeCreated) {
		this.timeCreated = timeCreated;
	}
	
	public List<InvalidationCondition> getInvalidationConditions() {
		return invalidationConditions;
	}
	
	public void setInvalidationConditions(List<InvalidationCondition> invalidationConditions) {
		this.invalidationConditions = invalidationConditions;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append(" key[").append((key == null) ? "null" : key.toString()).append("] ");
		sb.append(" value[").append((value == null) ? "null" : value.toString()).append("] ");
		sb.append(" binding[").append("").append("]");
		
		return sb.toString();
	}
	
}
