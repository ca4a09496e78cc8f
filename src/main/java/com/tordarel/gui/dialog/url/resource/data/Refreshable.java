package com.tordarel.gui.dialog.url.resource.data;

/***
 * Interface for refreshable components.
 * 
 */
public interface Refreshable {
    
    /**
     * Refresh component.
     */
    public void refresh();
    
}
