/*
 * Holds the editor-side model of a transformation graph. It keeps components, notes, metadata and
 * metadata groups, connections, lookup tables, sequences, graph parameters, dictionary entries and
 * component groups, each in its own list, along with canvas settings such as grid, rulers, zoom
 * and router. Each list is backed by an id-indexed list that stores its elements in the shared
 * elementsById map, makes their ids unique on insertion and re-keys the map when an element's id
 * changes, so id lookups and getUniqueId see every list at once. List changes set or clear each
 * element's graph link and fire a property change named after the list; MetaElementList listens to
 * the metadata events to keep the root-level tree. createTransformationGraphForCompiler and
 * getTransformationGraph turn the model into an engine TransformationGraph, and a file listener
 * reloads external graph parameters when their file changes.
 */
package com.tordarel.gui.model;

import com.tordarel.commons.Assert;
import com.tordarel.commons.bean.ListPropertySupport;
import com.tordarel.commons.bean.OrderElement;
import com.tordarel.commons.properties.AnnotatedProperties;
import com.tordarel.commons.res.TextResource;
import com.tordarel.commons.utils.ObjectUtils;
import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.ConfigurationStatus2;
import com.tordarel.gui.GraphNatureRegistry;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.License;
import com.tordarel.gui.Nature;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.builder.ETLGraphBuilder;
import com.tordarel.gui.model.descriptors.ComponentRegistry;
import com.tordarel.gui.model.descriptors.ETLComponentDescriptor;
import com.tordarel.gui.model.descriptors.GraphDescriptor;
import com.tordarel.gui.model.primitive.ExBoolean;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.plugin.ExtensionLoader;
import com.tordarel.gui.plugin.lookup.LookupTableRegistry;
import com.tordarel.gui.preferences.PluginPreferencesConstants;
import com.tordarel.gui.utils.ResourceUtil;
import com.tordarel.gui.utils.SandboxResourceProxy;
import com.tordarel.license.api.LicenseType;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.aldetec.connection.jdbc.DBConnectionImpl;
import org.aldetec.data.lookup.LookupTableFactory;
import org.aldetec.database.IConnection;
import org.aldetec.graph.TransformationGraph;
import org.aldetec.graph.TransformationGraphXMLReaderWriter;
import org.aldetec.graph.dictionary.Dictionary;
import org.aldetec.graph.runtime.GraphRuntimeContext;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.primitive.TypedProperties;
import org.aldetec.util.property.PropertyRefResolver;
import org.aldetec.util.property.RefResFlag;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Extends ElementBase, so the general graph settings named by GraphDescriptor (id, name, nature,
 * revision and the rest) are ordinary element properties, read and written through
 * getPropertyValue and setPropertyValue.
 */
public class ETLGraph extends ElementBase {

	private static final long serialVersionUID = 1L;
	
	public static final String COMPONENTS_PROPERTY = "components";
	public static final String METADATA_PROPERTY = "metadata";
	public static final String METADATA_DIR_PROPERTY = "metadataDir";
	public static final String DB_CONNECTIONS_PROPERTY = "connections";
	public static final String SEQUENCE_PROPERTY = "sequences";
	public static final String GRAPH_PARAMETER_PROPERTY = "parameters";
	public static final String LOOKUP_TABLES_PROPERTY = "lookupTables";
	public static final String NOTES_PROPERTY = "notes";
	public static final String COMPONENT_GROUPS_PROPERTY = "componentGroups";
	public static final String DICTIONARY_PROPERTY = "dictionary";
	
	public static final String GROUPS_PROPERTY = "groups";
	
	public static final String IS_RULER_VISIBLE_PROPERTY = "isRulerEnabled";
	public static final String IS_GRID_ENABLED_PROPERTY = "isGridEnabled";
	public static final String GRID_SPACING_PROPERTY = "gridSpacing";
	public static final String GRID_ORIGIN_PROPERTY = "gridOrigin";
	public static final String IS_SNAP_TO_GEOMENTRY_PROPERTY = "isSnapToGeometry";
	public static final String ROUTER_PROPERTY = "router";
	
	//general graph properties
	public static final String ID_PROPERTY = GraphDescriptor.id.getName();
	/**
	 * These keys are taken from the GraphDescriptor property descriptors, so they match the names
	 * the descriptor uses for the general graph properties.
	 */
	public static final String NAME_PROPERTY = GraphDescriptor.name.getName();
	public static final String NATURE_PROPERTY = GraphDescriptor.nature.getName();
	public static final String DESCRIPTION_PROPERTY = GraphDescriptor.description.getName();
	public static final String DEBUG_MODE_PROPERTY = GraphDescriptor.debugMode.getName();
	public static final String DEBUG_MAX_RECORDS_PROPERTY = GraphDescriptor.debugMaxRecords.getName();
	public static final String GUI_VERSION_PROPERTY = GraphDescriptor.guiVersion.getName();
	public static final String LICENSE_TYPE_PROPERTY = GraphDescriptor.licenseType.getName();
	public static final String LICENSE_CODE_PROPERTY = GraphDescriptor.licenseCode.getName();
	public static final String CREATED_PROPERTY = GraphDescriptor.created.getName();
	public static final String MODIFIED_PROPERTY = GraphDescriptor.modified.getName();
	public static final String REVISION_PROPERTY = GraphDescriptor.revision.getName();
	public static final String AUTHOR_PROPERTY = GraphDescriptor.author.getName();
	public static final String MODIFIED_BY_PROPERTY = GraphDescriptor.modifiedBy.getName();
	
	public static final String QUALIFIER = "com.tordarel.gui.model";
	public static final String ZOOM_PROPERTY = "zoom";
	public static final String ZOOM_POSITION_X = "zoomPositionX";
	public static final String ZOOM_POSITION_Y = "zoomPositionY";
	
	/**
	 * Shared static registry that supplies the component descriptors for createComponent,
	 * createUnknownComponent and componentDescriptors.
	 */
	private static final ComponentRegistry registry = ComponentRegistry.getInstance();
	/**
	 * Single id index shared by every element list and by connectors. getUniqueId checks candidate
	 * ids against it, and ElementIdListener asserts against duplicates when an element's id
	 * changes.
	 */
	private final Map<String,ElementBase> elementsById = new HashMap<String,ElementBase>();
	private final ComponentList components;
	private final MetadataList metadataList;
	private final MetadataGroupList metadataGroups;
	/**
	 * Root-level metadata and metadata groups. It is kept up to date by listening to this graph's
	 * metadata events, not by direct calls.
	 */
	private final MetaElementList rootMetaElements;
	private final ConnectionList connections;
	private final GraphParameterList graphParameters;
	private final SequenceList sequences;
	private final LookupTableList lookupTables;
	private final NoteList notes;
	private final ComponentGroupList componentGroups;
	private final DictEntryList dictEntries;

	private final Map<String, Object> userData = new HashMap<String, Object>();
	
	private ConfigurationStatus2 configurationStatus;
	
	/**
	 * Attached to whatever editor setGraphEditor receives; it reloads the external parameters of a
	 * file when that file changes.
	 */
	private ResourceChangeListener resourceListener = new ResourceChangeListener();
	
	private Ruler horizontalRuler = new Ruler(true);
	private Ruler verticalRuler = new Ruler(false);
	private boolean rulerVisible;
	private boolean gridEnabled;
	private Dimension gridSpacing = new Dimension();
	private Point gridOrigin = new Point();
	private boolean snapToGeometry = true;
	private double zoom = 1.0;
	private int zoomPositionX = 0, zoomPositionY = 0;
	private RouterStyle router = RouterStyle.MANHATTAN;
	
	private final ResourceLoader resourceLoader;
	
	private GraphEditor graphEditor;
	/**
	 * Title and message of the error dialog shown by createGraphParameters when an external
	 * parameter file cannot be read.
	 */
	private static final TextResource connectionErrorTitle = GraphEditor.getResources().createText("ETLGraph.ConnectionErrorTitle", "Resource loading error");
	private static final TextResource connectionErrorMessage = GraphEditor.getResources().createText("ETLGraph.ConnectionErrorMessage", "Unable to load external parameters");
	
	/**
	 * Generated suffixes are taken modulo this value, so they run from 0 to 999999 and wrap
	 * around.
	 */
	private static final int maxUniqueIdSuffix = 1000000;
	
	public ETLGraph(String id, ResourceLoader resourceLoader) {
		// A null id becomes the empty string; updateGraphPropertiesOnSave later replaces an empty
		// id with a timestamp.
		super(id != null ? id : "", ComponentRegistry.GRAPH_TYPE);
		
		// The lists capture elementsById, which already exists because field initializers run
		// before the constructor body.
		this.components = new ComponentList(this);
		this.metadataList = new MetadataList(this);
		this.metadataGroups = new MetadataGroupList(this);
		this.rootMetaElements = new MetaElementList(this);
		this.connections = new ConnectionList(this);
		this.graphParameters = new GraphParameterList(this);
		this.sequences = new SequenceList(this);
		this.lookupTables = new LookupTableList(this);
		this.notes = new NoteList(this);
		this.componentGroups = new ComponentGroupList(this);
		this.dictEntries = new DictEntryList(this);
		// Without a loader, one built from null is used, so getResourceLoader does not return
		// null.
		this.resourceLoader = resourceLoader == null ? new ResourceLoader(null) : resourceLoader; 
		
		// Links the graph to itself as its owning graph, as every other element is linked through
		// its list.
		setGraph(this);
	}

	@Override
	public ElementBase createCopy() {
		// The copy shares this graph's resource loader and starts with empty lists, which copyTo
		// then fills.
		ElementBase ret = new ETLGraph(getId(), resourceLoader);
		copyTo(ret);
		return ret;
	}

