/*
 * Holds localized user-interface texts as public static String fields and fills them once, when
 * the class is first initialized, through Eclipse's NLS mechanism. The static initializer passes
 * the class name as the bundle base name to NLS.initializeMessages. That call reads the matching
 * properties file and assigns each value to the field whose name equals its key. Callers read the
 * fields directly, and the JVM runs the initializer on the first access to any of them, so the
 * texts are already loaded by the time they are read. Fields are grouped by the dialog or viewer
 * that their prefix names.
 */
package com.tordarel.gui.jface.dialogs;

import org.eclipse.osgi.util.NLS;

/**
 * Externalized strings.
 */
public class JFaceDialogsMessages extends NLS {
	
	/**
	 * Using the fully qualified class name as the base name makes NLS look for a properties
	 * resource next to the class, here
	 * com/tordarel/gui/jface/dialogs/JFaceDialogsMessages.properties. Moving or renaming the class
	 * therefore also moves the file that is expected.
	 */
	private static final String BUNDLE_NAME = JFaceDialogsMessages.class.getName();
	
	// IMPORTANT - do not modify/copy these values
	public static String AbstractJoinKeyDialog_error_cannot_load_metadata;
	/**
	 * These fields must stay public, static and non-final, because NLS sets them by reflection. It
	 * matches each field name exactly against a key, so renaming a field without renaming its key
	 * leaves that field without its loaded text.
	 */
	public static String AbstractJoinKeyDialog_error_invalid_mapping;
	public static String AbstractJoinKeyDialog_field_name_column;
	public static String AbstractJoinKeyDialog_field_type_column;
	public static String AbstractJoinKeyDialog_fields;
	public static String AbstractJoinKeyDialog_key_error_question;
	public static String AbstractJoinKeyDialog_key_error_title;
	public static String AbstractJoinKeyDialog_key_field;
	public static String AbstractJoinKeyDialog_key_mapping;
	public static String AbstractJoinKeyDialog_master_field_unmapped;
	public static String AbstractJoinKeyDialog_master_key;
	public static String AbstractJoinKeyDialog_master_key_empty;
	public static String AbstractJoinKeyDialog_master_key_field;
	public static String AbstractJoinKeyDialog_order;
	public static String AbstractJoinKeyDialog_port;
	public static String AbstractJoinKeyDialog_slave_field_unmapped;
	public static String AbstractJoinKeyDialog_slave_fields;
	public static String AbstractJoinKeyDialog_slave_key;
	public static String AbstractJoinKeyDialog_slave_key_empty;
	public static String AbstractJoinKeyDialog_slave_key_field;
	public static String AbstractJoinKeyDialog_title;
	public static String AbstractJoinKeyDialog_warning;
	
	/**
	 * Each group shares a prefix, and entries with the same suffix in different groups, such as
	 * field_name_column here and under MetadataMappingDialog, are separate keys that can hold
	 * different text.
	 */
	public static String AggregationMappingDialog_description;
	public static String AggregationMappingDialog_error_unsupported_element_type;
	public static String AggregationMappingDialog_field_name_column;
	public static String AggregationMappingDialog_field_type_column;
	public static String AggregationMappingDialog_function_column_title;
	public static String AggregationMappingDialog_invalid_aggregation_text;
	public static String AggregationMappingDialog_invalid_aggregation_title;
	public static String AggregationMappingDialog_mapping_column_title;
	public static String AggregationMappingDialog_mapping_label;
	public static String AggregationMappingDialog_output_field_name;
	public static String AggregationMappingDialog_output_field_type;
	public static String AggregationMappingDialog_source_label;
	public static String AggregationMappingDialog_title;
	
	public static String AproxJoinKeyDialog_error_field_not_found;
	public static String AproxJoinKeyDialog_error_title;
	public static String AproxJoinKeyDialog_property_identical;
	public static String AproxJoinKeyDialog_property_max_difference;
	public static String AproxJoinKeyDialog_property_primary;
	public static String AproxJoinKeyDialog_property_secondary;
	public static String AproxJoinKeyDialog_property_tertiary;
	public static String AproxJoinKeyDialog_property_weight;
	
