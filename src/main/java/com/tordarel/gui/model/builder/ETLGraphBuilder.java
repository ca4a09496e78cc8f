package com.tordarel.gui.model.builder;

import com.tordarel.commons.Assert;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jms.JmsConnectionModel;
import com.tordarel.gui.model.AbstractLookupTable;
import com.tordarel.gui.model.ComponentLayouter;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.DBConnection;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementGroup;
import com.tordarel.gui.model.ExternalLookupTable;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphDictEntry;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.GraphParameter;
import com.tordarel.gui.model.GraphSequence;
import com.tordarel.gui.model.ICommonResource;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.model.MetaElement;
import com.tordarel.gui.model.MissingLookupTable;
import com.tordarel.gui.model.NoDescriptorFoundException;
import com.tordarel.gui.model.Note;
import com.tordarel.gui.model.Port;
import com.tordarel.gui.model.ResourceLoader;
import com.tordarel.gui.model.Sequence;
import com.tordarel.gui.model.primitive.ExInteger;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.plugin.connection.ConnectionPluginFacility;
import com.tordarel.gui.utils.ResourceUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IFile;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;
import org.aldetec.util.property.ComponentXMLAttributes;
import org.aldetec.util.string.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

public class ETLGraphBuilder {

	public final static String NODE_ELEMENT = "Node";
	public final static String EDGE_ELEMENT = "Edge";
	public final static String GRAPH_ELEMENT = "Graph";
	public final static String GLOBAL_ELEMENT = "Global";
	public final static String PHASE_ELEMENT = "Phase";
	public final static String METADATA_ELEMENT = "Metadata";
	public final static String METADATA_DIR_ELEMENT = "MetadataGroup";
	public final static String CONNECTION_ELEMENT = "Connection";
	public final static String GRAPH_PARAMETER_ELEMENT = "Property";
	public final static String GRAPH_SEQUENCE_ELEMENT = "Sequence";
	public final static String LOOKUP_TABLE_ELEMENT = "LookupTable";
	public final static String NOTE_ELEMENT = "Note";
	public final static String RECORD_ELEMENT = "Record";
	public final static String FIELD_ELEMENT = "Field";
	public final static String DICTIONARY_ELEMENT = "Dictionary";
	public final static String DICT_ENTRY_ELEMENT = "Entry";
	

	public final static String NUMBER_ATTR = "number";
	public final static String ID_ATTR = "id";
	public final static String NAME_ATTR = "name";
	public final static String VALUE_ATTR = "value";
	public final static String FILE_URL_ATTR = "fileURL";
	public final static String TYPE_ATTR = "type";
	public final static String FROM_NODE_ATTR = "fromNode";
	public final static String TO_NODE_ATTR = "toNode";
	public final static String START_ATTR = "start";
	public final static String STEP_ATTR = "step";
	public final static String CACHED_ATTR = "cached";
	public final static String SEQ_CONFIG_ATTR = "seqConfig";

	public static final TextResource ERROR_TITLE = GraphEditor.getResources().createText("InternalizeMetadataAction.ErrorTitle", "Loading error");
    public static final TextResource ERROR_MESSAGE = GraphEditor.getResources().createText("ETLGraphBuilder.MetadataErrorMessage", "External metadata could not be loaded:");

	
	/**
	 * Attributes excluded when converting lookup table attributes to properties and back.
	 */
	private static final String[] EXCLUDED_ATTRIBUTES = new String[] {
		"id"
	};
	
	private ETLGraph graph;
	private final Map<String, ETLComponent> componentsById = new HashMap<String, ETLComponent>();
	private final List<EdgeRecord> edges = new ArrayList<EdgeRecord>();
	private final List<Connector> phaseConnectors = new ArrayList<Connector>();
	
	boolean toInternalMetadata;
	boolean toInternalConnections;
	boolean toInternalParameters;
	boolean toInternalSequence;
	boolean toInternalLookup;

	/**
	 * Constructs ETLGraph from a grf file handle wrapeed by eclipse IFile
	 * instance.
	 * 
	 * @param graphFile
	 *            eclipse IFile instance of the .grf for conversion to a GUi
	 *            model
	 * @return A model of the .grf file suitable for representation in the GUI
	 * @throws ETLGraphFormatException
	 *             if the graph model can't be constructed from this .grf file
	 */
	public ETLGraph buildGraphModel(IFile graphFile) throws ETLGraphFormatException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc;
		try {
			// external entities are not resolved
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			doc = dbf.newDocumentBuilder().parse(graphFile.getContents());
		} catch (SAXParseException e) {
			throw new ETLGraphFormatException(
					new Exception(e.getMessage() + " The "
							+ (e.getSystemId() == null ? graphFile.getName()
									: e.getSystemId())
							+ " is not a xml file.", e));
		} catch (Exception e) {
			throw new ETLGraphFormatException(e);
		}

