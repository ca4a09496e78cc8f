/*
 * Maps the type names used for model properties to descriptor objects. Each descriptor pairs a
 * name with a value class such as ExString or ExInteger, and enumerated descriptors also list
 * allowed values with text labels. The one-argument lookup first tries a static table of shared
 * predefined descriptors filled during class initialization, then falls back to factories
 * registered at run time through addTypeDescriptorProvider. The Properties-bearing lookup builds a
 * fresh descriptor carrying the given props for every name it has a branch for. For other names it
 * asks a registered factory, or loads the class named by the "class" property. Every factory
 * result goes through checkProviderResult before it is returned, and both tables are static maps
 * shared by all callers.
 */
package com.tordarel.gui.model.descriptors;

import com.tordarel.commons.Assert;
import com.tordarel.gui.model.primitive.ExBoolean;
import com.tordarel.gui.model.primitive.ExDouble;
import com.tordarel.gui.model.primitive.ExEnabledEnum;
import com.tordarel.gui.model.primitive.ExInteger;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.ColorRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.swt.graphics.Color;
import org.aldetec.enums.EnabledEnum;
import org.aldetec.exception.AldetecRuntimeException;

/**
 * Static holder only: every member is static, and the private constructor keeps the class from
 * being instantiated.
 */
public final class TypeDescriptors {
	private TypeDescriptors() {
	}

	/**
	 * Each name constant is the key under which its descriptor is stored in descriptorsByName and
	 * matched in the Properties-bearing lookup. Where a BasicTypeDescriptor is built, the same
	 * string is passed as its name, so key and name agree.
	 */
	public static final String STRING = "string";
	/**
	 * Text-valued types here mostly use the ExString wrapper as value class; ID_TYPE is the one
	 * predefined descriptor that uses plain String.
	 */
	public static final BasicTypeDescriptor STRING_TYPE = new BasicTypeDescriptor(STRING, ExString.class);
	public static final String BOOL = "bool";
	public static final BasicTypeDescriptor BOOL_TYPE = new BasicTypeDescriptor(BOOL, ExBoolean.class);
	public static final String INT = "int";
	public static final BasicTypeDescriptor INT_TYPE = new BasicTypeDescriptor(INT, ExInteger.class);
	public static final String DOUBLE = "double";
	public static final BasicTypeDescriptor DOUBLE_TYPE = new BasicTypeDescriptor(DOUBLE, ExDouble.class);
	/**
	 * Only the name is defined. No descriptor field or map entry exists for it in this class, so
	 * lookups by this name reach the registered factories.
	 */
	public static final String DATETIME = "datetime";
	public static final String CLASS = "class";
	/**
	 * CLASS, FILE, DIRECTORY and PASSWORD all carry text values as ExString and differ here only
	 * in name.
	 */
	public static final BasicTypeDescriptor CLASS_TYPE = new BasicTypeDescriptor(CLASS, ExString.class);
	public static final String FILE = "file";
	public static final BasicTypeDescriptor FILE_TYPE = new BasicTypeDescriptor(FILE, ExString.class);
	public static final String DIRECTORY = "directory";
	public static final BasicTypeDescriptor DIRECTORY_TYPE = new BasicTypeDescriptor(DIRECTORY, ExString.class);
	public static final String PASSWORD = "password";
	public static final BasicTypeDescriptor PASSWORD_TYPE = new BasicTypeDescriptor(PASSWORD, ExString.class);
	public static final String RECORD = "record";
	/**
	 * Enumerated type: the constructor takes only the value class. Each add call pairs a wrapped
	 * value with a text label and returns a descriptor that the next add is called on, so the
	 * field holds the result of the last call. Here the stored values are "delimited" and "fixed".
	 */
	public static final BasicTypeDescriptor RECORD_TYPE = new EnumTypeDescriptor(ExString.class).add(new ExString("delimited"), "Delimited")
	.add(new ExString("fixed"), "Fixed length");
	public static final String METADATA = "metadata";
	public static final BasicTypeDescriptor METADATA_TYPE = new BasicTypeDescriptor(METADATA, ExString.class);
	public static final String EDGETYPE = "edgeType";
	public static final String CONNECTION = "connection";
	public static final BasicTypeDescriptor CONNECTION_TYPE = new BasicTypeDescriptor(CONNECTION, ExString.class);
	public static final String ID = "id";
	/**
	 * Value class is java.lang.String rather than a wrapper from the primitive package, and the
	 * Properties-bearing branch keeps String too.
	 */
	public static final BasicTypeDescriptor ID_TYPE = new BasicTypeDescriptor(ID, String.class);
	public static final String MULTILINE = "multiline";
	/**
	 * The extra true argument appears on this descriptor and on the transform, filter, SQL query,
	 * properties and XML mapping descriptors. For each of these names that the Properties-bearing
	 * lookup handles, it passes true again, so both paths build alike.
	 */
	public static final BasicTypeDescriptor MULTILINE_TEXT_TYPE = new BasicTypeDescriptor(MULTILINE, ExString.class, true);
	
	public static final String TRANSFORM = "transform";
	public static final String TRANSFORM_NORMALIZER = "transformNormalize";
	public static final String TRANSFORM_DENORMALIZER = "transformDenormalize";
	public static final String TRANSFORM_PARTITION = "transformPartition";
	public static final String TRANSFORM_GENERATOR = "transformGenerator";
	public static final String TRANSFORM_ROLLUP = "transformRollup";
	public static final String TRANSFORM_PIVOT = "transformPivot";
	public static final String FILTER = "filter";
	public static final String SQL_QUERY = "sqlQuery";
	public static final String TABLE = "table";
	public static final String ORDER = "order";
	public static final String KEEP = "keep";
	public static final String LOOKUP_TABLE = "lookupTable";
	public static final String LOOKUP_TABLE_BY_ID = "lookupTableID";
	
