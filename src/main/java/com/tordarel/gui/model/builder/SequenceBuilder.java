package com.tordarel.gui.model.builder;

import com.tordarel.gui.model.GraphSequence;

import java.util.Properties;

import org.aldetec.util.property.ComponentXMLAttributes;
import org.w3c.dom.Element;

public class SequenceBuilder {

	// Declaration of XML sequence attribute names:
	
	/**
	 * Name of the XML attribute holding the sequence id.
	 */
	private static final String ID_ATTRIBUTE = "id";
	
	/**
	 * String array holding all XML sequence attribute names.  
	 */
	private static final String[] SEQUENCE_ATTRIBUTES = {
		ID_ATTRIBUTE,
		GraphSequence.VALUE_PROPERTY
	};
	
	/**
	 * Reads a sequence element.
	 * 
	 * @param sequence graph sequence to read
	 * @param seqElement XML element to read the sequence element from
	 * 
	 * @return properties read from the sequence element
	 */
	public static Properties readSequence(GraphSequence sequence, Element seqElement) {
        // The same filtered attribute set is applied to the sequence and also returned to the
        // caller; SEQUENCE_ATTRIBUTES is used as the exclude list in both calls.
        ComponentXMLAttributes sequenceAttributes = new ComponentXMLAttributes(seqElement);
		PropertyXmlHelper.applyProperties(sequence, sequenceAttributes.attributes2Properties(SEQUENCE_ATTRIBUTES));
		return sequenceAttributes.attributes2Properties(SEQUENCE_ATTRIBUTES);
	}
	
	/**
	 * Applies given properties to a graph sequence.
	 * 
	 * @param graphSequence graph sequence to apply the properties to
	 * @param properties properties to apply
	 */
	public static void applyProperties(GraphSequence graphSequence, Properties properties) {
		PropertyXmlHelper.applyProperties(graphSequence, properties);
	}

	/**
	 * Writes a graph sequence into an XML element.
	 * 
	 * @param sequence graph sequence to write
	 * @param seqElement XML element to write the sequence element to
	 */
	public static void writeSequence(GraphSequence sequence, Element seqElement) {
        // Plain attributes are written first and CDATA children second; SEQUENCE_ATTRIBUTES are
        // excluded from both so the id and value are not written by these generic calls.
        PropertyXmlHelper.writeAttributes(PropertyXmlHelper.collectNonCdataProperties(sequence, SEQUENCE_ATTRIBUTES), seqElement);
    	PropertyXmlHelper.writeCdataProperties(PropertyXmlHelper.collectCdataProperties(sequence, SEQUENCE_ATTRIBUTES), seqElement);
	}
}
