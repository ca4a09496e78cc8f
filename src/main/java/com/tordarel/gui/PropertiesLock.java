package com.tordarel.gui;

import java.util.Properties;

/**
 * PropertiesLock represents lock using record with defined name in {@link Properties} object.
 */
public class PropertiesLock implements Lockable {

	private Properties properties;
	private String lockNameProperty;
	private String lockMessageProperty;
	
	/**
	 * 
	 * @param properties - {@link Properties} object that will be checked for lock.
	 * @param lockNameProperty - name of the record in {@link Properties} object that represents the lock state
	 * @param lockMessageProperty - name of the record in {@link Properties} object that contains message explaining locked or unlocked state.
	 */
	public PropertiesLock(Properties properties, String lockNameProperty, String lockMessageProperty) {
		this(properties, lockNameProperty, lockMessageProperty, null);
	}
	
	/**
	 * 
	 * @param properties - {@link Properties} object that will be checked for lock.
	 * @param lockNameProperty - name of the record in {@link Properties} object that represents the lock state
	 * @param lockMessageProperty - name of the record in {@link Properties} object that contains message explaining locked or unlocked state.
	 * @param initialProperties - the initial content of parameter <code>properties</code>. When this parameter is not null and contains
	 * 								a record lockNameProperty, its value is copied to parameter <code>properties</code>. 
	 */
	public PropertiesLock(Properties properties, String lockNameProperty, String lockMessageProperty, Properties initialProperties) {
		this.properties = properties;
		this.lockNameProperty = lockNameProperty;
		this.lockMessageProperty = lockMessageProperty;
		// Only the lock flag is copied; the lock message is not taken from initialProperties.
		if (initialProperties != null && initialProperties.containsKey(lockNameProperty)) {
			properties.setProperty(lockNameProperty, initialProperties.getProperty(lockNameProperty));
		}
	}

	@Override
	public boolean isLocked() {
		// Properties can be replaced or set to null through setProperties; a null object reads as
		// unlocked, but the other methods would throw.
		if (properties == null) return false;
		
		String value = properties.getProperty(lockNameProperty);
		boolean locked = false;
		if (value != null && Boolean.parseBoolean(value)) {
			locked = true;
		}
		
		return locked;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}
	
	public Properties getProperties() {
		return properties;
	}
	
	@Override
	public String getLockMessage() {
		return properties.getProperty(lockMessageProperty);
	}

	@Override
	public void lock(String message) {
		properties.setProperty(lockNameProperty, "true");
		// Properties.setProperty rejects null, so lock needs a non-null message.
		properties.setProperty(lockMessageProperty, message);
	}

	@Override
	public void unlock() {
		// Removing both entries, rather than writing "false", returns the Properties to its
		// unlocked state with no leftover keys.
		properties.remove(lockNameProperty);
		properties.remove(lockMessageProperty);
	}
}
