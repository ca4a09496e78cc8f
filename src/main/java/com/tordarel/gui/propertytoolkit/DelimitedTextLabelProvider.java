package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;

public class DelimitedTextLabelProvider extends PropertyLabelProvider {
    
    String delimiter = null;

    /**
     * 
     * @param modelElement model element to which edited property belongs to
     * @param propertyDescriptor descriptor providing property description
     */
    public DelimitedTextLabelProvider(ElementBase modelElement, PropertyDescriptor propertyDescriptor) {
        super(modelElement, propertyDescriptor);
    }
    
    /**
     * 
     * @param modelElement model element to which edited property belongs to
     * @param propertyDescriptor descriptor providing property description
     * @param delimiter delimiter to use between values
     */
    public DelimitedTextLabelProvider(ElementBase modelElement, PropertyDescriptor propertyDescriptor, String delimiter) {
        super(modelElement, propertyDescriptor);
        
        setDelimiter(delimiter);
    }

    /**
     * Breaks text on lines and re-joins it with the delimiter (if available)
     */
    @Override
    public String getText(Object element) {
        String value = super.getText(element);
        
        // A null value stays null rather than becoming an empty label.
        if (value == null) return null;
        
        StringBuffer ret = new StringBuffer();
        
        // readLine drops the line terminators (\n, \r or \r\n), so each line is joined without
        // them. For example "a\nb" with delimiter ", " gives "a, b".
        LineNumberReader lineParser = new LineNumberReader(new StringReader(value));
        
        try {
            String line;
            boolean first = true;
            while ((line = lineParser.readLine()) != null) {
                // With no delimiter the lines are simply concatenated, giving "ab" for the example
                // above.
                if (!first && delimiter != null) {
                    ret.append(delimiter);
                }
                ret.append(line);
                first = false;
            }
        } catch (IOException e) {
            // should not happen, StringReader doesn't throw IOExceptions
        }
        
        // An empty value reads no lines and yields an empty string.
        return ret.toString();
    }
    
    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }
}
