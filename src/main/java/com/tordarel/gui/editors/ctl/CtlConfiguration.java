package com.tordarel.gui.editors.ctl;

/**
 * Provides metadata and settings for CTL compare viewers.
 */
public interface CtlConfiguration {
	/**
	 * Used by CtlMergeViewer to configure its CTL source viewers.
	 */
	public IMetadataProvider getMetadataProvider();
	
	/**
	 * @return settings of configuration
	 */
	public Labeled getSettings();
}