	public static final BasicTypeDescriptor TRANSFORM_TYPE = new BasicTypeDescriptor(TRANSFORM, ExString.class, true);
	public static final BasicTypeDescriptor TRANSFORM_NORMALIZER_TYPE = new BasicTypeDescriptor(TRANSFORM_NORMALIZER, ExString.class, true);
	public static final BasicTypeDescriptor TRANSFORM_DENORMALIZER_TYPE = new BasicTypeDescriptor(TRANSFORM_DENORMALIZER, ExString.class, true);
	public static final BasicTypeDescriptor TRANSFORM_PARTITION_TYPE = new BasicTypeDescriptor(TRANSFORM_PARTITION, ExString.class, true);
	public static final BasicTypeDescriptor TRANSFORM_ROLLUP_TYPE = new BasicTypeDescriptor(TRANSFORM_ROLLUP, ExString.class, true);
	public static final BasicTypeDescriptor TRANSFORM_GENERATOR_TYPE = new BasicTypeDescriptor(TRANSFORM_GENERATOR, ExString.class, true);
	/**
	 * Unlike the other transform descriptors, pivot is built without the extra true argument, here
	 * and in the Properties-bearing lookup alike.
	 */
	public static final BasicTypeDescriptor TRANSFORM_PIVOT_TYPE = new BasicTypeDescriptor(TRANSFORM_PIVOT, ExString.class);
	public static final BasicTypeDescriptor FILTER_TYPE = new BasicTypeDescriptor(FILTER, ExString.class, true);
	public static final BasicTypeDescriptor SQL_QUERY_TYPE = new BasicTypeDescriptor(SQL_QUERY, ExString.class, true);
	public static final BasicTypeDescriptor TABLE_TYPE = new BasicTypeDescriptor(TABLE, ExString.class);
	/**
	 * Order offers "ascending" and "descending"; KEEP_TYPE below offers three values, e.g.
	 * "unique" paired with the label "Unique".
	 */
	public static final BasicTypeDescriptor ORDER_TYPE = new EnumTypeDescriptor(ExString.class).add(new ExString("ascending"), "Ascending")
	.add(new ExString("descending"), "Descending");
	public static final BasicTypeDescriptor KEEP_TYPE = new EnumTypeDescriptor(ExString.class).add(new ExString("first"), "First")
	.add(new ExString("last"), "Last").add(new ExString("unique"), "Unique");
	public static final BasicTypeDescriptor LOOKUP_TABLE_TYPE = new BasicTypeDescriptor(LOOKUP_TABLE, ExString.class);
    /**
     * Stored under the EDGETYPE key "edgeType" rather than under a name of its own. Its three
     * values are buffered, direct and directFastPropagate.
     */
    public static final BasicTypeDescriptor EDGE_TYPE = new EnumTypeDescriptor(ExString.class)
    .add(new ExString("buffered"), "Buffered edge type")
    .add(new ExString("direct"), "Direct edge type")
    .add(new ExString("directFastPropagate"), "Direct fast propagate edge type");	
    /**
     * Has no entry in descriptorsByName and no branch in the Properties-bearing lookup, so it is
     * reached only through this field. The value "Manhattan" carries the label "Automatic".
     */
    public static final BasicTypeDescriptor ROUTER_TYPE = new EnumTypeDescriptor(ExString.class)
    .add(new ExString("Manhattan"), "Automatic")
    .add(new ExString("Manual"), "Manual");
	public static final BasicTypeDescriptor LOOKUP_TABLE_BY_ID_TYPE = new BasicTypeDescriptor(LOOKUP_TABLE_BY_ID, ExString.class);
	public static final String CHARSET = "charset";
	/**
	 * Built by its own subclass with no arguments; the Properties-bearing lookup builds a fresh
	 * instance with the props instead.
	 */
	public static final BasicTypeDescriptor CHARSET_TYPE = new CharsetTypeDescriptor();
	public static final String ENABLED_COMPONENT = "enabledComponent";
	/**
	 * Values wrap the three EnabledEnum constants, and each label is that constant's toString. A
	 * change to the enum's toString therefore changes the labels shown, both here and in the
	 * matching Properties-bearing branch.
	 */
	public static final EnumTypeDescriptor ENABLED_COMPONENT_TYPE = new EnumTypeDescriptor(ExEnabledEnum.class)
	.add(new ExEnabledEnum(EnabledEnum.ENABLED), EnabledEnum.ENABLED.toString())
	.add(new ExEnabledEnum(EnabledEnum.DISABLED), EnabledEnum.DISABLED.toString())
	.add(new ExEnabledEnum(EnabledEnum.PASS_THROUGH), EnabledEnum.PASS_THROUGH.toString());
	public static final String INPUT_PORTS = "inputPorts";
	public static final BasicTypeDescriptor INPUT_PORTS_TYPE = new BasicTypeDescriptor(INPUT_PORTS, ExString.class);
	public static final String OUTPUT_PORTS = "outputPorts";
	public static final BasicTypeDescriptor OUTPUT_PORTS_TYPE = new BasicTypeDescriptor(OUTPUT_PORTS, ExString.class);
	public static final String KEY = "key";
	public static final BasicTypeDescriptor KEY_TYPE = new BasicTypeDescriptor(KEY, ExString.class);
	/**
	 * The constant holds "simpleMapping", and SIMPLE_MAPPING_TYPE, its map entry and its
	 * Properties-bearing branch are keyed by it.
	 */
	public static final String METADATA_MAPPING = "simpleMapping";
	/**
	 * Uses the literal "xsltMapping", the same text as XSLT_MAPPING declared further down. The map
	 * entry and the Properties-bearing branch use that literal as well.
	 */
	public static final BasicTypeDescriptor XSLT_MAPPING_TYPE = new BasicTypeDescriptor("xsltMapping", ExString.class);
	public static final BasicTypeDescriptor SIMPLE_MAPPING_TYPE = new BasicTypeDescriptor(METADATA_MAPPING, ExString.class);
	
