/*
 * Checked exception declared by getEngineConnection when an engine connection cannot be obtained,
 * with an optional cause.
 */
package com.tordarel.gui.model;

public class ConnectionException extends Exception {

    private static final long serialVersionUID = -3647357348533654L;
    
    public ConnectionException(String errMess) {
        super(errMess);
    }
    
    public ConnectionException(String errMess, Throwable t) {
        super(errMess, t);
    }

}
