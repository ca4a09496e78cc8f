package com.tordarel.gui.editors.ctl;

import com.tordarel.gui.editors.transform.model.PortTE;

public interface IExtendedMetadataProvider extends IMetadataProvider {

	/**
	 * Gets names of output ports retrieved by
	 * {@link ComponentMetadataProvider#getOutMetadata()} method
	 */
	public String[] getOutputPortNames();
	
	/**
	 * Saves changed metadata on all specified ports.
	 */
	public boolean saveMetadata(PortTE[] tes);
	
}
