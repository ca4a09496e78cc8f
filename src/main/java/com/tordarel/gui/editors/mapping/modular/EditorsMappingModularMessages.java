/*
 * Holds the localized strings for the mapping editor: button tooltips, the source and target
 * labels, and the texts for failed map and modify listeners.
 */
package com.tordarel.gui.editors.mapping.modular;

import org.eclipse.osgi.util.NLS;

public class EditorsMappingModularMessages extends NLS {
	/**
	 * NLS loads the properties bundle with this base name and assigns each entry to the public
	 * static field of the same name.
	 */
	private static final String BUNDLE_NAME = "com.tordarel.gui.editors.mapping.modular.EditorsMappingModularMessages"; //$NON-NLS-1$

	public static String MappingEditor_automapping_tooltip;
	public static String MappingEditor_move_to_top_tooltip;
	public static String MappingEditor_move_up_tooltip;
	public static String MappingEditor_move_down_tooltip;
	public static String MappingEditor_move_to_bottom_tooltip;
	public static String MappingEditor_cancel_mapping_tooltip;
	public static String MappingEditor_cancel_all_mappings_tooltip;
	
	public static String MappingEditor_source_label;
	
	public static String MappingEditor_target_label;
	public static String MappingEditor_error_map_listener_failed;
	public static String MappingEditor_error_modify_listener_failed;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, EditorsMappingModularMessages.class);
	}

	/**
	 * The constructor is private because the class only carries static fields.
	 */
	private EditorsMappingModularMessages() {
	}
}
