package com.tordarel.gui.editors.ctl;

public interface IMetadataProvider {

	/**
	 * Provides iterable and random access to metadata of input ports
	 */
	public MetadataContainer getInMetadata();
	
	/**
	 * Provides iterable and random access to metadata of output ports
	 */
	public MetadataContainer getOutMetadata();
	
}
