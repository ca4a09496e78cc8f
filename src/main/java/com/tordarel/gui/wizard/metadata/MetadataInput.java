/*
 * Contract for a source that takes an untyped input object and untyped listeners.
 */
package com.tordarel.gui.wizard.metadata;

public interface MetadataInput {
    public void setInput(Object obj);

    public void addListener(Object listener);

    public void removeListener(Object listener);
}
