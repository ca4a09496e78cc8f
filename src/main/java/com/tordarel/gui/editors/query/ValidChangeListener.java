/*
 * Callback receiving the new validity state whenever it changes.
 */
package com.tordarel.gui.editors.query;

public interface ValidChangeListener {

    void validChanged(boolean valid);

}
