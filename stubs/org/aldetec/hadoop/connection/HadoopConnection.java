// Stand-in for the engine's HadoopConnection: a Hadoop connection's settings; HDFS access needs the engine's Hadoop support, which is not present.
package org.aldetec.hadoop.connection;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

import org.aldetec.database.IConnection;
import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.graph.runtime.EngineInitializer;

public class HadoopConnection implements IConnection {
	public interface DataInput { InputStream getDataInputStream() throws IOException; }
	public interface FileStatus { URI getFile(); boolean isDirectory(); long getLength(); long getModificationTime(); }
	public interface FileSystemService {
		DataInput open(URI file) throws IOException;
		/** @return the entries of the directory */
		FileStatus[] list(URI dir) throws IOException;
		/** @return the status of the file, or null if there is no such file */
		FileStatus getStatus(URI file) throws IOException;
		boolean mkdir(URI dir) throws IOException;
	}

	private final String id;
	private final Properties properties, graphParameters;

	public HadoopConnection(String id, Properties properties, Properties graphParameters) {
		this.id = id;
		this.properties = properties;
		this.graphParameters = graphParameters;
	}
	public String getId() { return id; }
	public Properties getProperties() { return properties; }
	public void init() throws ComponentNotReadyException {
		throw new ComponentNotReadyException(EngineInitializer.NO_ENGINE + " HDFS cannot be reached.");
	}
	public FileSystemService getFileSystemService() {
		throw new IllegalStateException(EngineInitializer.NO_ENGINE + " HDFS cannot be reached.");
	}
	public void free() { }
}