	public static final String CONTROL = "control";
	public static final BasicTypeDescriptor CONTROL_TYPE = new BasicTypeDescriptor(CONTROL, ExString.class);
	
	public static final String XML_CREATE = "xml";
	public static final BasicTypeDescriptor XML_CREATE_TYPE = new BasicTypeDescriptor(XML_CREATE, ExString.class);
	
	public static final String RECORD_PATTERN = "recordPattern";
	public static final BasicTypeDescriptor RECORD_PATTERN_TYPE = new BasicTypeDescriptor(RECORD_PATTERN, ExString.class);

	public static final String COLOR = "color";
    /**
     * Values are SWT Color objects, not wrappers, so the value class is Color. The entries are
     * added in the initialize() override of LazyEnumTypeDescriptor rather than in the field
     * expression as ALIGNMENT_TYPE does. The Properties-bearing lookup adds the same sixteen
     * colors directly on every call.
     */
    public static final EnumTypeDescriptor COLOR_TYPE = new LazyEnumTypeDescriptor(Color.class) {
    	@Override
		void initialize() {
    		// The last entry comes from ColorRegistry by key rather than from ColorConstants. Keep
    		// this list and the one in the Properties-bearing branch in step, since the two are
    		// written out separately.
    		add(ColorConstants.black, "Black")
    		.add(ColorConstants.blue, "Blue")
    		.add(ColorConstants.cyan, "Cyan")
    		.add(ColorConstants.darkBlue, "Dark Blue")
    		.add(ColorConstants.darkGray, "Dark Gray")
    		.add(ColorConstants.darkGreen, "Dark Green")
    		.add(ColorConstants.gray, "Gray")
    		.add(ColorConstants.green, "Green")
    		.add(ColorConstants.lightBlue, "Light Blue")
    		.add(ColorConstants.lightGray, "Light Gray")
    		.add(ColorConstants.lightGreen, "Light Green")
    		.add(ColorConstants.orange, "Orange")
    		.add(ColorConstants.red, "Red")
    		.add(ColorConstants.white, "White")
    		.add(ColorConstants.yellow, "Yellow")
    		.add(ColorRegistry.getColorRegistry().get(ColorRegistry.TOOLTIP_BACKGROUND_COLOR_KEY), "Tooltip Background")
    		;			
		}
	};
	
    /**
     * Values are draw2d PositionConstants integers wrapped in ExInteger, so each stored value is
     * that constant's int and the label is its text.
     */
    public static final String ALIGNMENT = "allignment";
    public static final EnumTypeDescriptor ALIGNMENT_TYPE = new EnumTypeDescriptor(ExInteger.class) 
			.add(new ExInteger(PositionConstants.LEFT), "Left")
			.add(new ExInteger(PositionConstants.RIGHT), "Right")
			.add(new ExInteger(PositionConstants.CENTER), "Center");
    
    public static final String AGGREGATION_MAPPING = "aggregationMapping";
    public static final BasicTypeDescriptor AGGREGATION_MAPPING_TYPE = new BasicTypeDescriptor(AGGREGATION_MAPPING, ExString.class);
    
    public static final String LOCALE = "locale";
    public static BasicTypeDescriptor LOCALE_TYPE = new LocaleTypeDescriptor();
    
    // this is a special type for joiner (mapping + match key), should use specific Editor
    public static final String JOIN_KEY = "joinKey";
    public static final BasicTypeDescriptor JOIN_KEY_TYPE = new BasicTypeDescriptor(JOIN_KEY,ExString.class);

    // this is a special type for hash join (filter expression + mapping + match key), should use specific Editor
    public static final String HASH_JOIN_KEY = "hashJoinKey";
    public static final BasicTypeDescriptor HASH_JOIN_KEY_TYPE = new BasicTypeDescriptor(HASH_JOIN_KEY,ExString.class);

    // this is a special type for merge join (join key + type + cloverURL), should use specific Editor
    public static final String MERGE_JOIN_KEY = "mergeJoinKey";
    public static final BasicTypeDescriptor MERGE_JOIN_KEY_TYPE = new BasicTypeDescriptor(MERGE_JOIN_KEY, ExString.class);
    
    // special type for string with ranges
    public static final String RANGES = "ranges";
    public static final BasicTypeDescriptor RANGES_TYPE = new BasicTypeDescriptor(RANGES, ExString.class);	

    public static final String PROPERTIES = "properties";
    /**
     * PROPERTIES_TYPE carries the extra true argument and PROPERTIES_ADV_TYPE does not, in both
     * lookup paths.
     */
    public static final BasicTypeDescriptor PROPERTIES_TYPE = new BasicTypeDescriptor(PROPERTIES, ExString.class, true);
    public static final String PROPERTIES_ADV = "propertiesAdv";
    public static final BasicTypeDescriptor PROPERTIES_ADV_TYPE = new BasicTypeDescriptor(PROPERTIES_ADV, ExString.class);


    public static final String QUERY_PARAMETERS = "queryParameters";
    public static final BasicTypeDescriptor QUERY_PARAMETERS_TYPE = new BasicTypeDescriptor(QUERY_PARAMETERS, ExString.class);
    
    // special type for sequence mapping
    public static final String SEQUENCE_MAPPING = "sequenceMapping";
    public static final BasicTypeDescriptor SEQUENCE_MAPPING_TYPE = new BasicTypeDescriptor(SEQUENCE_MAPPING, ExString.class);
    
    public static final String XLS_MAPPING = "xlsMapping";
    public static final BasicTypeDescriptor XLS_MAPPING_TYPE = new BasicTypeDescriptor(XLS_MAPPING, ExString.class);
    
