/*
 * Labels JMS connection values. A null value gets the localized "no connection" text. Any other
 * value is cast to JmsConnectionModel and formatted by one shared JmsConnectionTreeLabel.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.JmsConnectionTreeLabel;
import com.tordarel.gui.jms.JmsConnectionModel;

/**
 * Renders name of connection or "No connection" if connection is null. 
 */
public class JmsConnectionLabelProvider extends PropertyLabelProvider {

    private static final TextResource noConnectionText = 
        GraphEditor.getResources().createText("JMSConnectionLabelProvider.NoConnection", "no connection");
    
    private static final JmsConnectionTreeLabel connectionFormatter = new JmsConnectionTreeLabel();
    
    @Override
    public String getText(Object element) {
        if (element == null) {
            return noConnectionText.toString();
        }
        
        // The formatter is static and shared by all instances. It is cleared right after reading
        // so it holds no connection between calls.
        connectionFormatter.setConnection((JmsConnectionModel) element);
        final String result = connectionFormatter.getLabel();
        connectionFormatter.setConnection(null);
        return result;
    }

}
