/*
 * A package-private callback that maps record metadata to other record metadata, in the context of
 * a property source.
 */
package com.tordarel.gui.propertytoolkit;

import org.eclipse.ui.views.properties.IPropertySource;
import org.aldetec.metadata.DataRecordMetadata;

interface MetadataFilter {
    DataRecordMetadata filterMetadata(IPropertySource source, DataRecordMetadata metadata);
    
}