    // special type for flow metadata dbupdate. mapping
    public static final String DB_CLOVER_MAPPING = "dbCloverMapping";
    public static final BasicTypeDescriptor DB_CLOVER_MAPPING_TYPE = new BasicTypeDescriptor(DB_CLOVER_MAPPING, ExString.class);

    // this is a special type for joiner (mapping + aproximation), should use specific Editor
    public static final String APROXIMATIVE_JOIN_KEY = "aproximativeJoinKey";
    public static final BasicTypeDescriptor APROXIMATIVE_JOIN_KEY_TYPE = new BasicTypeDescriptor(APROXIMATIVE_JOIN_KEY,ExString.class);

    /**
     * Same text as the literal used for XSLT_MAPPING_TYPE and its map key, so a lookup by this
     * constant finds that descriptor.
     */
    public static final String XSLT_MAPPING = "xsltMapping";

    // this is a special type for sql incremental reading, should use specific Editor
    public static final String SQLINCREMENTAL_KEY = "sqlIncrementalKey";
    public static final BasicTypeDescriptor SQLINCREMENTAL_KEY_TYPE = new BasicTypeDescriptor(SQLINCREMENTAL_KEY,ExString.class);

    // this is a special type for errorActions, should use specific Editor
    public static final String ERROR_ACTIONS = "errorActions";
    public static final BasicTypeDescriptor ERROR_ACTIONS_TYPE = new BasicTypeDescriptor(ERROR_ACTIONS,ExString.class);
    
    // this is a special type for XML extract, should use specific Editor
    public static final String XML_EXTRACT_MAPPING = "xmlMapping";
    /**
     * This descriptor and XML_WRITER_MAPPING_TYPE are in descriptorsByName, but the
     * Properties-bearing lookup has no branch for their names. With non-null props, those names
     * therefore go to a registered factory or to the "class" fallback.
     */
    public static final BasicTypeDescriptor XML_EXTRACT_MAPPING_TYPE = new BasicTypeDescriptor(XML_EXTRACT_MAPPING,ExString.class,true);   
    
    // this is a special type for XML writer, should use specific Editor
    public static final String XML_WRITER_MAPPING = "xmlWriterMapping";
    public static final BasicTypeDescriptor XML_WRITER_MAPPING_TYPE = new BasicTypeDescriptor(XML_WRITER_MAPPING,ExString.class,true);
    
    public static final String XML_FEATURES = "xmlFeatures";
    public static final BasicTypeDescriptor XML_FEATURES_TYPE = new BasicTypeDescriptor(XML_FEATURES,ExString.class);
    
    public static final String PARAMETERS = "parameters";
    public static final BasicTypeDescriptor PARAMETERS_TYPE = new BasicTypeDescriptor(PARAMETERS, ExString.class);
    
    // for editing single (connection) metadata field
    public static final String FIELD = "field";
    /**
     * An enumeration built with no entries; null is passed where the Properties-bearing branch
     * passes props.
     */
    public static final EnumTypeDescriptor FIELD_TYPE = new EnumTypeDescriptor(FIELD, ExString.class, null);
    
    // this is a special type for mail attachments
    public static final String ATTACHMENTS = "attachments";
    public static final BasicTypeDescriptor ATTACHMENTS_TYPE = new BasicTypeDescriptor(ATTACHMENTS, ExString.class);	

    // this is a special type for processing environment
    public static final String ENVIRONMENT = "environment";
    public static final BasicTypeDescriptor ENVIRONMENT_TYPE = new BasicTypeDescriptor(ENVIRONMENT, ExString.class);	
    
    public static final String ALLOCATION = "allocation";
    public static final BasicTypeDescriptor ALLOCATION_TYPE = new BasicTypeDescriptor(ALLOCATION, ExString.class);

    /**
     * Name constants only. No descriptor is built or stored for these names here, so the
     * one-argument lookup answers them only through registered factories.
     */
    public static final String WS_OPERATION_NAME = "wsOperationName";
    public static final String WS_RESPONSE_MAPPING = "wsResponseMapping";
    public static final String WS_REQUEST_STRUCTURE = "wsRequestStructure";
    public static final String WS_FAULT_MAPPING = "wsFaultMapping";

    public static final String SORT_KEY = "sortKey";
    public static final BasicTypeDescriptor SORT_KEY_TYPE = new BasicTypeDescriptor(SORT_KEY, ExString.class);

    public static final String XLS_SHEET_NAME = "xlsSheetName";
    public static final BasicTypeDescriptor XLS_SHEET_NAME_TYPE = new BasicTypeDescriptor(XLS_SHEET_NAME, ExString.class);
    
    public static final String AC_RELATIONSHIPS = "acRelationships";
    public static final BasicTypeDescriptor AC_RELATIONSHIPS_TYPE = new BasicTypeDescriptor(AC_RELATIONSHIPS, ExString.class);
    
    public static final String READER_QUOTE_CHAR = "readerQuoteChar";
    /**
     * These add calls pass plain strings rather than ExString values. The reader list puts a
     * "both" entry, labelled "(both)", ahead of the two quote characters; the writer list below
     * holds only the two characters.
     */
    public static final EnumTypeDescriptor READER_QUOTE_CHAR_TYPE = new EnumTypeDescriptor(ExString.class)
                                                                        .add("both", "(both)")
                                                                        .add("\"", "\"")
                                                                        .add("'", "'");
    
    public static final String WRITER_QUOTE_CHAR = "writerQuoteChar";
    public static final EnumTypeDescriptor WRITER_QUOTE_CHAR_TYPE = new EnumTypeDescriptor(ExString.class)
                                                                        .add("\"", "\"")
                                                                        .add("'", "'");
    
    
    /**
     * Another name with no descriptor in this class; lookups for it depend on a registered factory
     * or, with props, on the "class" fallback.
     */
    public static final String DICTIONARY_KEY = "dictionaryKey";
    
    /*****************************************************************************************/
	/* Retrieval of type descriptior: either built-in predefined or custom registered */
	/*****************************************************************************************/
    
