/*
 * A graph dictionary entry that keeps its name, type, value, content and input/output flags as
 * descriptor-backed properties of ElementBase, so copying and generic property editing go through
 * the base class. The typed getters convert the stored objects back, and getValue rebuilds
 * Properties from text. Ordering, equality and hashing use the name, while the order key and
 * toString use the id.
 */
package com.tordarel.gui.model;

import com.tordarel.commons.bean.OrderElement;
import com.tordarel.gui.model.descriptors.GraphDictEntryDescriptor;
import com.tordarel.gui.model.descriptors.ComponentRegistry;
import com.tordarel.gui.model.primitive.ExString;

import java.util.Properties;

public class GraphDictEntry extends ElementBase implements OrderElement, Comparable {

	private static final long serialVersionUID = -9103566781723090505L;

    public static final String NAME_PROPERTY    			= GraphDictEntryDescriptor.NAME_PROPERTY.getName();
    public static final String TYPE_PROPERTY   				= GraphDictEntryDescriptor.TYPE_PROPERTY.getName();
    public static final String VALUE_PROPERTY    			= GraphDictEntryDescriptor.VALUE_PROPERTY.getName();
    public static final String CONTENT_PROPERTY 			= GraphDictEntryDescriptor.CONTENT_PROPERTY.getName();
    public static final String INPUT_PROPERTY    			= GraphDictEntryDescriptor.INPUT_PROPERTY.getName();
    public static final String OUTPUT_PROPERTY    			= GraphDictEntryDescriptor.OUTPUT_PROPERTY.getName();
   
    public GraphDictEntry(String id, String name, String type, Properties value, String content, boolean input, boolean output) {
		super(id, ComponentRegistry.DICT_ENTRY_DESCRIPTOR);
		setName(name);
		setType(type);
		setValue(value);
		setContent(content);
		setOutput(output);
		setInput(input);
	}
    
    /**
     * Name, type, value and content start as null and both flags as true; createCopy relies on
     * copyTo replacing all of these.
     */
    public GraphDictEntry(String id) {
		super(id, ComponentRegistry.DICT_ENTRY_DESCRIPTOR);
		setName(null);
		setType(null);
		setValue(null);
		setContent(null);
		setOutput(true);
		setInput(true);
	}

	@Override
	public GraphDictEntry createCopy() {
		GraphDictEntry gde = new GraphDictEntry(null);
		copyTo(gde);
		return gde;
	}

    public void setName(String name) {
		setPropertyValue(NAME_PROPERTY, name);
	}

	public String getName() {
		// The stored object is turned into text with toString, so a name held as ExString or
		// String reads back the same way.
		return getPropertyValue(NAME_PROPERTY).toString();
	}
	
	public void setType(String type) {
		setPropertyValue(TYPE_PROPERTY, type);
	}

	public String getType() {
		return getPropertyValue(TYPE_PROPERTY).toString();
	}
	
	public void setValue(Properties value) {
		setPropertyValue(VALUE_PROPERTY, value);
	}

	/**
	 * Returns the value as Properties whether it is stored as Properties, ExString or the text of
	 * Properties.toString(). Any other stored type gives an empty Properties.
	 */
	public Properties getValue() {
		Object o = getPropertyValue(VALUE_PROPERTY);
		if (o instanceof Properties) {
			return (Properties) o;
		}
		if (o instanceof ExString) {
			o = ((ExString) o).getValue();
		}
		if (o instanceof String) {
			// parses the "{key=value, ...}" form produced by Properties.toString()
			Properties returnP = new Properties();
			// Text shorter than two characters cannot hold the surrounding braces, so it yields an
			// empty Properties.
			if (((String) o).length() < 2) {
				return returnP;
			}
			o = ((String) o).substring(1, ((String) o).length() - 1);
			// Splitting on commas means a value that contains a comma is cut apart. Its pieces are
			// then either dropped or read as separate pairs.
			String[] array = ((String)o).split(",");
			for (String s: array) {
				String[] keyvalue = s.split("=");
				// Only pieces with exactly one '=' are kept. "a=" splits to one part because
				// trailing empty strings are dropped, and "k=v=w" splits to three, so both are
				// skipped.
				if (keyvalue.length == 2 && keyvalue[0] != "" && keyvalue[1] != "") {
					keyvalue[0] = keyvalue[0].trim();
					keyvalue[1] = keyvalue[1].trim();
					// One pair of surrounding double quotes is removed from the value. For
					// example, "{a=1, b=\"x\"}" gives a=1 and b=x.
					keyvalue[1] = keyvalue[1].matches("\".*\"") ? keyvalue[1].substring(1, keyvalue[1].length() - 1) : keyvalue[1]; 
					returnP.setProperty(keyvalue[0], keyvalue[1]);
				}
			}
			return returnP;
		}
		return new Properties();
	}
	
	public void setContent(String content) {
		setPropertyValue(CONTENT_PROPERTY, content);
	}

	public String getContent() {
		return getPropertyValue(CONTENT_PROPERTY).toString();
	}
	
	public void setOutput(boolean output) {
		// Flags are stored as the strings "true" or "false". The getters parse them back, and any
		// other text reads as false.
		setPropertyValue(OUTPUT_PROPERTY, String.valueOf(output));
	}

	public boolean getOutput() {
		return Boolean.parseBoolean(getPropertyValue(OUTPUT_PROPERTY).toString());
	}
	
	public void setInput(boolean input) {
		setPropertyValue(INPUT_PROPERTY, String.valueOf(input));
	}

	public boolean getInput() {
		return Boolean.parseBoolean(getPropertyValue(INPUT_PROPERTY).toString());
	}

	@Override
	public String getOrderKey() {
		// Orders by id, unlike compareTo, which orders by name.
		return getId();
	}
	
	/**
	 * Entries are compared and considered equal by their names.
	 */
	@Override
	public int compareTo(Object o) {
		if(!(o instanceof GraphDictEntry)) {return Integer.MIN_VALUE;}
		return getName().compareTo(((GraphDictEntry) o).getName());
	}	
	
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof GraphDictEntry)) {return false;}
		// Together with hashCode, this keeps equal names giving equal hashes, so two entries with
		// different ids but the same name collide in sets and maps.
		return getName().equals(((GraphDictEntry) o).getName());
	}	
	
	@Override
	public int hashCode() {
		return getName().hashCode();
	}
	
	@Override
	public String toString() {
		return getId();
	}
}
