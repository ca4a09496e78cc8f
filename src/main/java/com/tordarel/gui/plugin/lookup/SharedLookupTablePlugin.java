/*
 * Plugin for shared lookup tables. It builds ExternalLookupTable instances tagged with its
 * registered type, and every table it creates reuses its single descriptor instance. It
 * contributes no edit page, so LookupTableRegistry.getEditPages skips it.
 */
package com.tordarel.gui.plugin.lookup;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.model.descriptors.LookupTableDescriptor;
import com.tordarel.gui.model.descriptors.LookupTableConfigDescriptor;
import com.tordarel.gui.model.ExternalLookupTable;
import com.tordarel.gui.wizard.lookupTable.EditLookupTablePage;

import java.util.Properties;

public class SharedLookupTablePlugin extends LookupTablePlugin {

	private LookupTableDescriptor descriptor = new LookupTableConfigDescriptor();
	
	public LookupTable createLookupTable(String id, Properties properties) {
		return new ExternalLookupTable(id, getType(), descriptor, properties);
	}

	@Override
	public EditLookupTablePage createEditLookupTablePage(ETLGraph graph) {
		return null;
	}
	
	public LookupTableDescriptor getDescriptor() {
		return descriptor;
	}
}