		return build(doc, new ETLGraph(null, new ResourceLoader(graphFile
				.getProject())));
	}

	/**
	 * Method for populating a given ETLGraph model from an XML tree -- typically from
	 * parsing a .grf document.
	 * <p/>
	 * Note that this method can change objects attached to the passed model. Best will
	 * be if a newly constructed and empty model is passed to this method.
	 * <p/>
	 * {@see #build(Document, ETLGraph, boolean)}
	 * @param document
	 *            the .grf document
	 * @param graph
	 *            the graph model to populate and return
	 * @return the populated graph model
	 * @throws ETLGraphFormatException
	 */
	public ETLGraph build(Document document, ETLGraph graph) throws ETLGraphFormatException {
		return build(document, graph, true);
	}

	/**
	 * Method for populating a given ETLGraph model from an XML tree -- typically from
	 * parsing a .grf document.
	 * 
	 * Note that this method can change objects attached to the passed model. Best will
	 * be if a newly constructed and empty model is passed to this method.
	 * 
	 * @param document
	 *            the .grf document
	 * @param graph
	 *            the graph model to populate and return
	 * @param showErrorDialog
	 *            If error dialogs with detailed error information should be show.
	 * @return the populated graph model
	 * @throws ETLGraphFormatException
	 */
	public ETLGraph build(Document document, ETLGraph graph, boolean showErrorDialog) throws ETLGraphFormatException {
		this.graph = graph;
		// Per-document state is cleared, so one builder instance can be reused. phaseConnectors is
		// cleared per phase during write instead.
		componentsById.clear();
		edges.clear();

		readGraphElement(this.graph, (Element) document.getElementsByTagName(GRAPH_ELEMENT).item(0), showErrorDialog);

		//ensure that the model is laid out
		layoutIfNeeded();
		return this.graph;
	}

	/**
	 * Populate graph model from xml.
	 * 
	 * @param guiGraph
	 *            graph model to populate
	 * @param graphElement
	 *            xml Graph element
	 * @param showErrorDialog
	 *            If error dialogs with detailed error information should be show.
	 * @throws ETLGraphFormatException
	 */
	private void readGraphElement(ETLGraph guiGraph, Element graphElement, boolean showErrorDialog) throws ETLGraphFormatException {
		// A document without a Graph element leaves the model unchanged; build still runs the
		// layout step afterwards.
		if (graphElement == null) {
			return;
		}
		GraphBuilder.readGraph(guiGraph, graphElement);

		//global
		Element global = (Element) graphElement.getElementsByTagName(GLOBAL_ELEMENT).item(0);
		NodeList params = global.getElementsByTagName(GRAPH_PARAMETER_ELEMENT);
		for (int i = 0; i < params.getLength(); i++) {
			readGraphParameter((Element) params.item(i), showErrorDialog);
		}

		NodeList metadata = global.getElementsByTagName(METADATA_ELEMENT);
		for (int i = 0; i < metadata.getLength(); i++) {
			// getElementsByTagName searches all descendants, so Metadata inside a MetadataGroup
			// would be read twice. Only direct children of Global are read here; nested ones are
			// read by readMetadataGroups.
			if (global.equals(metadata.item(i).getParentNode())) {//check if the metadata element is a child of the global element
				readMetadata((Element) metadata.item(i), null);
			}
		}

		NodeList metadataDirs = global.getElementsByTagName(METADATA_DIR_ELEMENT);
		for (int i = 0; i < metadataDirs.getLength(); i++) {
			// The same rule applies to groups: only top-level groups start a walk, and nested
			// groups are reached through the queue.
			if (global.equals(metadataDirs.item(i).getParentNode())) {//check if the metadata element is a child of the global element
				readMetadataGroups((Element) metadataDirs.item(i));
			}
		}

		NodeList conns = global.getElementsByTagName(CONNECTION_ELEMENT);
		for (int i = 0; i < conns.getLength(); i++) {
			readConnection((Element) conns.item(i));
		}

		NodeList seqs = global.getElementsByTagName(GRAPH_SEQUENCE_ELEMENT);
		for (int i = 0; i < seqs.getLength(); i++) {
			readSequence((Element) seqs.item(i));
		}

		NodeList lookups = global.getElementsByTagName(LOOKUP_TABLE_ELEMENT);
		for (int i = 0; i < lookups.getLength(); i++) {
			readLookupTable((Element) lookups.item(i));
		}

		NodeList notes = global.getElementsByTagName(NOTE_ELEMENT);
		for (int i = 0; i < notes.getLength(); i++) {
			readNote((Element) notes.item(i));
		}
		
		NodeList dictionaryElements = global.getElementsByTagName(DICTIONARY_ELEMENT);
		for (int i = 0; i < dictionaryElements.getLength(); i++) {
			readDictionaryElement((Element)dictionaryElements.item(i));
		}

		//phases
		NodeList phases = graphElement.getElementsByTagName(PHASE_ELEMENT);
		for (int i = 0; i < phases.getLength(); i++) {
			Element phase = (Element) phases.item(i);
			// The phase number is built from the raw attribute text.
			ExInteger phaseNumber = new ExInteger(phase.getAttribute(NUMBER_ATTR));
			NodeList nodes = phase.getElementsByTagName(NODE_ELEMENT);
			for (int j = 0; j < nodes.getLength(); j++) {
				readComponent(phaseNumber, (Element) nodes.item(j));
			}

			NodeList edgeNodes = phase.getElementsByTagName(EDGE_ELEMENT);
			for (int j = 0; j < edgeNodes.getLength(); j++) {
				readEdge((Element) edgeNodes.item(j));
			}

			// Ports are attached after every phase, not once at the end. Edges from earlier phases
			// are attached again on each pass, and a later phase can still complete an edge whose
			// component appeared earlier, since componentsById keeps every component read so far.
			attachEdgePorts();/*ports of the edges read so far are attached
			after processing each phase*/
		}

		validateEdges();
	}

	private void readDictionaryElement(Element item) throws ETLGraphFormatException {
		DictionarySerializer.loadDictEntries(graph, item);
	}

	/**
	 * Read metadata directories from xml to model.
	 * 
	 * @param dirElement
	 */
	private void readMetadataGroups(Element dirElement) throws ETLGraphFormatException {
		// The two queues advance in lockstep. Each NodeList in elementsToProcess belongs to the
		// group at the same position in parentQueue, so both must always be added together. The
		// walk is breadth-first.
		ArrayDeque<ElementGroup> parentQueue = new ArrayDeque<ElementGroup>();
		parentQueue.add(createMetadataGroup(dirElement, null));
		ArrayDeque<NodeList> elementsToProcess = new ArrayDeque<NodeList>();
		elementsToProcess.add(dirElement.getChildNodes());
		while (!elementsToProcess.isEmpty()) {
			NodeList childNodes = elementsToProcess.remove();
			ElementGroup parent = parentQueue.remove();
			for (int i = 0; i < childNodes.getLength(); i++) {
				if (childNodes.item(i) instanceof Element) {
					Element element = (Element) childNodes.item(i);
					if (METADATA_ELEMENT.equals(element.getTagName())) {
						readMetadata(element, parent);
					} else if (METADATA_DIR_ELEMENT.equals(element.getTagName())) {
						elementsToProcess.add(element.getChildNodes());
						parentQueue.add(createMetadataGroup(element, parent));
					}
				}
			}
		}
	}

	/**
	 * Read metadata group from xml.
	 * 
	 * @param dirElement
	 * @param parent
	 * @return
	 */
	private ElementGroup createMetadataGroup(Element dirElement, ElementGroup parent) {
		String id = dirElement.getAttribute(ID_ATTR);
		String name = dirElement.getAttribute(NAME_ATTR);
		ElementGroup dir = new ElementGroup(id);
		dir.setName(name);
		dir.setParent(parent);
		dir.attachToParent();
		graph.addMetadataGroup(dir);
		return dir;
	}

	/**
	 * Read metadata from xml to model.
	 * 
	 * @param metadataElement
	 * @param parent
	 * @return
	 * @throws ETLGraphFormatException
	 */
	private GraphMetadata readMetadata(Element metadataElement, ElementGroup parent) throws ETLGraphFormatException {
		String id = metadataElement.getAttribute(ID_ATTR);
		String fileURL = metadataElement.getAttribute(FILE_URL_ATTR);
		GraphMetadata metadata = null;
		// A non-empty fileURL marks external metadata, which is created from the file and not from
		// child elements.
		if (!com.tordarel.commons.utils.StringUtils.isEmpty(fileURL)) {//external metadata
			metadata = graph.createMetadata(id, fileURL, parent);
		} else {//internal metadata
			metadata = new GraphMetadata(id);
			MetadataBuilder.readMetadata(metadata, metadataElement);
			metadata.setParent(parent);
			metadata.attachToParent();
			graph.addMetadata(metadata);
		}

		return metadata;
	}

	/**
	 * Creates FieldMetadata model objects from the Field elements of the given DOM
	 * element and adds them to the child fields of the record.
	 * @param recordElement
	 * @param record
	 */
	public static void buildFieldMetadata(Element recordElement, FieldMetadata record) {
		NodeList nl = recordElement.getElementsByTagName(FIELD_ELEMENT);
		int length = nl.getLength();
		for (int i = 0; i < length; i++) {
			FieldMetadata fieldModel = new FieldMetadata(record.getParentMetadata(), record);
			Element fieldElement = (Element) nl.item(i);
			ComponentXMLAttributes xattribs = new ComponentXMLAttributes(fieldElement);
			Properties fieldAttrs = xattribs.attributes2Properties(null);
			fieldModel.setPropertiesFromProperties(fieldAttrs);
			record.getChildFields().add(fieldModel);
		}
	}

	/**
	 * Read connection from xml to model.
	 * 
	 * @param connElement
	 * @throws ETLGraphFormatException
	 */
	private void readConnection(Element connElement) throws ETLGraphFormatException {
		String id = connElement.getAttribute(ID_ATTR);
		String type = connElement.getAttribute(TYPE_ATTR);
		String fileURL = connElement.getAttribute("dbConfig");
		// Only JDBC connections are built here; every other type is handed to the connection
		// plugins. A connection without a type attribute has an empty type and also goes to the
		// plugins.
		if (type.equals("JDBC")) {
			if (!com.tordarel.commons.utils.StringUtils.isEmpty(fileURL)) {//external datasource
				graph.createDBConnection(id, fileURL);
			} else {//internal datasource
				graph.createDBConnection(id, ConnectionBuilder.readConnection(graph, connElement));
			}
		} else {
			graph.addConnection(ConnectionPluginFacility.createConnection(type, connElement, graph));
		}
	}

	/**
	 * Read parameter from xml to model.
	 * 
	 * @param paramElement
	 */
	private void readGraphParameter(Element paramElement, boolean showErrorDialog) throws ETLGraphFormatException {
		String name = paramElement.getAttribute(NAME_ATTR);
		String value = paramElement.getAttribute(VALUE_ATTR);
		String fileURL = paramElement.getAttribute(FILE_URL_ATTR);
		if (!com.tordarel.commons.utils.StringUtils.isEmpty(fileURL)) {//external parameters
			graph.createGraphParameters(fileURL, showErrorDialog);
		} else {//internal parameter
			GraphParameter gp = graph.createGraphParameter(name, value);
			String lockedStr = paramElement.getAttribute(GraphParameter.LOCK_PROPERTY);
			String lockMessage = paramElement.getAttribute(GraphParameter.LOCK_MESSAGE_PROPERTY);
			// A missing attribute is an empty string, and parseBoolean gives false for it, so only
			// "true" (any case) locks the parameter.
			boolean locked = lockedStr != null ? Boolean.parseBoolean(lockedStr) : false;
			if (locked) {
				gp.lock(lockMessage);
			}
		}
	}

	private void readSequence(Element seqElement) throws ETLGraphFormatException {
		String id = seqElement.getAttribute(ID_ATTR);
		String type = seqElement.getAttribute(TYPE_ATTR);
		String fileURL = seqElement.getAttribute(SEQ_CONFIG_ATTR);
		if (!com.tordarel.commons.utils.StringUtils.isEmpty(fileURL)) {//external sequence
			graph.createSequence(id, fileURL, type);
		} else {//internal sequence
			SequenceBuilder.readSequence(graph.createSequence(id, type), seqElement);
		}
	}

	/**
	 * Read looktable from xml to model.
	 * 
	 * @param lookupElement
	 */
	private void readLookupTable(Element lookupElement) throws ETLGraphFormatException {
		String id = lookupElement.getAttribute(ID_ATTR);
		graph.createLookupTable(id, readProperties(graph, lookupElement));
	}
	
	/**
	 * Read note from xml to model.
	 * 
	 * @param noteElement
	 */
	private void readNote(Element noteElement) throws ETLGraphFormatException {
		String id = noteElement.getAttribute(ID_ATTR);
		Note note = graph.createNote(id);
		NoteBuilder.readNote(note, noteElement);
	}

	/**
	 * This method reads one component from XML node and adds it to the graph.
	 * 
	 * <p>Connections are processed in other method, only 
	 * XML subtree related to this component is processed.</p>
	 * 
	 * @param phaseNum
	 * @param nodeElement
	 * @throws ETLGraphFormatException
	 */
	private void readComponent(ExInteger phaseNum, Element nodeElement) throws ETLGraphFormatException {
		String id = nodeElement.getAttribute(ID_ATTR);
		String type = nodeElement.getAttribute(TYPE_ATTR);

		ETLComponent comp;
		try {
			comp = graph.createComponent(id, type, false);
		} catch (NoDescriptorFoundException e) {
			// A type without a descriptor still loads as an unknown component, so one unknown type
			// does not stop the whole graph from loading.
			comp = graph.createUnknownComponent(id, type, false);
		}

		// The component is registered by id before its XML is read, so edges later in this or
		// later phases can find it. A duplicate id replaces the earlier entry.
		componentsById.put(id, comp);
		comp.setPhase(phaseNum);
		ComponentXmlSerializer.readComponentGui(comp, nodeElement);
		
		graph.addComponent(comp);
	}

	/**
	 * This method parses Edge element. It can parse only both sides connected edge.
	 * 
	 * <p>A structure <b>Connector</b> is added to <b>graph</b>. The structure
	 * has not got any links to components or ports. </p>
	 * 
	 * <p>The fromNode and toNode parts are stored to <b>edges</b> list
	 * for further processing.</p>
	 * 
	 * @param edgeElement
	 */
	private void readEdge(Element edgeElement) {
		String id = edgeElement.getAttribute(ID_ATTR);
		// Both endpoint attributes must have the form "component:port". Any other count of parts,
		// including a missing attribute, drops the edge silently before a Connector is created, so
		// it is never validated.
		String[] fromNode = edgeElement.getAttribute(FROM_NODE_ATTR).split(":");
		String[] toNode = edgeElement.getAttribute(TO_NODE_ATTR).split(":");
		if (fromNode.length != 2)
			return;		
		if (toNode.length != 2)
			return;
		Connector conn = graph.createConnector(id);
		ConnectorBuilder.readConnector(graph, conn, edgeElement);
		
		// Remember rest of edge  attributes
		edges.add(new EdgeRecord(fromNode, toNode, conn));
	}

	/**
	 * Throws exception in case of detecting an invalid edge. The exception
	 * is thrown only for structural GPDL errors - edge without both components
	 * and ports. The metadata and other aspects of the edge is not checked in
	 * this method.
	 *  
	 */
	private void validateEdges() throws ETLGraphFormatException {
		for (EdgeRecord edge : edges) {
			Connector connector = edge.connector;
			if (connector.getSource() == null) {
				String componentID = edge.fromNodeParts[0];
				String port = edge.fromNodeParts[1];
				ETLComponent component = graph.getComponent(componentID);
				if (component == null) {
					throw new ETLGraphFormatException("Source component id:"
							+ componentID + " not found for edge id:"
							+ connector.getId());
				}
				throw new ETLGraphFormatException("Source component id:"
						+ componentID + " port:" + port
						+ " not found for edge id:" + connector.getId());
			}
			if (connector.getTarget() == null) {
				String componentID = edge.toNodeParts[0];
				String port = edge.toNodeParts[1];
				ETLComponent component = graph.getComponent(componentID);
				if (component == null) {
					throw new ETLGraphFormatException("Target component id:"
							+ componentID + " not found for edge id:"
							+ connector.getId());
				}
				throw new ETLGraphFormatException("Target component id:"
						+ componentID + " port:" + port
						+ " not found for edge id:" + connector.getId());
			}
		}
	}

	/**
	 * If the component (or ports) specified in edges exists, then corresponding 
	 * source and target ports are set.
	 * 
	 * @throws ETLGraphFormatException
	 */
	private void attachEdgePorts() throws ETLGraphFormatException {
		
		EdgeRecord[] edgesArr = edges.toArray(new EdgeRecord[0]);
		// Sorting by component id and then port makes sources attach in a fixed order. Numeric
		// ports compare as numbers when both are integers, so "2" sorts before "10"; otherwise
		// they compare as strings.
		Arrays.sort(edgesArr, FROM_NODE_COMPARATOR);
		for (int i = 0; i < edgesArr.length; i++) {
			EdgeRecord rec = edgesArr[i];
			ETLComponent fromComp = componentsById.get(rec.fromNodeParts[0]);
			if (fromComp != null) {
				Port fromPort = fromComp.getOutputPort(rec.fromNodeParts[1]);
				if (fromPort != null) {
					rec.connector.attachSource(fromPort);
				}
			}
		}

		Arrays.sort(edgesArr, TO_NODE_COMPARATOR);
		for (int i = 0; i < edgesArr.length; i++) {
			EdgeRecord rec = edgesArr[i];
			// A target is attached only to connectors that already have a source. An edge with no
			// source keeps a null target, and validateEdges then reports the source, because it
			// checks the source first.
			if (rec.connector.getSource() == null) {
				continue;
			}
			ETLComponent toComp = componentsById.get(rec.toNodeParts[0]);
			if (toComp != null) {
				Port toPort = toComp.getInputPort(rec.toNodeParts[1]);
				if (toPort != null) {
					rec.connector.attachTarget(toPort);
				}
			}
		}
	}

	private void layoutIfNeeded() {
		// Layout runs only when every component has -1 for both x and y. Any real coordinate keeps
		// the stored positions. A -1 in one axis is still reset to 0.
		boolean needsToLayout = true;
		for (Iterator<ETLComponent> it = graph.getComponents().iterator(); it.hasNext();) {
			ETLComponent c = it.next();
			Point p = c.getLocation();
			if (p.x == -1) {
				p.x = 0;
			} else {
				needsToLayout = false;
			}
			if (p.y == -1) {
				p.y = 0;
			} else {
				needsToLayout = false;
			}
		}
		if (needsToLayout) {
			ComponentLayouter layoutAlgorithm = new ComponentLayouter(graph);
			layoutAlgorithm.layout();
		}
	}

	/**
	 * Writes the given GUI graph model, including components, connections
	 * and edges, into the grf xml document.
	 * 
	 * @param guiGraph
	 *            GUI graph model
	 * @param doc
	 *            grf file document
	 */
	public void write(ETLGraph guiGraph, Document doc) {
		Element grfElement = getOrCreateElement(doc, GRAPH_ELEMENT);
		this.graph = guiGraph;
		writeGraphElement(grfElement);
	}
	

	/**
	 * Writes one graph into the graph model element
	 * 
	 * If the Global or Phase element is not found then it will be created.
	 * 
	 * @param graphElement
	 */
	private void writeGraphElement(Element graphElement) {
		GraphBuilder.writeGraph(graph, graphElement);
		//write Global
		Element global = getOrCreateElement(graphElement, GLOBAL_ELEMENT);
		
		// Maps each external resource already written inline to the id used for it. Metadata and
		// connections fill it before lookup tables read it, so the write order below matters.
		Map<ICommonResource, String> extIntBinding = new HashMap<ICommonResource, String>();
		//write directories and metadata
		ArrayDeque<MetaElement> elementQueue = new ArrayDeque<MetaElement>();
		elementQueue.addAll(graph.getRootMetaElements());
		Map<String, Element> idsToElements = new HashMap<String, Element>();
		while (!elementQueue.isEmpty()) {
			MetaElement meta = elementQueue.remove();
			// Groups are taken from the queue before their children, because getChildren are
			// queued when the group is handled. That puts a parent's element in idsToElements
			// before any child needs it. Elements without a known parent fall back to Global.
			Element element = (meta.getParent() != null) ? idsToElements.get(meta.getParent().getId()) : null;
			if (element == null) {
				element = global;
			}
			if (meta instanceof GraphMetadata) {
				element = getOrCreateElement(element, METADATA_ELEMENT, meta.getId());
				// When internalizing, the external file is parsed into a new model with the same
				// id. Its resource is recorded in extIntBinding, so lookup tables that point at
				// the same file reuse this id and the file is not embedded twice. On a load error
				// the external reference is written as it was.
				if (toInternalMetadata && ((GraphMetadata) meta).isExternal()) {//insert internal metadata
					GraphMetadata meta2 = new GraphMetadata(meta.getId());
				    try {
				    	ICommonResource resource = ((GraphMetadata)meta).getExternalFile();
                        InputStream in = resource.getInputStream();
                        MetadataBuilder.readMetadataFromStream(meta2, in);
                        extIntBinding.put(resource, meta2.getId());
                        writeMetadata(meta2, element);
                    } catch (Exception e) {
                        MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), ERROR_TITLE.toString(), ERROR_MESSAGE.toString() + e.getMessage());
                        e.printStackTrace();
                        MetadataBuilder.writeMetadata((GraphMetadata) meta, element, false);
                    }
				} else {
					writeMetadata(((GraphMetadata) meta), element);
				}
			} else {
				elementQueue.addAll(((ElementGroup) meta).getChildren());
				element = getOrCreateElement(element, METADATA_DIR_ELEMENT, meta.getId());
				element.setAttribute(NAME_ATTR, ((ElementGroup) meta).getName());
				idsToElements.put(meta.getId(), element);
			}
		}

		//write connections
		for (Iterator<Connection> it = graph.getConnections().iterator(); it.hasNext();) {
			Connection conn = it.next();
			Element connElement = getOrCreateElement(global, CONNECTION_ELEMENT, conn.getId());
			writeConnection(conn, connElement, extIntBinding);
		}

		//write parameters
		List<GraphParameter> graphParameters = toInternalParameters ? graph.getGraphParameters() : graph.getGraphParametersToWrite();
		for (Iterator<GraphParameter> it = graphParameters.iterator(); it.hasNext();) {
			GraphParameter param = it.next();
			Element paramElement = getOrCreateElement(global, GRAPH_PARAMETER_ELEMENT, param.getId());
			writeGraphParameter(param, paramElement);
		}

		for (Iterator<Sequence> it = graph.getSequences().iterator(); it.hasNext();) {
			GraphSequence seq = (GraphSequence) it.next();
			Element seqElement = getOrCreateElement(global, GRAPH_SEQUENCE_ELEMENT, seq.getId());
			writeSequence(seq, seqElement);
		}

		for (Iterator<LookupTable> it = graph.getLookupTables().iterator(); it.hasNext();) {
			LookupTable lookup = it.next();
			Element lookupElement = getOrCreateElement(global, LOOKUP_TABLE_ELEMENT, lookup.getId());
			writeLookupTableElement(lookup, lookupElement, extIntBinding, global);
		}

		for (Iterator<Note> it = graph.getNotes().iterator(); it.hasNext();) {
			Note note = it.next();
			Element noteElement = getOrCreateElement(global, NOTE_ELEMENT, note.getId());
			writeNote(note, noteElement);
		}
		
		// write dictionary
		Element dictElement = getOrCreateElement(global, DICTIONARY_ELEMENT);
		for (Iterator<GraphDictEntry> it = graph.getDictionary().iterator(); it.hasNext();) {
			GraphDictEntry temp = it.next();
			Element dictEntryElement = getOrCreateElement(dictElement, DICT_ENTRY_ELEMENT, temp.getId());
			DictionarySerializer.saveDictEntry(temp, dictEntryElement);
		}

		
		//write phases
		ETLComponent[] phaseList = new ArrayList<ETLComponent>(
				graph.getComponents()).toArray(new ETLComponent[0]);
		// The comparator's equals is identity, so no two comparator instances are equal.
		Arrays.sort(phaseList, new Comparator<Object>() {
			public int compare(Object o1, Object o2) {
				ETLComponent c1 = (ETLComponent) o1;
				ETLComponent c2 = (ETLComponent) o2;
				int ret = c1.getPhase().compareTo(c2.getPhase());
				if (ret == 0) {
					ret = c1.getId().compareTo(c2.getId());
				}
				return ret;
			}
			@Override
			public boolean equals(Object obj) {
			    return obj == this;
			}
		});
		int idx = 0;
		int phaseIdx = 0;
		while (idx < phaseList.length) {
			ETLComponent c = phaseList[idx];
			ExInteger phaseNo = c.getPhase();
			// Phase elements are matched by position, not by number: the n-th distinct phase in
			// sorted order reuses the n-th existing Phase element in the whole document, and its
			// number attribute is overwritten.
			Element phaseElement = findOrCreateElement(graphElement, PHASE_ELEMENT, phaseIdx++);
			phaseElement.setAttribute(NUMBER_ATTR, phaseNo.toString());
			// edges and phaseConnectors are reset per phase, so each Phase element gets Edge
			// elements only for output connectors of its own components.
			edges.clear();
			phaseConnectors.clear();
			// Components are sorted by phase and then id, so each do-while pass takes one run of
			// equal phase numbers and writes them under one Phase element.
			do {
				Element componentElement = getOrCreateElement(phaseElement, NODE_ELEMENT, c.getId());  
				writeComponent(c, componentElement);
				idx++;
			} while (idx < phaseList.length && (c = phaseList[idx]).getPhase().equals(phaseNo));
			// An edge is written in the phase of its source component, because only output
			// connectors are collected in writeComponent.
			for (Connector conn : phaseConnectors) {
				Element edgeElement = getOrCreateElement(phaseElement, EDGE_ELEMENT, conn.getId());
				writeEdge(conn, edgeElement);
			}
		}
	}

	/**
	 * Write loaded metadata.
	 * 
	 * @param metadata
	 * @param metadataElement
	 */
	private void writeMetadata(GraphMetadata metadata, Element metadataElement) {
		MetadataBuilder.writeMetadata(metadata, metadataElement, toInternalMetadata);
	}

	public void setToInternalMetadata(boolean toInternalMetadata) {
		this.toInternalMetadata = toInternalMetadata;
	}

	/**
	 * write connections.
	 * 
	 * @param connection
	 * @param connElement
	 */
	private void writeConnection(Connection connection, Element connElement, Map<ICommonResource, String> extIntBinding) {
		connElement.setAttribute(ID_ATTR, connection.getId());
		if (connection instanceof DBConnection) {
			DBConnection dbConnection = (DBConnection) connection;
			// An external connection keeps only its config reference and type, unless
			// internalization is on. In that case the full definition is written inline, and its
			// data path is bound to its id.
			if (dbConnection.isExternal() && !toInternalConnections) {
				connElement.setAttribute("dbConfig", dbConnection.getDBConfig().toString());
				connElement.setAttribute(TYPE_ATTR, ((ExString) connection.getPropertyValue(DBConnection.TYPE_PROPERTY)).toString());
			} else {//insert internal connection
				ConnectionBuilder.writeConnection(connection, connElement);
				if(dbConnection.isExternal() && extIntBinding!=null){
					extIntBinding.put(dbConnection.getExternalDataPath(), dbConnection.getId());
				}
				connElement.setAttribute(TYPE_ATTR, connection.getType());
			}
		} else if (connection instanceof JmsConnectionModel) {
			// JMS connections follow the same rule; the type is still read through the DB type
			// property key.
			if(((JmsConnectionModel) connection).isExternal() && !toInternalConnections) {
				connElement.setAttribute(JmsConnectionModel.FILE_URL_PROPERTY, ((JmsConnectionModel)connection).getDBConfig().toString());
				connElement.setAttribute(TYPE_ATTR, ((ExString) connection.getPropertyValue(DBConnection.TYPE_PROPERTY)).toString());
			} else {
				ConnectionPluginFacility.writeConnection(connection, connElement);
			}
		} else {//for non-db datasources
			ConnectionPluginFacility.writeConnection(connection, connElement);
		}
	}

	public void setToInternalConnections(boolean toInternalConnections) {
		this.toInternalConnections = toInternalConnections;
	}

	/**
	 * writes graph paramter.
	 * 
	 * @param param
	 * @param paramElement
	 */
	private void writeGraphParameter(GraphParameter param, Element paramElement) {
		// An external parameter file is written as one element with only fileURL; name and value
		// are omitted.
		if (param.isExternal() && !toInternalParameters) {
			paramElement.setAttribute(FILE_URL_ATTR, param.getFile().toString());
		} else {//inline parameter
			paramElement.setAttribute(NAME_ATTR, param.getName().toString());
			paramElement.setAttribute(VALUE_ATTR, param.getValue().toString());
			if (param.isLocked()) {
				paramElement.setAttribute(GraphParameter.LOCK_PROPERTY, Boolean.TRUE.toString());
				paramElement.setAttribute(GraphParameter.LOCK_MESSAGE_PROPERTY, param.getLockMessage());
			}
		}
	}

	public void setToInternalParameters(boolean toInternalParameters) {
		this.toInternalParameters = toInternalParameters;
	}
	
	private void writeSequence(GraphSequence seq, Element paramElement) {
		paramElement.setAttribute(ID_ATTR, seq.getId());
		// If loading the internal instance fails, the error is shown and the external sequence is
		// written as it was.
		if (seq.isExternal() && toInternalSequence) {//insert internal sequence
			try {
				seq = seq.getInternalInstance();
			} catch (Exception e) {
				MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), ERROR_TITLE.toString(), ERROR_MESSAGE.toString() + e.getMessage());
				GuiPlugin.log(e);
			}
		}
		SequenceBuilder.writeSequence(seq, paramElement);
	}
	
	public void writeLookupTable(LookupTable lookup, Element lookupElement) {
		writeLookupTableElement(lookup, lookupElement, null, null);
	}
	
	/**
	 * transforms lookup attributes to properties.
	 * 
	 * @param graph
	 * @param lookupElement
	 * @return
	 */
	public static Properties readProperties(ETLGraph graph, Element lookupElement) {
		ComponentXMLAttributes attrs = new ComponentXMLAttributes(lookupElement);
        return attrs.attributes2Properties(EXCLUDED_ATTRIBUTES);
	}

	/**
	 * Writes shared lookup table definition to xml element
	 * 
	 * @param table
	 * @param lookupElement
	 */
	private void writeLookupTableElement(LookupTable table, Element lookupElement, Map<ICommonResource, String> extIntBinding, Element globalElement) { 
		lookupElement.setAttribute(ID_ATTR, table.getId());
		
		// Internalization changes only table1. The attributes written at the end come from
		// table1.
		LookupTable table1 = table;
		if(table instanceof ExternalLookupTable){        		
    		
    		if(toInternalLookup && table1 instanceof ExternalLookupTable) {
    			//insert internalized lookup
    			LookupTable internalizedTable = ((ExternalLookupTable)table1).getInternalizedTable();
    			
    			boolean missingTable = false;
    			//if this lookup was missing, we keep it external and report this as an error
    			if(internalizedTable instanceof MissingLookupTable){
    				missingTable = true;
    				MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), ERROR_TITLE.toString(), "External lookup table could not be loaded: " + table1.getId());
    			}else{
    				table1 = internalizedTable;
    			}
    			
    			// extIntBinding and globalElement are null when called through writeLookupTable,
    			// so there is nothing to embed into and metadata is not internalized there.
    			if(toInternalMetadata && extIntBinding != null && globalElement != null && !missingTable) {
    				//lookup metadata has to be internalized, add it to global and bind it to the lookup table
    				ExString propertyValue = (ExString) table1.getPropertyValue(AbstractLookupTable.METADATA_PROPERTY);
    				try {
    					if(propertyValue == null) {
    						throw new Exception(" file is not specified for " + table1.getId());
    					}
    					// This model is built only to resolve the file path used as the
    					// extIntBinding key. A new id is drawn only if the file was not bound yet.
    					GraphMetadata metadata = new GraphMetadata(graph.getUniqueId("Metadata0"), propertyValue);
    					metadata.setGraph(graph);
    					String s = extIntBinding.get(metadata.getExternalFile());
    					//metadata file not yet internalized, load it and add it to global
    					if(s == null){
    						//load metadata file
    						GraphMetadata metadata1 = new GraphMetadata(graph.getUniqueId("Metadata0"));
    						MetadataBuilder.readMetadataFromStream(metadata1, ResourceUtil.getResource(graph, propertyValue.getValue()).getInputStream() );
    						s = metadata1.getId();
    						writeMetadata(metadata1, getOrCreateElement(globalElement, METADATA_ELEMENT, s));
    					}
    					table1.setPropertyValue(AbstractLookupTable.METADATA_PROPERTY, new ExString(s, table1));
    				}catch(Exception e){
                        MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), ERROR_TITLE.toString(), ERROR_MESSAGE.toString() + e.getMessage());
                        GuiPlugin.log(e);
    				}
    			}
    			
    			ExString connectionId = table1.getConnectionId();
    			//insert internalized DB Connection if required
    			if(toInternalConnections && connectionId != null && extIntBinding != null && globalElement != null && !missingTable){
    				try {
    					DBConnection connection = new DBConnection(graph.getUniqueId("Connection0"), connectionId);
    					connection.setGraph(graph);
    					String s = extIntBinding.get(connection.getExternalDataPath());
    					//add resource 
    					if(s == null){
    						DBConnection internalInstance = (DBConnection) connection.getInternalInstance();
    						s = internalInstance.getId();
    						writeConnection(internalInstance, getOrCreateElement(globalElement, CONNECTION_ELEMENT, s), extIntBinding);
    					}
    					table1.setExternalConnectionProperty(new ExString(s, table1));
    				}catch(Exception e){         
                        MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), ERROR_TITLE.toString(), "External DB connection could not be loaded:" + e.getMessage());
                        GuiPlugin.log(e); 
    				}
    			}//end of inline DBConnection
    		}//end of internalization
    	}
    	PropertyXmlHelper.writeAttributes(  
    			PropertyXmlHelper.collectNonCdataProperties(table1, EXCLUDED_ATTRIBUTES), lookupElement);
    	PropertyXmlHelper.writeCdataProperties(
    			PropertyXmlHelper.collectCdataProperties(table1, EXCLUDED_ATTRIBUTES),	lookupElement);
	}

	/**
	 * Converts a note model to xml.
	 * 
	 * @param note
	 * @param noteElement
	 */
	private void writeNote(Note note, Element noteElement) {
		noteElement.setAttribute(ID_ATTR, note.getId());
		NoteBuilder.writeNote(note, noteElement);
	}
	
	/**
	 * This method fills one Node element by data from component.
	 * 
	 * @param component
	 * @param componentElement
	 */
	public void writeComponent(ETLComponent component, Element componentElement) {
		componentElement.setAttribute(ID_ATTR, component.getId());
		ComponentXmlSerializer.writeComponentGui(component, componentElement);
		
		for (Iterator<Connector> it = component.outputConnectors(); it.hasNext();) {
			Connector conn = it.next();
			phaseConnectors.add(conn);
		}		
	}

	/**
	 * Fills one Edge element by data from the connector.
	 * 
	 * @param conn
	 * @param edgeElement
	 */
	private void writeEdge(Connector conn, Element edgeElement) {
		edgeElement.setAttribute(ID_ATTR, conn.getId());
		Port oport = conn.getOutputPort();
		// Assumes both ports are set; the format matches what readEdge splits on ":".
		edgeElement.setAttribute(FROM_NODE_ATTR, oport.getComponent().getId() + ":" + oport.getName());
		Port iport = conn.getInputPort();
		edgeElement.setAttribute(TO_NODE_ATTR, iport.getComponent().getId() + ":" + iport.getName());
		ConnectorBuilder.writeConnector(conn, edgeElement);
	}

	public static Element getOrCreateElement(Node parent, String elementName) {
		return findOrCreateElement(parent, elementName, 0);
	}

	private static Element findOrCreateElement(Node parent, String elementName, int idx) {
		NodeList nlist = null;
		if (parent instanceof Document) {
			nlist = ((Document) parent).getElementsByTagName(elementName);
		} else if (parent instanceof Element) {
			nlist = ((Element) parent).getElementsByTagName(elementName);
		} else {
			Assert.fail();
		}
		// An idx past the existing matches appends a new element. Only one is created, so a larger
		// idx still yields just one new element.
		if (idx >= nlist.getLength()) {
			Document doc = parent.getOwnerDocument();
			// A Document has no owner document, so the parent itself is used as the factory.
			if (doc == null) {
				doc = (Document) parent;
			}
			Element ret = doc.createElement(elementName);
			parent.appendChild(ret);
			return ret;
		}
		return (Element) nlist.item(idx);
	}

	public static Element getOrCreateElement(Node parent, String elementName, String id) {
		Document doc = parent.getOwnerDocument();
		// Lookup is by ID attribute across the whole document, not only under parent, so an
		// element with a matching id anywhere is reused even if its tag differs. getElementById
		// only finds attributes declared or marked as ID type; for a plain newDocument() with no
		// DTD it returns null, and a new element is appended on every call.
		Element ret = doc.getElementById(id);
		if (ret == null) {
			ret = doc.createElement(elementName);
			ret.setAttribute(ID_ATTR, id);
			parent.appendChild(ret);
		}
		return ret;
	}
	
	/**
	 * Keeps the split "component:port" endpoints next to the connector until ports can be
	 * resolved. Each array always has exactly two parts.
	 */
	private static class EdgeRecord {
		final String[] fromNodeParts;
		final String[] toNodeParts;
		final Connector connector;

		EdgeRecord(String[] fromNode, String[] toNode, Connector conn) {
			this.fromNodeParts = fromNode;
			this.toNodeParts = toNode;
			this.connector = conn;
		}
	}
	
	private static final Comparator<Object> FROM_NODE_COMPARATOR = new Comparator<Object>() {
		public int compare(Object o1, Object o2) {
			EdgeRecord rec1 = (EdgeRecord)o1;
			EdgeRecord rec2 = (EdgeRecord)o2;
			int ret = rec1.fromNodeParts[0].compareTo(rec2.fromNodeParts[0]);
			if (ret != 0) {
				return ret;
			}
			if (org.aldetec.util.string.StringUtils.isInteger(rec1.fromNodeParts[1]) != -1
					&& org.aldetec.util.string.StringUtils.isInteger(rec2.fromNodeParts[1]) != -1) {
				return Integer.valueOf(rec1.fromNodeParts[1]).compareTo(Integer.valueOf(rec2.fromNodeParts[1]));
			} else {
				return rec1.fromNodeParts[1].compareTo(rec2.fromNodeParts[1]);
			}
			
		}
	};

	private static final Comparator<Object> TO_NODE_COMPARATOR = new Comparator<Object>() {
		public int compare(Object o1, Object o2) {
			EdgeRecord rec1 = (EdgeRecord)o1;
			EdgeRecord rec2 = (EdgeRecord)o2;
			int ret = rec1.toNodeParts[0].compareTo(rec2.toNodeParts[0]);
			if (ret != 0) {
				return ret;
			}
			if (org.aldetec.util.string.StringUtils.isInteger(rec1.toNodeParts[1]) != -1
					&& org.aldetec.util.string.StringUtils.isInteger(rec2.toNodeParts[1]) != -1) {
				return Integer.valueOf(rec1.toNodeParts[1]).compareTo(Integer.valueOf(rec2.toNodeParts[1]));
			} else {
				return rec1.toNodeParts[1].compareTo(rec2.toNodeParts[1]);
			}
		}
	};
	
	/**
	 * Round trip: parses an inline graph, builds the model and writes it into a new document on
	 * standard output.
	 */
	public static void main(String[] args) throws Exception {
		byte[] bytes = ("<?xml version='1.0' encoding='UTF-8'?> "
				+ "<Graph name='TestingMerge'>"
				+ "<!-- This graph illustrates usage of MERGE component. It merges data "
				+ "based on specified key.-->"
				+ " <Global><Metadata id='InMetadata' fileURL='metadata/orders.fmt'/>"
				+ "<Property name='jmeno' value='hodnota'/>"
				+ "</Global>"
				+ "<Phase number='0'>"
				+ " <Node id='INPUT1' type='DELIMITED_DATA_READER_NIO' fileURL='data/orders.sorted' />"
				+ "<Node id='INPUT2' type='DELIMITED_DATA_READER_NIO' fileURL='data/orders.sorted' />"
				+ "<Node id='INPUT3' type='DELIMITED_DATA_READER_NIO' fileURL='data/orders.sorted' />"
				+ "<Node id='MERGE' type='MERGE' mergeKey='ShipName;ShipVia'/>"
				+ "<Node id='OUTPUT' type='DELIMITED_DATA_WRITER_NIO' append='false' fileURL='output/orders.merged'/>"
				+ "<Edge id='INEDGE1' fromNode='INPUT1:0' toNode='MERGE:0' metadata='InMetadata'/>"
				+ "<Edge id='INEDGE2' fromNode='INPUT2:0' toNode='MERGE:1' metadata='InMetadata'/>"
				+ "<Edge id='INEDGE3' fromNode='INPUT3:0' toNode='MERGE:2' metadata='InMetadata'/>"
				+ "<Edge id='OUTEDGE' fromNode='MERGE:0' toNode='OUTPUT:0' metadata='InMetadata'/>"
				+ "</Phase>" + " </Graph>").getBytes();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes));

		ETLGraphBuilder builder = new ETLGraphBuilder();
		ETLGraph graph = builder.build(document, new ETLGraph(null, new ResourceLoader(null)));

		Document document2 = factory.newDocumentBuilder().newDocument();
		builder.write(graph, document2);

		TransformerFactory.newInstance().newTransformer().transform(
				new DOMSource(document2), new StreamResult(System.out));

	}

	public void setToInternalSequence(boolean insertSequence) {
		this.toInternalSequence = insertSequence;
	}

	public void setToInternalLookup(boolean insertLookup) {
		this.toInternalLookup = insertLookup;
	}
}
