/*
 * Fallback plugin that LookupTableRegistry uses for types with no plugin of their own. It wraps
 * the given properties in a MissingLookupTable that shares one properties descriptor across
 * tables. Each table is tagged with this plugin's own registered type, not the unmatched type. It
 * returns no edit page.
 */
package com.tordarel.gui.plugin.lookup;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.model.descriptors.LookupTableDescriptor;
import com.tordarel.gui.model.descriptors.PropertiesLookupTableDescriptor;
import com.tordarel.gui.model.MissingLookupTable;
import com.tordarel.gui.wizard.lookupTable.EditLookupTablePage;

import java.util.Properties;

public class UnknownLookupTablePlugin extends LookupTablePlugin {

	private LookupTableDescriptor descriptor = new PropertiesLookupTableDescriptor();
	
	public LookupTable createLookupTable(String id, Properties properties) {
		return new MissingLookupTable(id, getType(), descriptor, properties);
	}

	@Override
	public EditLookupTablePage createEditLookupTablePage(ETLGraph graph) {
		return null;
	}
	
	public LookupTableDescriptor getDescriptor() {
		return descriptor;
	}
}