	public static String AttachmentsEditorDialog_field_label;
	public static String AttachmentsEditorDialog_properties_label;
	
	/**
	 * Adding a message means declaring a new field here and adding a key of exactly the same name
	 * to the properties file; neither alone is enough.
	 */
	public static String HashJoinKeyDialog_error_cannot_load_metadata;
	public static String HashJoinKeyDialog_error_empty_mapping;
	public static String HashJoinKeyDialog_error_invalid_mapping;
	public static String HashJoinKeyDialog_error_invalid_mapping_size;
	public static String HashJoinKeyDialog_field_name_column;
	public static String HashJoinKeyDialog_field_type_column;
	public static String HashJoinKeyDialog_key_error_question;
	public static String HashJoinKeyDialog_key_error_title;
	public static String HashJoinKeyDialog_key_mapping;
	public static String HashJoinKeyDialog_master_field_name;
	public static String HashJoinKeyDialog_master_field_type;
	public static String HashJoinKeyDialog_port;
	public static String HashJoinKeyDialog_slave_fields;
	public static String HashJoinKeyDialog_slave_key;
	public static String HashJoinKeyDialog_slave_key_mapped;
	public static String HashJoinKeyDialog_title;
	public static String HashJoinKeyDialog_warning;
	
	public static String KeyEditorOrderedViewer_ascending;
	public static String KeyEditorOrderedViewer_auto_map;
	public static String KeyEditorOrderedViewer_descending;
	public static String KeyEditorOrderedViewer_field_label;
	public static String KeyEditorOrderedViewer_ignore;
	public static String KeyEditorOrderedViewer_key;
	public static String KeyEditorOrderedViewer_key_label;
	public static String KeyEditorOrderedViewer_order;
	
	public static String MetadataMappingDialog_assertion_input_null;
	public static String MetadataMappingDialog_assertion_output_null;
	public static String MetadataMappingDialog_dialog_title;
	public static String MetadataMappingDialog_error_invalid_mapping;
	public static String MetadataMappingDialog_error_unsupported_element_type;
	public static String MetadataMappingDialog_field_name_column;
	public static String MetadataMappingDialog_field_type_column;
	public static String MetadataMappingDialog_mapping_column;
	public static String MetadataMappingDialog_source_label;
	public static String MetadataMappingDialog_target_label;
	public static String MetadataMappingDialog_target_name_column;
	public static String MetadataMappingDialog_target_type_column;
	
	public static String PropertiesAdvEditorDialog_fields_label;
	public static String PropertiesAdvEditorDialog_no_property_selected_label;
	public static String PropertiesAdvEditorDialog_properties_label;
	public static String PropertiesAdvEditorDialog_warning_label;
	
	/**
	 * QueryParametersMappingDialog_0 is loaded by the same exact name match as its neighbours, so
	 * the properties file must contain a key spelled exactly the same.
	 */
	public static String QueryParametersMappingDialog_0;
	public static String QueryParametersMappingDialog_field_name;
	public static String QueryParametersMappingDialog_field_type;
	public static String QueryParametersMappingDialog_mapping_column;
	public static String QueryParametersMappingDialog_mappings_label;
	public static String QueryParametersMappingDialog_metadata_label;
	public static String QueryParametersMappingDialog_query_label;
	public static String QueryParametersMappingDialog_target_column;
	
	public static String XlsMappingDialog_dialog_title;
	public static String XlsMappingDialog_return_value_type;
	public static String XlsMappingDialog_source_label;
	public static String XlsMappingDialog_target_label;
	public static String XlsMappingDialog_target_name_column;
	public static String XlsMappingDialog_target_type_column;
	public static String XlsMappingDialog_xls_field;
	
	public static String XmlCreateEditorDialog_generate_xml;
	public static String XmlCreateEditorDialog_mask_label;
	public static String XmlCreateEditorDialog_metadata_label;
	public static String XmlCreateEditorDialog_new_metadata_name;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, JFaceDialogsMessages.class);
	}

	/**
	 * The private constructor prevents instantiation. All access goes through the static fields,
	 * and the first access triggers the static initializer that loads them.
	 */
	private JFaceDialogsMessages() {}
	
}
