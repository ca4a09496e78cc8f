/*
 * Keyed store in which each entry carries its own list of invalidation conditions, and an entry is
 * dropped when any of its conditions reports it invalid. Entries are removed by a sweep over the
 * whole map, which runs on get, add or remove as the style bits select, or on demand through
 * triggerCacheRefresh. Add, remove, get, clear and the sweep all synchronize on the items map.
 */
package com.tordarel.gui.cache.impl;

import com.tordarel.gui.cache.InvalidationCondition;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This is a generic cache with generic usage of objects. It is able
 * to store all objects.
 * 
 *
 */
public class SimpleCache {

	/**
	 * Style is a bit mask of these flags, so they can be combined. Style 3 sweeps on get and on
	 * add; style 0 never sweeps except through triggerCacheRefresh.
	 */
	private static final int REFRESH_ON_GET = 1;
	private static final int REFRESH_ON_ADD = 2;
	private static final int REFRESH_ON_REMOVE = 4;

	private Map<Object, SimpleCacheItem> items = new HashMap<Object, SimpleCacheItem>(); 

	private int style = REFRESH_ON_GET;
	
	/**
	 * The two-argument add reads this array on every call and appends its conditions to the new
	 * item's list, so a later setter call affects only later adds.
	 */
	private InvalidationCondition[] defaultInvalidationConditions = new InvalidationCondition[0];
	
	public SimpleCache() {
		this(REFRESH_ON_GET);
	}

	public SimpleCache(int style) {
		this.style = style;
	}
	
	public void add(Object key, Object value) {
		add(key, value, defaultInvalidationConditions);
	}

	public void clear() {
		synchronized (items) {
			items.clear();
		}
	}

	public void add(Object key, Object value, InvalidationCondition ... invalidationConditions) {
		synchronized (items) {
			SimpleCacheItem item = new SimpleCacheItem(key, value);
			// A null array and null elements are skipped, and an item left with no conditions
			// never becomes invalid.
			if (invalidationConditions != null) {
				for (InvalidationCondition condition : invalidationConditions) {
					if (condition != null) {
						item.getInvalidationConditions().add(condition);
					}
				}
			}
			items.put(key, item);
			item.setTimeCreated(System.currentTimeMillis());
			if ((style & REFRESH_ON_ADD) != 0) {
				removeInvalidItems();
			}
		}
	}

	public void remove(Object key) {
		synchronized (items) {
			items.remove(key);
			if ((style & REFRESH_ON_REMOVE) != 0) {
				removeInvalidItems();
			}
		}
	}
	
	public void triggerCacheRefresh() {
		removeInvalidItems();
	}
	
	private void removeInvalidItems() {
		synchronized (items) {
			for (Iterator<Map.Entry<Object, SimpleCacheItem>> it = items.entrySet().iterator(); it.hasNext();) {
				Map.Entry<Object, SimpleCacheItem> entry = it.next();

				if (isItemInvalid(entry.getValue())) {
					it.remove();
				}
			}
		}
	}

	public Object get(Object key) {
		synchronized (items) {
			// Sweeping before the lookup means an expired entry yields null instead of its stale
			// value; the nested lock on items is reentrant.
			if ((style & REFRESH_ON_GET) != 0) {
				removeInvalidItems();
			}
			
			SimpleCacheItem item = items.get(key);
			if (item != null) {
				item.setTimeLastUsed(System.currentTimeMillis());
				return item.getValue();
			}
			
			return null;
		}
	}

	private boolean isItemInvalid(SimpleCacheItem item) {
		for(InvalidationCondition condition : item.getInvalidationConditions()) {
			if (condition.isInvalid(item)) {
				return true;
			}
		}
		return false;
	}

	
	public InvalidationCondition[] getDefaultInvalidationConditions() {
		return defaultInvalidationConditions;
	}
	
	public void setDefaultInvalidationConditions(InvalidationCondition[] defaultInvalidationConditions) {
		this.defaultInvalidationConditions = defaultInvalidationConditions;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		for (Map.Entry<Object, SimpleCacheItem> entry : items.entrySet()) {
			if (isItemInvalid(entry.getValue())) {
				sb.append("X ");
			}
			if (entry.getKey() == null) {
				sb.append("null");
			} else {
				sb.append(entry.getKey().toString());
			}
			
			sb.append(" -> ");
			
			if (entry.getValue() == null) {
				sb.append("null");
			} else {
				sb.append(entry.getValue().toString());
			}
			
			sb.append("\n");
		}
		
		return sb.toString();
	}
	
}