	/**
	 * Map of all predefined types
	 */
	private static final Map<String, BasicTypeDescriptor> descriptorsByName = new HashMap<String, BasicTypeDescriptor>();
	
	/**
	 * Map of TypeDescriptor factories, mapped by corresponding type name. 
	 */
	private static final Map<String, BasicTypeFactory> typeProviders = new HashMap<String, BasicTypeFactory>(); 
	
	static {
		// Static initializers run in textual order, so each descriptor field above is already set
		// when this block stores it. Each put keys the shared instance by its name constant, and a
		// second put with the same key would replace the first. A name missing here is answered by
		// the one-argument lookup only through a factory, even if the Properties-bearing lookup
		// has a branch for it.
		descriptorsByName.put(STRING, STRING_TYPE);
		descriptorsByName.put(BOOL, BOOL_TYPE);
		descriptorsByName.put(INT, INT_TYPE);
		descriptorsByName.put(DOUBLE, DOUBLE_TYPE);
		descriptorsByName.put(CLASS, CLASS_TYPE);
		descriptorsByName.put(FILE, FILE_TYPE);
		descriptorsByName.put(DIRECTORY, DIRECTORY_TYPE);
		descriptorsByName.put(PASSWORD, PASSWORD_TYPE);
		descriptorsByName.put(RECORD, RECORD_TYPE);
		descriptorsByName.put(METADATA, METADATA_TYPE);
		descriptorsByName.put(EDGETYPE, EDGE_TYPE);		
		descriptorsByName.put(CONNECTION, CONNECTION_TYPE);
		descriptorsByName.put(ID, ID_TYPE);
		descriptorsByName.put(MULTILINE, MULTILINE_TEXT_TYPE);
		descriptorsByName.put(TRANSFORM, TRANSFORM_TYPE);
		descriptorsByName.put(TRANSFORM_NORMALIZER, TRANSFORM_NORMALIZER_TYPE);
		descriptorsByName.put(TRANSFORM_DENORMALIZER, TRANSFORM_DENORMALIZER_TYPE);
		descriptorsByName.put(TRANSFORM_PARTITION, TRANSFORM_PARTITION_TYPE);
		descriptorsByName.put(TRANSFORM_ROLLUP, TRANSFORM_ROLLUP_TYPE);
		descriptorsByName.put(TRANSFORM_GENERATOR, TRANSFORM_GENERATOR_TYPE);
		descriptorsByName.put(TRANSFORM_PIVOT, TRANSFORM_PIVOT_TYPE);
		descriptorsByName.put(FILTER, FILTER_TYPE);
		descriptorsByName.put(SQL_QUERY, SQL_QUERY_TYPE);
		descriptorsByName.put(TABLE, TABLE_TYPE);
		descriptorsByName.put(ORDER, ORDER_TYPE);
		descriptorsByName.put(KEEP, KEEP_TYPE);
		descriptorsByName.put(LOOKUP_TABLE, LOOKUP_TABLE_TYPE);
		descriptorsByName.put(LOOKUP_TABLE_BY_ID, LOOKUP_TABLE_BY_ID_TYPE);
		descriptorsByName.put(CHARSET, CHARSET_TYPE);
		descriptorsByName.put(ENABLED_COMPONENT, ENABLED_COMPONENT_TYPE);
		descriptorsByName.put(INPUT_PORTS, INPUT_PORTS_TYPE);
		descriptorsByName.put(OUTPUT_PORTS, OUTPUT_PORTS_TYPE);
		descriptorsByName.put(KEY, KEY_TYPE);
		descriptorsByName.put("xsltMapping", XSLT_MAPPING_TYPE);
		descriptorsByName.put(METADATA_MAPPING, SIMPLE_MAPPING_TYPE);
		descriptorsByName.put(CONTROL, CONTROL_TYPE);
		descriptorsByName.put(XML_CREATE, XML_CREATE_TYPE);
		descriptorsByName.put(RECORD_PATTERN, RECORD_PATTERN_TYPE);
		descriptorsByName.put(COLOR, COLOR_TYPE);
		descriptorsByName.put(ALIGNMENT, ALIGNMENT_TYPE);
		descriptorsByName.put(AGGREGATION_MAPPING, AGGREGATION_MAPPING_TYPE);
		descriptorsByName.put(LOCALE, LOCALE_TYPE);
		descriptorsByName.put(JOIN_KEY, JOIN_KEY_TYPE);
		descriptorsByName.put(HASH_JOIN_KEY, HASH_JOIN_KEY_TYPE);
		descriptorsByName.put(MERGE_JOIN_KEY, MERGE_JOIN_KEY_TYPE);
		descriptorsByName.put(RANGES, RANGES_TYPE);
		descriptorsByName.put(PROPERTIES, PROPERTIES_TYPE);
		descriptorsByName.put(PROPERTIES_ADV, PROPERTIES_ADV_TYPE);
		descriptorsByName.put(QUERY_PARAMETERS, QUERY_PARAMETERS_TYPE);
		descriptorsByName.put(SEQUENCE_MAPPING, SEQUENCE_MAPPING_TYPE);
		descriptorsByName.put(XLS_MAPPING, XLS_MAPPING_TYPE);
		descriptorsByName.put(DB_CLOVER_MAPPING, DB_CLOVER_MAPPING_TYPE);
		descriptorsByName.put(APROXIMATIVE_JOIN_KEY, APROXIMATIVE_JOIN_KEY_TYPE);
		descriptorsByName.put(SQLINCREMENTAL_KEY, SQLINCREMENTAL_KEY_TYPE);
		descriptorsByName.put(ERROR_ACTIONS, ERROR_ACTIONS_TYPE);
		descriptorsByName.put(XML_EXTRACT_MAPPING, XML_EXTRACT_MAPPING_TYPE);
		descriptorsByName.put(XML_WRITER_MAPPING, XML_WRITER_MAPPING_TYPE);
		descriptorsByName.put(XML_FEATURES, XML_FEATURES_TYPE);
		descriptorsByName.put(PARAMETERS, PARAMETERS_TYPE);
		descriptorsByName.put(FIELD, FIELD_TYPE);
		descriptorsByName.put(ATTACHMENTS, ATTACHMENTS_TYPE);
		descriptorsByName.put(ENVIRONMENT, ENVIRONMENT_TYPE);
		descriptorsByName.put(ALLOCATION, ALLOCATION_TYPE);
		descriptorsByName.put(AC_RELATIONSHIPS, AC_RELATIONSHIPS_TYPE);
		descriptorsByName.put(SORT_KEY, SORT_KEY_TYPE);
		descriptorsByName.put(XLS_SHEET_NAME, XLS_SHEET_NAME_TYPE);
		descriptorsByName.put(READER_QUOTE_CHAR, READER_QUOTE_CHAR_TYPE);
		descriptorsByName.put(WRITER_QUOTE_CHAR, WRITER_QUOTE_CHAR_TYPE);
	}
	
