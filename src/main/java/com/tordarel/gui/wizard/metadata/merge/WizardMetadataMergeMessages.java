/*
 * Holds the wizard's user-visible texts. When the class loads, NLS fills each public static String
 * field from the properties bundle named by BUNDLE_NAME, matching field names to keys.
 */
package com.tordarel.gui.wizard.metadata.merge;

import org.eclipse.osgi.util.NLS;

/**
 * Messages used in this package.
 * 
 */
public class WizardMetadataMergeMessages extends NLS {
    private static final String BUNDLE_NAME = "com.tordarel.gui.wizard.metadata.merge.WizardMetadataMergeMessages"; //$NON-NLS-1$

    /**
     * Private because the class is only a holder of static fields.
     */
    private WizardMetadataMergeMessages() {
    }

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, WizardMetadataMergeMessages.class);
    }


	/**
	 * Each field name must equal a key in the bundle to be filled. Some values are used as
	 * fragments or templates, such as the detail-more text bound with a count.
	 */
	public static String MergeSelectionPage_description;
	public static String MergeSelectionPage_name;
	public static String MergeSelectionPage_title;	
	public static String MergeSelectionPage_message_name_conflict_found;	
	public static String MergeSelectionPage_message_invalid_name;
	public static String MergeSelectionPage_message_nothing_to_merge;
	public static String MergeSelectionPage_conflict_option_skip_duplicates;
	public static String MergeSelectionPage_conflict_option_rename_duplicates;
	public static String MergeSelectionPage_name_label;
	public static String MergeSelectionPage_conflict_options_label;
	public static String MergeSelectionPage_result_metadata_name_label;
	public static String MergeSelectionPage_conflicting_names_label;
	public static String MergeSelectionPage_conflict_names_label;
	public static String MergeSelectionPage_conflict_names_detail_more;
	public static String MergeSelectionPage_conflict_options_resolve_manually;
	public static String MergeSelectionPage_conflict_resolution_manual;
	public static String MergeSelectionPage_conflict_resolution_rename;
	public static String MergeSelectionPage_conflict_resolution_skip;
	/**
	 * Used as a prefix, followed by the metadata name, a closing quote and colon, and the
	 * exception message.
	 */
	public static String MergeSelectionPage_error_retrieving_external_metadata;
	public static String MergeSelectionPage_error_retrieving_external_metadata_title;
	public static String MergeSelectionPage_error_retrieving_external_metadata_description;
	public static String MergeSelectionPage_error_retrieving_external_detail;
}
