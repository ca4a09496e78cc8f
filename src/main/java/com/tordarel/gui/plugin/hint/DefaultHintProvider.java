package com.tordarel.gui.plugin.hint;

import com.tordarel.gui.model.ETLComponent;

/**
 * Interface for component default hint plugins. 
 */
public interface DefaultHintProvider {
    
    /**
     * Should return default hint for given component.
     */
    String getDefaultHint(ETLComponent component);
    
}
