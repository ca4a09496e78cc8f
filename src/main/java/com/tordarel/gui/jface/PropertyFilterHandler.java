package com.tordarel.gui.jface;

/**
 * Handler for the filter actions of the property sheet.
 *
 */
public interface PropertyFilterHandler {

    /**
     * Remove all currently installed filters
     */
	public void clearFilters();
    
    /**
     * Refresh the properties view
     */
	public void refresh();
    
    /**
     * Disable all filters.
     */
    public void showAll();
    
    /**
     * Enable all filters.
     */
    public void enableFilter();

    /**
     * Disable all filters.
     */
    public void disableFilter();

    /**
     * Select all filters.
     */
    public void selectAll();
    
    /**
     * Deselect all filters.
     */
    public void deselectAll();
    
    /**
     * Expand all categories in the property sheet
     */
    public void expandAll();
    
    /**
     * Collapse all categories in the property sheet
     */
    public void collapseAll();
    
    /**
     * Clear all filters and reinstall defaults.
     */
    public void reset();

    /**
     * Add a new item (the toolbar's "Add Field").
     */
    public void addItem();
}
