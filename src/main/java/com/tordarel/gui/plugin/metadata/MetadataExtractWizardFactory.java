package com.tordarel.gui.plugin.metadata;

import com.tordarel.gui.model.ETLGraph;

/**
 * This interface represents factory for extract metadata wizards.
 * Implementations should be registered in plugin.xml
 */
public interface MetadataExtractWizardFactory {
	
	/**
	 * Creates a new wizard bound to the given graph; implementations are instantiated from
	 * plugin.xml through the registry.
	 */
	MetadataExtractWizard createWizard(ETLGraph graph);
	
}
