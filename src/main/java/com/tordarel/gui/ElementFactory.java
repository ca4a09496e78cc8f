package com.tordarel.gui;

import com.tordarel.gui.jms.JmsConnectionModel;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.DBConnection;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.GraphParameter;
import com.tordarel.gui.model.GraphSequence;
import com.tordarel.gui.model.ICommonResource;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.ResourceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;
import org.aldetec.util.property.PropertiesUtils;

/**
 * This class provides complete element models based on given involved entity (e.g. file or url address).
 */
public class ElementFactory implements ElementProvider {

    /**
     * Single shared instance. The registration maps are filled in the private constructor.
     */
    private static final ElementFactory INSTANCE = new ElementFactory();

    private Map<String, List<ElementProvider>> factoriesByExtension = new HashMap<String, List<ElementProvider>>();
    private Map<Class<? extends ElementBase>, ElementProvider> factoriesByClass = new HashMap<Class<? extends ElementBase>, ElementProvider>();
    private List<ElementProvider> factories = new ArrayList<ElementProvider>();
    
    private final ConfigFileFactory configFactory = new ConfigFileFactory();
    private final MetadataFileFactory metadataFactory = new MetadataFileFactory();
    private final LookupTableFactory lookupFactory = new LookupTableFactory();
    private final SequenceFileFactory sequenceFactory = new SequenceFileFactory();
    private final ParameterFileFactory parameterFactory = new ParameterFileFactory();
    
	/**
	 * Registration order matters. ".cfg" is shared by the config, lookup and sequence factories,
	 * and they are tried in exactly this order. The factories list also keeps this order for
	 * getElementName, getElementTypes and convertValue.
	 */
	private ElementFactory() {
        registerFactory(configFactory);
        registerFactory(metadataFactory);
        registerFactory(lookupFactory);
        registerFactory(parameterFactory);
        registerFactory(sequenceFactory);
	}

	/**
	 * Returns instance of this class.
	 */
	public static ElementFactory getInstance(){
		return INSTANCE;
	}

    public ConfigFileFactory getConfigFactory() {
        return configFactory;
    }

    public MetadataFileFactory getMetadataFactory() {
        return metadataFactory;
    }
    
    public LookupTableFactory getLookupFactory() {
        return lookupFactory;
    }

    public SequenceFileFactory getSequenceFactory() {
        return sequenceFactory;
    }

    public ParameterFileFactory getParameterFactory() {
        return parameterFactory;
    }

