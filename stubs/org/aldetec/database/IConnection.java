// Stand-in for the engine's IConnection: a connection a graph holds (database, JMS, Hadoop, ...).
package org.aldetec.database;

import org.aldetec.exception.ComponentNotReadyException;

public interface IConnection {
	String getId();
	void init() throws ComponentNotReadyException;
	void free();
}
