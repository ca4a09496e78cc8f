/*
 * Picks a display label for an element by its runtime type, passing field metadata, sequences,
 * graph parameters and lookup tables to their own label methods; any other object, including null,
 * gives null.
 */
package com.tordarel.gui;

import com.tordarel.gui.model.GraphParameter;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.model.Sequence;

import org.aldetec.metadata.DataFieldMetadata;

public abstract class ElementTextProvider implements EventSerializer {
	
	public String transform(Object element){
		if(element instanceof DataFieldMetadata) {
			return getFieldLabel((DataFieldMetadata) element);
		} else if(element instanceof Sequence) {
			return getSequenceLabel((Sequence) element);
		} else if(element instanceof GraphParameter) {
			return getParameterLabel((GraphParameter)element);
		} else if(element instanceof LookupTable) {
			return getLookupLabel((LookupTable)element);
		} else {
			return null;
		}
	}
}
