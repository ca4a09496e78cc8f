/*
 * Maps property type names to the toolkit class or provider that edits them, and creates one
 * toolkit per property descriptor. A single registry is built in the static initialiser with
 * built-in names mapped to toolkit classes, and registerToolkit can later add or replace entries
 * with providers. createToolkit looks up the name of the descriptor's type, then the name of that
 * type's own type, and finally falls back to an enum or text toolkit, instantiating the chosen
 * class through its no-argument constructor.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.commons.Assert;
import com.tordarel.gui.model.descriptors.BasicTypeDescriptor;
import com.tordarel.gui.model.descriptors.EnumTypeDescriptor;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;
import com.tordarel.gui.plugin.UIPropertyToolkitProvider;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Registry of property toolkits keyed by property type name.
 * 
 * @see UIPropertyToolkitProvider
 */
public class ToolkitRegistry {
	
	private static final Log LOG = LogFactory.getLog(ToolkitRegistry.class);
	
	/**
	 * Values are either a Class of a UIPropertyToolkit or a UIPropertyToolkitProvider, and
	 * createToolkit handles both kinds.
	 */
	private final HashMap<String, Object> toolkits;
	private static ToolkitRegistry instance;
	
	/**
	 * Replaces any entry already stored under the same type name, including a built-in class.
	 */
	public void registerToolkit(String type, UIPropertyToolkitProvider propertyToolkit) {
		toolkits.put(type, propertyToolkit);
	}
	
	private ToolkitRegistry(HashMap<String, Object> toolkits) {
		this.toolkits = toolkits;
	}

	/**
	 * Creates a string showing the internal state of this registry together with given property-descriptor
	 */
	private String describeState(PropertyDescriptor desc) {
		StringBuilder builder = new StringBuilder();
		if (desc != null) {
			builder.append("property type = '").append(desc.getType().getName()).append("',\n");
			Object toolObj = toolkits.get(desc.getType().getName());
			builder.append("toolobj = " + toolObj);
			if (toolObj != null) {
				// Calls the provider again here, so describing the state creates one more toolkit
				// instance.
				builder.append("editor = " + ((UIPropertyToolkitProvider)toolObj).createPropertyToolkit());
			}
		}
		builder.append("available toolkits:\n");
		for (Map.Entry<String,Object> obj : toolkits.entrySet()) {
			builder.append(obj.getKey()).append(" -> ").append(obj.getValue()).append("\n");
		}
		builder.append("\n");		
		return builder.toString();
	}
	
	/**
	 * Creates a toolkit for the given property descriptor.
	 * 
	 * @return the toolkit, or null if it could not be created
	 */
	public UIPropertyToolkit createToolkit(PropertyDescriptor descriptor) {
		UIPropertyToolkit toolkit = null;
		try {
			BasicTypeDescriptor type = descriptor.getType();
			Object o = toolkits.get(type.getName()); 
			Class<? extends UIPropertyToolkit> c = null;
			if (o instanceof UIPropertyToolkitProvider) {
				Object o1 = null;
				try {
					// For a provider, a toolkit is created only to learn its class; that class is
					// instantiated again below and this probe instance is dropped.
					c = ((UIPropertyToolkitProvider)o).createPropertyToolkit().getClass();
				} catch (NullPointerException e) {
					// The registry state is logged at debug level and the same exception is
					// rethrown, so the outer catch still receives it.
					LOG.debug("NullPointerException occurred, printing current state: " + describeState(descriptor));
					throw e;
				}
			} else {
				// A missing key leaves o null, and the cast yields a null class that triggers the
				// fallbacks below.
				c = (Class<? extends UIPropertyToolkit>)o;
			}
			if (c == null) {		
				// The second lookup uses the name of the descriptor's underlying type. For
				// example, an unregistered type named "myKey" whose underlying type is named
				// "string" resolves to TextPropertyToolkit.
				c = (Class<? extends UIPropertyToolkit>) toolkits.get(type.getType().getName());
				if (c == null) {
					if (type instanceof EnumTypeDescriptor) {
						c = UIEnumPropertyToolkit.class;
					} else {
						c = TextPropertyToolkit.class;
					}
				}
			}
			// The chosen class needs an accessible no-argument constructor. Any failure here or
			// above is caught and passed to Assert.fail, and toolkit stays null if that call
			// returns.
			toolkit = c.newInstance();
			// The descriptor is set right after construction because getEditor implementations
			// read their attributes through getPropertyDescriptor.
			toolkit.setPropertyDescriptor(descriptor);
		}
		catch (Exception e) {
			Assert.fail(e);
		}
		return toolkit;
	}

