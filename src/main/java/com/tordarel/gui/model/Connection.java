/*
 * Abstract model of a database connection in the graph. Subclasses report their type and whether
 * they can be externalized to a file or internalized. They build those counterpart instances and
 * open the engine-level IConnection, reporting failures as ConnectionException.
 */
package com.tordarel.gui.model;

import com.tordarel.gui.model.descriptors.DescriptorBase;

import java.io.IOException;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.aldetec.database.IConnection;

public abstract class Connection extends ElementBase {
	private static final long serialVersionUID = 1L;

	public Connection(String id, DescriptorBase descriptor) {
		super(id, descriptor);
	}
	
	public Connection(String id, DescriptorBase descriptor, Map properties) {
		super(id, descriptor, properties);
	}

	/**
	 * Narrows the return type, so copies of a connection are typed as Connection.
	 */
	@Override
	public abstract Connection createCopy();

	public abstract String getType();

	public abstract boolean isExternalizable();

	public abstract boolean isInternalizable();

	public abstract Connection getExternalInstance(IFile file)
			throws Exception;

	public abstract Connection getInternalInstance()
			throws UnsupportedOperationException, IOException;

	public abstract IConnection getEngineConnection()
			throws ConnectionException;

}
