package com.tordarel.gui.wizard;

import org.eclipse.osgi.util.NLS;

public class WizardMessages extends NLS {

	/**
	 * The bundle is a properties file under this base name. Each key must match a field name below
	 * exactly.
	 */
	private static final String BUNDLE_NAME = "com.tordarel.gui.wizard.WizardMessages"; //$NON-NLS-1$

	/**
	 * Attachment column title
	 */
	public static String AttachmentsViewer_attachment_column;
	
	/**
	 * Description column title
	 */
	public static String AttachmentsViewer_description_column;
	
	/**
	 * Description column widget's header title
	 */
	public static String AttachmentsViewer_description_column_title;

	/**
	 * Attachment column widget's header title
	 */
	public static String AttachmentsViewer_attachment_column_title;
	
	/**
	 * Title for value displayed in attachment column in case
	 * when the value is being read from a file specified by path in some filed in record.
	 */
	public static String AttachmentsViewer_value_file_by_path_in_field;
	
	/**
	 * Title for value displayed in attachment column in case
	 * when the value is being read from a file specified by a certain path.
	 */
	public static String AttachmentsViewer_value_file_by_static_path;
	
	/**
	 * Title for value displayed in attachment column in case
	 * when the value is being read from a certain field in a certain record.
	 */
	public static String AttachmentsViewer_value_from_record;
	
	/**
	 * Title for value displayed in attachment column in case
	 * when no source is specified.
	 */
	public static String AttachmentsViewer_value_no_source_specified;
	
	/**
	 * Title for static text attachment source
	 */
	public static String AttachmentsViewer_value_static;
	
	public static String LicenseTermsComposite_i_accept_license_terms;

	public static String LicenseTermsComposite_i_do_not_accept;

	public static String LicenseTermsComposite_no_license_available_page;

	public static String LicenseTermsComposite_select_license_terms;

	/**
	 * Caption of the error message box of the License Terms Wizard page 
	 */
	public static String LicenseTermsWizardPage_error;

	public static String LicenseTermsWizardPage_license_application_error;

	public static String LicenseTermsWizardPage_license_applied_older_replaced;

	public static String LicenseTermsWizardPage_license_has_been_aaplied;

	public static String LicenseTermsWizardPage_license_has_not_been_applied;

	public static String LicenseTermsWizardPage_license_changed;

	public static String PropertiesViewer_addParameters;
	
	public static String PropertiesViewer_cannotCompare;
	
	public static String PropertiesViewer_clearFilter;

	public static String PropertiesViewer_containsError;

	public static String PropertiesViewer_filter;

	public static String PropertiesViewer_fixErrors;

	public static String PropertiesViewer_infoLabelMessage;

	public static String PropertiesViewer_ioException;

	public static String PropertiesViewer_name;

	public static String PropertiesViewer_parameter;

	public static String PropertiesViewer_removeParameters;

	public static String PropertiesViewer_resolvesTo;

	public static String PropertiesViewer_showResolvedValue;

	public static String PropertiesViewer_value;


	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, WizardMessages.class);
	}

	/**
	 * Holds static message fields only, so it is never instantiated.
	 */
	private WizardMessages() {
	}
}
