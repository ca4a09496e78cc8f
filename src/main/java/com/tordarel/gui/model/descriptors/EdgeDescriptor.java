/*
 * Describes the properties an edge carries. Each property is a static PropertyDescriptor shared by
 * all EdgeDescriptor instances, and the constructor hands them to DescriptorBase in a fixed order.
 * Each entry gives a key, a display label, a value type, two boolean flags and a
 * ComponentCategories group.
 */
package com.tordarel.gui.model.descriptors;

import com.tordarel.gui.model.primitive.ExBoolean;

public class EdgeDescriptor extends DescriptorBase {
	
	public static final PropertyDescriptor id = new PropertyDescriptor("id", "ID", TypeDescriptors.ID_TYPE, true, true, ComponentCategories.CLOVER);
	
	public static final PropertyDescriptor metadata = new PropertyDescriptor("metadata", "Metadata", TypeDescriptors.METADATA_TYPE, true, true, ComponentCategories.BASIC);
	
	public static final PropertyDescriptor debugMode = new PropertyDescriptor("debugMode", "Debug mode", TypeDescriptors.BOOL_TYPE, true, true, ComponentCategories.BASIC);
	
	public static final PropertyDescriptor debugMaxRecords = new PropertyDescriptor("debugMaxRecords", "Debug max. records", TypeDescriptors.INT_TYPE, true, true, ComponentCategories.ADVANCED);
	
	public static final PropertyDescriptor debugLastRecords = new PropertyDescriptor("debugLastRecords", "Debug last records", TypeDescriptors.BOOL_TYPE, true, true, ComponentCategories.ADVANCED);
	
	public static final PropertyDescriptor debugFilterExpression = new PropertyDescriptor("debugFilterExpression", "Debug filter expression", TypeDescriptors.FILTER_TYPE, true, true, ComponentCategories.ADVANCED);
	
	public static final PropertyDescriptor debugSampleData = new PropertyDescriptor("debugSampleData", "Debug sample data", TypeDescriptors.BOOL_TYPE, true, true, ComponentCategories.ADVANCED);

	public static final PropertyDescriptor edgeType = new PropertyDescriptor("edgeType", "Edge type", TypeDescriptors.EDGE_TYPE, true, true, ComponentCategories.BASIC);
	
	/**
	 * Grouped under ComponentCategories.DEPRECATED, unlike the other edge properties.
	 */
	public static final PropertyDescriptor fastPropagate = new PropertyDescriptor("fastPropagate", "Fast propagate", TypeDescriptors.BOOL_TYPE, true, true, ComponentCategories.DEPRECATED);
	
	/**
	 * inPort and outPort differ from most entries here in passing false as the second flag.
	 */
	public static final PropertyDescriptor inPort = new PropertyDescriptor("inPort", "In port", TypeDescriptors.STRING_TYPE, true, false, ComponentCategories.ADVANCED);

	public static final PropertyDescriptor outPort = new PropertyDescriptor("outPort", "Out port", TypeDescriptors.STRING_TYPE, true, false, ComponentCategories.ADVANCED);
	
	public static final PropertyDescriptor guiRouter = new PropertyDescriptor("guiRouter", "Router", TypeDescriptors.ROUTER_TYPE, false, true, ComponentCategories.ADVANCED);
	
	/**
	 * Unlike the others, uses the longer constructor: it supplies an ExBoolean(true) default,
	 * VisibilityCondition.NEVER and DescriptorFactory.INSTANCE, and passes false for both flags.
	 */
	public static final PropertyDescriptor enabled = new PropertyDescriptor("enabled", "Enabled", TypeDescriptors.BOOL_TYPE, false, false, new ExBoolean(true), ComponentCategories.BASIC, VisibilityCondition.NEVER, DescriptorFactory.INSTANCE );
	
	public EdgeDescriptor() {
		// A new array is built for each instance, but its elements are the shared static
		// descriptors; the array order is the order passed to setProperties.
		PropertyDescriptor properties[] = { id, metadata, debugMode, debugMaxRecords, debugLastRecords, debugFilterExpression, debugSampleData, edgeType, fastPropagate, inPort, outPort, guiRouter, enabled };
		setProperties(properties);
	}

}
