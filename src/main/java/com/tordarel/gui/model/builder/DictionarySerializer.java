package com.tordarel.gui.model.builder;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphDictEntry;

import java.util.Properties;

import org.aldetec.graph.dictionary.DictionaryTypeFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * (De)serializes Dictionary Entries for graphs.
 */
public class DictionarySerializer {

    private static final java.lang.String ID_ATTRIBUTE = "id";
    private static final java.lang.String VALUE_ATTRIBUTE = "value";
    private static final java.lang.String[] DICT_ENTRY_ATTRIBUTES = {ID_ATTRIBUTE, VALUE_ATTRIBUTE};
    private static final java.lang.String ENTRY_TAG = "Entry";
    private static final java.lang.String NAME_ATTRIBUTE = "name";
    private static final java.lang.String TYPE_ATTRIBUTE = "type";
    private static final java.lang.String CONTENT_TYPE_ATTRIBUTE = "contentType";
    private static final java.lang.String INPUT_ATTRIBUTE = "input";
    private static final java.lang.String OUTPUT_ATTRIBUTE = "output";
    /**
     * These hold the values read for the entry being loaded. They are reset before each entry,
     * so an Entry without one of the attributes below gets the default value.
     */
    private static java.lang.String dictName;
    private static java.lang.String dictType;
    private static java.lang.String dictContentType;
    private static boolean dictInput;
    private static boolean dictOutput;
    private static Properties dictProperties;

    /**
     * Save properties of a dictionary entry to
     * given DOM element
     * 
     * @param gde
     *        dictionary entry with set properties
     * @param dictElement
     *        DOM element meant to store dictionary entry properties (can also
     *        be document node)
     */
    public static void saveDictEntry(GraphDictEntry gde, Element dictElement) {
        // write the entry's properties except id and value as attributes
        PropertyXmlHelper.writeAttributes(PropertyXmlHelper.collectNonCdataProperties(gde, DICT_ENTRY_ATTRIBUTES), dictElement);
        // convert value map of the entry to Properties (keys prefixed with "dictval.") for writeAttributes method
        Properties writeProperties = new Properties();
        // Keys without the "dictval." prefix gain it and keys that already have it are kept as
        // they are, so "encoding" and "dictval.encoding" both end up as the attribute
        // "dictval.encoding".
        for (int i = 0; i < gde.getValue().keySet().toArray().length; i++) {
            String temp = gde.getValue().keySet().toArray()[i].toString();
            if (!temp.startsWith("dictval.")) {
                writeProperties.put("dictval." + temp, gde.getValue().get(temp));
            } else {
                writeProperties.put(temp, gde.getValue().get(temp));
            }
        }
        PropertyXmlHelper.writeAttributes(writeProperties, dictElement);
    }

    /**
     * Load dictionary entries from given DOM element and add them to the graph
     * 
     * @param graph
     *        graph to save dictionary entries to
     * @param element
     *        DOM element to load properties from
     */
    public static void loadDictEntries(ETLGraph graph, Element element) {
        // This matches Entry elements at any depth below the given element, in document order.
        NodeList entries = element.getElementsByTagName(ENTRY_TAG);
        for (int i = 0; i < entries.getLength(); i++) {
            NamedNodeMap atts = ((Element) entries.item(i)).getAttributes();
            dictName = null;
            dictType = null;
            dictContentType = null;
            dictInput = false;
            dictOutput = false;
            if (atts.getNamedItem(NAME_ATTRIBUTE) != null) {
                // removeNamedItem changes the DOM element itself. Every known attribute is removed
                // here, so the loop below sees only the value attributes.
                dictName = atts.removeNamedItem(NAME_ATTRIBUTE).getNodeValue();
            }
            if (atts.getNamedItem(TYPE_ATTRIBUTE) != null) {
                dictType = resolveDictType(atts.removeNamedItem(TYPE_ATTRIBUTE).getNodeValue());
            }
            if (atts.getNamedItem(CONTENT_TYPE_ATTRIBUTE) != null) {
                dictContentType = atts.removeNamedItem(CONTENT_TYPE_ATTRIBUTE).getNodeValue();
            }
            if (atts.getNamedItem(INPUT_ATTRIBUTE) != null) {
                // parseBoolean gives true only for "true", ignoring case. Any other text gives
                // false.
                dictInput = Boolean.parseBoolean(atts.removeNamedItem(INPUT_ATTRIBUTE).getNodeValue());
            }
            if (atts.getNamedItem(OUTPUT_ATTRIBUTE) != null) {
                dictOutput = Boolean.parseBoolean(atts.removeNamedItem(OUTPUT_ATTRIBUTE).getNodeValue());
            }
            if (atts.getNamedItem(ID_ATTRIBUTE) != null) {
                // The stored id is dropped because each loaded entry gets a new id from the graph.
                atts.removeNamedItem(ID_ATTRIBUTE);
            }
            dictProperties = new Properties();
            for (int j = 0; j < atts.getLength(); j++) {
                String attrName = atts.item(j).getNodeName();
                // This strips the prefix, so "dictval.encoding" becomes the key "encoding".
                // Unprefixed leftovers keep their own name.
                if (attrName.length() >= "dictval.".length() && attrName.substring(0, "dictval.".length()).equals("dictval.")) {
                    dictProperties.setProperty(atts.item(j).getNodeName().substring("dictval.".length()), atts.item(j).getNodeValue());
                } else {
                    dictProperties.setProperty(atts.item(j).getNodeName(), atts.item(j).getNodeValue());
                }
            }
            GraphDictEntry temp = new GraphDictEntry(graph.createDictEntryId(), dictName, dictType, dictProperties, dictContentType, dictInput, dictOutput);
            graph.addDictEntry(temp);
        }
    }
    
    // if checkMe is a valid dictionary type, this will return checkMe. Otherwise will return first item from available dict. types. 
    private static String resolveDictType(String checkMe) {
		if (DictionaryTypeFactory.getDictionaryTypes().keySet().contains(checkMe)) {
			return checkMe;
		} else {
			// An unknown type is replaced without notice, and which type is chosen depends on the
			// order of the factory's key set. An empty type map makes the index 0 lookup throw.
			return DictionaryTypeFactory.getDictionaryTypes().keySet().toArray()[0].toString();
		}
    }
}