	@Override
	public void copyTo(ElementBase eb) {
		super.copyTo(eb);
		
		ETLGraph graph = (ETLGraph)eb;

		// Rulers are handed over as the same objects, while spacing and origin are copied into new
		// Dimension and Point instances.
		graph.horizontalRuler = this.horizontalRuler;
		graph.verticalRuler = this.verticalRuler;
		graph.rulerVisible = this.rulerVisible;
		graph.gridEnabled = this.gridEnabled;
		graph.gridSpacing = new Dimension(this.gridSpacing);
		graph.gridOrigin = new Point(this.gridOrigin);
		graph.snapToGeometry = this.snapToGeometry;
		graph.router = this.router;
		graph.zoom = this.zoom;
		graph.zoomPositionX = this.zoomPositionX;
		graph.zoomPositionY = this.zoomPositionY;
		
		// Each source element is pointed at the copy through setGraph before createCopy runs.
		// Copies are appended in the source order.
		for (Connection conn : connections) {
			conn.setGraph(graph);
			graph.connections.add(conn.createCopy());
		}
		for (LookupTable lookupTable : lookupTables) {
			lookupTable.setGraph(graph);
			graph.lookupTables.add(lookupTable.createCopy());
		}
		for (GraphParameter graphParameter : graphParameters) {
			graphParameter.setGraph(graph);
			graph.graphParameters.add(graphParameter.createCopy());
		}
		for (Sequence sequence : sequences) {
			sequence.setGraph(graph);
			graph.sequences.add(sequence.createCopy());
		}
		for (GraphMetadata graphMetadata : metadataList) {
			graphMetadata.setGraph(graph);
			graph.metadataList.add(graphMetadata.createCopy());
		}
		// Metadata groups are added as the same instances, not as copies.
		for (ElementGroup group: metadataGroups) {
			group.setGraph(graph);
			graph.metadataGroups.add(group);
		}
		for (Note note : notes) {
			note.setGraph(graph);
			graph.notes.add(note.createCopy());
		}
		// Components are copied after connections, lookup tables, parameters, sequences, metadata
		// and notes, and before dictionary entries.
		for (ETLComponent component : components) {
			component.setGraph(graph);
			graph.components.add(component.createCopy());
		}
		for (GraphDictEntry graphDictEntry : dictEntries) {
			graphDictEntry.setGraph(graph);
			graph.dictEntries.add(graphDictEntry.createCopy());
		}
	}
	
	/**
	 * Uses the current time in milliseconds, so two calls within the same millisecond return the
	 * same value.
	 */
	public static String createGraphIdentifier() {
		return Long.toString(System.currentTimeMillis());
	}

	public boolean getDebugMode() {
		// An unset property means debug mode is on; a set value is read with true as the fallback.
		if (isPropertySet(DEBUG_MODE_PROPERTY)) {
			return ((ExBoolean)getPropertyValue(DEBUG_MODE_PROPERTY)).getValue(Boolean.valueOf(true), null);
		}
		return true;
	}

	public static String getDebugDirectory() {
		// Uses the system temp directory unless the alternate-path preference is on and its stored
		// path is not empty.
		if (!PluginPreferencesConstants.getStore().getBoolean("rootAlternateDebugPath")) {
			return System.getProperty("java.io.tmpdir");
		}

		String debugPath = PluginPreferencesConstants.getStore().getString("rootDebugPath");

		if (!StringUtils.isEmpty(debugPath)) {
			return debugPath;
		}
		
		return System.getProperty("java.io.tmpdir");
	}

	public PropertyRefResolver getRefResolver() {
		// The resolver is rebuilt from the current parameters on each call, so the next resolveRef
		// sees any parameter edits.
		Properties graphParameters = getGraphParametersAsProperties();
		return new PropertyRefResolver(graphParameters);
	}
	
	@Override
	public String resolveRef(String input, RefResFlag flag) {
		return getRefResolver().resolveRef(input, flag);
	}
	
	public ExString getRevision() {
		return (ExString) getPropertyValue(REVISION_PROPERTY);
	}
	
	public void updateGraphPropertiesOnSave() {
		// An empty id is replaced by a timestamp from createGraphIdentifier.
		if (StringUtils.isEmpty(getId())) {
			setId(createGraphIdentifier());
		}
		
		License licenseUtils = License.getInstance();
		LicenseType type = ExtensionLoader.licenseManager.getLicenseType(GuiPlugin.getCloverProduct());
		// When the license manager reports no type, the text Unknown is stored instead.
		String typeString = type != null ? type.getDescription() : "Unknown";
		setPropertyValue(LICENSE_TYPE_PROPERTY, new ExString(typeString));
		setPropertyValue(LICENSE_CODE_PROPERTY, new ExString(licenseUtils.getCustomerName()));
		setPropertyToDefault(GUI_VERSION_PROPERTY);
		setPropertyValue(MODIFIED_PROPERTY, new ExString(new Date().toString()));

		// The revision is bumped on each save, for example 1.4 becomes 1.5.
		incrementRevision();
		
		setPropertyValue(MODIFIED_BY_PROPERTY, System.getProperty("user.name"));
	}
	
	public void incrementRevision() {
		ExString exRevision = (ExString) getPropertyValue(REVISION_PROPERTY);
		String revision = (exRevision != null) ? exRevision.toString() : null;
		// A missing or empty revision is reset to the descriptor default and not incremented.
		if (StringUtils.isEmpty(revision)) {
			setPropertyToDefault(REVISION_PROPERTY);
		} else {
			// Only the last dot-separated level changes, for example 2.7.9 becomes 2.7.10.
			String[] revisionLevels = revision.split("\\.");
			// String.split drops trailing empty strings, so a revision of 1. yields the single
			// level 1 and becomes 2.
			String lowestRevisionLevel = revisionLevels[revisionLevels.length - 1];
			
			int intRevision;
			try {
				intRevision = Integer.valueOf(lowestRevisionLevel);
			} catch(NumberFormatException e) {
				// A non-numeric last level counts as -1, so 1.beta becomes 1.0.
				intRevision = -1;
			}
			
			revisionLevels[revisionLevels.length - 1] = Integer.toString(intRevision + 1);

			StringBuffer ret = new StringBuffer();

			for(String level : revisionLevels) {
				ret.append(level);
				ret.append('.');
			}

			// Drops the trailing dot the loop appended after the last level.
			ret.setLength(ret.length() - 1);

			setPropertyValue(REVISION_PROPERTY, new ExString(ret.toString()));
		}
	}
	

	public void setGraphEditor(GraphEditor graphEditor) {
		// Listeners on the previous editor are removed first, so the old editor stops notifying
		// this graph.
		if (this.graphEditor != null) {
			this.graphEditor.removeAllResourceChangedListener();
		}
		this.graphEditor = graphEditor;
		// The new editor is dereferenced here, so it must not be null; its listeners are cleared
		// before resourceListener is attached.
		graphEditor.removeAllResourceChangedListener();
		graphEditor.addResourceChangedListener(resourceListener);
	}

	public GraphEditor getGraphEditor() {
		return graphEditor;
	}
	
	public ConfigurationStatus2 getConfigurationStatus() {
		// Created on first request, so callers get a status object even before
		// setConfigurationStatus runs or after it was set to null.
		if (configurationStatus == null) {
			configurationStatus = new ConfigurationStatus2();
		}
		return configurationStatus;
	}

	public void setConfigurationStatus(ConfigurationStatus2 newStatus) {
		final ConfigurationStatus2 oldStatus = configurationStatus;
		this.configurationStatus = newStatus;
		// Listeners on confStatus receive both the old and the new status object.
		firePropertyChange("confStatus", oldStatus, newStatus);
	}
	
	@Deprecated
	public TransformationGraph getTransformationGraphForCompiler() {
		return createTransformationGraphForCompiler();
	}

