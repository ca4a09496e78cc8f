package com.tordarel.gui.editors.ctl;

/**
 * Settings of a CTL compare viewer: getLabel gives the value its source viewer is created with.
 */
public interface Labeled {
	public String getLabel();
}
