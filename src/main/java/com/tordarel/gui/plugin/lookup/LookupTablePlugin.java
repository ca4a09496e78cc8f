/*
 * Base for lookup table plugins: each subclass creates tables of its kind, may offer an edit page
 * for a graph and exposes a descriptor. The type string is set by the registry after
 * instantiation.
 */
package com.tordarel.gui.plugin.lookup;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.model.descriptors.LookupTableDescriptor;
import com.tordarel.gui.wizard.lookupTable.EditLookupTablePage;

import java.util.Properties;

public abstract class LookupTablePlugin {

	private String type;

	public LookupTablePlugin() {
		super();
	}

	public abstract LookupTable createLookupTable(String id, Properties properties);

	public abstract EditLookupTablePage createEditLookupTablePage(ETLGraph graph);
	
	public abstract LookupTableDescriptor getDescriptor();

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
