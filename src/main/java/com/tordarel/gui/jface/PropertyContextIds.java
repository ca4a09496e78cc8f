package com.tordarel.gui.jface;

/**
 * Context ids of the property sheet view and its actions.
 */
interface PropertyContextIds {
	/**
	 * This constant is used to prefix each of the given constant strings to
	 * ensure no conflict with other constants that might be defined.
	 */
	String UI_PREFIX = "org.eclipse.ui.";//$NON-NLS-1$

	/*
	 * Constants for each context action.
	 */

	/**
	 * Property sheet view group for the categories action context.
	 */
	String PROPERTIES_CATEGORIES_ACTION_CONTEXT = UI_PREFIX
			+ "properties_categories_action_context"; //$NON-NLS-1$

	/**
	 * Property sheet view group for the defaults action context.
	 */
	String PROPERTIES_DEFAULTS_ACTION_CONTEXT = UI_PREFIX
			+ "properties_defaults_action_context"; //$NON-NLS-1$

	/**
	 * Property sheet view group for the filter action context.
	 */
	String PROPERTIES_FILTER_ACTION_CONTEXT = UI_PREFIX
			+ "properties_filter_action_context"; //$NON-NLS-1$

	/**
	 * Property sheet view group for the copy action context.
	 */
	String PROPERTIES_COPY_ACTION_CONTEXT = UI_PREFIX
			+ "properties_copy_action_context"; //$NON-NLS-1$

	/**
	 * Property sheet context id for the property sheet view.
	 */
	String PROPERTY_SHEET_VIEW_CONTEXT = UI_PREFIX
			+ "property_sheet_view_context"; //$NON-NLS-1$

}