	/**
	 * The instance is set once in the static initialiser when the class loads, so every caller
	 * shares the same registry and its registrations.
	 */
	public static ToolkitRegistry getInstance() {
		return instance;
	}

	static { 
		// Built-in entries are classes, not providers. Several type names share one toolkit class;
		// for example, "string" and "allocation" both map to TextPropertyToolkit.
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("string", TextPropertyToolkit.class);
		map.put("bool", BooleanPropertyToolkit.class);
		map.put("int", IntegerPropertyToolkit.class);
		map.put("datetime", DateTimeToolkit.class);
		map.put("double", DoublePropertyToolkit.class);
		map.put("password", PasswordPropertyToolkit.class);
		map.put("metadata", GraphMetadataEnumToolkit.class);
		map.put("connection", DBConnectionEnumToolkit.class);
		map.put("id", IdPropertyToolkit.class);
		map.put("multiline", UIEditableMultiLineTextPropertyToolkit.class);
		map.put("transform", TransformToolkit.class);
		map.put("transformNormalize", TransformNormalizeToolkit.class);
		map.put("transformDenormalize", TransformDenormalizeToolkit.class);
		map.put("transformPartition", TransformPartitionToolkit.class);
		map.put("transformGenerator", CharsetPropertyToolkit.class);		
		map.put("filter", MetadataIntersectionEditorToolkit.class);
		map.put("sqlQuery", DbConnectionToolkit.class);
		map.put("table", TableToolkit.class);
		map.put("lookupTableID", LookupTableEnumToolkit.class);
		map.put("class", SimpleCellEditorToolkit.class);
		map.put("file", FileChooserPropertyToolkit.class);
		map.put("directory", GraphPropertyToolkit.class);
		map.put("inputPorts", InputPortEnumToolkit.class);
		map.put("outputPorts", EnumPropertyToolkit.class);
		map.put("key", KeyEditorPropertyToolkit.class);
		map.put("xsltMapping", JFaceEditorToolkit.class);
		map.put("simpleMapping", SimpleMappingToolkit.class);
		map.put("aggregationMapping", AggregateKeyToolkit.class);
		map.put("recordPattern", MetadataFieldEditorToolkit.class);
		map.put("control", InputMetadataEditorToolkit.class);
		map.put("xml", PortMetadataToolkit2.class);
		map.put("joinKey", JoinKeyPropertyToolkit.class);
		map.put("hashJoinKey", JoinKeyEditorToolkit.class);
		map.put("mergeJoinKey", JoinKeyToolkit.class);
		map.put("ranges", KeyRecordPropertyToolkit.class);
		map.put("properties", PropertiesPropertyToolkit.class);
		map.put("propertiesAdv", FixedKeysToolkit.class);
		map.put("queryParameters", QueryMappingToolkit.class);
		map.put("sequenceMapping", OutputMetadataPropertyToolkit.class);
		map.put("xlsMapping", XLSFilePropertyToolkit.class);
		map.put("dbCloverMapping", PortMetadataToolkit.class);
		map.put("aproximativeJoinKey", SlaveOverrideKeyToolkit.class);
		map.put("sqlIncrementalKey", SqlIncrementalKeyToolkit.class);
		map.put("errorActions", ErrorActionsToolkit.class);
		map.put("xmlMapping", XmlMappingToolkit.class);
		map.put("xmlWriterMapping", FileOutputPropertyToolkit.class);
		map.put("xmlFeatures", PlainEditorToolkit.class);
		map.put("parameters", DataWriterParametersToolkit.class);
		map.put("field", FieldToolkit.class);
		map.put("attachments", MetadataEditorToolkit.class);
		map.put("environment", ExtendedCellEditorToolkit.class);
		map.put("allocation", TextPropertyToolkit.class);
		map.put("sortKey", ComponentPropertyToolkit.class);
		map.put("xlsSheetName", SheetNameToolkit.class);
		map.put("dictionaryKey", DictionaryKeyToolkit.class);

		instance = new ToolkitRegistry(map);
	}
	
}
