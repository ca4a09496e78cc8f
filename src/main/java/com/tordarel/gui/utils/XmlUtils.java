package com.tordarel.gui.utils;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ws.commons.schema.XmlSchema;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.Document;

/**
 * XML utility methods.
 *
 */
public class XmlUtils {
	
	private static final Log LOG = LogFactory.getLog(XmlUtils.class);

	private static final String XML_SCHEMA_NAMESPACE = "http://www.w3.org/2001/XMLSchema";
	private static final String TARGET_NAMESPACE_ATTRIBUTE = "targetNamespace";

	/**
	 * Filled once by the static initializer; if loading fails part way, the schemas loaded up to
	 * that point are kept.
	 */
	private static Set<XmlObject> bootstrapSchemas = new HashSet<XmlObject>();

	static {
		loadBundledSchemas();
	}

	/**
	 * Tries to deserialize given XML schemas and returns them as an array of
	 * {@link XmlObject}s.
	 * 
	 * @param xmlSchemas
	 *            XML schemas to be deserialized
	 * @return XML schemas as an array of {@link XmlObject}s
	 * @throws XmlException
	 */
	public static XmlObject[] getXmlSchemas(List<XmlSchema> xmlSchemas) throws XmlException {
		List<XmlObject> schemas = new ArrayList<XmlObject>();
		Map<String, String> namespace2xmlTextMap = new HashMap<String, String>();
		
		for (XmlSchema xmlSchema : xmlSchemas) {
			for (Document serializedSchema : xmlSchema.getAllSchemas()) {
				XmlObject xmlObject = XmlObject.Factory.parse(serializedSchema,
						new XmlOptions().setLoadLineNumbers().setLoadMessageDigest());

				// Schemas from the input are deduplicated by identical text, so several schemas
				// that share a namespace can all be kept.
				addSchemaIfNew(xmlObject, schemas, namespace2xmlTextMap, /*checkKey*/false);
			}
		}
		
		for (XmlObject xmlObject : bootstrapSchemas) {
			// Bootstrap schemas are added only for namespaces the input has not already supplied,
			// so the input's own versions win.
			addSchemaIfNew(xmlObject, schemas, namespace2xmlTextMap, /*checkKey*/true);
		}
		
		return schemas.toArray(new XmlObject[schemas.size()]);
	}
	
	/**
	 * Tries to deserialize given XML schema and returns it as an array of
	 * {@link XmlObject}s.
	 * 
	 * @param xmlSchema
	 *            XML schema to be deserialized
	 * @return XML schema as an array of {@link XmlObject}s
	 * @throws XmlException
	 */
	public static XmlObject[] getXmlSchemas(XmlSchema xmlSchema) throws XmlException {
		return getXmlSchemas(Collections.singletonList(xmlSchema));
	}
	
	/**
	 * 
	 * @param xmlObject
	 * @param schemas
	 * @param namespace2xmlTextMap
	 * @param checkKey if true, do not add an entry if there is already one for the namespace; if false, do not add an entry whose xml text is already present.
	 */
	private static void addSchemaIfNew(XmlObject xmlObject, 
			List<XmlObject> schemas, 
			Map<String, String> namespace2xmlTextMap,
			boolean checkKey) {
		// A schema with no targetNamespace gives an empty string, so all such schemas share one
		// key.
		String namespace = ((Document) xmlObject.getDomNode()).getDocumentElement().getAttribute(TARGET_NAMESPACE_ATTRIBUTE);
		String xmlText = xmlObject.xmlText();
		if (checkKey ? !namespace2xmlTextMap.containsKey(namespace) : !namespace2xmlTextMap.containsValue(xmlText)) {
			namespace2xmlTextMap.put(namespace, xmlText);
			schemas.add(xmlObject);
		}
	}
	
	/**
	 * Loads schemas from the 'xsds' resource directory; those in the XML Schema
	 * namespace are kept as bootstrap schemas added to every set of schemas.
	 */
	private static void loadBundledSchemas() {
		final String resourceDir = "/resources/xsds/";
		try {
			// One failing resource stops all the ones listed after it, because they share one try
			// block.
			loadSchemaFromUrl(XmlUtils.class.getResource(resourceDir + "XMLSchema.xsd"));
			loadSchemaFromUrl(XmlUtils.class.getResource(resourceDir + "xop.xsd"));
			loadSchemaFromUrl(XmlUtils.class.getResource(resourceDir + "xml.xsd"));
			loadSchemaFromUrl(XmlUtils.class.getResource(resourceDir + "swaref.xsd"));
			loadSchemaFromUrl(XmlUtils.class.getResource(resourceDir + "xmime200505.xsd"));
			loadSchemaFromUrl(XmlUtils.class.getResource(resourceDir + "xmime200411.xsd"));
		} catch (Exception e) {
			LOG.error(e);
		}
	}
	
	/**
	 * Loads and checks document from given URL.
	 * @param url
	 * @throws XmlException
	 * @throws IOException
	 */
	private static void loadSchemaFromUrl(URL url) throws XmlException, IOException {
		XmlObject xmlObject = XmlObject.Factory.parse(url);
		Document doc = (Document) xmlObject.getDomNode();
		// Documents whose root is not in the XML Schema namespace are parsed and then dropped.
		if (XML_SCHEMA_NAMESPACE.equals(doc.getDocumentElement().getNamespaceURI())) {
			bootstrapSchemas.add(xmlObject);
		}
	}
	
}
