package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;
import com.tordarel.gui.model.primitive.ExString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.ILabelProvider;

/**
 * Enum toolkit offering the metadata of the graph as items.
 * 
 */
public class GraphMetadataEnumToolkit extends UIEnumPropertyToolkit {

	/**
	 * Items are ExString ids; the label resolves each id against the graph's metadata. An id with
	 * no matching metadata shows as the raw id, and the null item goes to the parent provider as
	 * null.
	 */
	@Override
	public ILabelProvider getLabelProvider() {
		if (labelProvider == null) {
			labelProvider = new GraphMetadataLabelProvider((ElementBase)getEditableValue(), getPropertyDescriptor()) {
				@Override
				public String getText(Object element) {
					// The null item from loadItems is an ExString wrapping null, or a plain null
					// reference when the element has no graph, so both are detected.
					String metadataId = element != null && !((ExString) element).isNull() ? ((ExString)element).toString() : null;
					GraphMetadata graphMetadata = null;
					
					if (metadataId != null) {
						ETLGraph graph = ((ElementBase)GraphMetadataEnumToolkit.this.getEditableValue()).getGraph();
						graphMetadata = graph.getMetadata(metadataId);
						
						if (graphMetadata == null) {
							return (element.toString());
						}
					}
					
					return super.getText(graphMetadata);
				}
			};
		}
		
		return labelProvider;
	}

	@Override
	protected Object[] loadItems() {
		PropertyDescriptor pdesc = getPropertyDescriptor();
		ETLGraph graph = ((ElementBase)getEditableValue()).getGraph();
		
		if (graph == null) {
			return (new Object[pdesc.isNullable() ? 1 : 0]);
		}
		
		List<ExString> ret = new ArrayList<ExString>();
		
		if (pdesc.isNullable()) {
			// The null choice comes first, ahead of the graph's metadata ids, which keep the
			// graph's order.
			ret.add(new ExString(null, (ElementBase)getEditableValue())); //used for null item
		}
		
		for (Iterator<GraphMetadata> it = graph.getMetadata().iterator(); it.hasNext(); ) {
			GraphMetadata meta = it.next();
			ret.add(new ExString(meta.getId(), (ElementBase)getEditableValue()));
		}
		
		return (ret.toArray());
	}
}
