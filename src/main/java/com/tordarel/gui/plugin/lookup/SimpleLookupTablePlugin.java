/*
 * Plugin for simple lookup tables. It creates SimpleLookupTable instances that carry its
 * registered type and share its single hash-table descriptor. For a graph it supplies a
 * SimpleLookupTablePage, which LookupTableRegistry.getEditPages orders by the page's priority.
 */
package com.tordarel.gui.plugin.lookup;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.model.SimpleLookupTable;
import com.tordarel.gui.model.descriptors.LookupTableDescriptor;
import com.tordarel.gui.model.descriptors.HashLookupTableDescriptor;
import com.tordarel.gui.wizard.lookupTable.EditLookupTablePage;

import java.util.Properties;

public class SimpleLookupTablePlugin extends LookupTablePlugin {

	private LookupTableDescriptor descriptor = new HashLookupTableDescriptor();
	
	public LookupTable createLookupTable(String id, Properties properties) {
		return new SimpleLookupTable(id, getType(), descriptor, properties);
	}

	@Override
	public EditLookupTablePage createEditLookupTablePage(ETLGraph graph) {
		return new com.tordarel.gui.wizard.lookupTable.SimpleLookupTablePage(this, graph);
	}
	
	public LookupTableDescriptor getDescriptor() {
		return descriptor;
	}
}