    @Override
    public String[] getElementNames() {
        // Copies the keys so callers get a fresh array. Its order follows the HashMap and is not
        // fixed.
        Set<String> extensionSet = new HashSet<String>();
        extensionSet.addAll(factoriesByExtension.keySet());
        return extensionSet.toArray(new String[0]);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public Class<? extends ElementBase>[] getElementClasses() {
        Set<Class<? extends ElementBase>> classSet = new HashSet<Class<? extends ElementBase>>();
        classSet.addAll(factoriesByClass.keySet());
        return classSet.toArray(new Class[0]);
    }

    @SuppressWarnings("rawtypes")
    public ElementProvider getFactory(Class classType) {
        return factoriesByClass.get(classType);
    }

    /**
     * A factory is appended to the list of every extension it names, so several factories can
     * share one extension. For element classes, a later registration of the same class replaces
     * the earlier provider.
     */
    public void registerFactory(ElementProvider factory) {
        String[] extensions = factory.getElementNames();
        for (String extension : extensions) {
            List<ElementProvider> factoryList = factoriesByExtension.get(extension);
            if (factoryList == null) {
                factoryList = new ArrayList<ElementProvider>();
                factoriesByExtension.put(extension, factoryList);
            }
            factoryList.add(factory);
        }
        Class<? extends ElementBase>[] classes = factory.getElementClasses();
        for (Class<? extends ElementBase> classType : classes) {
            factoriesByClass.put(classType, factory);
        }
        factories.add(factory);
    }
    
    /**
     * Return list of {@link ElementBase} objects based on given entity (e.g.file URL string) and its type 
     * (e.g. fmt, cfg, prm).
     * If asked not to create (forceCreation=false) then it basically acts as method which checks validity of
     * suggested entities.<p>
     * 
     * When no factory for the type can create the elements, null is returned.
     * 
     * @param graph
     * @param fileUrl
     * @param forceCreation
     */
	@Override
    public ElementBase[] createElements(ETLGraph graph, ExString fileUrl, boolean forceCreation) {
        // The extension comes from the last four characters, so only four-character extensions
        // such as ".cfg" can ever match. An unregistered extension, or a path of four characters
        // or fewer, yields null.
        ElementBase[] elements = null;
        String extension = getFileExtension(fileUrl);
        List<ElementProvider> extensionFactories = factoriesByExtension.get(extension);
        if (extensionFactories == null) {
            return null;
        }
        // The first non-null result wins. For ".cfg" with forceCreation set, ConfigFileFactory
        // falls back to a DB connection. If that succeeds, the lookup and sequence factories are
        // never asked.
        for (ElementProvider factory : extensionFactories) {
            elements = factory.createElements(graph, fileUrl, forceCreation);
            if (elements != null) {
                return elements;
            }
        }
        return null;
	}

    /**
     * Return {@link Connection} instances based on passed parameters.
     */
    public Connection[] createConnections(ETLGraph graph, ExString string, boolean asManifest) {
        // The config factory is tried first. After that, every other provider of a Connection
        // subclass is tried in HashMap order, which is not fixed. Returns null when none
        // recognises the string.
        Connection[] connections;
        // asManifest is passed through as the forceCreation flag.
        connections = configFactory.createElements(graph, string, asManifest);
        if (connections != null) {
            return connections;
        }
        for (Class<? extends ElementBase> c : factoriesByClass.keySet()) {
            if (Connection.class.isAssignableFrom(c)) {
                ElementProvider provider = factoriesByClass.get(c);
                // Skipped because the config factory was already tried above, and it is registered
                // for both DBConnection and JmsConnectionModel.
                if (configFactory == provider) {
                    continue;
                }
                // The cast requires the provider's returned array to have runtime type
                // Connection[].
                connections = (Connection[]) provider.createElements(graph, string, asManifest);
                if (connections != null) {
                    return connections;
                }
            }
        }
        return connections;
    }

    public DBConnection[] createDbConnections(ETLGraph graph, ExString fileUrl, boolean forceCreation) {
        return configFactory.createDbConnections(graph, fileUrl, forceCreation);
    }

    public JmsConnectionModel[] createJmsConnections(ETLGraph graph, ExString fileUrl, boolean forceCreation) {
        return configFactory.createJmsConnections(graph, fileUrl, forceCreation);
    }
    
    public ElementBase[] createLookupTables(ETLGraph graph, ExString filePath, boolean forceCreation) {
        return lookupFactory.createElements(graph, filePath, forceCreation);
    }
    
    public GraphSequence[] createSequences(ETLGraph graph, ExString filePath, boolean forceCreation) {
        return sequenceFactory.createElements(graph, filePath, forceCreation);
    }
    
    public GraphMetadata[] createMetadata(ETLGraph graph, ExString filePath, boolean forceCreation) {
        return metadataFactory.createElements(graph, filePath, forceCreation);
    }
    
    public ElementBase[] createParameters(ETLGraph graph, ExString filePath, boolean forceCreation) {
        return parameterFactory.createElements(graph, filePath, forceCreation);
    }
	
    /**
     * Based on passed element returns the name of the property referring to it,
     * or an empty string when no factory knows the element.
     */
    @Override
    public String getElementName(ElementBase element) {
        // Returns the first non-empty name in registration order, so an earlier factory shadows
        // later ones for the same element.
        String property = null;
        for (ElementProvider factory : factories) {
            property = factory.getElementName(element);
            if (property != null && !property.isEmpty()) {
                return property;
            }
        }
        return "";
    }

    /**
     * Based on passed element returns its attribute types (e.g. "dbConnection" for a {@link DBConnection}),
     * or an empty array when no factory knows the element.
     */
    @Override
    public String[] getElementTypes(ElementBase element) {
        // A null or empty array from a factory counts as "not handled". The parameter and sequence
        // factories always answer null, so their elements get an empty array here.
        String[] properties = null;
        for (ElementProvider factory : factories) {
            properties = factory.getElementTypes(element);
            if (properties != null && properties.length > 0) {
                return properties;
            }
        }
        return new String[0];
    }

    /**
     * Based on passed {@link ElementBase} instance returns its id, or the model itself when no factory converts it.
     * 
     * @param model a model which refers to {@link ElementBase} (e.g. {@link DBConnection} or {@link GraphMetadata})
     */
    @Override
    public Object convertValue(Object model) {
        // Known elements become an ExString holding their id. Anything else is returned unchanged,
        // never null unless model is null.
        Object elementId = null;
        for (ElementProvider factory : factories) {
            elementId = factory.convertValue(model);
            if (elementId != null) {
                return elementId;
            }
        }
        return model;
    }

    /**
     * @param exPath
     * @return last 4 characters of the path in lower case (e.g. ".cfg", ".fmt"), or an empty string for shorter paths
     */
    private String getFileExtension(ExString exPath) {
        // The whole path is lower-cased before cutting, e.g. "conn/DB.CFG" (length 11) gives
        // substring(7, 11) = ".cfg". "a.cf" (length 4) gives "".
        int length = exPath.toString().length();
        return length > 4 ? exPath.toString().toLowerCase().substring(length - 4, length) : "";
    }
    
    /**
     * Factory for instances of {@link Connection} sub-classes (e.g.  {@link DBConnection} instances).
     */
    private static class ConfigFileFactory implements ElementProvider {

        @SuppressWarnings("unchecked")
        @Override
        public Class<? extends ElementBase>[] getElementClasses() {
            return new Class[] { DBConnection.class, JmsConnectionModel.class };
        }

        @Override
        public String[] getElementNames() {
            return new String[] { ".cfg" };
        }

        /**
         * Based on given parameters returns {@link DBConnection} or {@link JmsConnectionModel} instances
         * or <code>null</code> when it's not possible to "recognize" this file.
         */
        @Override
        public Connection[] createElements(ETLGraph graph, ExString fileUrl, boolean forceCreation) {
            // The file is read only to decide which kind of connection it describes. The models
            // are then built from the URL separately.
            Properties properties = new Properties();

            InputStream is = null;
            try {
                // The file is located from the string form of fileUrl.inferAllParameters(false),
                // resolved against the graph.
                ICommonResource resource = ResourceUtil.getResource(graph, fileUrl.inferAllParameters(false).toString());
                is = resource.getInputStream();
                PropertiesUtils.loadProperties(properties, is);
            } catch (Exception ex) {
                // file can not be accessed
                return null;
            } finally {
                // Closing happens on every path. A failure while closing is ignored, so it cannot
                // replace the result.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
            // A dbURL property always makes this a DB connection, even when type says otherwise.
            if (properties.getProperty("dbURL") != null) {
                return createDbConnections(graph, fileUrl, forceCreation);
                
            }
            String type;
            // JMS when type is exactly "JMS" (case-sensitive). With no type at all, a destId or
            // providerUrl also counts. Any other type value is never treated as JMS.
            if (((type = properties.getProperty("type")) != null && type.equals("JMS"))
                    // if no type is set, check the destId or providerUrl
                || (type == null && (properties.getProperty("destId") != null 
                                    || properties.getProperty("providerUrl") != null))) {
                return createJmsConnections(graph, fileUrl, forceCreation);
            }
            // With forceCreation, an unrecognised but readable file is still offered as a DB
            // connection. That can still yield null if its properties cannot be loaded.
            if (forceCreation) {
                return createDbConnections(graph, fileUrl, forceCreation);
            }
            return null;
        }

        public DBConnection[] createDbConnections(ETLGraph graph, ExString fileUrl, boolean forceCreation) {
            // A new "JDBC"-based id is taken from the graph on each call, even when the connection
            // is then rejected.
            String id = graph.createConnectionId("JDBC");
            DBConnection connection = new DBConnection(id, fileUrl);
            connection.setGraph(graph);
            try {
                // Used as a validation step. If the connection properties cannot be read, null is
                // returned instead of a half-built connection.
                connection.getConnectionProperties(false, false);
            } catch (Exception ex) {
                return null;
            }
            return new DBConnection[] { connection };
        }

        public JmsConnectionModel[] createJmsConnections(ETLGraph graph, ExString fileUrl, boolean forceCreation) {
            // Unlike DBConnection, which keeps the raw ExString, the JMS model is given the string
            // form after inferAllParameters(false).
            JmsConnectionModel jmsConnection = new JmsConnectionModel(graph.getUniqueId("JMS0"), fileUrl.inferAllParameters(false).toString());
            jmsConnection.setGraph(graph);
            try {
                // Any load failure returns null, so forceCreation cannot produce an unloaded JMS
                // connection.
                jmsConnection.loadFromConfigFile();
            } catch (Exception e) {
                return null;
            }
            return new JmsConnectionModel[] { jmsConnection };
        }
        
        /**
         * Returns the name of the property referring to the given element.
         * 
         * @param element
         * @return null in case the element is not handled by this factory
         */
        public String getElementName(ElementBase element) {
            if (element instanceof DBConnection) {
                return DBConnection.DB_CONFIG_PROPERTY;
            } else if (element instanceof JmsConnectionModel) {
                return JmsConnectionModel.FILE_URL_PROPERTY;
            }
            return null;
        }

        @Override
        public String[] getElementTypes(ElementBase element) {
            if (element instanceof DBConnection) {
                return new String[] { "dbConnection" };
            } else if (element instanceof JmsConnectionModel) {
                return new String[] { "connection" };
            }
            return null;
        }

        @Override
        public Object convertValue(Object model) {
            if (model instanceof DBConnection || model instanceof JmsConnectionModel) {
                return new ExString(((ElementBase)model).getId());
            }
            return null;
        }
        

    }

    /**
     * Factory for instances of {@link GraphMetadata} class.
     */
    public static class MetadataFileFactory implements ElementProvider {

        private MetadataFileFactory() {
        }

        @SuppressWarnings("unchecked")
        @Override
        public Class<? extends ElementBase>[] getElementClasses() {
            return new Class[] { GraphMetadata.class };
        }

        @Override
        public String[] getElementNames() {
            return new String[] { ".fmt" };
        }

        /**
         * Based on given parameters returns {@link GraphMetadata}, or <code>null</code> when they can not be loaded.
         */
        @Override
        public GraphMetadata[] createElements(ETLGraph graph, ExString fileUrl, boolean forceCreation) {
            // forceCreation is ignored: metadata that cannot be loaded is never created.
            GraphMetadata metadata = GraphMetadata.loadExternalMetadata(graph, fileUrl);
            if (metadata == null) {
                return null;
            }
            return new GraphMetadata[] { metadata };
        }
        
        /**
         * Returns the name of the property referring to the given element.
         * 
         * @param element
         * @return null in case the element is not handled by this factory
         */
        public String getElementName(ElementBase element) {
            if (element instanceof GraphMetadata) {
                return GraphMetadata.FILE_URL_PROPERTY;
            }
            return null;
        }

        @Override
        public String[] getElementTypes(ElementBase element) {
            if (element instanceof GraphMetadata) {
                return new String[] { "metadata" };
            }
            return null;
        }

        @Override
        public Object convertValue(Object model) {
            if (model instanceof GraphMetadata) {
                return new ExString(((ElementBase)model).getId());
            }
            return null;
        }

    }
    
    /**
     * Factory for instances of {@link LookupTable} class.
     */
    private static class LookupTableFactory implements ElementProvider {

        @SuppressWarnings("unchecked")
        @Override
        public Class<? extends ElementBase>[] getElementClasses() {
            return new Class[] { LookupTable.class };
        }

        @Override
        public String[] getElementNames() {
            return new String[] { ".cfg" };
        }

        /**
         * Based on given parameters returns the {@link LookupTable} together with the metadata and connections
         * it refers to, or <code>null</code> when it's not possible to "recognize" this file.
         */
        @Override
        public ElementBase[] createElements(ETLGraph graph, ExString fileUrl, boolean forceCreation) {
            try {
                // Any exception here ends in null. That includes failing to create the table or
                // having no active workbench window for the shell.
                LookupTable lookup = com.tordarel.gui.plugin.lookup.LookupTableRegistry.createSharedLookupTable(
                        graph.createLookupTableId(), 
                        fileUrl.inferAllParameters(false).toString());
                lookup.setGraph(graph);
                
                List<String> invalidPaths = new ArrayList<String>();
                List<GraphMetadata> metaToPassList = new ArrayList<GraphMetadata>();
                List<Connection> connToPassList = new ArrayList<Connection>();
                // Fills the three lists: paths that could not be resolved, plus the metadata and
                // connections the table refers to. These become part of the result.
                lookup.addLookupTable(
                        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
                        invalidPaths, metaToPassList, connToPassList);

                List<ElementBase> elements = new ArrayList<ElementBase>();
                elements.addAll(metaToPassList);
                elements.addAll(connToPassList);
                // The referenced metadata and connections come first and the lookup table last.
                elements.add(lookup);

                // Without forceCreation, a single invalid path rejects the whole file.
                if (forceCreation || invalidPaths.isEmpty()) {
                    return elements.toArray(new ElementBase[0]);
                }
            } catch (Exception ex) {
                //do nothing
            }
            return null;
        }
        
        /**
         * Returns the name of the property referring to the given element.
         * 
         * @param element
         * @return null in case the element is not handled by this factory
         */
        public String getElementName(ElementBase element) {
            if (element instanceof LookupTable) {
                return com.tordarel.gui.model.ExternalLookupTable.PATH_PROPERTY;
            }
            return null;
        }

        @Override
        public String[] getElementTypes(ElementBase element) {
            if (element instanceof LookupTable) {
                return new String[] { "lookupTable" };
            }
            return null;
        }

        @Override
        public Object convertValue(Object model) {
            if (model instanceof LookupTable) {
                return new ExString(((ElementBase)model).getId());
            }
            return null;
        }
    }
    

    /**
     * Factory for instances of {@link GraphParameter} class.
     */
	public static class ParameterFileFactory implements ElementProvider {

        private ParameterFileFactory() {
        }

        @SuppressWarnings("unchecked")
        @Override
        public Class<? extends ElementBase>[] getElementClasses() {
            return new Class[] { GraphParameter.class };
        }

        @Override
        public String[] getElementNames() {
            return new String[] { ".prm" };
        }

        /**
         * Based on given parameters returns {@link GraphParameter}s.
         */
        @Override
        public ElementBase[] createElements(ETLGraph graph, ExString filePath, boolean forceCreation) {
            // The path is resolved against the graph first. Every created parameter and every
            // error message uses the resolved path.
            filePath = new ExString(graph.resolveRef(filePath.getValue()));
            // One id is created per file, and every parameter from that file shares it.
            String paramId = graph.createGraphParameterId();
            try {
                Properties props = GraphParameter.loadExternalData(graph, filePath);
                // An empty file is rejected with an error dialog even when forceCreation is set.
                if (props.size() == 0) {
                    MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
                            "Question", 
                            "File '" + filePath + "' does not contain any properties.");
                    return null;
                }
                // Properties keys come back in hash order, so the parameters are not in file
                // order.
                Enumeration<?> enmr = props.keys();
                List<ElementBase> elements = new ArrayList<ElementBase>(props.size());
                while (enmr.hasMoreElements()) {
                    String key = (String) enmr.nextElement();
                    elements.add(new GraphParameter(paramId, filePath, new ExString(key), new ExString(props.getProperty(key))));
                }

                return elements.toArray(new ElementBase[0]);
            } catch (IOException e) {
                MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
                        "Question", 
                        "File '" + filePath + "' cannot be opened.");
                return null;
            }
        }
        
        /**
         * Returns the name of the property referring to the given element.
         * 
         * @param element
         * @return null in case the element is not handled by this factory
         */
        public String getElementName(ElementBase element) {
            if (element instanceof GraphParameter) {
                return GraphParameter.PARAMETER_FILE_PROPERTY;
            }
            return null;
        }

        @Override
        public String[] getElementTypes(ElementBase element) {
            return null;
        }

        @Override
        public Object convertValue(Object model) {
            if (model instanceof GraphParameter) {
                return new ExString(((ElementBase)model).getId());
            }
            return null;
        }

    }

