package com.tordarel.gui.model.builder;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.descriptors.FileDataDescriptor;
import com.tordarel.gui.model.primitive.ExString;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.aldetec.util.property.ComponentXMLAttributes;
import org.aldetec.util.string.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * (De)Serializes metadata for graphs.
 *
 */
public class MetadataBuilder {
        
	private static final java.lang.String RECORD_TAG = "Record";
	private static final java.lang.String ENCODING = "UTF-8";
	/**
	 * This identity stylesheet copies the root element unchanged. It serves only to write the
	 * output indented and in UTF-8.
	 */
	private static final java.lang.String STYLESHEET = "<?xml version='1.0' encoding='" + ENCODING + "'?>"
			+ "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
			+ "<xsl:output encoding='" + ENCODING + "' indent='yes' method='xml'/>"
			+ "<xsl:template match='/'><xsl:copy-of select='*'/></xsl:template>" + "</xsl:stylesheet>";
	/**
	 * Properties named here are written as CDATA child nodes, not as attributes.
	 */
	private static final java.lang.String[] FIELD_NODE_PROPERTIES = {"description"};
	private static final java.lang.String[] RECORD_NODE_PROPERTIES = {"description"};

	/**
	 * Save properties and fields of a metadata record to
	 * metadata element
	 *
	 * @param metadata
	 *            metadata record with set properties
	 * @param metadataElement
	 *            DOM element meant to store metadata record properties (can also
	 *            be document node)
	 * @param toInternalMetadata
	 *            true writes the fields even for external metadata instead of its file URL
	 */
	public static void writeMetadata(GraphMetadata metadata, Element metadataElement, boolean toInternalMetadata) {
		PropertyXmlHelper.writeAttributes(metadata.getPropertiesAsProperties(), metadataElement);

		ExString metadataAttachment = metadata.getPreviewAttachment();
		if (metadataAttachment != null) {
			metadataElement.setAttribute(FileDataDescriptor.previewAttachmentProperty.getName(), metadataAttachment.toString());
		}
		ExString metadataAttachmentCharset = metadata.getPreviewAttachmentCharset();
		if (metadataAttachmentCharset != null) {
			metadataElement.setAttribute(FileDataDescriptor.previewAttachmentCharsetProperty.getName(), metadataAttachmentCharset.toString());
		}
		ExString metadataAttachmentMetadataRow = metadata.getPreviewAttachmentMetadataRow();
		if (metadataAttachmentMetadataRow != null) {
			metadataElement.setAttribute(FileDataDescriptor.previewAttachmentMetadataRowProperty.getName(), metadataAttachmentMetadataRow.toString());
		}
		ExString metadataAttachmentSampleDataRow = metadata.getPreviewAttachmentSampleDataRow();
		if (metadataAttachmentSampleDataRow != null) {
			metadataElement.setAttribute(FileDataDescriptor.previewAttachmentSampleDataRowProperty.getName(), metadataAttachmentSampleDataRow.toString());
		}

		// External metadata is written as a fileURL reference only, with no fields, unless
		// toInternalMetadata is set. It needs a non-null file URL.
		if (metadata.isExternal() && !toInternalMetadata) {
			metadataElement.setAttribute("fileURL", metadata.getFileURL().toString());
		} else {
			writeFields(metadata, (Node)metadataElement);
		}
	}
	
	
	/**
	 * Load properties and record of metadata from given DOM element
	 *
	 * @param metadata
	 *            metadata to save properties to
	 * @param metadataElement
	 *            DOM element to load properties from
	 */
	public static void readMetadata(GraphMetadata metadata, Element metadataElement) throws ETLGraphFormatException {
		ComponentXMLAttributes xattribs = new ComponentXMLAttributes(metadataElement);
		// Attribute values are read as written, without resolving references, so saving them again
		// keeps the original text.
		xattribs.setResolveReferences(false);
		Properties metadataAttrs = xattribs.attributes2Properties(null, false);
		metadata.setPropertiesFromProperties(metadataAttrs);

		NodeList nl = metadataElement.getElementsByTagName(RECORD_TAG);
		
		// No Record element is allowed and leaves the metadata with properties only. More than one
		// is rejected.
		if (nl.getLength() == 1) {
			Element recordElement = (Element) nl.item(0);
			readRecord(metadata, recordElement);
		} else if (nl.getLength() > 1) {
			throw new ETLGraphFormatException("Metadata (id:" + metadata.getId() + ") multiple record elements found");
		}
	}	

	/**
	 * Write all fields in this metadata record to specified parent XML node
	 * 
	 * @param parentNode
	 */
	public static void writeFields(GraphMetadata metadata, Node parentNode) {
		List<FieldMetadata> fields = metadata.getFields();
		for (FieldMetadata field : fields) {
			writeField(field, parentNode);
		}
	}	

	/**
	 * Write this metadata record to given output stream
	 * 
	 * @param outStream
	 * @throws TransformerFactoryConfigurationError
	 * @throws TransformerConfigurationException
	 * @throws TransformerException
	 */
	public static void writeMetadataToStream(GraphMetadata record, OutputStream outStream) throws Exception {
		DocumentBuilder db = createDocumentBuilder();
		Document doc = db.newDocument();

		// The Document node itself is the parent here, and createChildElement handles that case.
		writeFields(record, doc);

		StreamSource formSrc = new StreamSource(new StringReader(STYLESHEET));
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer t = tf.newTransformer(formSrc);
		t.transform(new DOMSource(doc), new StreamResult(outStream));
	}

