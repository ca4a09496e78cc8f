package com.tordarel.gui.model;

import com.tordarel.gui.model.descriptors.PropertiesDescriptor;

import java.util.Map;
import java.util.Properties;

import org.aldetec.database.IConnection;
import org.eclipse.core.resources.IFile;

/**
 * Connection of a type no connection plug-in handles: all its attributes are kept as properties so
 * the graph is written back unchanged; it cannot be used, externalized or internalized.
 */
public class UnknownConnection extends Connection {

	private static final long serialVersionUID = 1L;

	public UnknownConnection(String id, Properties properties) {
		super(id, new PropertiesDescriptor(properties), properties);
	}

	private UnknownConnection(String id, PropertiesDescriptor descriptor, Map properties) {
		super(id, descriptor, properties);
	}

	@Override
	public UnknownConnection createCopy() {
		return new UnknownConnection(getId(), (PropertiesDescriptor) getDescriptor(), getPropertiesAsProperties());
	}

	/** The type written in the connection's type attribute. */
	@Override
	public String getType() {
		return getPropertiesAsProperties().getProperty("type");
	}

	@Override
	public boolean isExternalizable() {
		return false;
	}

	@Override
	public boolean isInternalizable() {
		return false;
	}

	@Override
	public Connection getExternalInstance(IFile file) {
		throw new UnsupportedOperationException("Unknown connection type " + getType());
	}

	@Override
	public Connection getInternalInstance() {
		throw new UnsupportedOperationException("Unknown connection type " + getType());
	}

	@Override
	public IConnection getEngineConnection() throws ConnectionException {
		throw new ConnectionException("Unknown connection type " + getType());
	}
}
