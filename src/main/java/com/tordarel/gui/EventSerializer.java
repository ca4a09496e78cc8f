/*
 * Contract for turning event parameters into text and for giving display labels to data fields,
 * sequences, graph parameters and lookup tables; implementations also act as an ObjectTransformer.
 */
package com.tordarel.gui;

import com.tordarel.gui.model.GraphParameter;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.model.Sequence;

import org.aldetec.metadata.DataFieldMetadata;

public interface EventSerializer extends ObjectTransformer {

	/**
	 * Transforms a parameter of an event into its textual form.
	 */
	public String transform(Object object);
	
	public String getFieldLabel(DataFieldMetadata field);
	
	public String getSequenceLabel(Sequence sequence);
	
	public String getParameterLabel(GraphParameter parameter);

	public String getLookupLabel(LookupTable lookup);
	
}
