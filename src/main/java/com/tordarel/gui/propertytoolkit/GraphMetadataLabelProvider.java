/*
 * Renders a GraphMetadata property value as text: null gives a localized "no metadata" message,
 * and anything else is passed to one MetadataLabelProvider shared by every instance.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.MetadataLabelProvider;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;

public class GraphMetadataLabelProvider extends PropertyLabelProvider {
    
	private static final TextResource noMetadataText = GraphEditor.getResources().createText(
			"ETLRecordMetadata.NoMetadata", "no metadata");
	private static final MetadataLabelProvider formatter = new MetadataLabelProvider();

    public GraphMetadataLabelProvider() {
    }
    
    public GraphMetadataLabelProvider(ElementBase modelElement, PropertyDescriptor propertyDescriptor) {
        super(modelElement, propertyDescriptor);
    }
    
    @Override
    public String getText(Object element) {
		if (element == null) {
			return noMetadataText.toString();
		}
		
		// The shared formatter is loaded, read and cleared in turn, so it holds no metadata
		// between calls; a non-null element that is not GraphMetadata throws ClassCastException.
		formatter.setMetadata((GraphMetadata) element);
		String ret = formatter.getLabel();
		formatter.setMetadata(null);
    	
		return ret;
    }
}
