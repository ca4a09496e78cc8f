package com.tordarel.gui.jface;

import org.eclipse.ui.PlatformUI;

/**
 * An action that toggles the property filter.
 *
 */
class PropertiesFilterAction extends PropertySheetAction {

    /**
     * Constructor.
     * 
     * @param viewer
     *            the property viewer
     * @param text
     *            the text for the action
     */
    public PropertiesFilterAction(ExtPropertyViewer viewer, String text) {
        super(viewer, text);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(this,
				"org.eclipse.ui.properties_filter_action_context");
    }

    /**
     * Enables the filter when the action is checked, disables it otherwise.
     */
    @Override
    public void run() {
        ExtPropertyViewer ps = getViewer();
        // The checked state has already been toggled when run is called, so it gives the new
        // filter state.
        if (isChecked()) {
            ps.enableFilter();
        } else {
            ps.disableFilter();
        }
    }

}
