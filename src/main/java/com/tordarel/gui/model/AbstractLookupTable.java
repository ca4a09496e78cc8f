/*
 * Base class for lookup tables in the graph model. It passes the id, type and descriptor to
 * LookupTable, exposes the table's properties as a java.util.Properties, and returns the table's
 * name property as its OrderElement order key.
 */
package com.tordarel.gui.model;

import com.tordarel.commons.bean.OrderElement;
import com.tordarel.gui.model.descriptors.DescriptorBase;
import com.tordarel.gui.model.descriptors.LookupTableDescriptor;
import com.tordarel.gui.model.primitive.ExString;

import java.util.Properties;

public abstract class AbstractLookupTable extends LookupTable implements OrderElement {
    
    private static final long serialVersionUID2 = 7072716496931181859L;
    
    /**
     * The keys are read from LookupTableDescriptor, so the names used here always match the ones
     * the descriptor defines.
     */
    public static final String NAME_PROPERTY = LookupTableDescriptor.NAME_PROPERTY.getName();
    public static final String TYPE_PROPERTY = LookupTableDescriptor.TYPE_PROPERTY.getName();
    public static final String METADATA_PROPERTY = LookupTableDescriptor.METADATA_PROPERTY.getName();
    
    protected AbstractLookupTable(String id, String type, DescriptorBase descriptor) {
        super(id, type, descriptor);
    }
    
    public Properties getLookupTableData() {
        return super.getPropertiesAsProperties();
    }

    public String getOrderKey() {
        // The stored name value is cast to ExString. A null value makes toString throw
        // NullPointerException, and a value of another type fails the cast.
        return ((ExString) getPropertyValue(NAME_PROPERTY)).toString();
    }
    
}
