package com.tordarel.gui.hadoop;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ConnectionException;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ICommonResource;
import com.tordarel.gui.model.descriptors.DescriptorBase;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.ResourceUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.aldetec.data.Defaults;
import org.aldetec.database.IConnection;
import org.aldetec.hadoop.connection.HadoopConnection;
import org.w3c.dom.Element;

/**
 * Abstract connection model class converter. 
 */
public abstract class HadoopConnectionModel extends Connection {

	private static final long serialVersionUID = -2191997108024737750L;
	
	public static final String TYPE_PROPERTY         = HadoopConnectionDescriptor.TYPE.getName();
    public static final String NAME_PROPERTY         = HadoopConnectionDescriptor.NAME.getName();
    public static final String HDFS_HOST_PROPERTY    = HadoopConnectionDescriptor.HDFS_HOST.getName();
    public static final String HDFS_PORT_PROPERTY    = HadoopConnectionDescriptor.HDFS_PORT.getName();
    public static final String MAPRED_HOST_PROPERTY  = HadoopConnectionDescriptor.MAPRED_HOST.getName();
    public static final String MAPRED_PORT_PROPERTY  = HadoopConnectionDescriptor.MAPRED_PORT.getName();
    public static final String USER_PROPERTY         = HadoopConnectionDescriptor.USER.getName();
    public static final String HADOOPJAR_PROPERTY    = HadoopConnectionDescriptor.HADOOPJAR.getName();
    public static final String HADOOPPARAMS_PROPERTY = HadoopConnectionDescriptor.HADOOPPARAMS.getName();

    
    public static final String HADOOP_TYPE = "HADOOP";
    
    public HadoopConnectionModel(String id, DescriptorBase descriptor) {
        super(id, descriptor);
		// Every instance is stamped with the HADOOP type, including those built from supplied
		// values.
		initType();
	}

	public HadoopConnectionModel(String id, DescriptorBase descriptor, Map<String, Object> values) {
        super(id, descriptor, values);
		initType();
	}

    private void initType() {
        setPropertyValue(TYPE_PROPERTY, new ExString(HADOOP_TYPE));
    }
	
    /** {@inheritDoc} */
	@Override
    public String getType() {
        return HADOOP_TYPE;    
    }
	
	public abstract void write(Element designerNode);
	
	/** 
	 * Converts this resource model to new type of engine connection.
	 * @return created engine connection
	 */
	@Override
	public IConnection getEngineConnection() throws ConnectionException {
		return getEngineConnection(getPropertiesAsProperties());
	}

	/**
	 * Converts this resource model to new type of engine connection.
	 * Takes another properties, doesn't take current property values.
	 * Used for preprocessing of properties (for example in a case of external 
	 * connection when the properties need to be removed from the properties).
	 *
	 * @param properties properties used for creating engine connection
	 * @return created engine connection
	 */
	public IConnection getEngineConnection(Properties properties) throws ConnectionException {
		try {
			ETLGraph graph = getGraph();
			return new HadoopConnection(getId(), 
					withResolvedJarPath(properties, graph), 
					graph != null ? graph.getGraphParametersAsProperties() : null);
        } catch (NoClassDefFoundError e) {
    		throw new ConnectionException("Internal error. Cannot load engine connection classes.\n" + e.toString());
        }    	
	}
	
	/** Property value/character which separates individual paths in a class path */
	public static final String LIB_PATH_SEPARATOR = ";";

	/**
	 * @return the original <code>properties</code> with the {@link #HADOOPJAR_PROPERTY} property
	 * modified so that resource path in class path entries is resolved
	 */
	private static Properties withResolvedJarPath(Properties properties, ETLGraph graph) {
		// Works on a copy so that the caller's Properties, such as the model's own values, are not
		// changed.
		Properties copy = new Properties();
		copy.putAll(properties);
		
		if (properties.containsKey(HADOOPJAR_PROPERTY)) {
			copy.setProperty(HADOOPJAR_PROPERTY, resolveClassPathEntries(properties.getProperty(HADOOPJAR_PROPERTY), graph));
		}

		return copy;
	}

	/**
	 * @return given <code>classPath</code> with all resource paths resolved to string representation of resource classloader URL
	 */
	private static String resolveClassPathEntries(String classPath, ETLGraph graph) {
		// Both null and "" are returned unchanged.
		if (StringUtils.isEmpty(classPath)) {
			return classPath; // avoid unnecessary parsing/formating
		}
		
		List<String> entries = parseClassPath(classPath);
		List<String> resolved = new ArrayList<String>(entries.size());
		
		for (String entry : entries) {
			resolved.add(resolveResourceUrl(graph, entry));
		}
		
		return getClassPath(resolved);
	}
	
	/**
	 * @param graph
	 * @param resource URL of the resource to get classloader URL for
	 * @return string representation of the classloader URL or the original <code>resource</code> if {@link MalformedURLException} is thrown
	 */
	private static String resolveResourceUrl(ETLGraph graph, String resource) {
		String result = resource;
		ICommonResource commonResource = ResourceUtil.getResource(graph, resource);
		
		try {
			URL resourceUrl = commonResource.toClassLoaderURL();
			// A resource with no classloader URL keeps its original path string.
			if (resourceUrl != null) {
				result = resourceUrl.toString();
			}
		} catch (MalformedURLException e) {
			// A malformed entry is logged and kept as written, so one bad entry does not fail the
			// whole class path.
			GuiPlugin.logWarning("Failed to get classloader URL of resource " + commonResource, e);
		}
		
		return result;
	}

	/**
	 * @return property value with all resource paths resolved
	 */
	public String getModifiedClassPath(ETLGraph graph) {
		Object value = getPropertyValue(HADOOPJAR_PROPERTY);
		if(value == null) return null;

		return resolveClassPathEntries(value.toString(), graph);
	}
	
	/**
	 * Creates the string representation of a class path from given collection of individual class paths
	 * @see #LIB_PATH_SEPARATOR
	 */
	public static String getClassPath(Collection<String> paths) {
		if (paths.isEmpty()) {
			// An empty collection gives null, not "".
			return null;
		}
		
		StringBuilder classPath = new StringBuilder();
		
		for (String path : paths) {
			classPath.append(path).append(LIB_PATH_SEPARATOR);
		}
		// Removes the trailing separator: [a, b] becomes "a;b;" and then "a;b".
		classPath.setLength(classPath.length() - LIB_PATH_SEPARATOR.length());
		
		return classPath.toString();
	}
	
	/** @return individual class paths split from the given class path */
	public static List<String> parseClassPath(String classPath) {
		if (StringUtils.isEmpty(classPath)) {
			return Collections.emptyList();
		} else {
			// The split uses the engine's path-separator regex, which need not match
			// LIB_PATH_SEPARATOR used for joining.
			return Arrays.asList(classPath.split(Defaults.DEFAULT_PATH_SEPARATOR_REGEX));
		}
	}

	public boolean isExternal() {
		return this instanceof ExternalHadoopConnection;
	}
	
	public ExString getDBConfig() {
		return (ExString) getPropertyValue(ExternalHadoopConnection.FILE_URL_PROPERTY);
	}

}
