package com.tordarel.gui;

/** Components implementing this interface can be refreshed by related components. */
public interface Refreshable {
    
    /** Refresh this component. */
    public void refresh();
}
