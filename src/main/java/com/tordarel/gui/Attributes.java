package com.tordarel.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of graph parameters shown in the launch configuration: the graph's own parameters (a group,
 * shown without a node of its own) or those of one external parameter file (named by the file).
 * Each parameter may carry a value overriding the graph's one.
 */
public class Attributes {

	private final String name;
	private final boolean group;
	private final List<Attribute2> attributes = new ArrayList<Attribute2>();

	/**
	 * Nameless set, so getName() returns null. Passing false gives an unnamed set that is not a
	 * group.
	 */
	public Attributes(boolean group) {
		this.name = null;
		this.group = group;
	}

	/**
	 * A set named by a file is never a group.
	 */
	public Attributes(String name) {
		this.name = name;
		this.group = false;
	}

	public String getName() {
		return name;
	}

	public boolean isGroup() {
		return group;
	}

	/**
	 * Duplicates are not checked. Parameters keep insertion order and start without an override.
	 */
	public void addParameter(String name, String originalValue) {
		attributes.add(new Attribute2(name, originalValue));
	}

	/**
	 * Returns the live list, so a caller's changes alter this set.
	 */
	public List<Attribute2> getAttributes() {
		return attributes;
	}

	/** One parameter: its value in the graph and the value overriding it, if any. */
	public static class Attribute2 {
		private final String name;
		private final String originalValue;
		private String value;

		Attribute2(String name, String originalValue) {
			this.name = name;
			this.originalValue = originalValue;
		}

		public String getName() {
			return name;
		}

		public String getOriginalValue() {
			return originalValue;
		}

		/** @return the overriding value, or null */
		public String getValue() {
			return value;
		}

		/** Null removes the override. */
		public void setValue(String value) {
			this.value = value;
		}

		/**
		 * An empty string still counts as an override. Only null clears it.
		 */
		public boolean isOverridden() {
			return value != null;
		}
	}
}