	/**
	 * Read data from xml input stream or throw Exception if the XML is malformatted.
	 * 
	 * @param inStream
	 *            data input stream
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public static void readMetadataFromStream(GraphMetadata record, InputStream inStream) throws Exception {
		DocumentBuilder db = createDocumentBuilder();
		Document doc = db.parse(inStream);
		Element documentElement = doc.getDocumentElement();
		// Only a document whose root is Record is accepted.
		if (!documentElement.getNodeName().equals(RECORD_TAG)) {
			throw new ETLGraphFormatException("Root node is not of type " + RECORD_TAG);
		}

		readRecord(record, documentElement);
	}	

	private static void readRecord(GraphMetadata metadata, Element recordElement) {
		// The record is itself a FieldMetadata with no parent field. isTopLevel relies on this
		// when writing it back as a Record element.
		FieldMetadata recordModel = new FieldMetadata(metadata, null);
		recordModel.setGraph(metadata.getGraph());		
		ComponentXMLAttributes xattribs = new ComponentXMLAttributes(recordElement);
		xattribs.setResolveReferences(false);
		Properties fieldAttrs = xattribs.attributes2Properties(null, false);
		// Empty attributes are dropped, so an empty value is treated the same as a missing one.
		removeEmptyProperties(fieldAttrs);
		recordModel.setPropertiesFromProperties(fieldAttrs);
		
		metadata.getFields().add(recordModel);

		readFields(recordElement, recordModel);
	}	
	
	private static void readFields(Element recordElement, FieldMetadata record) {
		// This matches Field elements at any depth, and all of them become direct children of this
		// record.
		NodeList nl = recordElement.getElementsByTagName("Field");
		int length = nl.getLength();
		for (int i = 0; i < length; i++) {
			FieldMetadata fieldModel = new FieldMetadata(record.getParentMetadata(), record);
			fieldModel.setGraph(record.getGraph());
			Element fieldElement = (Element) nl.item(i);
			ComponentXMLAttributes xattribs = new ComponentXMLAttributes(fieldElement);
			xattribs.setResolveReferences(false);
			Properties fieldAttrs = xattribs.attributes2Properties(null, false);
			removeEmptyProperties(fieldAttrs);
			fieldModel.setPropertiesFromProperties(fieldAttrs);
			
			record.getChildFields().add(fieldModel);
		}
	}

	private static void removeEmptyProperties(Properties properties) {
		Set<Object> keys = properties.keySet();
		// Keys are collected first and removed afterwards, because removing from a Hashtable while
		// iterating its key set throws ConcurrentModificationException.
		List<String> toRemove = new ArrayList<String>();
		for (Object key : keys) {
			if (StringUtils.isEmpty(properties.getProperty((String) key))) {
				toRemove.add((String) key);
			}
		}
		
		for (String key : toRemove) {
			properties.remove(key);
		}
	}	
	
	/**
	 * Write to given XML node properties defined in properties object, divided
	 * according nodeProps array names - properties with names present in this
	 * array will be saved as CDATA nodes under this xmlnode, others will be
	 * saved as simple attributes
	 * 
	 * @param element
	 * @param allProperties
	 * @param nodeProps
	 */
	private static void writeSplitProperties(Element element, Properties allProperties, java.lang.String[] nodeProps) {
		Properties nodeProperties = new Properties();
		Properties attrProperties = new Properties();
		Set<Object> keys = allProperties.keySet();
		for (Object key : keys) {
			java.lang.String name = (java.lang.String) key;
			java.lang.String value = (java.lang.String) allProperties.get(key);
			if (!containsName(name, nodeProps)) {
				attrProperties.setProperty(name, value);
			} else {
				nodeProperties.setProperty(name, value);
			}
		}
		// Attributes are written first, then the CDATA child nodes.
		PropertyXmlHelper.writeAttributes(attrProperties, element);
		PropertyXmlHelper.writeCdataProperties(nodeProperties, element);
	}
	
	/**
	 * @param name
	 * @param nodeProps
	 * @return true if nodeProps array contains given name
	 */
	private static boolean containsName(java.lang.String name, java.lang.String[] nodeProps) {
		for (java.lang.String candidate : nodeProps) {
			if (candidate.equals(name)) {
				return true;
			}
		}
		return false;
	}	
	
	/**
	 * Write metadata field to output XML node, or record, or multiple fields if
	 * its children
	 * 
	 * @param field
	 * @param parentNode
	 */
	private static void writeField(FieldMetadata field, Node parentNode) {
		// A field with no parent becomes a Record element and its children become Field elements
		// inside it.
		if (isTopLevel(field)) {
			Element recordElement = createChildElement(RECORD_TAG, parentNode);
			Properties allProperties = field.getPropertiesAsProperties();
			writeSplitProperties(recordElement, allProperties, RECORD_NODE_PROPERTIES);
			List<FieldMetadata> childFields = field.getChildFields();
			for (FieldMetadata childField : childFields) {
				writeField(childField, recordElement);
			}
		} else {
			Element fieldElement = createChildElement("Field", parentNode);
			Properties allProperties = field.getPropertiesAsProperties();
			writeSplitProperties(fieldElement, allProperties, FIELD_NODE_PROPERTIES);
		}
	}
	
	private static boolean isTopLevel(FieldMetadata field) {
		return field.getParentField() == null;
	}
	
	private static Element createChildElement(String name, Node parent) {
		Document doc = parent.getOwnerDocument();
		if (doc == null) { // if document node is the "parent" -> it has no owner document -> parent is the document  
			doc = (Document)parent;
		}
		Element result = doc.createElement(name);
		parent.appendChild(result);
		return result;
	}	
	
	private static DocumentBuilder createDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// Coalescing merges CDATA sections into the adjacent text, so a CDATA-stored description
		// reads back as a single text node.
		dbf.setCoalescing(true);
		// do not resolve external entities or DTDs of parsed documents
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return dbf.newDocumentBuilder();
	}

}
