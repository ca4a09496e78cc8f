/*
 * Keeps a lock flag and a lock message as annotations of an AnnotatedProperties object, whose
 * reference setProperties can swap at any time.
 */
package com.tordarel.gui;

import com.tordarel.commons.properties.AnnotatedProperties;

import java.util.Properties;

public class LockAnnotationHandler implements Lockable {
	private AnnotatedProperties properties;
	private String lockNameAnnotation;
	private String lockMessageAnnotation;

	public LockAnnotationHandler(AnnotatedProperties properties, String lockNameAnnotation, String lockMessageAnnotation) {
		this.properties = properties;
		this.lockNameAnnotation = lockNameAnnotation;
		this.lockMessageAnnotation = lockMessageAnnotation;
	}

	public boolean isLocked() {
		// Without properties the object counts as unlocked. Only a flag that Boolean.parseBoolean
		// reads as true (in any letter case) locks it; a missing flag or a value such as yes does
		// not.
		if(properties == null) return false;
		String value = properties.getAnnotation(lockNameAnnotation);
		boolean locked = false;
		if(value != null) {
			if(Boolean.parseBoolean(value)) locked = true;
		}
		return locked;
	}
	
	public void setProperties(AnnotatedProperties properties) {
		this.properties = properties;
	}
	
	public Properties getProperties() {
		return properties;
	}

	public String getLockMessage() {
		return properties.getAnnotation(lockMessageAnnotation);
	}
	
	public void lock(String message) {
		// The flag is written as the literal true, which isLocked reads back as locked.
		properties.setAnnotation(lockNameAnnotation, "true");
		properties.setAnnotation(lockMessageAnnotation, message);
	}
	
	public void unlock() {
		properties.remove(lockNameAnnotation);
		properties.remove(lockMessageAnnotation);
	}
	
}