	/**
	 * Factory for instances of {@link GraphSequence} class.
	 */
	public static class SequenceFileFactory implements ElementProvider {

        private SequenceFileFactory() {
        }

        @SuppressWarnings("unchecked")
        @Override
        public Class<? extends ElementBase>[] getElementClasses() {
            return new Class[] { GraphSequence.class };
        }

        @Override
        public String[] getElementNames() {
            return new String[] { ".cfg" };
        }

        /**
         * Based on given parameters returns {@link GraphSequence}s.
         */
        @Override
        public GraphSequence[] createElements(ETLGraph graph, ExString filePath, boolean forceCreation) {
            // The sequence and its id are created before the file is checked.
            GraphSequence seq = new GraphSequence(graph.createSequenceId(), filePath, graph);
            seq.setGraph(graph);
            try {
                Properties props = seq.loadExternalData();
                // Without forceCreation, the file must define both "step" and "start". With it,
                // any readable file is accepted.
                if (!forceCreation && (props.getProperty("step") == null || props.getProperty("start") == null)) {
                	return null;
                }
            } catch (Exception e) {
                // An unreadable file shows an error dialog even when only checking validity
                // (forceCreation false).
                MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
                        "Error", "Cannot open file '" + filePath + "'\n\n" + e.toString());
                return null;
            }
            return new GraphSequence[] { seq };
        }
        
        /**
         * Returns the name of the property referring to the given element.
         * 
         * @param element
         * @return null in case the element is not handled by this factory
         */
        public String getElementName(ElementBase element) {
            if (element instanceof GraphSequence) {
                return GraphSequence.SEQ_CONFIG_PROPERTY;
            }
            return null;
        }

        @Override
        public String[] getElementTypes(ElementBase element) {
            return null;
        }

        @Override
        public Object convertValue(Object model) {
            if (model instanceof GraphSequence) {
                return new ExString(((ElementBase)model).getId());
            }
            return null;
        }
        
    }

}