	/**
	 * Looks for a TypeDescriptor by it's name 
	 */
	public static BasicTypeDescriptor getTypeDescriptor(String name) {
		// Predefined descriptors win because the map is read before the providers. For example, a
		// provider added for "int" is never called here, and INT_TYPE comes back. A map hit
		// returns the same shared instance on every call.
		BasicTypeDescriptor descriptor;
		descriptor = descriptorsByName.get(name);
		if (descriptor != null) {
			return descriptor;
		}
		
		// Provider results are not cached: each lookup calls createType again, and each result is
		// checked before it is returned.
		BasicTypeFactory typeProvider = typeProviders.get(name);
		if (typeProvider != null) {
			descriptor = typeProvider.createType(name);
			checkProviderResult(name, descriptor);
			return descriptor;
		}
		// An unknown name with no provider gives null. A null name also gives null unless a
		// provider was registered under a null key, since HashMap accepts null keys.
		return null;
	}
		
	/**
	 * Looks for a TypeDescriptor by it's name and adds specified properties to TypeDescriptor
	 */
	public static BasicTypeDescriptor getTypeDescriptor(String name, Properties props) {
		if (props == null) {
			// there are no properties, so item descriptor is equal to type descriptor
			BasicTypeDescriptor descriptor = getTypeDescriptor(name);
			// Known names return the shared descriptor, or one made by the one-argument createType
			// of a registered factory. A name known to neither gets a fresh ExString descriptor
			// instead of null. Example: getTypeDescriptor("foo", null) with no provider for "foo"
			// returns a new descriptor named "foo" whose value class is ExString.
			return descriptor != null ? descriptor : new BasicTypeDescriptor(name, ExString.class);
		}
		
		// From here on, props is non-null. Each branch mirrors a predefined field above but builds
		// a new descriptor with props attached, leaving the shared instances untouched, so a
		// change to a predefined field needs the matching change in its branch. A null name throws
		// NullPointerException at this first equals.
		if (name.equals(STRING)) {
			return new BasicTypeDescriptor(STRING, ExString.class, props);	
		} else if (name.equals(BOOL)) {
			return new BasicTypeDescriptor(BOOL, ExBoolean.class, props);
		} else if (name.equals(INT)) {
			return new BasicTypeDescriptor(INT, ExInteger.class, props);
		} else if (name.equals(DOUBLE)) {
			return new BasicTypeDescriptor(DOUBLE, ExDouble.class, props);
		} else if (name.equals(CLASS)) {
			return new BasicTypeDescriptor(CLASS, ExString.class, props);
		} else if (name.equals(FILE)) {
			return new BasicTypeDescriptor(FILE, ExString.class, props);
		} else if (name.equals(DIRECTORY)) {
			return new BasicTypeDescriptor(DIRECTORY, ExString.class, props);
		} else if (name.equals(PASSWORD)) {
			return new BasicTypeDescriptor(PASSWORD, ExString.class, props);
		} else if (name.equals(RECORD)) {
			// Enumerated branches rebuild the same value list on the new instance, in the same
			// order as the matching field.
			return new EnumTypeDescriptor(ExString.class, props).add(new ExString("delimited"), "Delimited")
			.add(new ExString("fixed"), "Fixed length");
		} else if (name.equals(METADATA)) {
			return new BasicTypeDescriptor(METADATA, ExString.class, props);
		}  else if (name.equals(EDGETYPE)) {
			return new EnumTypeDescriptor(ExString.class, props).
			add(new ExString("buffered"), "Buffered edge type").
			add(new ExString("direct"), "Direct edge type").
			add(new ExString("directFastPropagate"), "Direct fast propagate edge type");
		} else if (name.equals(CONNECTION)) {
			return new BasicTypeDescriptor(CONNECTION, ExString.class, props);
		} else if (name.equals(ID)) {
			return new BasicTypeDescriptor(ID, String.class, props);
		} else if (name.equals(MULTILINE)) {
			// Branches that pass true match the fields built with true above.
			return new BasicTypeDescriptor(MULTILINE, ExString.class, true, props);
		} else if (name.equals(TRANSFORM)) {
			return new BasicTypeDescriptor(TRANSFORM, ExString.class, true, props);
		} else if (name.equals(TRANSFORM_NORMALIZER)) {
			return new BasicTypeDescriptor(TRANSFORM_NORMALIZER, ExString.class, true, props);
		} else if (name.equals(TRANSFORM_DENORMALIZER)) {
			return new BasicTypeDescriptor(TRANSFORM_DENORMALIZER, ExString.class, true, props);
		} else if (name.equals(TRANSFORM_PARTITION)) {
			return new BasicTypeDescriptor(TRANSFORM_PARTITION, ExString.class, true, props);
		} else if (name.equals(TRANSFORM_ROLLUP)) {
			return new BasicTypeDescriptor(TRANSFORM_ROLLUP, ExString.class, true, props);
		} else if (name.equals(TRANSFORM_GENERATOR)) {
			return new BasicTypeDescriptor(TRANSFORM_GENERATOR, ExString.class, true, props);
		} else if (name.equals(TRANSFORM_PIVOT)) {
			return new BasicTypeDescriptor(TRANSFORM_PIVOT, ExString.class, props);
		} else if (name.equals(FILTER)) {
			return new BasicTypeDescriptor(FILTER, ExString.class, true, props);
		} else if (name.equals(SQL_QUERY)) {
			return new BasicTypeDescriptor(SQL_QUERY, ExString.class, true, props);
		} else if (name.equals(TABLE)) {
			return new BasicTypeDescriptor(TABLE, ExString.class, props);
		} else if (name.equals(ORDER)) {
			return new EnumTypeDescriptor(ExString.class, props).add(new ExString("ascending"), "Ascending")
			.add(new ExString("descending"), "Descending");
		} else if (name.equals(KEEP)) {
			return new EnumTypeDescriptor(ExString.class, props).add(new ExString("first"), "First")
			.add(new ExString("last"), "Last").add(new ExString("unique"), "Unique");
		} else if (name.equals(LOOKUP_TABLE)) {
			return new EnumTypeDescriptor(ExString.class, props).add(new ExString("simpleLookup"), "Simple lookup")
			.add(new ExString("dbLookup"), "Database lookup");
		} else if (name.equals(LOOKUP_TABLE_BY_ID)) {
			return new BasicTypeDescriptor(LOOKUP_TABLE_BY_ID, ExString.class, props);
		} else if (name.equals(CHARSET)) {
			return new CharsetTypeDescriptor(props);
		} else if (name.equals(ENABLED_COMPONENT)) {
			return new EnumTypeDescriptor(ExEnabledEnum.class, props)
			.add(new ExEnabledEnum(EnabledEnum.ENABLED), EnabledEnum.ENABLED.toString())
			.add(new ExEnabledEnum(EnabledEnum.DISABLED), EnabledEnum.DISABLED.toString())
			.add(new ExEnabledEnum(EnabledEnum.PASS_THROUGH), EnabledEnum.PASS_THROUGH.toString());
		} else if (name.equals(INPUT_PORTS)) {
			return new BasicTypeDescriptor(INPUT_PORTS, ExString.class, props);
		} else if (name.equals(OUTPUT_PORTS)) {
			return new BasicTypeDescriptor(OUTPUT_PORTS, ExString.class, props);
		} else if (name.equals(KEY)) {
			return new BasicTypeDescriptor(KEY, ExString.class, props);
		} else if (name.equals("xsltMapping")) {
			return new BasicTypeDescriptor("xsltMapping", ExString.class, props);
		} else if (name.equals(METADATA_MAPPING)) {
			return new BasicTypeDescriptor(METADATA_MAPPING, ExString.class, props);
		} else if (name.equals(CONTROL)) {
			return new BasicTypeDescriptor(CONTROL, ExString.class, props);
		} else if (name.equals(XML_CREATE)) {
			return new BasicTypeDescriptor(XML_CREATE, ExString.class, props);
		} else if (name.equals(RECORD_PATTERN)) {
			return new BasicTypeDescriptor(RECORD_PATTERN, ExString.class, props);
		} else if (name.equals(COLOR)) {
			// Builds the color list on each call, including the ColorRegistry lookup, rather than
			// through a lazy subclass as COLOR_TYPE does.
			return new EnumTypeDescriptor(Color.class, props)
    		.add(ColorConstants.black, "Black")
    		.add(ColorConstants.blue, "Blue")
    		.add(ColorConstants.cyan, "Cyan")
    		.add(ColorConstants.darkBlue, "Dark Blue")
    		.add(ColorConstants.darkGray, "Dark Gray")
    		.add(ColorConstants.darkGreen, "Dark Green")
    		.add(ColorConstants.gray, "Gray")
    		.add(ColorConstants.green, "Green")
    		.add(ColorConstants.lightBlue, "Light Blue")
    		.add(ColorConstants.lightGray, "Light Gray")
    		.add(ColorConstants.lightGreen, "Light Green")
    		.add(ColorConstants.orange, "Orange")
    		.add(ColorConstants.red, "Red")
    		.add(ColorConstants.white, "White")
    		.add(ColorConstants.yellow, "Yellow")
    		.add(ColorRegistry.getColorRegistry().get(ColorRegistry.TOOLTIP_BACKGROUND_COLOR_KEY), "Tooltip Background");
		} else if (name.equals(ALIGNMENT)) {
			return new EnumTypeDescriptor(ExInteger.class, props)
			.add(new ExInteger(PositionConstants.LEFT), "Left")
			.add(new ExInteger(PositionConstants.RIGHT), "Right")
			.add(new ExInteger(PositionConstants.CENTER), "Center");
		} else if (name.equals(AGGREGATION_MAPPING)) {
			return new BasicTypeDescriptor(AGGREGATION_MAPPING, ExString.class, props);
		} else if (name.equals(LOCALE)) {
			return new LocaleTypeDescriptor();
		} else if (name.equals(JOIN_KEY)) {
			return new BasicTypeDescriptor(JOIN_KEY,ExString.class,props);		
		} else if (name.equals(HASH_JOIN_KEY)) {
			return new BasicTypeDescriptor(HASH_JOIN_KEY,ExString.class,props);		
		} else if (name.equals(MERGE_JOIN_KEY)) {
			return new BasicTypeDescriptor(MERGE_JOIN_KEY,ExString.class,props);		
		} else if (name.equals(RANGES)) {
			return new BasicTypeDescriptor(RANGES,ExString.class,props);		
		} else if (name.equals(PROPERTIES)) {
			return new BasicTypeDescriptor(PROPERTIES,ExString.class,true,props);		
		} else if (name.equals(PROPERTIES_ADV)) {
			return new BasicTypeDescriptor(PROPERTIES_ADV,ExString.class,props);
		} else if (name.equals(QUERY_PARAMETERS)) {
			return new BasicTypeDescriptor(QUERY_PARAMETERS,ExString.class,props);
		} else if (name.equals(SEQUENCE_MAPPING)) {
			return new BasicTypeDescriptor(SEQUENCE_MAPPING,ExString.class,props);		
		} else if (name.equals(XLS_MAPPING)) {
			return new BasicTypeDescriptor(XLS_MAPPING,ExString.class,props);		
		} else if (name.equals(DB_CLOVER_MAPPING)) {
			return new BasicTypeDescriptor(DB_CLOVER_MAPPING,ExString.class,props);		
		}  else if (name.equals(APROXIMATIVE_JOIN_KEY)) {
			return new BasicTypeDescriptor(APROXIMATIVE_JOIN_KEY,ExString.class,props);
		}  else if (name.equals(SQLINCREMENTAL_KEY)) {
			return new BasicTypeDescriptor(SQLINCREMENTAL_KEY,ExString.class,props);		
		}  else if (name.equals(ERROR_ACTIONS)) {
			return new BasicTypeDescriptor(ERROR_ACTIONS,ExString.class,props);		
		} else if (name.equals(XML_FEATURES)) {
			return new BasicTypeDescriptor(XML_FEATURES,ExString.class,props);		
		}  else if (name.equals(PARAMETERS)) {
			return new BasicTypeDescriptor(PARAMETERS,ExString.class, props);
		} else if (name.equals(FIELD)) {
			return new EnumTypeDescriptor(FIELD,ExString.class,props);
		} else if (name.equals(ATTACHMENTS)) {
			return new BasicTypeDescriptor(ATTACHMENTS, ExString.class, props);
		} else if (name.equals(ENVIRONMENT)) {
			return new BasicTypeDescriptor(ENVIRONMENT, ExString.class, props);
		} else if (name.equals(ALLOCATION)) {
			return new BasicTypeDescriptor(ALLOCATION, ExString.class, props);
		} else if (name.equals(AC_RELATIONSHIPS)) {
			return new BasicTypeDescriptor(AC_RELATIONSHIPS, ExString.class, props);			
		} else if (name.equals(SORT_KEY)) {
			return new BasicTypeDescriptor(SORT_KEY, ExString.class, props);
		} else if (name.equals(XLS_SHEET_NAME)) {
			return new BasicTypeDescriptor(XLS_SHEET_NAME, ExString.class, props);
		} else if (name.equals(READER_QUOTE_CHAR)) {
			return new EnumTypeDescriptor(ExString.class, props)
			                                      .add("both", "(both)")
			                                      .add("\"", "\"")
			                                      .add("'", "'");
		} else if (name.equals(WRITER_QUOTE_CHAR)) {
			return new EnumTypeDescriptor(ExString.class, props)
			                                      .add("\"", "\"")
			                                      .add("'", "'");
		}  
		
		// Reached only for names with no branch above. A provider registered for a name that has a
		// branch is therefore not consulted while props is non-null.
		BasicTypeFactory factory = typeProviders.get(name);
		
		if (factory != null) {
			// Here the two-argument createType receives the props, unlike the one-argument call
			// made when props is null.
			BasicTypeDescriptor descriptor = factory.createType(name, props);
			checkProviderResult(name, descriptor);
			return descriptor;
		} else {
			// Without a provider, the value class comes from the "class" property, defaulting to
			// java.lang.String. Example: name "count" with class=java.lang.Integer yields a
			// descriptor named "count" whose value class is Integer.
			String className = props.getProperty("class", "java.lang.String");
			try {
				Class<?> cls = Class.forName(className); 
				return new BasicTypeDescriptor(name, cls, props);
			} catch (ClassNotFoundException e) {
				// A class that cannot be loaded goes to Assert.fail with the exception message and
				// the class name. If that call returns, control falls through to the null return
				// below.
				Assert.fail(e.getMessage() + " - Cannot create BasicTypeDescriptor from class " + className + ".");
			}
		}

		// Reached only after a failed class load.
		return null;
	}
	
