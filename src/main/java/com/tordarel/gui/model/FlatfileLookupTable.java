/*
 * An abstract lookup table that adds no behaviour to AbstractLookupTable. It exposes the charset,
 * file URL and data property names, read from ExternalDataTableDescriptor's property descriptors
 * so they always match that descriptor.
 */
package com.tordarel.gui.model;

import com.tordarel.gui.model.descriptors.DescriptorBase;
import com.tordarel.gui.model.descriptors.ExternalDataTableDescriptor;

public abstract class FlatfileLookupTable extends AbstractLookupTable {

    public final static java.lang.String CHARSET_PROPERTY = ExternalDataTableDescriptor.charsetProperty.getName();

    public final static java.lang.String FILE_URL_PROPERTY = ExternalDataTableDescriptor.fileURLProperty.getName();

    public final static java.lang.String DATA_PROPERTY = ExternalDataTableDescriptor.dataProperty.getName();

    public FlatfileLookupTable(java.lang.String id, java.lang.String type, DescriptorBase descriptor) {
        super(id, type, descriptor);
	}

}
