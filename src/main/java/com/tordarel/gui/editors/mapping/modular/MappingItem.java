package com.tordarel.gui.editors.mapping.modular;

import java.util.Properties;
import java.util.Set;

public class MappingItem {

	/**
	 * Target object being mapped
	 */
	protected Object target;
	
	/**
	 * Source object mapped to the target
	 */
	protected Object source;
	
	/**
	 * Properties of this mapping.
	 */
	protected Properties props = new Properties();
	
	/**
	 * Creates a new mapping item.
	 * 
	 * @param target the target object
	 * @param props properties copied into this mapping, can be null
	 */
	public MappingItem(Object target, Properties props) {
		// Entries are copied one by one, so later changes to the caller's props do not reach this
		// item.
		this.target = target;
		if (props != null) {
			Set<Object> propertyNames = props.keySet();
			for (Object property : propertyNames) {
				this.props.put(property, props.get(property));
			}
		}
	}

	public Object getSource() {
		return source;
	}

	public void setSource(Object source) {
		this.source = source;
	}

	public Object getTarget() {
		return target;
	}

	public Properties getProperties() {
		return props;
	}
	
	@Override
	public String toString() {
		// Target must not be null. props is never null, so the bracketed part is always added,
		// e.g. "a:=b [{}]".
		return target.toString() + ":="+ (source != null ? source.toString() : "null") + (props != null ? " ["+props.toString()+"]" : "");

	}
}
