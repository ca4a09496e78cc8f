/*
 * Builds navigable trees of XMLNodeModel nodes from an XML Schema compiled with XmlBeans, then
 * overlays a mapping document onto those trees. Schema input of many shapes is turned into a
 * SchemaTypeSystem by compileSchema, and populateNode descends the types, adding attribute fields,
 * leaf fields, child nodes and value, output and filter nodes until the termination condition
 * stops it. applyXmlMapping parses the mapping XML, locates each mapped element breadth-first, and
 * applies settings top-down via applyMappingRecursively, creating nillable virtual nodes for
 * mapped elements the schema lacks. A TreeLoader expands nodes lazily during searches and supplies
 * type overrides, and the static visitedNodes set is shared by the recursive mapping pass.
 */
package com.tordarel.gui;

import com.tordarel.commons.utils.Pair;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.xmlbeans.SchemaAnnotation;
import org.apache.xmlbeans.SchemaGlobalElement;
import org.apache.xmlbeans.SchemaProperty;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.aldetec.data.xml.mapping.InputFieldMappingDefinition;
import org.aldetec.data.xml.mapping.TypeOverrideDefinition;
import org.aldetec.data.xml.mapping.XMLElementMappingDefinition;
import org.aldetec.data.xml.mapping.XMLMappingContext;
import org.aldetec.data.xml.mapping.XMLMappingDefinition;
import org.aldetec.data.xml.mapping.XMLMappingsDefinition;
import org.aldetec.data.xml.mapping.parser.XMLMappingDefinitionParseException;
import org.aldetec.data.xml.mapping.parser.XMLMappingDefinitionParser;
import org.aldetec.exception.XMLConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlMappingLoader {
	
	public static final String MAPPING_TAG = "Mapping";
	public static final String FIELD_MAPPING_TAG = "FieldMapping";
	public static final String ELEMENT_TAG = "element";
	public static final String OUT_PORT_TAG = "outPort";
	public static final String PARENT_KEY_TAG = "parentKey";
	public static final String GENERATED_KEY_TAG = "generatedKey";
	public static final String XML_FIELDS_ATTR = "xmlFields";
	public static final String CLOVER_FIELDS = "cloverFields";
	public static final String SEQUENCE_FIELD = "sequenceField";
	public static final String SEQUENCE_ID = "sequenceId";
	public static final String SKIP_ROWS = "skipRows";
	public static final String NUM_RECORDS = "numRecords";
	public static final String TEMPLATE_ID = "templateId";
	public static final String TEMPLATE_REF = "templateRef";
	public static final String NESTED_DEPTH_TAG = "nestedDepth";
	
	/**
	 * Nodes already expanded by the deep child search in applyMappingRecursively; applyXmlMapping
	 * clears it before each top-level mapping, and being static it is one set for every caller of
	 * this class.
	 */
	private static final Set<XMLNodeModel> visitedNodes = new HashSet<XMLNodeModel>();
    
    /**
     * Analyzes a XSD and builds XML trees from its global elements
     */
    public static List<XMLNodeModel> buildXmlTrees(Object schema, List<QName> rootElements, ETLGraph graph, 
    		Map<String, String> namespaceBindings, ChainableSetting terminationCondition, TreeLoader lazyLoader) throws XmlException, IOException {
    	
		// parse the schema
    	SchemaTypeSystem sts = compileSchema(schema);

		// Global elements in schema order; when no root names are given, index 0 is the only one
		// turned into a tree.
		SchemaGlobalElement[] globalElementsArray = sts.globalElements();	// list of top elements

		List<XMLNodeModel> result = new ArrayList<XMLNodeModel>();
		if (globalElementsArray == null || globalElementsArray.length == 0) {
			return result;
		}
		
		// create a map of top elements
		Map<QName, SchemaGlobalElement> globalElements = new HashMap<QName, SchemaGlobalElement>();
		for (SchemaGlobalElement globalElement: globalElementsArray) {
			// A later global element with the same QName replaces an earlier one in the map.
			globalElements.put(globalElement.getName(), globalElement);
		}
		
		SchemaGlobalElement topElement = null;
		
		// select the start element for the tree
		if (rootElements != null) {
			// Output follows the order of rootElements, and names that are not global elements are
			// skipped, so an empty list gives an empty result.
			for (QName rootElement: rootElements) {
				topElement = globalElements.get(rootElement);
				if (topElement != null) {
					result.add(buildGlobalElementTree(topElement, namespaceBindings, terminationCondition, lazyLoader));
				}
			}
		} else {
			// if not specified, use the first element
			topElement = globalElementsArray[0];
			result.add(buildGlobalElementTree(topElement, namespaceBindings, terminationCondition, lazyLoader));
		}

		return result;
		
    }
    
    private static boolean isLeafType(SchemaType type) {
		// Mixed content also counts as a leaf, so such a node gets a text value node as well as
		// its element children.
		return type.isSimpleType() || type.getContentType() == SchemaType.SIMPLE_CONTENT || type.getContentType() == SchemaType.MIXED_CONTENT;
	}

	public static XMLNodeModel buildGlobalElementTree(SchemaGlobalElement globalElement, Map<String, String> namespaceBindings, 
			ChainableSetting terminationCondition, TreeLoader lazyLoader) {
		SchemaType schemaType = globalElement.getType();
		// The tree is populated at once, with the caller's termination condition deciding how deep
		// the descent goes.
		XMLNodeModel topXMLNode = new XMLNodeModel(globalElement, namespaceBindings);
		topXMLNode.setQName(globalElement.getName());
		topXMLNode.setSchemaType(schemaType);
		populateNode(topXMLNode, schemaType, namespaceBindings, terminationCondition, lazyLoader);
		return topXMLNode;
	}

	public static Pair<List<XMLNodeModel>, RootTypeTree> buildTreeWithOverrides(Object schema, Map<String, String> namespaceBindings, 
			List<QName> rootElements, Map<String, TypeOverrideDefinition> typeOverrides, TreeLoader lazyLoader) throws XmlException, IOException {
		// Delegates to buildSchemaTrees with a NullNodeVisitor as the termination condition.
		return buildSchemaTrees(schema, namespaceBindings, rootElements, new NullNodeVisitor(), lazyLoader);
	}
	
	public static void expandTree(XMLNodeModel node, Map<String, String> namespaceBindings, ChainableSetting terminationCondition, TreeLoader lazyLoader) throws XmlException, IOException {
		// A node that populateNode finished is never re-populated; only nodes where the
		// termination condition cut the descent short are expanded here.
		if (node.isFullyLoaded()) {
			return;
		}
		// An overriding type takes precedence, so expansion follows the override that the
		// TreeLoader put on the node.
		populateNode(node, node.getOverridingSchemaType() != null ? node.getOverridingSchemaType() : node.getSchemaType(), namespaceBindings, terminationCondition, lazyLoader);
	}
	
	public static Pair<List<XMLNodeModel>, RootTypeTree> buildSchemaTrees(Object schema, Map<String, String> namespaceBindings, 
			List<QName> rootElements, ChainableSetting terminationCondition, TreeLoader lazyLoader) throws XmlException, IOException {
		
		SchemaTypeSystem sts = compileSchema(schema);

		// The type tree is built from the whole type system regardless of which root elements are
		// chosen.
		SchemaTreeFactory fac = new SchemaTreeFactory(namespaceBindings);
		RootTypeTree schemaTypeTreeRoot = fac.createTypeTree(sts);
		
		// XmlBeans represents each global element as a document type wrapping it; the element's
		// real type is read from its content model in addDocumentTree.
		SchemaType[] documentTypes = sts.documentTypes();	// list of top elements

		List<XMLNodeModel> result;
		// select the start element(s) for the tree
		if (rootElements == null) {
			// no specified start elements, use all of them
			result = new ArrayList<XMLNodeModel>(documentTypes.length);
			for (SchemaType topType: documentTypes) {
				addDocumentTree(result, topType, namespaceBindings, terminationCondition, lazyLoader);
			}
		} else {
			// Trees appear in schema order rather than in the order of rootElements; each remove
			// consumes one occurrence, so a name given twice still yields one tree, and names not
			// among the document types give none.
			result = new ArrayList<XMLNodeModel>(rootElements.size());
			// use selected elements	(could be just a subset of top elements
			// but could be elements which are not at top level)
			List<QName> tmpRootElements = new ArrayList<QName>(rootElements);
			for (SchemaType topType: documentTypes) {
				if (tmpRootElements.remove(topType.getDocumentElementName())) {
					addDocumentTree(result, topType, namespaceBindings, terminationCondition, lazyLoader);
				}
			}
		}
		return new Pair<List<XMLNodeModel>, RootTypeTree>(result, schemaTypeTreeRoot);
	}
	
	private static void addDocumentTree(List<XMLNodeModel> xmlTree, SchemaType documentType, Map<String, String> namespaceBindings, 
			ChainableSetting terminationCondition, TreeLoader lazyLoader) {
		// schemaType isn't the actual type of the element but an anonymous type which includes just the element, because top elements don't have a real type
		if (!documentType.isDocumentType()) {
			return;
		}
		// For example, a global element order of complex type OrderType yields a document type
		// whose content model is the element particle, whose type is OrderType and whose min/max
		// occurrences are copied below.
		SchemaType schemaType = documentType.getContentModel().getType();
		XMLNodeModel topXMLNode = new XMLNodeModel(documentType.getDocumentElementName().toString(), namespaceBindings);
		topXMLNode.setMinOccurs(documentType.getContentModel().getMinOccurs());
		topXMLNode.setMaxOccurs(documentType.getContentModel().getMaxOccurs());
		topXMLNode.setQName(documentType.getDocumentElementName());
		topXMLNode.setSchemaType(schemaType);
		topXMLNode.setLevel(0);
		topXMLNode.setDocumentType(documentType);
		// The override is set before population so that later code reading the node's effective or
		// overriding type sees it.
		lazyLoader.applyTypeOverride(topXMLNode);
		populateNode(topXMLNode, schemaType, namespaceBindings, terminationCondition, lazyLoader);
		xmlTree.add(topXMLNode);
	}
	
	public static SchemaTypeSystem compileSchema(Object schema) throws IOException, XmlException {
		
		XmlOptions options = new XmlOptions();
        // Lets the compiler fetch imported or included schemas by URL, and the UPA rule check is
        // switched off so that ambiguous content models still compile.
        options.setCompileDownloadUrls();
        options.setCompileNoUpaRule();
		
		XmlObject[] schemaRepresentation = null;
		URL[] urlSchemaLocations;
		String[] stringSchemaLocations;
		if (schema instanceof String) { // simple file location (path)
			// Relative references inside the schema are resolved against the location of the file
			// (or of the first file for an array).
			installUrlEntityResolver(options, new File((String)schema).toURI().toURL());
			schemaRepresentation = parseSchemaFiles((String) schema);
		} else if (schema instanceof String[]) { // array of schema file locations (path)
			stringSchemaLocations = (String[]) schema;
			installUrlEntityResolver(options, new File(stringSchemaLocations[0]).toURI().toURL());
			schemaRepresentation = parseSchemaFiles(stringSchemaLocations);
		} else if (schema instanceof Node) {
			// Node, stream and XmlObject inputs carry no base location, so no entity resolver is
			// installed for them.
			schemaRepresentation = new XmlObject[] { XmlObject.Factory.parse((Node) schema) };
		} else if (schema instanceof InputStream) {
			schemaRepresentation = new XmlObject[] { XmlObject.Factory.parse((InputStream) schema) };
		} else if (schema instanceof URL) { // single URL location
			installUrlEntityResolver(options, (URL)schema);
			schemaRepresentation = parseSchemaUrls((URL)schema);
		} else if (schema instanceof URL[]) { // URL arrays
			urlSchemaLocations = (URL[]) schema;
			installUrlEntityResolver(options, urlSchemaLocations[0]);
			schemaRepresentation = parseSchemaUrls(urlSchemaLocations);
		} else if (schema instanceof XmlObject) {
			schemaRepresentation = new XmlObject[] { (XmlObject) schema };
		} else if (schema instanceof XmlObject[]) {
			schemaRepresentation = (XmlObject[]) schema;
		} else if (schema instanceof XmlSchema) {
			// Options are replaced for Apache XmlSchema input, which drops URL downloading and any
			// resolver and keeps only the UPA relaxation.
			options = new XmlOptions().setCompileNoUpaRule();
			schemaRepresentation = XmlUtils.getXmlSchemas((XmlSchema)schema);
		} else if (schema instanceof List) {
			List<?> schemas = (List<?>) schema;
			// Only a non-empty list whose first element is an XmlSchema is converted.
			if (!schemas.isEmpty() && schemas.get(0) instanceof XmlSchema) {
				options = new XmlOptions().setCompileNoUpaRule();
				schemaRepresentation = XmlUtils.getXmlSchemas((List<XmlSchema>)schemas);
			}
		}

		// Compile a schema type system from the specified schema
		return XmlBeans.compileXsd(schemaRepresentation, XmlBeans.getBuiltinTypeSystem(), options);
	}
	
	private static XmlObject[] parseSchemaFiles(String... files) throws IOException, XmlException {
		// Files are parsed in order and the array keeps that order, one XmlObject per path.
		final XmlObject[] parsingResult = new XmlObject[files.length]; 
		for (int i = 0; i < files.length; i++) {
			parsingResult[i] = XmlObject.Factory.parse(new File(files[i]));
		}
		return parsingResult;
	}
	
	private static XmlObject[] parseSchemaUrls(URL... urls) throws IOException, XmlException {
		final XmlObject[] parsingResult = new XmlObject[urls.length]; 
		for (int i = 0; i < urls.length; i++) {
			parsingResult[i] = XmlObject.Factory.parse(urls[i]);
		}
		return parsingResult;
	}
	
	private static void installUrlEntityResolver(XmlOptions options, final URL contextURL) {
		// resolver for relative URLs in Clover URL schemas file paths
		options.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) 
					throws SAXException, IOException {
				// The two-argument URL constructor resolves systemId relative to contextURL; an
				// absolute systemId replaces the context entirely.
				final URL reslovedUrl = new URL(contextURL, systemId);
				return new InputSource(reslovedUrl.openStream());				
			}
		});
	}
	
	/**
	 * Prunes the whole tree of subtrees specified as 'ignored' (removing nil="true" nodes)
	 */
	private static void pruneIgnoredNodes(XmlNamedElement root) {
		// Only XMLNodeModel has children, so other element kinds end the recursion.
		if (root == null || !(root instanceof XMLNodeModel)) {
			return;
		}
		XMLNodeModel node = (XMLNodeModel)root;
		for (Iterator<XmlNamedElement> it = node.getChildren().iterator(); it.hasNext();) {
			XmlNamedElement element = it.next();
			// Virtual nodes from createVirtualNode are marked nillable, so an earlier mapping
			// pass's virtual subtrees are dropped here before the mapping is applied again;
			// removed subtrees are not descended into.
			if (element.isNillable()) {
				it.remove();
			} else {
				pruneIgnoredNodes(element);
			}
		}
	}

    /**
     * Merges the specified mapping and apply it to 'topXMLnode' tree.
     * 
     **/
     public static boolean applyXmlMapping(String xmlMapping, XMLNodeModel topXMLNode, ETLGraph graph, boolean namespaceAware, TreeLoader lazyLoader, boolean reload) throws XMLConfigurationException {
    	 // Becomes false when any applied element mapping reports a template setting that this
    	 // loader does not support.
    	 boolean result = true;
    	 pruneIgnoredNodes(topXMLNode);
    	 
		 // Overrides from a previous mapping are discarded before the new mapping's overrides are
		 // installed, so that lazy expansion during the search uses only the current ones.
		 lazyLoader.getTypeOverrides().clear();
    	 // parse the Clover mapping
		 Document doc = parseMappingDocument(xmlMapping);
         Element rootElement = doc.getDocumentElement();

		XMLMappingDefinitionParser definitionParser = new XMLMappingDefinitionParser(new XMLMappingContext());
		List<XMLElementMappingDefinition> elements = new ArrayList<XMLElementMappingDefinition>();
		XMLMappingsDefinition definition = null;
    	 try {
			XMLMappingDefinitionParser.XMLMappingParseResult<? extends XMLMappingsDefinition> definitionResult = definitionParser.parseMappings(rootElement);
			// Parser errors are joined with "; ", for example "a; b", into a single exception
			// message.
			if (!definitionResult.isSuccessful()) {
				StringBuilder errorDetails = new StringBuilder();
				if (definitionResult.getErrors() != null) {
					for (Iterator<String> it = definitionResult.getErrors().iterator(); it.hasNext();) {
						errorDetails.append(it.next());
						if (it.hasNext()) {
							errorDetails.append("; ");
						}
					}
				}
				throw new XMLConfigurationException("Problem while reading XML mapping definition. " + errorDetails.toString());
			}
			definition = definitionResult.getMapping();
			// Only element mappings at the top level are collected; other top-level definitions
			// are ignored here.
			for (XMLMappingDefinition childDefinition: definition.getChildren()) {
				if (childDefinition instanceof XMLElementMappingDefinition) {
					elements.add((XMLElementMappingDefinition) childDefinition);
				}
			}
		} catch (XMLMappingDefinitionParseException e) {
			throw new XMLConfigurationException("Problem while reading XML mapping definition", e);
		}
         
         // searching for the setting elements, they will be applied in the tree recursively
         Map<String, XMLNodeModel> xmlNodeNames = new HashMap<String, XMLNodeModel>();
         Set<String> namesToFound = new HashSet<String>();
         
         for (XMLElementMappingDefinition mappingDefinition: elements) {
        	 namesToFound.add(mappingDefinition.getElementNameSource());
         }
         // Installed before the search because findNodesByName may expand nodes lazily, and those
         // expansions must apply the new type overrides.
         lazyLoader.setTypeOverrides(definition.getTypeOverrides());
         findNodesByName(topXMLNode, xmlNodeNames, namesToFound, namespaceAware, lazyLoader, reload);
         for (XMLElementMappingDefinition mappingDefinition: elements) {
        	 String fullName = mappingDefinition.getElementNameSource();
        	 XMLNodeModel subTree = xmlNodeNames.get(fullName);
        	 if (subTree != null) {
        		 subTree.setElementName(fullName);
                 // Each top-level mapping starts its deep child search with an empty visited set,
                 // so nodes seen under an earlier mapping can be searched again.
                 visitedNodes.clear();
        		 result &= applyMappingRecursively(graph, subTree, mappingDefinition, namespaceAware, lazyLoader, reload);
        	 } else {
        		 // A mapping whose element is nowhere in the schema tree becomes a virtual node
        		 // directly under the top node.
        		 createVirtualNode(graph, topXMLNode, mappingDefinition, namespaceAware);
        	 }
         }
         // Runs last, after every mapping has filled in field maps, so that mapped names with no
         // tree leaf get placeholder fields.
         pruneUnmappedFields(topXMLNode);
         return result;
     }

	private static void findNodesByName(XMLNodeModel topXsdNode, Map<String, XMLNodeModel> xmlNodeNames,
			Set<String> namesToFound, boolean namespaceAware, TreeLoader lazyLoader, boolean reload) {
		// Copy so the caller's set is not modified as names are found.
		Set<String> namesLeft = new HashSet<String>(namesToFound);
		// Keyed by name and schema type so that a recursive type reached again under the same name
		// is not expanded a second time, which keeps the breadth-first search finite.
		Set<Pair<String, SchemaType>> processedSchemas = new HashSet<Pair<String, SchemaType>>();
		Queue<XMLNodeModel> queue = new LinkedList<XMLNodeModel>();
		queue.add(topXsdNode);
		while (!queue.isEmpty() && !namesLeft.isEmpty()) {
			XMLNodeModel node = queue.poll();
			String name = nodeName(node, namespaceAware);
			Pair<String, SchemaType> nameTypePair = new Pair<String, SchemaType>(name, node.getSchemaType());
			if (processedSchemas.contains(nameTypePair)) {
				// RING DETECTED
				continue;
			}
			processedSchemas.add(nameTypePair);
			// Breadth-first order means the shallowest node with a given name is chosen; deeper
			// nodes with the same name are ignored.
			if (namesLeft.contains(name)) {
                namesLeft.remove(name);
    	        xmlNodeNames.put(name, node);
            }
            if (!namesLeft.isEmpty()) {
				// Children are loaded and queued only while some names remain, which stops lazy
				// expansion as soon as every name is matched.
				loadNodeIfNeeded(node, lazyLoader, reload);
				for (XMLNodeModel child: node.getChildNodes()) {
            		queue.add(child);
            	}
            }
		}
	}
	
	
	
	/**
	 * Building XSD tree recurrently
	 */
	private static void populateNode(XMLNodeModel parentXMLNode, SchemaType schemaType, Map<String, String> namespaceBindings, 
			ChainableSetting terminationCondition, TreeLoader lazyLoader) {
		
		// stop expanding when the termination condition is met
		terminationCondition.setListener(parentXMLNode);
		// When the condition holds, the node is left without being marked fully loaded, so
		// expandTree can populate it later.
		if (terminationCondition.isEnabled()) {
			return;
		}
		
		// In both simple and mixed content type, we need to specify a substructure for the node (text-node only for simple contentType)
		if (isLeafType(schemaType)) {
			// Only leaf-like types get a value node, but every populated node gets output and
			// filter nodes below.
			TextNodeStep value = parentXMLNode.addValueNode();
			value.setXmlType(schemaType.getName());
		}
		TextNodeMapping subtree = parentXMLNode.addOutputNode();
		subtree.setXmlType(schemaType.getName());
		TextStep subtreePlus = parentXMLNode.addFilterNode();
		subtreePlus.setXmlType(schemaType.getName());
		
		// recurrently add children, attributes first
		SchemaProperty[] typeElements = schemaType.getAttributeProperties();
		// Attribute properties become fields of the parent, not child nodes, carrying their
		// documentation text as annotations.
		for (SchemaProperty typeElement: typeElements) {
			if (typeElement.isAttribute()) {
				final XmlTreeNode leaf = parentXMLNode.addField(typeElement.getName(), extractDocumentation(typeElement.getType().getAnnotation()));
				leaf.setAttribute(true);
				leaf.setQName(typeElement.getName());
				leaf.setXmlType(typeElement.getType().getName());
			}
		}
		
		// gather information about children nodes
		typeElements = schemaType.getElementProperties();
		for (SchemaProperty typeElement: typeElements) {
			if (!typeElement.isAttribute()) {
				String annotations = extractDocumentation(typeElement.getType().getAnnotation());
				// A simple leaf occurring at most once becomes both a field on the parent and a
				// fully loaded child node with just a value node; a null or greater-than-one
				// maxOccurs makes the element a full subtree instead.
				if (isSimpleLeaf(typeElement.getType()) && typeElement.getMinOccurs().intValue() <= 1 
						&& typeElement.getMaxOccurs() != null && typeElement.getMaxOccurs().intValue() <= 1 ) {
					XmlTreeNode leaf = parentXMLNode.addField(typeElement.getName(), annotations);
					leaf.setQName(typeElement.getName());
					leaf.setXmlType(typeElement.getType().getName());
					XMLNodeModel parentNode = parentXMLNode.addSchemaChild(typeElement, annotations, namespaceBindings);
					parentNode.setQName(typeElement.getName());
					parentNode.setSchemaType(typeElement.getType());
					lazyLoader.applyTypeOverride(parentNode);
					parentNode.setLevel(parentXMLNode.getLevel() + 1);
					TextNodeStep value = parentNode.addValueNode();
					value.setXmlType(typeElement.getType().getName());
					// Marked loaded so lazy expansion never re-populates this single-value child.
					parentNode.setFullyLoaded(true);
				} else {
					final XMLNodeModel newNode = parentXMLNode.addSchemaChild(typeElement, annotations, namespaceBindings);
					newNode.setQName(typeElement.getName());
					newNode.setSchemaType(typeElement.getType());
					lazyLoader.applyTypeOverride(newNode);
					newNode.setLevel(parentXMLNode.getLevel() + 1);
					// Recursion uses the effective type so a type override applied just above
					// shapes the subtree; for recursive types the termination condition is what
					// ends the descent.
					populateNode(newNode, newNode.getEffectiveSchemaType(), namespaceBindings, terminationCondition, lazyLoader);
				}
			}
		}
		// Set only after all children are built, so a node cut off by the termination condition
		// stays unloaded.
		parentXMLNode.setFullyLoaded(true);
	}
	
	private static boolean isSimpleLeaf(SchemaType type) {
		// A leaf type that also declares attributes or child elements is not simple, so it takes
		// the subtree path in populateNode.
		return isLeafType(type) 
				&& (type.getAttributeProperties() == null || type.getAttributeProperties().length == 0)
				&& (type.getElementProperties() == null || type.getElementProperties().length == 0);
	}
	
	private static String extractDocumentation(SchemaAnnotation annotation) {
		// Null means no annotation at all, while an annotation without text entries gives an empty
		// string.
		if (annotation == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		if (annotation != null) {
			boolean first = true;
			for (XmlObject doc: annotation.getUserInformation()) {
				// Only documentation whose first child is a text node contributes; two entries
				// "Price" and "Gross" give "Price, Gross".
				Node node = doc.getDomNode().getFirstChild();
				if (node != null && node.getNodeType() == Node.TEXT_NODE) {
					if (first) {
						first = false;
					} else {
						sb.append(", ");
					}
					sb.append(node.getNodeValue());
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Parse clover element mapping (as string document).
	 */
	private static Document parseMappingDocument(String inString) throws XMLConfigurationException {
        InputSource is = new InputSource(new StringReader(inString));
        
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Coalescing merges CDATA sections into adjacent text, so mapping values are read as
        // single text nodes.
        dbf.setCoalescing(true);
        Document doc;
		
        try {
        	// external entities and DTDs are not loaded
        	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// Any failure, including setting an unsupported feature, is reported as a
			// configuration error.
			doc = dbf.newDocumentBuilder().parse(is);
		} catch (Exception e) {
			throw new XMLConfigurationException("Mapping parameter parse error occur.", e);
		}
		return doc;
	}

	private static void loadNodeIfNeeded(XMLNodeModel nodeModel, TreeLoader lazyLoader, boolean reload) {
		// Returns when there is no loader, or when the loader rejects the node unless reload is
		// set and the node is already loaded; so a loaded node under reload is always re-expanded,
		// and an accepted node is expanded either way.
		if (lazyLoader == null || (!reload || !nodeModel.isFullyLoaded()) && !lazyLoader.isNodeAccepted(nodeModel)) {
			return;
		}
		try {
			lazyLoader.expandNode(nodeModel);
		} catch (LoadException e) {
			// A failed expansion is printed and ignored; the caller continues with whatever
			// children the node already has.
			e.printStackTrace();
		}
	}

	/**
	 * Apply XML mapping definition for a particular element (described by the XSD tree node) 
	 * and updates the node accordingly.
	 * @return true if mapping was set successfully for this node, false otherwise
	 */
	private static boolean applyElementMapping(ETLGraph graph, XMLNodeModel nodeModel, XMLElementMappingDefinition mappingDefinition, boolean namespaceAware) {
		boolean result = true;
		// The mapping's attributes overwrite the node's current ones, so reapplying a mapping
		// replaces earlier values.
		nodeModel.setOutputPort(mappingDefinition.getOutputPort());
		nodeModel.setElementName(mappingDefinition.getElementNameSource());
		nodeModel.setMappingChecked(true);
		nodeModel.setNested(mappingDefinition.isUsingParentRecord());
		nodeModel.setImplicitMapping(mappingDefinition.isImplicit());
		nodeModel.setKeyPair(mappingDefinition.getParentKeySource(), mappingDefinition.getGeneratedKeySource());
		nodeModel.setSequenceField(mappingDefinition.getSequenceField());
		nodeModel.setSequenceId(mappingDefinition.getSequenceID());
		
		
		if (mappingDefinition.getOutputFieldsSource() != null && mappingDefinition.getXmlElementsSource() != null) {
			String[] xmlFields = mappingDefinition.getXmlElements();
			String[] cloverFields = mappingDefinition.getOutputFields();
			
			// create a map key-value from resolved attributes (e.g. /abc/@a{1:1} -> fooField)
			if (xmlFields.length == cloverFields.length) {
				final Map<XmlFieldKey, String> xmlCloverMap = new HashMap<XmlFieldKey, String>();
				for (int i = 0; i < xmlFields.length; i++) {
					String resolvedFieldName = resolveFieldPath(xmlFields[i], graph);
					// References to ancestor fields are stored as ancestor mappings on the node
					// and never enter the field map; a reference that resolves to no ancestor is
					// dropped.
					if (XMLNodeModel.isParentReference(resolvedFieldName)) {
						XMLNodeModel.AncestorField ancestorField = nodeModel.resolveReference(resolvedFieldName);
						if (ancestorField != null) {
							nodeModel.addAncestorMapping(ancestorField.ancestor, ancestorField.ancestorField, cloverFields[i]);
						} 
					} else {
						// The key keeps both the resolved name used for matching and the raw name
						// used by pruneUnmappedFields.
						xmlCloverMap.put(new XmlFieldKey(resolvedFieldName, xmlFields[i]), cloverFields[i]);
					}
				}
				nodeModel.setFieldMap(xmlCloverMap);
			}
		}
		if (mappingDefinition.getSkipRecordsCountSource() != null) {
			// Absent skip and count settings are stored as null rather than zero, so "not set"
			// stays distinct from an explicit 0.
			nodeModel.setSkipRecords(Long.valueOf(mappingDefinition.getSkipRecordsCount()));
		} else {
			nodeModel.setSkipRecords(null);
		}
		if (mappingDefinition.getRecordCountSource() != null) {
			nodeModel.setNumRecords(Long.valueOf(mappingDefinition.getRecordCountLimit()));
		} else {
			nodeModel.setNumRecords(null);
		}
		nodeModel.setTemplateId(mappingDefinition.getTemplateID());
		nodeModel.setTemplateRef(mappingDefinition.getTemplateReference());
		nodeModel.setNestedDepth(Integer.valueOf(mappingDefinition.getTemplateNestedDepth()));
		// no template reading compatibility
		if (mappingDefinition.getTemplateID() != null
				|| mappingDefinition.getTemplateNestedDepth() != -1
				|| mappingDefinition.getTemplateReference() != null) {
			// A template ID, template reference or nested depth other than -1 makes this mapping
			// report failure, although its other settings have already been applied.
			result = false;
		}
		
		return result;
	}
	
	private static void applyInputFieldMapping(InputFieldMappingDefinition mappingDefinition, XMLNodeModel nodeModel) {
		nodeModel.putInputField(new FieldModel(mappingDefinition.getInputField(), false), mappingDefinition.getOutputField());
	}
	
	/**
	 * Applies the mapping recursively, to the children of the node.
	 */
	private static boolean applyMappingRecursively(ETLGraph graph, XMLNodeModel nodeModel, XMLElementMappingDefinition mappingDefinition, boolean namespaceAware, TreeLoader lazyLoader, boolean reload) {
		boolean result = true;
		// Loaded first so the child nodes exist before child mappings are matched against them.
		loadNodeIfNeeded(nodeModel, lazyLoader, reload);
		result &= applyElementMapping(graph, nodeModel, mappingDefinition, namespaceAware);
		// Input field mappings are rebuilt from this definition's children alone, discarding any
		// from a previous application.
		nodeModel.getInputFieldMap().clear();
		
		for (XMLMappingDefinition mappingChild: mappingDefinition.getChildren()) {
			if (mappingChild instanceof InputFieldMappingDefinition) {
				applyInputFieldMapping((InputFieldMappingDefinition) mappingChild, nodeModel);
				continue;
			} else if (!(mappingChild instanceof XMLElementMappingDefinition)) {
				continue;
			}
			
			XMLElementMappingDefinition childElementMapping = (XMLElementMappingDefinition) mappingChild;
			// find child assigned to this mapping 
			String elementName = childElementMapping.getElementNameSource();
			boolean found = false;
			// Direct children are tried first and the first name match wins.
			for (XMLNodeModel childNodeModel: nodeModel.getChildNodes()) {
				final String name = nodeName(childNodeModel, namespaceAware);
				if (name.equals(elementName)) {
					result &= applyMappingRecursively(graph, childNodeModel, childElementMapping, namespaceAware, lazyLoader, reload);
					found = true;
					break;
				}
			}
			if (!found) {
				// if child not found, this may be caused by nested optional node (container for a list) - try to look deep in tip
				LinkedList<XMLNodeModel> list = new LinkedList<XMLNodeModel>(nodeModel.getChildNodes());
				while (!list.isEmpty()) {
					XMLNodeModel element = list.removeFirst();
					final String name = nodeName(element, namespaceAware);
					if (name.equals(elementName)) {
						result &= applyMappingRecursively(graph, element, childElementMapping, namespaceAware, lazyLoader, reload);
						found = true;
						break;
					} else if (element != null) {
						// Nodes already expanded during this top-level mapping are skipped, which
						// keeps recursive schema types from looping.
						if (visitedNodes.contains(element)) {
							// endless cycle detected
							continue;
						} else {
							visitedNodes.add(element);
						}
					}
					// Descendants are loaded lazily, so the search may expand parts of the tree
					// that were not yet built.
					loadNodeIfNeeded(element, lazyLoader, reload);
					for (XMLNodeModel newElement: element.getChildNodes()) {
						list.push(newElement);
					}
				}
			}
			if (!found) {
				XmlNamedElement virtualNode = createVirtualNode(graph, nodeModel, childElementMapping, namespaceAware);
				// Defaults are added only when the parent's field map refers to the virtual node's
				// name and the parent has no child under that local name.
				if (virtualNode != null && hasFieldNamed(nodeModel, virtualNode) && nodeModel.getChildByName(virtualNode.getQName().getLocalPart()) == null) {
					applyVirtualDefaults(virtualNode);
				}
			}
		}
		return result;
	}

	private static String nodeName(XMLNodeModel element,
			boolean namespaceAware) {
		final String name;
		// Namespace-aware matching compares the node's full name, otherwise only its local name,
		// and mapping element names must use the same form.
		if (namespaceAware) {
			name = element.getName();
		} else {
			name = element.getLocalName();
		}
		return name;
	}

	private static boolean hasFieldNamed(XMLNodeModel parentNode, XmlNamedElement referencedNode) {
		String name = referencedNode.getName();
		if (name == null) {
			return false;
		}
		for (XmlFieldKey fieldModel: parentNode.getFieldMap().keySet()) {
			// Compares against the resolved field name, so a raw name such as "/abc/@a{1:1}"
			// matches a node named "/abc/@a".
			if (name.equals(fieldModel.getResolvedName())) {
				return true;
			}
		}
		return false;
	}

	private static void applyVirtualDefaults(XmlNamedElement element) {
		if (!(element instanceof XMLNodeModel)) {
			return;
		}
		XMLNodeModel node = (XMLNodeModel) element;
		final TextNodeStep value = node.addValueNode();
		// Each added structure node inherits the element's nillable flag, which for virtual nodes
		// is true.
		value.setNillable(element.isNillable());
		final TextNodeMapping subtree = node.addOutputNode();
		subtree.setNillable(element.isNillable());
		final TextStep subtreePlus = node.addFilterNode();
		subtreePlus.setNillable(element.isNillable());
		if (node.getParent() != null) {
			// The parent also gets a leaf field with the node's name so the element can be mapped
			// as a value from the parent.
			XmlTreeNode leaf = node.getParent().addField(node.getName(), null);
			leaf.setQName(node.getQName());
			leaf.setNillable(element.isNillable());
		}
		
	}
	
	
	private static XmlNamedElement createVirtualNode(ETLGraph graph, XMLNodeModel parentNode, XMLElementMappingDefinition definition, boolean namespaceAware) {
		// fail nice if there isn't any element specified
		String elementNameSource = definition.getElementNameSource();
		if (elementNameSource == null) {
			return null;
		}
		// Virtual nodes are nillable and fully loaded, so lazy loading never expands them and
		// pruneIgnoredNodes removes them on the next applyXmlMapping.
		final XMLNodeModel newNode = new XMLNodeModel(elementNameSource);
		newNode.setLevel(parentNode.getLevel() + 1);
		newNode.setNillable(true);
		newNode.setFullyLoaded(true);
		newNode.setQName(toQName(elementNameSource));
		parentNode.addChild(newNode);
		
		// The template result is ignored here; only the settings are copied onto the new node.
		applyElementMapping(graph, newNode, definition, namespaceAware);
		
		
		
		// currently-mapped fields
		Set<String> set = new HashSet<String>();
		for (XmlFieldKey fieldKey: newNode.getFieldMap().keySet()) {
			set.add(fieldKey.getResolvedName());
		}
		// '.' can be field as well as subtree descriptor, but descriptor is more important (especially when field is nill=true) 
		if (set.remove(".")) {
			// A "." among the mapped fields means the element's own text is mapped, so the value,
			// output and filter nodes are added.
			applyVirtualDefaults(newNode);
		}
		
		for (XMLMappingDefinition childDefinition: definition.getChildren()) {
			if (childDefinition instanceof XMLElementMappingDefinition) {
				XmlNamedElement childNode = createVirtualNode(graph, newNode, (XMLElementMappingDefinition) childDefinition, namespaceAware);
				// childNode is null when a child mapping has no element name, and such a child is
				// skipped.
				if (childNode != null && set.remove(childNode.getName())) {
					// A child gets defaults only when the new node's own field map names it, which
					// also removes that name from the set.
					if (newNode.getChildByName(childNode.getQName().getLocalPart()) == null 
							&& childNode instanceof XMLNodeModel) {
						applyVirtualDefaults(childNode);
					}
				}
			}
		}
		return newNode;
	}

	private static QName toQName(String name) {
		String qualified = name;
		// A leading "{}" marks an empty namespace and is dropped, so "{}item" becomes QName "item"
		// while "{urn:x}item" keeps its namespace through QName.valueOf.
		if (name.startsWith("{}")) {
			qualified = name.replaceFirst("\\{\\}", "");
		}
		return QName.valueOf(qualified);
	}
	
	/**
	 * Adds leaf fields for mapped names which are missing in the tree and enables the value, filter
	 * and output nodes referenced by the mapping, recursively.
	 */
	public static void pruneUnmappedFields(XMLNodeModel node) {
		Map<String, XmlFieldKey> map = new HashMap<String, XmlFieldKey>();
		for (XmlFieldKey fieldKey: node.getFieldMap().keySet()) {
			// Keyed by raw name, so entries whose raw name equals an existing leaf's name are
			// removed below.
			map.put(fieldKey.getRawName(), fieldKey);
		}

		for (XmlTreeNode leaf: node.getLeafModels()) {
			map.remove(leaf.getName());
		}
		
		// The names ".", "+" and "-" stand for the value, filter and output nodes and are enabled
		// as nillable instead of being added as fields.
		if (map.containsKey(".")) {
			node.addValueNode().setNillable(true);
			map.remove(".");
		}
		if (map.containsKey("+")) {
			node.addFilterNode().setNillable(true);
			map.remove("+");
		}
		if (map.containsKey("-")) {
			node.addOutputNode().setNillable(true);
			map.remove("-");
		}
		
		for (XmlFieldKey fieldKey: map.values()) {
			// unlocal/invalid fields
			XmlTreeNode leaf = node.addField(fieldKey.getResolvedName(), null);
			leaf.setQName(toQName(fieldKey.getResolvedName()));
			leaf.setNillable(true);
		}
		
		// Children are processed after this node, covering the whole subtree including virtual
		// nodes.
		for (XMLNodeModel child: node.getChildNodes()) {
			pruneUnmappedFields(child);
		}
	}
	
	private static String resolveFieldPath(String s, ETLGraph graph) {
		// The string is first passed through ExString with the graph, and the path rules below
		// apply to the value it returns.
		String value = new ExString(s, graph).getValue();
		int indexOfOpenBracket = value.indexOf("{");
		int indexOfCloseBracket = value.indexOf("}");
		// Only the first brace pair is stripped, and only when "{" comes before "}"; for example
		// "/abc/@a{1:1}" becomes "/abc/@a".
		if (-1 < indexOfOpenBracket && indexOfOpenBracket < indexOfCloseBracket) {
			return value.substring(0, indexOfOpenBracket) + value.substring(indexOfCloseBracket + 1);
		}
		int i = value.lastIndexOf("/") + 1;
		int indexOfColon = value.indexOf(":", i);
		// Otherwise a prefix in the last path step is removed: "/ns:a/p:name" becomes
		// "/ns:a/name", and "p:name" with no slash becomes "name".
		if (-1 < i && i < indexOfColon) {
			return value.substring(0, i) + value.substring(indexOfColon + 1);
		}
		return value;
	}
	
	
	
}
