/*
 * Holds localized UI strings for this package. When the class loads, the static block has NLS read
 * the bundle named by BUNDLE_NAME and set each public static String field to the value of the key
 * with the same name.
 */
package com.tordarel.gui.jface;

import org.eclipse.osgi.util.NLS;

public class JFaceMessages extends NLS {
	/**
	 * Base name of the properties bundle; NLS looks up this file and its locale variants on the
	 * class path.
	 */
	private static final String BUNDLE_NAME = "com.tordarel.gui.jface.JFaceMessages";

	/**
	 * Each field name is also its bundle key. Renaming a field without renaming its key leaves NLS
	 * to fill in a missing-message text.
	 */
	public static String ClearProperty_text;
	
	public static String ClearProperty_toolTip;

	public static String CopyProperty_text;

	public static String DataRecordMetadataTreeViewer_field_description;

	public static String DataRecordMetadataTreeViewer_field_format;

	public static String DataRecordMetadataTreeViewer_field_label;

	public static String DataRecordMetadataTreeViewer_field_locale;

	public static String DataRecordMetadataTreeViewer_field_name;

	public static String DataRecordMetadataTreeViewer_field_nullable;

	public static String DataRecordMetadataTreeViewer_field_type;

	public static String Defaults_text;

	public static String Defaults_toolTip;

	public static String MetadataTreeViewer_field_description;

	public static String MetadataTreeViewer_field_format;

	public static String MetadataTreeViewer_field_label;

	public static String MetadataTreeViewer_field_locale;

	public static String MetadataTreeViewer_field_name;

	public static String MetadataTreeViewer_field_nullable;

	public static String MetadataTreeViewer_field_type;

	public static String XSLTMappingDialog_field_name_column;

	public static String XSLTMappingDialog_field_type_column;

	public static String XSLTMappingDialog_function_column_title;

	public static String XSLTMappingDialog_mapping_column_name;

	public static String XSLTMappingDialog_source_label;

	public static String XSLTMappingDialog_target_label;

	public static String XSLTMappingDialog_target_name_column;

	public static String XSLTMappingDialog_target_type_column;

	public static String XSLTMappingDialog_title;

	public static String XSLTMappingDialog_unsupported_element_type;

	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, JFaceMessages.class);
	}

	/**
	 * Private, because the class only serves its static fields.
	 */
	private JFaceMessages() {
	}
}
