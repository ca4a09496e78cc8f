/*
 * Describes one graph dictionary entry through seven properties: an ID-typed id and string-typed
 * name, type, value, contentType, input and output. All seven pass true for both boolean flags.
 * The constructor installs them once, so every instance holds the same shared static descriptor
 * objects.
 */
package com.tordarel.gui.model.descriptors;

public class GraphDictEntryDescriptor extends DescriptorBase {

	private static final long serialVersionUID = 8267861949056351703L;

	public static final PropertyDescriptor ID_PROPERTY = new PropertyDescriptor(
			"id", "ID", TypeDescriptors.ID_TYPE, true, true
	);

	public static final PropertyDescriptor NAME_PROPERTY = new PropertyDescriptor(
			"name", "Name", TypeDescriptors.STRING_TYPE, true, true
	);

	public static final PropertyDescriptor TYPE_PROPERTY = new PropertyDescriptor(
			"type", "Type", TypeDescriptors.STRING_TYPE, true, true
	);

	public static final PropertyDescriptor VALUE_PROPERTY = new PropertyDescriptor(
			"value", "Value", TypeDescriptors.STRING_TYPE, true, true
	);

	public static final PropertyDescriptor CONTENT_PROPERTY = new PropertyDescriptor(
			"contentType", "Content Type", TypeDescriptors.STRING_TYPE, true, true
	);

	public static final PropertyDescriptor INPUT_PROPERTY = new PropertyDescriptor(
			"input", "Input", TypeDescriptors.STRING_TYPE, true, true
	);
	
	public static final PropertyDescriptor OUTPUT_PROPERTY = new PropertyDescriptor(
			"output", "Output", TypeDescriptors.STRING_TYPE, true, true
	);
	
	/**
	 * The property set is fixed here; this class adds no setter of its own to change it later.
	 */
	public GraphDictEntryDescriptor() {
		setProperties(new PropertyDescriptor[] {
				ID_PROPERTY,
				NAME_PROPERTY,
				TYPE_PROPERTY,
				VALUE_PROPERTY,
				CONTENT_PROPERTY,
				INPUT_PROPERTY,
				OUTPUT_PROPERTY
		});
	}
}