	public TransformationGraph createTransformationGraphForCompiler() {
		/* graph */
		final TransformationGraph graph = new TransformationGraph();
		// Resource access by the built graph goes through a sandbox proxy bound to this model.
		graph.getRuntimeContext().setAuthorityProxy(new SandboxResourceProxy(this));
		/* graph properties (parameters) */
		graph.loadGraphProperties(new Properties());
		// The engine graph's properties were just reset to an empty set; parameter names and
		// values are copied into it in string form.
		for (GraphParameter gp : getGraphParameters()) {
			graph.getGraphProperties().setProperty(gp.getName().toString(), gp.getValue().toString());
		}
		/* graph base dir (project folder) */
		try {
			// The project folder becomes the context URL; a malformed URL leaves it unset.
			graph.getRuntimeContext().setContextURL(ResourceUtil.getResource(this, ".").toURL());
		} catch (MalformedURLException e) {
		}
		/* metadata */
		Map<String, DataRecordMetadata> metadataMap = new HashMap<String, DataRecordMetadata>();
		for (GraphMetadata meta : getMetadata()) {
			try {
				// Metadata whose getMetadata throws MetadataException is left out of the map, so
				// the engine graph has no entry under that id.
				metadataMap.put(meta.getId(), meta.getMetadata());
			} catch (MetadataException e) { }
		}
		graph.addDataRecordMetadata(metadataMap);
		
		/* connections */
		for (Connection conn : getConnections()) {
			// Each connection is rebuilt as an engine JDBC connection from its id and its
			// properties.
			graph.addConnection(new DBConnectionImpl(conn.getId(), conn.getPropertiesAsProperties()));
		}
		
		/* sequences */
		for (Sequence sequence : getSequences()) {
			final org.aldetec.data.sequence.Sequence engineSequence = sequence.getSequence();
			// Sequences that produce no engine object are skipped.
			if (engineSequence != null) {
				graph.addSequence(engineSequence);
			}
		}

		/* prepare DOM objects and reader/writer for lookup tables */
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        final ETLGraphBuilder graphBuilder = new ETLGraphBuilder();
        
		/* lookup tables */
		for (LookupTable lookup : getLookupTables()) {
			// An internal table is written by the graph builder into a detached LookupTable DOM
			// element and rebuilt from it by the engine factory. A failure prints the stack trace
			// and skips that table.
			if (!(lookup instanceof ExternalLookupTable)) {
				/* simple (internal) lookup table, use XML serialization */
				try {
					Document doc = dbf.newDocumentBuilder().newDocument();
					Element element = doc.createElement("LookupTable");
					element.setAttribute("id", lookup.getId());
					
					graphBuilder.writeLookupTable(lookup, element);
					graph.addLookupTable(LookupTableFactory.createLookupTable(graph, element));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else { 
				/* external lookup table, e.g. needs access to external database */
				DataRecordMetadata lookupMetadata = lookup.getMetadata();
				// External tables without metadata are skipped. Otherwise the internalized copy
				// supplies the properties, but under the id of the original table.
				if (lookupMetadata != null) {
					final LookupTable internalizedLookupTable = lookup.getInternalizedTable();
					try {
						Properties lookupProperties = internalizedLookupTable.getPropertiesAsProperties();
						lookupProperties.setProperty("id", lookup.getId());
						/* metadata */
						String metadataId;
						// Metadata is matched by name in the engine graph; if none matches, it is
						// added and the returned id is used.
						if ((metadataId = graph.getDataRecordMetadataByName(lookupMetadata.getName())) == null) {
							metadataId = graph.addDataRecordMetadata("Metadata0", lookupMetadata);
						}
						lookupProperties.setProperty("metadata", metadataId);
						/* connection */
						final IConnection lookupConnection = internalizedLookupTable.getConnection() == null ? null : internalizedLookupTable.getConnection().getEngineConnection();
						if (lookupConnection != null) {
							// The table's connection is added only when the engine graph has none
							// with that id, so tables that share a connection reuse one entry.
							if (graph.getConnection(lookupConnection.getId()) == null) {
								graph.addConnection(lookupConnection);
							}
							lookupProperties.setProperty("dbConnection", lookupConnection.getId());
						}
						graph.addLookupTable(LookupTableFactory.createLookupTable(new TypedProperties(lookupProperties, graph)));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		/* dictionary */
		Dictionary engineDictionary = graph.getDictionary();
		// Each entry is declared with its type and a null value, then given its content type.
		// Entries that throw are skipped.
		for (GraphDictEntry guiEntry : getDictionary()) {
			try {
				engineDictionary.setValue(guiEntry.getName(), guiEntry.getType(), null);
				engineDictionary.setContentType(guiEntry.getName(), guiEntry.getContent());
			} catch (Exception ex) {
			}
		}

		return graph;
	}
	
	@Deprecated
	public TransformationGraph getTransformationGraph() {
		// Round-trips the model through XML: the builder writes it to a DOM document and the
		// engine reader parses it back, with the project folder as context URL. Any exception
		// yields null.
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setCoalescing(true);
		try {
			final Document document = dbf.newDocumentBuilder().newDocument();
			
			final ETLGraphBuilder graphBuilder = new ETLGraphBuilder();
			graphBuilder.write(this, document);
			
			final GraphRuntimeContext runtimeContext = new GraphRuntimeContext();
			runtimeContext.setContextURL(ResourceUtil.getResource(this, ".").toURL());
			final TransformationGraphXMLReaderWriter reader = new TransformationGraphXMLReaderWriter(runtimeContext);
			return reader.read(document);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
	public ConfigurationStatus2 checkConfig(ConfigurationStatus2 status) {
		// A null status is replaced by a new one, so callers always get an accumulated status
		// back.
		if (status == null) {
			status = new ConfigurationStatus2();
		}
		if (elementsById != null) {
			// Every element in the id index is checked. This includes connectors, which are held
			// in the index but in no list.
			Iterator iterator = elementsById.values().iterator();
			while (iterator.hasNext()) {
				Object element = iterator.next();
				((ElementBase)element).checkConfig(status);
		    }
		}

		return status;
	}
	
	/**
	 * Read-only view over the id index, where remove fails through Assert.fail. The order follows
	 * the HashMap, not the insertion order.
	 */
	public Iterator<ElementBase> elements() {
		final Iterator<ElementBase> elIt = elementsById.values().iterator();
		return new Iterator<ElementBase>() {

			public boolean hasNext() {
				return elIt.hasNext();
			}

			public ElementBase next() {
				return elIt.next();
			}

			public void remove() {
				Assert.fail();
			}
		};
	}

	public ElementBase getElement(String id) {
		return elementsById.get(id);
	}

	/**
	 * Dispatches on the runtime type, and the first matching branch wins. Connectors only enter
	 * the id index, and an unmatched type makes Assert.fail.
	 */
	public void addElement(ElementBase base) {
		if (base instanceof LookupTable) {
			lookupTables.add((LookupTable)base);
		} else if (base instanceof Connection) {
			connections.add((Connection)base);
		} else if (base instanceof GraphParameter) {
			graphParameters.add((GraphParameter)base); 
		} else if (base instanceof GraphSequence) {
			sequences.add((GraphSequence)base);
		} else if (base instanceof GraphMetadata) {
			metadataList.add((GraphMetadata)base);
		} else if (base instanceof ElementGroup) {
			metadataGroups.add((ElementGroup)base);
		} else if (base instanceof ETLComponent) {
			components.add((ETLComponent)base);
		} else if (base instanceof Note) {
			notes.add((Note)base);
		} else if (base instanceof Connector) {
			registerElement(base);
		} else {
			Assert.fail("unknown element type");
		}
	}

	public ListPropertySupport<? extends ElementBase> getElementList(ElementBase element) {
		return getElementList(element.getClass());
	}

	/**
	 * Look into internal lists in order to find property list
	 * 
	 * @param type must be derived from {@link ElementBase} class
	 * @return internal list or null if corresponding list is not found
	 */
	public ListPropertySupport<? extends ElementBase> getElementList(Class<? extends ElementBase> type) {
		// Returns null for any type not matched here, for example Connector.
		if (LookupTable.class.isAssignableFrom(type)) {
			return lookupTables;
		} else if (Connection.class.isAssignableFrom(type)) {
			return connections;
		} else if (GraphParameter.class.isAssignableFrom(type)) {
			return graphParameters;
		} else if (GraphSequence.class.isAssignableFrom(type)) {
			return sequences;
		} else if (GraphMetadata.class.isAssignableFrom(type)) {
			return metadataList;
		} else if (ElementGroup.class.isAssignableFrom(type)) {
			return metadataGroups;
		} else if (ETLComponent.class.isAssignableFrom(type)) {
			return components;
		} else if (Note.class.isAssignableFrom(type)) {
			return notes;
		}
		return null;
	}

	/**
	 * Determines whether specified element property value appears in internal list defined by object type
	 */
	public boolean containsElement(ElementBase element, String propertyKey) {
		// Looks for an element of the same class whose value for the key equals this element's
		// value. A null value makes getElement throw NullPointerException.
		final Object property = element.getPropertyValue(propertyKey);
		final ElementBase existingElement = getElement(element.getClass(), propertyKey, property);
		return existingElement != null;
	}

	/**
	 * Fetch graph element from objects identified by specified object type.
	 * @param <T> elements type
	 * @param type
	 * @param propertyKey
	 * @param value Property value identifying given element in list
	 * @return element or null when no element has the given property value
	 * @throws IllegalArgumentException when there is no internal list for the type or the property key is null
	 */
	public <T extends ElementBase> T getElement(Class<T> type, String propertyKey, Object value) {
		final List<T> elementList = (List<T>) getElementList(type);
		if (elementList != null && propertyKey != null) {
			if (value == null) {
				throw new NullPointerException("Element property is null");
			}
			// Linear scan that compares stored property values with equals; the first match is
			// returned.
			for(int i = 0; i < elementList.size(); i++) { 
				final T base = elementList.get(i);
				if (value.equals(base.getPropertyValue(propertyKey))) {
					return base;
				}
			}
		} else {
			throw new IllegalArgumentException("Given arguments doesn't support element comparing");
		}
		return null;
	}
	public ElementBase removeElement(String id) {
		// An unknown id returns null and leaves every list untouched.
		ElementBase eb = elementsById.get(id);
		if( eb == null ) return null;
		removeElement(eb);
		return eb;
	}

	/**
	 * Mirrors addElement: each type leaves its own list, which also removes it from the id index,
	 * while connectors only leave the index.
	 */
	public void removeElement(ElementBase base) {
		if (base instanceof LookupTable) {
			lookupTables.remove((LookupTable) base);
		} else if (base instanceof Connection) {
			connections.remove((Connection) base);
		} else if (base instanceof GraphParameter) {
			graphParameters.remove((GraphParameter) base);
		} else if (base instanceof GraphSequence) {
			sequences.remove((GraphSequence) base);
		} else if (base instanceof GraphMetadata) {
			metadataList.remove((GraphMetadata) base);
		} else if (base instanceof ElementGroup) {
			metadataGroups.remove((ElementGroup) base);
		} else if (base instanceof ETLComponent) {
			components.remove((ETLComponent) base);
		} else if (base instanceof Note) {
			notes.remove((Note) base);
		} else if (base instanceof Connector) {
			unregisterElement(base);
		} else {
			Assert.fail("unknown element type");
		}
	}
	
	public ResourceLoader getResourceLoader() {
		return resourceLoader;
	}
	
	public URL getProjectURL() {
		// Resolves the project folder as the resource at "." relative to this graph; returns null
		// when its URL is malformed.
		final ICommonResource resource = ResourceUtil.getResource(this, ".");
		try {
			return resource.toURL();
		} catch (MalformedURLException e) {
			return null;
		}
	}
	
	public IContainer getContainer() {
		return getResourceLoader().getProjectContainer();
	}
	
	public Iterator<ETLComponentDescriptor> componentDescriptors() {
		return registry.descriptorIterator();
	}
	
	/**
	 * Returns the id unchanged when it is free; otherwise returns its base with the first free
	 * numeric suffix from 1 upward, for example Edge1 when Edge0 is taken.
	 */
	public String getUniqueId(String id) {
		return generateUniqueId(id, true);
	}
	
	/**
	 * Always moves past the id's own suffix, even when the id is free, for example Reader5 gives
	 * Reader6 if Reader6 is free.
	 */
	public String getNextUniqueId(String id) {
		return generateUniqueId(id, false);
	}
	
	private String generateUniqueId(String id, boolean keepFree) {
		if (keepFree && !elementsById.containsKey(id)) {
			return id;
		}
		// Reads digits from the end to build the numeric suffix; the loop leaves length at the
		// last non-digit, or at -1 when every character is a digit.
		int length = id.length(), counter = 0, number = 0, multiplier = 1;
		char ch;
		// parse the numeric suffix of the id
		while (--length >= 0 && Character.isDigit(ch = id.charAt(length))) {
			number += multiplier * (ch - '0');
			multiplier *= 10;
		}
		// The base is the id without its suffix: Edge12 gives base Edge and number 12, an id
		// without digits is its own base, and an all-digit id such as 42 has an empty base.
		String base = (length < id.length() - 1 ? id.substring(0, length + 1) : id);
		if (keepFree) {
			// getUniqueId ignores the parsed suffix, so its search starts at suffix 1 instead of
			// above the given number.
			number = 0;
		}
		int candidate = number; 
		do {
			// The suffix wraps from 999999 to 0, and the loop stops once it is back at the
			// starting number, so each suffix is tried once at most.
			candidate = (candidate + 1) % maxUniqueIdSuffix;
			String candidateId = base + candidate;
			if (!elementsById.containsKey(candidateId)) {
				return candidateId;
			}
		} while (candidate != number);
		// Reached only when every suffix from 0 to 999999 is taken for this base.
		Assert.fail();
		return null;
	}
	
	public RouterStyle getRouter() {
		return router;
	}

	public void setRouter(RouterStyle router) {
		// Null is rejected, and setting an equal router fires no event.
		Assert.notNull(router, "router is null");
		final RouterStyle oldRouter = this.router;
		if (ObjectUtils.equals(oldRouter, router)) {
			return;
		}
		this.router = router;
		firePropertyChange(ROUTER_PROPERTY, oldRouter, router);
	}
	
	public double getZoom() {
		return zoom;
	}

	public void setZoom(double zoom) {
		// Values are compared exactly as doubles; any difference, however small, fires a zoom
		// event with boxed values.
		double oldZoom = getZoom();
		if (oldZoom == zoom) {
			return;
		}
		this.zoom = zoom;
		firePropertyChange(ZOOM_PROPERTY, 
				new Double(oldZoom), new Double(zoom));
	}

	public Point getZoomPosition() {
		// Returns a new Point on each call, so changing it does not move the stored position.
		return new Point(zoomPositionX, zoomPositionY);
	}

	public void setZoomPosition(Point position) {
		// Stores both coordinates without firing a property change.
		zoomPositionX = position.x;
		zoomPositionY = position.y;
	}

	public boolean isGridEnabled() {
		return gridEnabled;
	}

	public void setGridEnabled(boolean gridEnabled) {
		// An unchanged value fires nothing; otherwise listeners get the old and new value as
		// Boolean objects.
		boolean oldValue = this.gridEnabled;
		if (oldValue == gridEnabled) {
			return;
		}
		this.gridEnabled = gridEnabled;
		firePropertyChange(IS_GRID_ENABLED_PROPERTY, 
				new Boolean(oldValue), new Boolean(gridEnabled));
	}

	public boolean isRulerVisible() {
		return rulerVisible;
	}

	public void setRulerVisible(boolean rulerVisible) {
		boolean oldValue = this.rulerVisible;
		if (oldValue == rulerVisible) {
			return;
		}
		this.rulerVisible = rulerVisible;
		firePropertyChange(IS_RULER_VISIBLE_PROPERTY, 
				new Boolean(oldValue), new Boolean(rulerVisible));
	}

	public boolean isSnapToGeometry() {
		return snapToGeometry;
	}

	public void setSnapToGeometry(boolean snapToGeometry) {
		boolean oldValue = this.snapToGeometry;
		if (oldValue == snapToGeometry) {
			return;
		}
		this.snapToGeometry = snapToGeometry;
		firePropertyChange(IS_SNAP_TO_GEOMENTRY_PROPERTY, 
				new Boolean(oldValue), new Boolean(snapToGeometry));
	}

	public Ruler getRuler(int position) {
		// NORTH yields the horizontal ruler and WEST the vertical one; any other side yields null.
		switch(position) {
		case PositionConstants.NORTH:
			return horizontalRuler;
		case PositionConstants.WEST:
			return verticalRuler;
		default: return null;
		}
	}

	public Dimension getGridSpacing() {
		return gridSpacing;
	}

	public void setGridSpacing(Dimension gridSpacing) {
		// Null is rejected and an equal spacing fires nothing; the given Dimension is stored as it
		// is.
		Assert.notNull(gridSpacing, "grid spacing is null");
		final Dimension oldSpacing = this.gridSpacing;
		if (ObjectUtils.equals(oldSpacing, gridSpacing)) {
			return;
		}
		this.gridSpacing = gridSpacing;
		firePropertyChange(GRID_SPACING_PROPERTY, oldSpacing, gridSpacing);
	}

	/**
	 * Used for connectors, which belong to no list. If a different element already holds the same
	 * id, the new one is renamed through getUniqueId first, so a second Edge0 becomes Edge1.
	 */
	void registerElement(ElementBase element) {
		if (element == null) {
			return;
		}
		ElementBase existing = elementsById.get(element.getId());
		// Registering the same instance again changes nothing.
		if (element == existing) {
			return;
		}
		if (existing != null) {
			if(element != existing)
				element.setId(getUniqueId(element.getId()));
		}
		elementsById.put(element.getId(), element);
	}
	
	void unregisterElement(ElementBase element) {
		if (element == null) {
			return;
		}
		elementsById.remove(element.getId());
	}

	public ETLComponent createComponent(String type) throws NoDescriptorFoundException {
		return createComponent(type, null);
	}
	
	public ETLComponent createComponent(String type, String name) throws NoDescriptorFoundException {
		// The id comes from createComponentId, so it depends on the generateComponentID
		// preference.
		return createComponent(createComponentId(type, name), type, true);
	}
	
	public ETLComponent createComponent(String id, String type, boolean addToGraph) throws NoDescriptorFoundException {
		// Unknown types raise NoDescriptorFoundException; createUnknownComponent instead asks the
		// registry to create a descriptor for the type.
		final ETLComponentDescriptor descriptor = registry.getDescriptor(type);
		if (descriptor == null) {
			throw new NoDescriptorFoundException(type);
		}
		return createComponentFromDescriptor(id, descriptor, addToGraph);
	}
	
	public ETLComponent createUnknownComponent(String id, String type, boolean addToGraph) {
		final ETLComponentDescriptor descriptor = registry.createUnknownDescriptor(this, type);
		return createComponentFromDescriptor(id, descriptor, addToGraph);
	}
	
	private ETLComponent createComponentFromDescriptor(String id, ETLComponentDescriptor descriptor, boolean addToGraph) {
		final ETLComponent ret = new ETLComponent(descriptor);
		// When addToGraph is false, the component points at this graph but is neither in the
		// components list nor in the id index.
		ret.setGraph(this);
		ret.setId(getUniqueId(id));
		if (addToGraph) {
			components.addByOrder(ret);
		}
		return ret;
	}

	public void addComponent(ETLComponent component){
		components.addByOrder(component);
	}
	
	public String createComponentId(String type, String name) {
		// With a name and the generateComponentID preference on, the id is derived from the name;
		// otherwise it is derived from the type, for example READER0, or READER1 when READER0 is
		// taken.
		if (name != null && PluginPreferencesConstants.getStore().getBoolean("generateComponentID")) {
			return getUniqueId(org.aldetec.util.string.StringUtils.convertNameToId(name));
		} else {
			return getUniqueId(type + '0');
		}
	}
	
	public List<ETLComponent> getComponents() {
		return components;
	}
	
	public ETLComponent getComponent(String id) {
		Object ret = elementsById.get(id);
		// Returns null when the id is unknown or belongs to an element of another type.
		return (ret instanceof ETLComponent) ? (ETLComponent) ret : null;
	}
	
	/**
	 * listChanged keeps each component's graph link in step with its membership and fires
	 * COMPONENTS_PROPERTY with the old and new value.
	 */
	private static class ComponentList extends ListPropertySupport<ETLComponent> {
		private static final long serialVersionUID = 1L;
		private final ETLGraph graph;

		public ComponentList(ETLGraph graph) {
			super(new IdIndexedList<ETLComponent>(graph.elementsById) {
				private static final long serialVersionUID = 1L;
				@Override
				public String generateId(ETLComponent element) {
					String id = element.getId();
					// An existing id is only made unique; a missing one is derived from the type
					// and name, as in createComponentId.
					return id != null ? graph.getUniqueId(id) :
						graph.createComponentId(element.getType().toString(), element.getName().toString());
				}
			});
			this.graph = graph;
		}

		@Override
		protected void listChanged(int oldIndex, Object oldValue, int newIndex, Object newValue) {
			// A removed component loses its graph link and an added one gets this graph; the event
			// fires in either case.
			if (oldValue != null) {
				final ETLComponent c = (ETLComponent) oldValue;
				c.setGraph(null);
			} else if (newValue != null) {
				final ETLComponent c = (ETLComponent) newValue;
				c.setGraph(graph);
			}
			graph.firePropertyChange(COMPONENTS_PROPERTY, oldValue, newValue);
		}

	}
	
	public Note createNote() {
		return createNote(createNoteId());
	}
	
	public Note createNote(String id) {
		final Note ret = new Note(id);
		notes.addByOrder(ret);
		return ret;
	}
	
	public void addNote(Note note){
		notes.addByOrder(note);
	}
	
	public List<Note> getNotes() {
		return notes;
	}
	
	public Note getNote(String id) {
		// The cast requires the id to belong to a note or to be unknown; any other element type
		// makes it throw ClassCastException.
		return (Note) elementsById.get(id);
	}

	public String createNoteId() {
		return getUniqueId("Note0");
	}

	/**
	 * Follows the same pattern as ComponentList, with Note0-based ids and NOTES_PROPERTY events.
	 */
	private static class NoteList extends ListPropertySupport<Note> {
		private static final long serialVersionUID = 1L;
		private final ETLGraph graph;

		public NoteList(ETLGraph graph) {
			super(new IdIndexedList<Note>(graph.elementsById) {
				private static final long serialVersionUID = 1L;
				@Override
				public String generateId(Note element) {
					String id = element.getId();
					return id != null ? graph.getUniqueId(id) : graph.createNoteId();
				}
			});
			this.graph = graph;
		}
		
		@Override
		protected void listChanged(int oldIndex, Object oldValue, int newIndex, Object newValue) {
			if (oldValue != null) {
				final Note note = (Note) oldValue;
				note.setGraph(null);
			} else if (newValue != null) {
				final Note note = (Note) newValue;
				note.setGraph(graph);
			}
			graph.firePropertyChange(NOTES_PROPERTY, oldValue, newValue);
		}
		
	}

	public GraphDictEntry createDictEntry() {
		return createDictEntry(createDictEntryId());
	}
	
	public GraphDictEntry createDictEntry(String id) {
		final GraphDictEntry ret = new GraphDictEntry(id);
		dictEntries.addByOrder(ret);
		return ret;
	}
	
	public void addDictEntry(GraphDictEntry dictEntry){
		// A null id is filled in before adding, with the same DictionaryEntry0-based scheme that
		// the list's generateId uses.
		if (dictEntry.getId() == null) {
			dictEntry.setId(createDictEntryId());
		}
		dictEntries.addByOrder(dictEntry);
	}
	
	public List<GraphDictEntry> getDictionary() {
		return dictEntries;
	}

	public GraphDictEntry getDictionaryEntry(String id) {
		// The cast requires the id to belong to a dictionary entry or to be unknown.
		return (GraphDictEntry) elementsById.get(id);
	}

	public String createDictEntryId() {
		return getUniqueId("DictionaryEntry0");
	}

	/**
	 * Follows the same pattern as ComponentList, with DictionaryEntry0-based ids and
	 * DICTIONARY_PROPERTY events.
	 */
	private static class DictEntryList extends ListPropertySupport<GraphDictEntry> {
		private static final long serialVersionUID = 1L;
		private final ETLGraph graph;

		public DictEntryList(ETLGraph graph) {
			super(new IdIndexedList<GraphDictEntry>(graph.elementsById) {
				private static final long serialVersionUID = 1L;
				@Override
				public String generateId(GraphDictEntry element) {
					String id = element.getId();
					return id != null ? graph.getUniqueId(id) : graph.createDictEntryId();
				}
			});
			this.graph = graph;
		}
		
		@Override
		protected void listChanged(int oldIndex, Object oldValue, int newIndex, Object newValue) {
			if (oldValue != null) {
				final GraphDictEntry note = (GraphDictEntry) oldValue;
				note.setGraph(null);
			} else if (newValue != null) {
				final GraphDictEntry note = (GraphDictEntry) newValue;
				note.setGraph(graph);
			}
			graph.firePropertyChange(DICTIONARY_PROPERTY, oldValue, newValue);
		}
		
	}
	
	public ComponentGroup createComponentGroup() {
		return createComponentGroup(createComponentGroupId());
	}
	
	public ComponentGroup createComponentGroup(String id) {
		final ComponentGroup ret = new ComponentGroup(id);
		componentGroups.addByOrder(ret);
		return ret;
	}
	
	public void addComponentGroup(ComponentGroup group){
		componentGroups.addByOrder(group);
	}
	
	public List<ComponentGroup> getComponentGroups() {
		return componentGroups;
	}
	
	public ComponentGroup getComponentGroup(String id) {
		// The cast requires the id to belong to a component group or to be unknown.
		return (ComponentGroup) elementsById.get(id);
	}

	/**
	 * Follows the same pattern as ComponentList, with ComponentGroup0-based ids and
	 * COMPONENT_GROUPS_PROPERTY events.
	 */
	private static class ComponentGroupList extends ListPropertySupport<ComponentGroup> {
		private static final long serialVersionUID = 1L;
		private final ETLGraph graph;

		public ComponentGroupList(ETLGraph graph) {
			super(new IdIndexedList<ComponentGroup>(graph.elementsById) {
				private static final long serialVersionUID = 1L;
				@Override
				public String generateId(ComponentGroup element) {
					String id = element.getId();
					return id != null ? graph.getUniqueId(id) : graph.createComponentGroupId();
				}
			});
			this.graph = graph;
		}

		@Override
		protected void listChanged(int oldIndex, Object oldValue, int newIndex, Object newValue) {
			if (oldValue != null) {
				final ComponentGroup group = (ComponentGroup) oldValue;
				group.setGraph(null);
			} else if (newValue != null) {
				final ComponentGroup group = (ComponentGroup) newValue;
				group.setGraph(graph);
			}
			graph.firePropertyChange(COMPONENT_GROUPS_PROPERTY, oldValue, newValue);
		}
		
	}

	public String createComponentGroupId() {
		return getUniqueId("ComponentGroup0");
	}
	
	public GraphMetadata createMetadata(String fileUrl) {
		return createMetadata(createMetadataId(), fileUrl);
	}

	public GraphMetadata createMetadata(String id, String fileUrl) {
		return createMetadata(id, fileUrl, null);
	}

	/**
	 * The parent link is set and attached before the metadata enters the list. This way the root
	 * list's listener sees a non-null parent and leaves it out. The linked file's fields are then
	 * loaded.
	 */
	public GraphMetadata createMetadata(String id, String fileUrl, ElementGroup parent) {
		GraphMetadata ret = new GraphMetadata(id, new ExString(fileUrl));
		ret.setParent(parent);
		ret.attachToParent();
		
		metadataList.addByOrder(ret);
		try {
			ret.loadExternalMetadata();
		} catch (Exception e) {
			// a file that cannot be read leaves the link without fields
			e.printStackTrace();
		}
		return ret;
	}
	
	public GraphMetadata createMetadata(DataRecordMetadata recordMetadata)
	{
		return createMetadata(createMetadataId(), recordMetadata);
	}
	
	public GraphMetadata createMetadata(String id, DataRecordMetadata rmeta) {
		// Built directly from engine metadata, so there is no external file to load.
		GraphMetadata ret = new GraphMetadata(id, rmeta);
		metadataList.addByOrder(ret);
		return ret;
	}

	public String createMetadataId() {
		return getUniqueId("Metadata0");
	}
	
	public void addMetadata(GraphMetadata metadata)
	{
		metadataList.addByOrder(metadata);
	}
	
	public List<GraphMetadata> getMetadata() {
		return metadataList;
	}
	
	public void deleteMetadataFromEdges(GraphMetadata metadata) {
		if (metadata == null)
			return;
	
		List<ETLComponent> components = this.getComponents();
		
		// Every input and output connector of each component that refers to this metadata id is
		// reset to no metadata; connectors whose metadata id or its value is null are left alone.
		for (ETLComponent component : components) {
			List<Connector> inputConnectors  = component.getInputConnectors();
			List<Connector> outputConnectors = component.getOutputConnectors();
			
			String id = metadata.getId();
			
			for (Connector c : inputConnectors) {
				if (c.getMetadataId() != null && c.getMetadataId().getValue() != null) {
					if (c.getMetadataId().getValue().equals(id)) {
						c.setMetadataId(null);
					}
				}
			}		
			for (Connector c : outputConnectors) {
				if (c.getMetadataId() != null && c.getMetadataId().getValue() != null) {
					if (c.getMetadataId().getValue().equals(id)) {
						c.setMetadataId(null);
					}
				}
			}
		}

	}
	
	public GraphMetadata getMetadata(String id) {
		// The cast requires the id to belong to metadata or to be unknown.
		return (GraphMetadata) elementsById.get(id);
	}

	/**
	 * Follows the same pattern as ComponentList; its METADATA_PROPERTY events are also what
	 * MetaElementList listens to.
	 */
	private static class MetadataList extends ListPropertySupport<GraphMetadata> {
		private static final long serialVersionUID = 1L;
		private final ETLGraph graph;

		public MetadataList(ETLGraph graph) {
			super(new IdIndexedList<GraphMetadata>(graph.elementsById) {
				private static final long serialVersionUID = 1L;
				@Override
				public String generateId(GraphMetadata element) {
					String id = element.getId();
					return id != null ? graph.getUniqueId(id) : graph.createMetadataId();
				}
			});
			this.graph = graph;
		}
		
		@Override
		protected void listChanged(int oldIndex, Object oldValue, int newIndex, Object newValue) {
			if (oldValue != null) {
				final GraphMetadata meta = (GraphMetadata) oldValue;
				meta.setGraph(null);
			} else if (newValue != null) {
				final GraphMetadata meta = (GraphMetadata) newValue;
				meta.setGraph(graph);
			}
			graph.firePropertyChange(METADATA_PROPERTY, oldValue, newValue);
		}
		
	}
	
	public List<ElementGroup> getMetadataGroups() {
		return metadataGroups;
	}
	
	public ElementGroup getRootGroup(String groupName) {
		// Only root-level elements are searched, and a group matches by exact name; returns null
		// when none matches.
		for (MetaElement rootElement : rootMetaElements) {
			if (rootElement instanceof ElementGroup && rootElement.getName().equals(groupName)) {
				return (ElementGroup) rootElement;
			}
		}
		return null;
	}
	
	/**
	 * Besides linking the group, it moves each child into or out of the graph through addElement
	 * and removeElement, then fires METADATA_DIR_PROPERTY.
	 */
	private static class MetadataGroupList extends ListPropertySupport<ElementGroup> {
		private static final long serialVersionUID = 1L;
		private final ETLGraph graph;

		public MetadataGroupList(ETLGraph graph) {
			super(new IdIndexedList<ElementGroup>(graph.elementsById) {
				private static final long serialVersionUID = 1L;
				@Override
				public String generateId(ElementGroup element) {
					String id = element.getId();
					return id != null ? graph.getUniqueId(id) : graph.createMetadataGroupId();
				}
			});
			this.graph = graph;
		}
		
		@Override
		protected void listChanged(int oldIndex, Object oldValue, int newIndex, Object newValue) {
			if (oldValue != null) {
				// On removal, each child leaves its own list and the id index and then loses its
				// graph link.
				for (MetaElement child : ((ElementGroup) oldValue).getChangeSupport()) {
					graph.removeElement(child);
					child.setGraph(null);
				}
			} else if (newValue != null) {
				ElementGroup metaDir = (ElementGroup) newValue;
				for (MetaElement child : metaDir.getChangeSupport()) {
					// addElement puts each child into the list for its type, for example a
					// GraphMetadata into the metadata list.
					graph.addElement(child);
					child.setGraph(graph);
				}
				metaDir.setGraph(graph);
			}
			graph.firePropertyChange(METADATA_DIR_PROPERTY, oldValue, newValue);
		}
	}
	
	/**
	 * Keeps the root-level metadata and metadata groups of the graph,
	 * inserted by their order key.
	 */
	private static class MetaElementList extends ArrayList<MetaElement> implements PropertyChangeListener {
		private static final long serialVersionUID = 1L;
        /**
         * Order keys are compared with the default-locale collator, so ordering follows the
         * locale's text rules rather than raw character codes.
         */
        Collator collator = Collator.getInstance();
		private final ETLGraph graph;

		public MetaElementList(ETLGraph graph) {
			this.graph = graph;
			// These names equal METADATA_PROPERTY and METADATA_DIR_PROPERTY, which the metadata
			// list and the group list fire.
			graph.addPropertyChangeListener("metadata", this);
			graph.addPropertyChangeListener("metadataDir", this);
		}
		
		/**
		 * Inserts before the first OrderElement whose key sorts after the new key, so equal keys
		 * go after existing ones; for example, adding b to a, c gives a, b, c. Elements that are
		 * not OrderElements are appended and still count toward the index.
		 */
		public void addOrdered(MetaElement obj) {
            if (!(obj instanceof OrderElement)) {
                add(obj);
            } else {
                OrderElement oe = (OrderElement) obj;
                int index = 0;
                for (Iterator<MetaElement> it = iterator(); it.hasNext();) {
                    Object o = (Object) it.next();
                    if (o instanceof OrderElement) {
                        OrderElement tempOE = (OrderElement) o;
                        if (collator.compare(oe.getOrderKey(), tempOE.getOrderKey()) < 0) {
                            super.add(index, obj);
                            return;
                        }
                    }
                    index++;
                }
                add(obj);
            }
        }

		public void propertyChange(final PropertyChangeEvent evt) {
			final MetaElement oldValue = (MetaElement) evt.getOldValue();
			final MetaElement newValue = (MetaElement) evt.getNewValue();

			// Only elements without a parent are root elements: a removal drops one and an
			// addition inserts it in order. Nested metadata, which already has its parent when
			// added, is ignored.
			if (oldValue != null && oldValue.getParent() == null) {
				remove(oldValue);
			} else if (newValue != null && newValue.getParent() == null) {
				addOrdered(newValue);
			}
		}
	}
	
	public List<MetaElement> getRootMetaElements() {
		return rootMetaElements;
	}

	public String createMetadataGroupId() {
		return getUniqueId("MetadataGroup0");
	}
	
	public String createMetaElementId(MetaElement metaElement) {
		// Anything that is not GraphMetadata gets a group id.
		if (metaElement instanceof GraphMetadata) {
			return createMetadataId();
		} else {
			return createMetadataGroupId();
		}
	}
	 
	public void addMetadataGroup(ElementGroup group) {
		metadataGroups.addByOrder(group);
	}
	
	public void removeMetadataGroup(ElementGroup group) {
		metadataGroups.remove(group);
	}
	
	@SuppressWarnings("unused")
	private List<MetaElement> parentPath(MetaElement metaElement) {
		ArrayList<MetaElement> parentPath = new ArrayList<MetaElement>();
		MetaElement parent = metaElement.getParent();
		while (parent != null) {
			parentPath.add(parent);
			parent = parent.getParent();
		}
		return parentPath;
	}
	
	public GraphSequence createSequence(String id, String type) {
		final GraphSequence ret = new GraphSequence(id, type);
		addGraphSequence(ret);
		return ret;
	}
	public GraphSequence createSequence(String id, String fileURL, String type) {
		final GraphSequence ret = new GraphSequence(id, new ExString(fileURL, this), type);
		addGraphSequence(ret);
		return ret;
	}
	
	public void addGraphSequence(Sequence seq){
		sequences.addByOrder(seq);
	}
	
	public String createSequenceId() {
		return getUniqueId("Sequence0");
	}
	
	public List<Sequence> getSequences() {
		return sequences;
	}
	
	public Sequence getSequence(String id){
		return (Sequence) elementsById.get(id);
	}

	/**
	 * listChanged casts to GraphSequence, so any Sequence that passes through this list must be a
	 * GraphSequence, or the cast throws ClassCastException.
	 */
	private static class SequenceList extends ListPropertySupport<Sequence> {
		private static final long serialVersionUID = 1L;
		private final ETLGraph graph;

		public SequenceList(ETLGraph graph) {
			super(new IdIndexedList<Sequence>(graph.elementsById) {
				private static final long serialVersionUID = 1L;
				@Override
				public String generateId(Sequence element) {
					String id = element.getId();
					return id != null ? graph.getUniqueId(id) : graph.createSequenceId();
				}
			});
			this.graph = graph;
		}
		
		@Override
		protected void listChanged(int oldIndex, Object oldValue, int newIndex, Object newValue) {
			if (oldValue != null) {
				final GraphSequence meta = (GraphSequence) oldValue;
				meta.setGraph(null);
			} else if (newValue != null) {
				final GraphSequence meta = (GraphSequence) newValue;
				meta.setGraph(graph);
			}
			graph.firePropertyChange(SEQUENCE_PROPERTY, oldValue, newValue);
		}
		
	}

	public List<Connection> getConnections() {
		return connections;
	}

	public Connection getConnection(String id) {
		Object ret = elementsById.get(id);
		return (ret instanceof Connection) ? (Connection) ret : null;
	}

	public DBConnection createDBConnection(Properties properties) {
		// The id is JDBC-based, for example JDBC0 or the next free suffix.
		return createDBConnection(createConnectionId("JDBC"), properties);
	}
	
	public DBConnection createDBConnection(String id, Properties connectionData) {
		final DBConnection ret = new DBConnection(id, connectionData);
		connections.addByOrder(ret);
		return ret;
	}
	
	public DBConnection createDBConnection(String dbConfig) {
		return createDBConnection(createConnectionId("JDBC"), dbConfig);
	}
	
	public DBConnection createDBConnection(String id, String dbConfig) {
		final DBConnection ret = new DBConnection(id, new ExString(dbConfig));
		connections.addByOrder(ret);
		return ret;
	}
	
	public void addConnection(Connection connection){
		connections.addByOrder(connection);
	}
	
	public String createConnectionId(String type) {
		return getUniqueId(type + "0");
	}

	private static class ConnectionList extends ListPropertySupport<Connection> {
		private static final long serialVersionUID = 1L;
		private final ETLGraph graph;

		public ConnectionList(ETLGraph graph) {
			super(new IdIndexedList<Connection>(graph.elementsById) {
				private static final long serialVersionUID = 1L;
				@Override
				public String generateId(Connection element) {
					String id = element.getId();
					// A missing id is derived from the connection's type, for example type JDBC
					// gives JDBC0.
					return id != null ? graph.getUniqueId(id) : graph.createConnectionId(element.getType());
				}
			});
			this.graph = graph;
		}
		
		@Override
		protected void listChanged(int oldIndex, Object oldValue, int newIndex, Object newValue) {
			if (oldValue != null) {
				final Connection conn = (Connection) oldValue;
				conn.setGraph(null);
			} else if (newValue != null) {
				final Connection conn = (Connection) newValue;
				conn.setGraph(graph);
			}
			graph.firePropertyChange(DB_CONNECTIONS_PROPERTY, oldValue, newValue);
		}
		
	}
	
	public List<LookupTable> getLookupTables() {
		return lookupTables;
	}

	public LookupTable getLookupTable(String id) {
		Object ret = elementsById.get(id);
		return (ret instanceof LookupTable) ? (LookupTable) ret : null;
	}

	public LookupTable createLookupTable(Properties lookupTableData) {
		return createLookupTable(lookupTableData, true);
	}
	
	public LookupTable createLookupTable(Properties lookupTableData, boolean addToGraph) {
		return createLookupTable(createLookupTableId(), lookupTableData, addToGraph);
	}
	
	public LookupTable createLookupTable(String id, Properties lookupTableData) {
		return createLookupTable(id, lookupTableData, true);
	}

	public LookupTable createLookupTable(String id, Properties lookupTableData, boolean addToGraph) {
		// The registry builds the table from the properties. The id is set as given and, when
		// addToGraph is false, is not made unique.
		final LookupTable lookup = LookupTableRegistry.createLookupTable(lookupTableData);
		lookup.setId(id);
		if (addToGraph) {
			addLookupTable(lookup);
		}
		return lookup;
	}

	public void addLookupTable(LookupTable lookupTable) {
		lookupTables.addByOrder(lookupTable);
	}

	public String createLookupTableId() {
		return getUniqueId("LookupTable0");
	}

	private static class LookupTableList extends ListPropertySupport<LookupTable> {
		private static final long serialVersionUID = 1L;
		private final ETLGraph graph;

		public LookupTableList(ETLGraph graph) {
			super(new IdIndexedList<LookupTable>(graph.elementsById) {
				private static final long serialVersionUID = 1L;
				@Override
				public String generateId(LookupTable element) {
					String id = element.getId();
					// Unlike the other lists, an empty id also gets a fresh LookupTable0-based id
					// here.
					return !org.aldetec.util.string.StringUtils.isEmpty(id) ? 
							graph.getUniqueId(id) : graph.createLookupTableId();
				}
			});
			this.graph = graph;
		}

		@Override
		protected void listChanged(int oldIndex, Object oldValue, int newIndex, Object newValue) {
			if (oldValue != null) {
				final LookupTable lookup = (LookupTable) oldValue;
				lookup.setGraph(null);
			} else if (newValue != null) {
				final LookupTable lookup = (LookupTable) newValue;
				lookup.setGraph(graph);
			}
			graph.firePropertyChange(LOOKUP_TABLES_PROPERTY, oldValue, newValue);
		}
		
	}
	
	public List<GraphParameter> getGraphParameters() {
		return graphParameters;
	}
	
	public List<GraphParameter> getGraphParametersToWrite() {
		// Every internal parameter is kept, but only the first external parameter per file; so
		// three parameters from one file yield a single entry that stands for that file.
		List<GraphParameter> ret = new ArrayList<GraphParameter>();
		Set<ExString> set = new HashSet<ExString>();
		for (GraphParameter gp : graphParameters) {
			if (!gp.isExternal()) {
				ret.add(gp);
			} else {
				// Files are told apart through ExString equality in the HashSet.
				if (!set.contains(gp.getFile())){
					ret.add(gp);
					set.add(gp.getFile());
				}
			}
		}
		return ret;
	}

	public AnnotatedProperties getInternalGraphPatametersAsProperties() {
		AnnotatedProperties properties = new AnnotatedProperties();
		// Covers internal parameters only; external ones are left out.
		for (GraphParameter parameter: getInternGraphParameters()) {
			properties.setProperty(parameter.getName().toString(), parameter.getValue().toString());
			if(parameter.isLocked()) {
				properties.setAnnotation(GraphParameter.LOCK_PROPERTY,"true");
				properties.setAnnotation(GraphParameter.LOCK_MESSAGE_PROPERTY,parameter.getLockMessage());
			}
		}
		return properties;
	}

	
	public AnnotatedProperties getExternalGraphPatametersAsProperties(ExString string) {
		AnnotatedProperties properties = new AnnotatedProperties();
		// Covers only the external parameters whose file equals the given one.
		for (GraphParameter parameter: getExternGraphParameters(string)) {
			properties.setProperty(parameter.getName().toString(), parameter.getValue().toString());
			if(parameter.isLocked()) {
				properties.setAnnotation(GraphParameter.LOCK_PROPERTY,"true");
				properties.setAnnotation(GraphParameter.LOCK_MESSAGE_PROPERTY,parameter.getLockMessage());
			}
		}
		return properties;
	}

	
	
	public AnnotatedProperties getGraphParametersAsProperties() {
		AnnotatedProperties properties = new AnnotatedProperties();
		// Covers every parameter, internal and external alike.
		for (GraphParameter parameter: getGraphParameters()) {
			properties.setProperty(parameter.getName().toString(), parameter.getValue().toString());
			if(parameter.isLocked()) {
				properties.setAnnotation(GraphParameter.LOCK_PROPERTY,"true");
				properties.setAnnotation(GraphParameter.LOCK_MESSAGE_PROPERTY,parameter.getLockMessage());
			}
		}
		return properties;
	}

	public GraphParameter getGraphParameter(String id) {
		Object ret = elementsById.get(id);
		return (ret instanceof GraphParameter) ? (GraphParameter) ret : null;
	}

	public GraphParameter createGraphParameter(String name, String value) {
		return createGraphParameter(createGraphParameterId(), name, value);
	}
	
	public GraphParameter createGraphParameter(String id, String name, String value) {
		// Built without a file, so it counts as an internal parameter.
		final GraphParameter ret = new GraphParameter(id, new ExString(name), new ExString(value));
		graphParameters.addByOrder(ret);
		return ret;
	}
	
	public GraphParameter createGraphParameterExtern(String parameterFile, String name, String value) {
		return createGraphParameterExtern(createGraphParameterId(), parameterFile, name, value);
	}

	public GraphParameter createGraphParameterExtern(String id, String parameterFile, String name, String value) {
		// Bound to the given file, so it counts as an external parameter.
		final GraphParameter ret = new GraphParameter(id, new ExString(parameterFile), new ExString(name), new ExString(value));
		graphParameters.addByOrder(ret);
		return ret;
	}
	
	public void addGraphParameter(GraphParameter param){
		graphParameters.addByOrder(param);
	}
	
	public List<GraphParameter> getInternGraphParameters() {
		List<GraphParameter> ret = new ArrayList<GraphParameter>();
		for (GraphParameter gp : graphParameters) {
			if (!gp.isExternal()) {
				ret.add(gp);
			}
		}
		return ret;
	}
	
	public List<GraphParameter> getExternGraphParameters(ExString fileURL) {
		List<GraphParameter> ret = new ArrayList<GraphParameter>();
		for (GraphParameter gp : graphParameters) {
			// Keeps the external parameters whose file equals the given ExString.
			if (gp.isExternal() && gp.getFile().equals(fileURL)){
				ret.add(gp);
			}
		}
		return ret;
	}

	public void createGraphParameters(String parameterFile, boolean showErrors) {
		AnnotatedProperties properties;
		try {
			// A read failure can show an error dialog on the active workbench window, and then
			// returns without adding anything.
			properties = GraphParameter.loadExternalData(this, parameterFile);
		} catch (IOException e1) {
			if (showErrors) {
				MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), connectionErrorTitle.toString(), connectionErrorMessage.toString() + " : " + e1.getMessage());
			}
			return;
		}
		String name;
		// Each key becomes an external parameter bound to the file, in the order the keys
		// enumerate; when the lock annotation is present, the parameter is locked with the stored
		// message.
		for (Enumeration enumeration = properties.keys(); enumeration.hasMoreElements(); ) {
			name = (String) enumeration.nextElement();
			GraphParameter parameter = createGraphParameterExtern(parameterFile, name, properties.getProperty(name));
			if(properties.containsAnnotation(GraphParameter.LOCK_PROPERTY)) {
				parameter.lock(properties.getAnnotation(GraphParameter.LOCK_MESSAGE_PROPERTY));
			}
		}
	}

	public void createGraphParameters(Properties properties) {
		AnnotatedProperties annotated = null;
		// Lock annotations are read only from AnnotatedProperties; plain Properties give unlocked
		// internal parameters.
		if (properties instanceof AnnotatedProperties) {
			annotated = (AnnotatedProperties) properties;
		}
		
		for (Enumeration<Object> e = properties.keys(); e.hasMoreElements(); ) {
			String key = (String) e.nextElement();
			GraphParameter gp = createGraphParameter(key, properties.getProperty(key));
			if (annotated != null) {
				boolean locked = annotated.containsAnnotation(GraphParameter.LOCK_PROPERTY);
				if(locked)
					gp.lock(annotated.getAnnotation(GraphParameter.LOCK_MESSAGE_PROPERTY));
			}
		
		}
	}

	public void removeGraphParameter(GraphParameter param) {
		graphParameters.remove(param);
	}
	
	public boolean removeGraphPrameters(IFile file) {
		// Matches are collected first and removed in a second pass, so the list does not change
		// while it is being iterated.
		List<GraphParameter> toDelete = new ArrayList<GraphParameter>();
		boolean ret = false;
		for (GraphParameter gp : graphParameters) {
			// Compares workspace files; internal parameters are skipped before getIFile is called.
			if (gp.isExternal() && file.equals(gp.getIFile())) {
				toDelete.add(gp);
				ret = true;
			}
		}
		for (GraphParameter gp : toDelete) {
			graphParameters.remove(gp);
		}
		return ret;
	}

	public boolean removeGraphPrameters(String file) {
		List<GraphParameter> toDelete = new ArrayList<GraphParameter>();
		boolean ret = false;
		for (GraphParameter gp : graphParameters) {
			// Compares the file's string form with the given path text.
			if (gp.isExternal() && gp.getFile().toString().equals(file)) {
				toDelete.add(gp);
				ret = true;
			}
		}
		for (GraphParameter gp : toDelete) {
			graphParameters.remove(gp);
		}
		return ret;
	}

	private class ResourceChangeListener implements GraphEditor.FileListener {
		public void fileChanged(final IFile file) {
			// syncExec runs the block on the SWT display thread and blocks the calling thread
			// until it finishes.
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					// Reloads only when the graph had parameters from this file; the fresh ones
					// are appended at the end with add, not by order.
					if (removeGraphPrameters(file)) {
						ICommonResource resURL = ResourceUtil.getResource(file);						
						List<GraphParameter> toInsert = GraphParameter.loadExternalDataAsGraphParameters(resURL);
						for (Iterator<GraphParameter> it = toInsert.iterator(); it.hasNext(); ) {
							GraphParameter gp = it.next();
							graphParameters.add(gp);
						}
					}
				}
			});
		}

		@Override
		public void fileMoved(IFile file, IPath newpath) {
		}

		@Override
		public void fileDeleted(IFile file) {
		}
	}

	public String createGraphParameterId() {
		return getUniqueId("GraphParameter0");
	}

	private static class GraphParameterList extends ListPropertySupport<GraphParameter> {
		private static final long serialVersionUID = 1L;
		private final ETLGraph graph;

		public GraphParameterList(ETLGraph graph) {
			super(new IdIndexedList<GraphParameter>(graph.elementsById) {
				private static final long serialVersionUID = 1L;
				@Override
				public String generateId(GraphParameter element) {
					String id = element.getId();
					return id != null ? graph.getUniqueId(id) : graph.createGraphParameterId();
				}
			});
			this.graph = graph;
		}
		
		@Override
		protected void listChanged(int oldIndex, Object oldValue, int newIndex, Object newValue) {
			if (oldValue != null) {
				final GraphParameter param = (GraphParameter) oldValue;
				param.setGraph(null);
			} else if (newValue != null) {
				final GraphParameter param = (GraphParameter) newValue;
				param.setGraph(graph);
			}
			graph.firePropertyChange(GRAPH_PARAMETER_PROPERTY, oldValue, newValue);
		}
		
	}

	public Connector createConnector() {
		return createConnector(createConnectorId());
	}
	
	public Connector createConnector(String id) {
		return new Connector(id);
	}
	
	public String createConnectorId() {
		return getUniqueId("Edge0");
	}

	/**
	 * Keeps the shared index in step when an element's id property changes: the old key is removed
	 * and the element is stored under the new one. A new id already held by another element makes
	 * Assert.isFalse fail.
	 */
	private static class ElementIdListener implements PropertyChangeListener {
		private static final long serialVersionUID = 1L;
		private Map<String,ElementBase> elements;
		
		public ElementIdListener(Map<String,ElementBase> elements) {
			this.elements = elements;
		}

		public void propertyChange(PropertyChangeEvent evt) {
			String oldId = (String) evt.getOldValue();
			String newId = (String) evt.getNewValue();
			ElementBase eb = (ElementBase) evt.getSource();
			elements.remove(oldId);
			Assert.isFalse(elements.containsKey(newId), "duplicate ids");
			elements.put(newId, eb);
		}
		
		public ElementBase putElement(String id, ElementBase element) {
			return elements.put(id,element);
		}

		public ElementBase removeId(String id) {
			return elements.remove(id);
		}
	}
	
	/**
	 * Each list owns one ElementIdListener over the shared map; subclasses decide only how ids are
	 * generated.
	 */
	private static abstract class IdIndexedList<E extends ElementBase> extends AbstractElementList<E> {
		private static final long serialVersionUID = 1L;
		private final ElementIdListener listener;
		
		public IdIndexedList(Map<String,ElementBase> elements) {
			listener = new ElementIdListener(elements);
		}

		@Override
		protected boolean attach(E element) {
			// The id is made unique before it is stored, so even an element already in the map
			// under its own id gets a new suffix.
			String id = generateId(element);
			element.setId(id);
			listener.putElement(id, element);
			// Listening starts after setId, so the id change made here does not reach
			// ElementIdListener and re-key the map a second time.
			element.addPropertyChangeListener("id", listener);
			return true;
		}

		@Override
		protected void detach(E element) {
			// Removes the map entry for the current id and stops tracking further id changes.
			String id = element.getId();
			listener.removeId(id);
			element.removePropertyChangeListener("id", listener);
		}

	}
	
	/**
	 * Backing list that runs attach before each insert and detach after each removal, so the id
	 * index follows membership. Its iterators are read-only.
	 */
	private static abstract class AbstractElementList<E> implements Serializable, List<E> {
		private static final long serialVersionUID = 1L;
		private final List<E> items;

		protected AbstractElementList() {
			items = new ArrayList<E>();
		}
		
		protected abstract boolean attach(E element);
		protected abstract void detach(E element);
		public abstract String generateId(E element);
		
		public void add(int idx, E o) {
			// Attaching first gives the element its unique id before it becomes visible in the
			// list.
			attach(o);
			items.add(idx, o);
		}

		public boolean add(E o) {
			boolean ret = attach(o);
			items.add(o);
			return ret;
		}

		public boolean addAll(Collection<? extends E> c) {
			boolean ret = false;
			for (Iterator<? extends E> it = c.iterator(); it.hasNext(); ) {
				// Each element is attached before the bulk insert; the result is true if any
				// attach returned true.
				if (attach(it.next())) {
					ret = true;
				}
			}
			items.addAll(c);
			return ret;
		}

		public boolean addAll(int idx, Collection<? extends E> c) {
			boolean ret = false;
			for (Iterator<? extends E> it = c.iterator(); it.hasNext(); ) {
				if (attach(it.next())) {
					ret = true;
				}
			}			
			items.addAll(idx, c);
			return ret;
		}

		public void clear() {
			// Each element is detached before the backing list is emptied, which removes its id
			// from the index.
			for (Iterator<E> it = items.iterator(); it.hasNext(); ) {
				detach(it.next());
			}
			items.clear();
		}

		public boolean contains(Object o) {
			return items.contains(o);
		}

		public boolean containsAll(Collection<?> c) {
			return items.containsAll(c);
		}

		public E get(int idx) {
			return items.get(idx);
		}

		public int indexOf(Object o) {
			return items.indexOf(o);
		}

		public boolean isEmpty() {
			return items.isEmpty();
		}

		public Iterator<E> iterator() {
			final Iterator<E> it = items.iterator();
			return new Iterator<E>() {
				public boolean hasNext() {
					return it.hasNext();
				}
				public E next() {
					return it.next();
				}
				public void remove() {
					throw new UnsupportedOperationException();
				}
			};
		}

		public int lastIndexOf(Object o) {
			return items.lastIndexOf(o);
		}

		public ListIterator<E> listIterator() {
			return new ListIteratorWrapper<E>(items.listIterator());
		}

		public ListIterator<E> listIterator(int idx) {
			return new ListIteratorWrapper<E>(items.listIterator(idx));
		}

		public E remove(int idx) {
			E ret = items.remove(idx);
			if (ret != null) {
				detach(ret);
			}
			return ret;
		}

		public boolean remove(Object o) {
			// Detaches only when the object was present and is an ElementBase.
			boolean ret = items.remove(o);
			if (ret && o instanceof ElementBase) {
				detach((E) o);
			}
			return ret;
		}

		public boolean removeAll(Collection<?> c) {
			boolean ret = items.removeAll(c);
			if (ret) {
				for (Iterator<?> it = c.iterator(); it.hasNext(); ) {
					Object o = it.next();
					if (o instanceof ElementBase) {
						detach((E) o);
					}
				}
			}
			return ret;
		}

		public boolean retainAll(Collection<?> collection) {
			throw new UnsupportedOperationException();
		}

		public E set(int idx, E o) {
			E eb = items.get(idx);
			// The old element leaves the index before the new one is attached, so the new one may
			// keep the old id.
			detach(eb);
			attach(o);
			items.set(idx, o);
			return eb;
		}

		public int size() {
			return items.size();
		}

		public List<E> subList(int fromIndex, int toIndex) {
			return items.subList(fromIndex, toIndex);
		}

		public Object[] toArray() {
			return items.toArray();
		}

		public <T> T[] toArray(T[] array) {
			return items.toArray(array);
		}
	}

	/**
	 * Read-only wrapper: navigation is passed through, and each mutator throws
	 * UnsupportedOperationException.
	 */
	private static class ListIteratorWrapper<E> implements ListIterator<E> {
		final ListIterator<E> delegate;

		public ListIteratorWrapper(ListIterator<E> delegate) {
			this.delegate = delegate;
		}

		public boolean hasNext() {
			return delegate.hasNext();
		}

		public E next() {
			return delegate.next();
		}

		public boolean hasPrevious() {
			return delegate.hasPrevious();
		}

		public E previous() {
			return delegate.previous();
		}

		public int nextIndex() {
			return delegate.nextIndex();
		}

		public int previousIndex() {
			return delegate.previousIndex();
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}

		public void set(E element) {
			throw new UnsupportedOperationException();
		}

		public void add(E element) {
			throw new UnsupportedOperationException();
		}
	}
	
	public Nature getNature() {
		// The nature property must be set; an id the registry does not know falls back to the ETL
		// graph nature.
		ExString natureId = (ExString)getPropertyValue(NATURE_PROPERTY);
		Nature nature = GraphNatureRegistry.getInstance().getNature(natureId.getValue());
		return nature != null ? nature : GraphNatureRegistry.ETL_GRAPH;
	}
	
	/**
	 * Map for temporarily computed data related to this graph,
	 * kept separately from the graph data model.
	 * 
	 * @return mutable map of local user data
	 */
	public Map<String, Object> getUserData() {
		return userData;
	}
}
