package com.tordarel.gui.jface;

import org.eclipse.jface.action.Action;

/*package*/ abstract class PropertySheetAction extends Action {
	/**
	 * Base for actions on an ExtPropertyViewer. The id starts as the display name and setId
	 * replaces it without changing the text.
	 */
	protected ExtPropertyViewer viewer;

	private String id;

    /**
     * Constructs a new action with the given text and viewer.
     *
     * @param name the name of the action
     * @param viewer the property sheet viewer
     */
    protected PropertySheetAction(ExtPropertyViewer viewer, String name) {
        super(name);
        id = name;
        this.viewer = viewer;
    }

    /**
     * Returns the id of this action. This method returns the id of
     * the action: the name set in the constructor.
     */
    @Override
    public String getId() {
    	return id;
    }

    /**
	 * @return the viewer
	 */
	public ExtPropertyViewer getViewer() {
		return viewer;
	}

	@Override
	public void setId(String newId) {
		id = newId;
	}
}
