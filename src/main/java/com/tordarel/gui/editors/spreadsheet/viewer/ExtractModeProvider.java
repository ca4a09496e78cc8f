package com.tordarel.gui.editors.spreadsheet.viewer;

/**
 * Single method interface for extractMode supplier.
 * 
 */
public interface ExtractModeProvider {

    /**
     * Returns extract mode.
     * 
     * @return the extract mode
     */
    public ExtractMode getExtractMode();
}
