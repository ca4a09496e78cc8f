/*
 * Holds the dialog package's localized UI strings as static fields that Eclipse NLS fills from a
 * properties bundle when the class is first loaded. Each public static String is matched by its
 * exact name to a key in the bundle, so callers read a field such as ViewDataDialog_viewData
 * directly instead of looking up keys at run time. The static initializer and private constructor
 * mean the class is never instantiated and its fields are assigned before any code can read them.
 */
package com.tordarel.gui.dialog;

import org.eclipse.osgi.util.NLS;

public class DialogMessages extends NLS {
	/**
	 * NLS treats this as the base name of a properties file in the com/tordarel/gui/dialog package
	 * and picks locale-suffixed variants for the current locale; if it no longer resolves, every
	 * field gets NLS's missing-message text instead of its wording.
	 */
	private static final java.lang.String BUNDLE_NAME = "com.tordarel.gui.dialog.dialogMessages"; //$NON-NLS-1$
	
	/**
	 * The field name is the lookup key: renaming a field without renaming its key leaves the field
	 * with a missing-message placeholder, and a key with no matching field fills nothing. Fields
	 * must stay public, static and non-final so NLS can assign them by reflection.
	 */
	public static java.lang.String DataRecordsTabelViewer_54;
	public static java.lang.String DataRecordsTabelViewer_59;
	public static java.lang.String DataRecordsTabelViewer_as_record;
	public static java.lang.String DataRecordsTabelViewer_column_name;
	public static java.lang.String DataRecordsTabelViewer_column_visibility;
	public static java.lang.String DataRecordsTabelViewer_copy;
	public static java.lang.String DataRecordsTabelViewer_check_all;
	public static java.lang.String DataRecordsTabelViewer_check_selected;
	public static java.lang.String DataRecordsTabelViewer_data_too_big;
	public static java.lang.String DataRecordsTabelViewer_delimiter;
	public static java.lang.String DataRecordsTabelViewer_doubleclick_to_one_record_viewer;
	public static java.lang.String DataRecordsTabelViewer_editing;
	public static java.lang.String DataRecordsTabelViewer_field;
	public static java.lang.String DataRecordsTabelViewer_filter;
	public static java.lang.String DataRecordsTabelViewer_find;
	public static java.lang.String DataRecordsTabelViewer_go_to_record;
	public static java.lang.String DataRecordsTabelViewer_goto_line;
	public static java.lang.String DataRecordsTabelViewer_info;
	public static java.lang.String DataRecordsTabelViewer_line_number;
	public static java.lang.String DataRecordsTabelViewer_load_more_link;
	public static java.lang.String DataRecordsTabelViewer_loading;
	public static java.lang.String DataRecordsTabelViewer_menu_item_columns;
	public static java.lang.String DataRecordsTabelViewer_menu_item_copy;
	public static java.lang.String DataRecordsTabelViewer_menu_item_edit;
	public static java.lang.String DataRecordsTabelViewer_menu_item_find;
	public static java.lang.String DataRecordsTabelViewer_menu_item_goto_line;
	public static java.lang.String DataRecordsTabelViewer_menu_item_goto_record;
	public static java.lang.String DataRecordsTabelViewer_menu_item_hide_all;
	public static java.lang.String DataRecordsTabelViewer_menu_item_hide_show_columns;
	public static java.lang.String DataRecordsTabelViewer_menu_item_open_one_record;
	public static java.lang.String DataRecordsTabelViewer_menu_item_select_columns;
	public static java.lang.String DataRecordsTabelViewer_menu_item_show_unprintable_chars;
	public static java.lang.String DataRecordsTabelViewer_menu_item_showall;
	public static java.lang.String DataRecordsTabelViewer_menu_item_view;
	public static java.lang.String DataRecordsTabelViewer_no_data_to_display;
	public static java.lang.String DataRecordsTabelViewer_no_more_data;
	public static java.lang.String DataRecordsTabelViewer_number_of_loaded_records;
	public static java.lang.String DataRecordsTabelViewer_param_metadata_cannot_be_null;
	public static java.lang.String DataRecordsTabelViewer_popupmenu_item_hide_column;
	public static java.lang.String DataRecordsTabelViewer_popupmenu_item_hide_column2;
	public static java.lang.String DataRecordsTabelViewer_popupmenu_item_hide_others;
	public static java.lang.String DataRecordsTabelViewer_record_num_column;
	public static java.lang.String DataRecordsTabelViewer_record;
	public static java.lang.String DataRecordsTabelViewer_record_number;
	public static java.lang.String DataRecordsTabelViewer_select_record_first;
	public static java.lang.String DataRecordsTabelViewer_toString;
	public static java.lang.String DataRecordsTabelViewer_uncheck_all;
	public static java.lang.String DataRecordsTabelViewer_uncheck_selected;
	public static java.lang.String DataRecordsTabelViewer_value_of_field;
	public static java.lang.String DataRecordsTabelViewer_view_record;
	public static java.lang.String DataRecordsTabelViewer_viewing;
	public static java.lang.String GraphResourcePlainDataProvider_viewDataError;
	/**
	 * Same name-to-key rule as above; the names only hint at the text, and the wording actually
	 * shown comes from the bundle entry, which is where text changes belong.
	 */
	public static java.lang.String LicenseActivateWizard_54;
	public static java.lang.String LicenseActivateWizard_Activate_using_a_license_key;
	public static java.lang.String LicenseActivateWizard_Activation_type;
	public static java.lang.String LicenseActivateWizard_Communication_error;
	public static java.lang.String LicenseActivateWizard_Contact_us;
	public static java.lang.String LicenseActivateWizard_Do_you_have;
	public static java.lang.String LicenseActivateWizard_email_which_you_can_use;
	public static java.lang.String LicenseActivateWizard_Error;
	public static java.lang.String LicenseActivateWizard_Error_downloading_license;
	public static java.lang.String LicenseActivateWizard_Error_downloading_license2;
	public static java.lang.String LicenseActivateWizard_Error_opening_browser;
	public static java.lang.String LicenseActivateWizard_Error_opening_email_window;
	public static java.lang.String LicenseActivateWizard_Error_opening_web_browser;
	public static java.lang.String LicenseActivateWizard_Error_parsing_license;
	public static java.lang.String LicenseActivateWizard_Error_parsing_license_This;
	public static java.lang.String LicenseActivateWizard_Error_while_getting;
	public static java.lang.String LicenseActivateWizard_Extend_Trial;
	public static java.lang.String LicenseActivateWizard_If_you_received_your;
	public static java.lang.String LicenseActivateWizard_If_you_wat_to_continue;
	public static java.lang.String LicenseActivateWizard_License;
	public static java.lang.String LicenseActivateWizard_License_application_error_License_not_applied;
	public static java.lang.String LicenseActivateWizard_License_application_error_param;
	public static java.lang.String LicenseActivateWizard_License_key_activation;
	public static java.lang.String LicenseActivateWizard_License_Number;
	public static java.lang.String LicenseActivateWizard_License_Password;
	public static java.lang.String LicenseActivateWizard_License_Terms;
	public static java.lang.String LicenseActivateWizard_No_license_Terms_Available;
	public static java.lang.String LicenseActivateWizard_Online_actiovation_failed_colon_param;
	public static java.lang.String LicenseActivateWizard_Online_actiovation_failed_dot_param;
	public static java.lang.String LicenseActivateWizard_Online_activation;
	public static java.lang.String LicenseActivateWizard_Online_activation_failed;
	public static java.lang.String LicenseActivateWizard_Online_activation_in_progress;
	public static java.lang.String LicenseActivateWizard_param_activate_your_product;
	public static java.lang.String LicenseActivateWizard_param_license;
	public static java.lang.String LicenseActivateWizard_Provided_license_does_not_contain;
	public static java.lang.String LicenseActivateWizard_Register_at;
	public static java.lang.String LicenseActivateWizard_Still_in_the_process;
	public static java.lang.String LicenseActivateWizard_The_license_number_password;
	public static java.lang.String LicenseActivateWizard_to_get_your_45_day_license;
	public static java.lang.String LicenseActivateWizard_Without_activation_you;
	public static java.lang.String LicenseActivateWizard_You_can_activate;
	public static java.lang.String LicenseActivateWizard_You_need_to_be_online;
	public static java.lang.String LicenseActivateWizard_Your_copy_of;
	public static java.lang.String LicenseActivateWizard_Your_trial_period_expired;
	/**
	 * Adding a string means adding both a field here and a key of the same name in the bundle;
	 * either alone gives no usable text.
	 */
	public static java.lang.String ReadFileURLDialog_dataViewError;
	public static java.lang.String ReadFileURLDialog_enterLineNumber;
	public static java.lang.String ReadFileURLDialog_failedToLoadData;
	public static java.lang.String ReadFileURLDialog_fileNotFound;
	public static java.lang.String ReadFileURLDialog_goToLine;
	public static java.lang.String ReadFileURLDialog_infoTruncated;
	public static java.lang.String ReadFileURLDialog_listingTruncated;
	public static java.lang.String ReadFileURLDialog_showUnprintableChars;
	/**
	 * Fields may appear in any order, since NLS matches them by name and not by position.
	 */
	public static java.lang.String ViewDataDialog_count;
	public static java.lang.String ViewDataDialog_dataSourceMissing;
	public static java.lang.String ViewDataDialog_displayAs;
	public static java.lang.String ViewDataDialog_fileDoesntExist;
	public static java.lang.String ViewDataDialog_filterEditor;
	public static java.lang.String ViewDataDialog_filterExpression;
	public static java.lang.String ViewDataDialog_grid;
	public static java.lang.String ViewDataDialog_invalidElementType;
	public static java.lang.String ViewDataDialog_metadata;
	public static java.lang.String ViewDataDialog_metadataError;
	public static java.lang.String ViewDataDialog_missingMetadata;
	public static java.lang.String ViewDataDialog_noMetadataOnEdge;
	public static java.lang.String ViewDataDialog_optionIrrelevant;
	public static java.lang.String ViewDataDialog_plainText;
	public static java.lang.String ViewDataDialog_problemWithMetadata;
	public static java.lang.String ViewDataDialog_recordCountNotANumber;
	public static java.lang.String ViewDataDialog_recordCountTooSmall;
	public static java.lang.String ViewDataDialog_recordsFrom;
	public static java.lang.String ViewDataDialog_startRecordNotANumber;
	public static java.lang.String ViewDataDialog_startRecordRequired;
	public static java.lang.String ViewDataDialog_truncateStringsByteArrays;
	public static java.lang.String ViewDataDialog_viewData;
	public static java.lang.String ViewDataDialog_viewDataTitle;

	static {
		// Runs once, when the class is initialized on first access to any field; the class literal
		// tells NLS which class's fields to fill.
		NLS.initializeMessages(BUNDLE_NAME, DialogMessages.class);
	}

	/**
	 * Blocks instantiation; all access goes through the static fields.
	 */
	private DialogMessages() {
	}
}