	/*****************************************************************************************/
	/* API for extending type descriptors */
	/*****************************************************************************************/
	
	/**
	 * Adds type descriptor provider for specified type.  
	 */
	public static void addTypeDescriptorProvider(String typeName, BasicTypeFactory descriptorProvider) {
		// Registering again for the same name replaces the earlier provider. Providers are used
		// only for names missing from descriptorsByName and, when props are given, only for names
		// without a branch in the Properties-bearing lookup. So a provider for "string" affects
		// neither lookup.
		typeProviders.put(typeName, descriptorProvider);
	}
	
    /*****************************************************************************************/
    /* Private helper methods */
    /*****************************************************************************************/
	
	/**
	 * Checks if provider factory returned corresponding type for specified name.
	 */
	private static void checkProviderResult(String expectedName, BasicTypeDescriptor descriptor) {
		// A null descriptor raises IllegalArgumentException. A descriptor whose name differs from
		// the registered type name raises AldetecRuntimeException.
		if(descriptor == null){
			throw new IllegalArgumentException("Type pescriptor provider registered for type with name '" + 
					expectedName + "' provided null type descriptor");
		}
		// Keeps the name a caller asked for equal to the returned descriptor's getName. Example: a
		// provider registered for "myType" that returns a descriptor named "other" makes the
		// lookup throw instead of returning it.
		if (!expectedName.equals(descriptor.getName())) {
			throw new AldetecRuntimeException("Type descriptor provider registered for type with name '" + 
					expectedName + "' provided type descriptor with name '" + 
					descriptor.getName() + "'");
		}
	}
	
}
