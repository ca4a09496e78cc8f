/*
 * Supplies a properties cell editor and a label provider that shows the stored text as a parsed
 * java.util.Properties. The provider is built lazily, cached in the inherited labelProvider field,
 * and the same instance is handed to the editor.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.PropertiesCellEditor2;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;

/**
 * Edits properties attribute in automatically generated properties dialog.
 */
public class PropertiesPropertyToolkit extends AbstractUIPropertyToolkit {

	public class PropertiesLabelProvider extends PropertyLabelProvider {

	    public PropertiesLabelProvider(ElementBase modelElement, PropertyDescriptor propertyDescriptor) {
			super(modelElement, propertyDescriptor);
		}
		
		@Override
		public String getText(Object element) {
	    	// A null value from the base provider gives a null label rather than an empty string.
	    	String value = super.getText(element);
	    	if (value == null) {
	    		return null;
	    	}
	    	StringBuffer ret = new StringBuffer();
	        if (value != null) {
	        	try {
	        		Properties properties = new Properties();
	        		// The text is parsed in properties-file syntax from its bytes in the platform
	        		// default charset. A line a=1 followed by a line b=2 renders as a map string
	        		// such as {b=2, a=1}, whose entry order is not fixed.
	        		properties.load(new ByteArrayInputStream(value.getBytes()));
		            ret.append(properties.toString());
	        	} catch (IOException e) {
	        		// return empty properties
	        	}
	        } else {
	            ret.append("");
	        }
	        return ret.toString();
		}
	}

	@Override
	public CellEditor getEditor(Composite parent) {
		// The editor receives the cached provider from getLabelProvider, not a fresh one.
		return new PropertiesCellEditor2(parent, getLabelProvider());
	}
	
	@Override
	public ILabelProvider getLabelProvider() {
		// The provider is created on the first request and reused by every later call.
		if (labelProvider == null) {
			labelProvider = new PropertiesLabelProvider((ElementBase) getEditableValue(), getPropertyDescriptor());
		}
		return labelProvider;
	}
}
