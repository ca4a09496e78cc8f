package com.tordarel.gui.hadoop;

import com.tordarel.gui.model.Connection;
import com.tordarel.gui.utils.ResourceUtil;

import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.w3c.dom.Element;

/**
 * A Hadoop connection whose values are kept in the graph itself.
 */
public class ManagedHadoopConnection extends HadoopConnectionModel {

	private static final long serialVersionUID = 1L;

	public ManagedHadoopConnection(String id) {
		super(id, HadoopConnectionDescriptor.getDescriptor());
	}

	/** Values are converted to the types of the descriptor; keys it does not know stay strings. */
	public ManagedHadoopConnection(String id, Properties properties) {
		this(id);
		setPropertiesFromProperties(properties);
	}

	public ManagedHadoopConnection(String id, String name, String hadoopJar, String hdfsHost, String hdfsPort, String mapredHost, String mapredPort, String user, String hadoopParams) {
		// Arguments become key/value pairs; null ones are left out.
		this(id, toProperties(new String[] { NAME_PROPERTY, name, HADOOPJAR_PROPERTY, hadoopJar, HDFS_HOST_PROPERTY, hdfsHost, HDFS_PORT_PROPERTY, hdfsPort,
				MAPRED_HOST_PROPERTY, mapredHost, MAPRED_PORT_PROPERTY, mapredPort, USER_PROPERTY, user, HADOOPPARAMS_PROPERTY, hadoopParams }));
	}

	/** @return properties of the given key/value pairs, pairs with a null value left out */
	private static Properties toProperties(String[] keysAndValues) {
		Properties properties = new Properties();
		// The array must have even length: keys at even indexes, their values right after.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			if (keysAndValues[i + 1] != null) {
				properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
			}
		}
		return properties;
	}

	@Override
	public ManagedHadoopConnection createCopy() {
		// The copy starts with a null ID and gets this connection's graph after copyTo.
		ManagedHadoopConnection connection = new ManagedHadoopConnection(null);
		copyTo(connection);
		connection.setGraph(getGraph());
		return connection;
	}

	/** {@inheritDoc} */
	@Override
	public void write(Element designerNode) {
		Properties properties = getPropertiesAsProperties();
		// Each property becomes an attribute named by its key.
		for (String key : properties.stringPropertyNames()) {
			designerNode.setAttribute(key, properties.getProperty(key));
		}
	}

	@Override
	public boolean isExternalizable() {
		// Can be moved to a file; the reverse is not offered, so getInternalInstance throws.
		return true;
	}

	@Override
	public boolean isInternalizable() {
		return false;
	}

	/**
	 * Saves the values to the given file and returns a connection referring to it, with the same ID.
	 */
	@Override
	public Connection getExternalInstance(IFile file) throws Exception {
		ExternalHadoopConnection external = new ExternalHadoopConnection(getId());
		external.setGraph(getGraph());
		external.setPropertiesFromProperties(getPropertiesAsProperties());
		// The file's workspace path is stored as a path relative to the graph's project.
		external.setFileURL(ResourceUtil.toProjectPath(getGraph(), ResourceUtil.getResource(getGraph(), file.getFullPath().toPortableString())));
		// Saved before the reference is returned, so the file holds the values.
		external.saveToFile();
		return external;
	}

	@Override
	public Connection getInternalInstance() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}
}
