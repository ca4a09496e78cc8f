package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.AggregateMappingCellEditor;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.string.StringUtils;

/**
 * Aggregation key mapping tool.
 * 
 * @see com.tordarel.gui.jface.viewers.AggregateMappingCellEditor
 * @see DataRecordMetadata
 */
public class AggregateKeyToolkit extends AbstractUIPropertyToolkit {

	private static final String AGGREGATE_KEY_PROPERTY = "aggregateKey";
	
    /**
     * @see com.tordarel.gui.propertytoolkit.UIPropertyToolkit#getEditor(org.eclipse.swt.widgets.Composite)
     */
    public CellEditor getEditor(Composite parent) {
		ETLComponent aggregator = (ETLComponent) getEditableValue();
		DataRecordMetadata inMetadata = aggregator.getInMetadata().isEmpty() ? null : 
			aggregator.getInMetadata().get(0);
		
		DataRecordMetadata outMetadata = aggregator.getOutMetadata().isEmpty() ? null : 
			aggregator.getOutMetadata().get(0);

        ExString exkey = (ExString)getPropertySource().getPropertyValue(AGGREGATE_KEY_PROPERTY);
        // When no aggregate key is set, the default key joins all the input field names with ';'.
        // When there are no input ports, inMetadata is null and the default key is empty.
        String key = exkey != null ? exkey.getValue()
                : inMetadata != null ? StringUtils.stringArraytoString(inMetadata.getFieldNamesArray(), ';') : "";

        // Either metadata may be null here when the component has no port on that side.
        return new AggregateMappingCellEditor(parent, key, inMetadata, outMetadata);
    }

}
