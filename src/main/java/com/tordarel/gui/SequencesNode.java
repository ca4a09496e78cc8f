package com.tordarel.gui;

import com.tordarel.gui.utils.IconRegistry;

import org.eclipse.swt.graphics.Image;

/**
 * Group node of the tree reader mapping's source tree under which the graph sequences are listed.
 */
public class SequencesNode extends MappingEntry2 {

	private final String name;

	public SequencesNode(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public static Image getIcon() {
		// Fetched from the registry on each call; the node keeps no image.
		return IconRegistry.getImage("icons/sequence-16.png");
	}

}
