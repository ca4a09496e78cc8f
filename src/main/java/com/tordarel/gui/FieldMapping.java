package com.tordarel.gui;

/**
 * A graph sequence offered as a mapping source in the tree reader mapping editor.
 */
public class FieldMapping {

	/**
	 * Both values are stored as given. With no equals, instances compare by identity.
	 */
	private final String id;
	private final String name;

	public FieldMapping(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

}
