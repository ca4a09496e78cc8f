/*
 * Checked exception type that can carry a message, a cause, or neither.
 */
package com.tordarel.gui.model.builder;

public class ETLGraphFormatException extends Exception {
    public ETLGraphFormatException() { super(); }
    public ETLGraphFormatException(Throwable err) { super(err); }
    public ETLGraphFormatException(String message) { super(message); }
}
