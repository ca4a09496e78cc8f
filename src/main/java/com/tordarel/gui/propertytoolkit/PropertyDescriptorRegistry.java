/*
 * A singleton that builds the property descriptors of a model element. It first lists the
 * descriptors declared in the element's descriptor, in index order. It then adds one for each
 * property the element holds that the descriptor lacks. Finally, it drops the entries in the
 * "deprecated" category unless the product customization shows deprecated items.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.ProductCustomization;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.descriptors.DescriptorBase;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;
import com.tordarel.gui.model.descriptors.ComponentRegistry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Builds the property descriptors of model elements
 */
public class PropertyDescriptorRegistry {

	private static final PropertyDescriptorRegistry INSTANCE = new PropertyDescriptorRegistry();

	private PropertyDescriptorRegistry() {
	    // NOOP
	}
	
	public ElementPropertyDescriptor[] getPropertyItems(ElementBase element) {
		List<ElementPropertyDescriptor> ret = new ArrayList<>();
		DescriptorBase desc = element.getDescriptor();
		
		// standard and edit parameters in the element descriptor
		for(int i = 0; i < desc.getPropertiesCount(); i++) {
            ret.add(new ElementPropertyDescriptor(desc.getProperty(i)));
		}
		// add hidden properties to a list to be included to the descriptor
		for(Iterator<?> it = element.properties(); it.hasNext();) {
			String prop = (String) it.next();
			// A property the element holds without a declared descriptor gets one from
			// ComponentRegistry.
			if (desc.getProperty(prop) == null) {
				PropertyDescriptor newDsc = ComponentRegistry.getInstance().createDescriptor(prop);				
				ret.add(new ElementPropertyDescriptor(newDsc));
				// The new descriptor is added to the element's shared descriptor. On later calls
				// it is found in the first loop, and this branch does not run again for it.
				desc.addProperty(newDsc);
			}
		}
		
        if (! ProductCustomization.isDeprecatedItemsVisible()) {
            for(Iterator<ElementPropertyDescriptor> it = ret.iterator(); it.hasNext(); ) {
                ElementPropertyDescriptor item = it.next();
                // The category name is matched ignoring case. Removal goes through the iterator so
                // the list can change while it is being walked.
                if ("deprecated".equalsIgnoreCase(item.getPropertyDescriptor().getCategory().getName())) {
                    it.remove();
                }
            }
        }
		
		return ret.toArray(new ElementPropertyDescriptor[0]);
	}

	public static PropertyDescriptorRegistry getInstance() {
		return INSTANCE;
	}
	

	
}
