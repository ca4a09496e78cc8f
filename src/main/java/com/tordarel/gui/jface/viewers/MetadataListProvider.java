/*
 * Supplies metadata to a script editor: the list given to the constructor is wrapped once and
 * returned as input metadata on every call, while each output request gets a new empty container.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.gui.editors.ctl.IMetadataProvider;
import com.tordarel.gui.editors.ctl.MetadataContainer;

import java.util.List;

import org.aldetec.metadata.DataRecordMetadata;

public class MetadataListProvider implements IMetadataProvider {
	
	private MetadataContainer container;
	
	public MetadataListProvider(List<DataRecordMetadata> metadata) {
		this.container = MetadataContainer.wrap(metadata);
	}

	@Override
	public MetadataContainer getInMetadata() {
		return container;
	}

	@Override
	public MetadataContainer getOutMetadata() {
		return new MetadataContainer();
	}

}
