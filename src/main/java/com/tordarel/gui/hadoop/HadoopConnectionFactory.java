package com.tordarel.gui.hadoop;

import com.tordarel.gui.ElementProvider;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.primitive.ExString;

/**
 * A factory for creating HadoopConnectionModels from HadoopConnection .cfg files. 
 */
public class HadoopConnectionFactory implements ElementProvider {
	/**
	 * @return file extensions of supported formats
	 */
	@Override
	public String[] getElementNames() {
		return new String[] { ".cfg" };
	}

    /**
     * Extracts connections from a config file.
     * 
     * @param graph model for connection
     * @param fileUrl Hadoop connection file
     * @param force if false, the method will check file extension prior to parsing, otherwise the file will be parsed without checking the extension.
     * @return array containing the connection found in the file or null if url does not point to a valid supported file
     */
	@Override
	public ElementBase[] createElements(ETLGraph graph, ExString fileUrl, boolean force) {
		// skip unsupported file extensions (except when forcing)
		if (!force && !fileUrl.toString().toLowerCase().endsWith(".cfg")) {
			return null;
		}
		
		// "HADOOP0" is the seed that the graph uses to build an id not yet taken.
		ExternalHadoopConnection connection = new ExternalHadoopConnection(graph.getUniqueId("HADOOP0"));
		connection.setFileURL(fileUrl);
		connection.setGraph(graph);
		// A file that cannot be read or whose type is not HADOOP yields null, the same as an
		// unsupported file.
		return connection.isValidConfig() ? new ExternalHadoopConnection[] { connection } : null;
	}

	@Override
	public String getElementName(ElementBase element) {
		return element instanceof HadoopConnectionModel ? ExternalHadoopConnection.FILE_URL_PROPERTY : "";
	}

	@Override
	public String[] getElementTypes(ElementBase element) {
		// The returned name is a fixed literal and does not come from the descriptor constants.
		return element instanceof HadoopConnectionModel ? new String[] { "dbConnection" } : new String[] {};
	}

	@Override
	public Object convertValue(Object connection) {
		return (connection instanceof HadoopConnectionModel) ? new ExString(((HadoopConnectionModel) connection).getId()) : null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Class<? extends ElementBase>[] getElementClasses() {
		return new Class[] { HadoopConnectionModel.class };
	}
}
