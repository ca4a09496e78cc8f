/*
 * Wizard contract that, beyond the standard wizard interface, exposes a list of record metadata.
 */
package com.tordarel.gui.plugin.metadata;

import java.util.List;

import org.eclipse.jface.wizard.IWizard;
import org.aldetec.metadata.DataRecordMetadata;

public interface MetadataExtractWizard extends IWizard {
	
	List<DataRecordMetadata> getMetadataList();

}
