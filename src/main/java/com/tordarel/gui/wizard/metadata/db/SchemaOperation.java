package com.tordarel.gui.wizard.metadata.db;

import java.util.List;

import org.eclipse.jface.operation.IRunnableWithProgress;

public interface SchemaOperation extends IRunnableWithProgress {

	/**
	 * Default row limit shared by implementations.
	 */
	public final static int DEFAULT_LIMIT = 1000;
	
	/**
	 * @return list of connection object extracted by <code>this</code> operation.
	 */
	List<ConnectionObject> getResult();
	
	void setParent(ConnectionObject parent);

	void setChildOperation(SchemaOperation childOperation);
}
