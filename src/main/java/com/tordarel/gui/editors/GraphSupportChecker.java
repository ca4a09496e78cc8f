/*
 * Decides whether a graph model fits a restricted supported subset, returning the first reason it
 * fails as a message, or null when it passes. Three fixed sets, filled once in the static
 * initializer, back both checkGraph and the public lookup methods. checkGraph tests in a fixed
 * order: component count, then each component's type, enabled flag and debug output connectors,
 * then the debug edge total, sequences, connections, metadata and lookup tables. Only the first
 * failure is reported.
 */
package com.tordarel.gui.editors;

import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.DBConnection;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.model.ExternalLookupTable;
import com.tordarel.gui.model.primitive.ExString;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GraphSupportChecker {
	
	/**
	 * Type strings are matched exactly against each component's type value, so the lookup is
	 * case-sensitive.
	 */
	private static final Set<String> supportedComponentTypes;
	private static final Set<String> supportedDatabases;
	/**
	 * Same entries as supportedDatabases plus GENERIC, so isDatabaseWithGeneric accepts GENERIC
	 * while isSupportedDatabase does not.
	 */
	private static final Set<String> databasesWithGeneric;
	
	static {
		supportedComponentTypes = new HashSet<String>();
        supportedComponentTypes.add("DATA_READER");
        supportedComponentTypes.add("XLS_READER");
        supportedComponentTypes.add("XML_EXTRACT");
        supportedComponentTypes.add("DBF_DATA_READER");
        supportedComponentTypes.add("DB_INPUT_TABLE");
		supportedComponentTypes.add("DATA_WRITER");
		supportedComponentTypes.add("DB_OUTPUT_TABLE");
        supportedComponentTypes.add("XLS_WRITER");
        supportedComponentTypes.add("TRASH");
		supportedComponentTypes.add("REFORMAT");
		supportedComponentTypes.add("EXT_FILTER");
        supportedComponentTypes.add("EXT_SORT");
		supportedComponentTypes.add("SIMPLE_COPY");
		supportedComponentTypes.add("DEDUP");
        supportedComponentTypes.add("CONCATENATE");
        supportedComponentTypes.add("SIMPLE_GATHER");
        supportedComponentTypes.add("MERGE");
        supportedComponentTypes.add("AGGREGATE");
		supportedComponentTypes.add("EXT_HASH_JOIN");
		supportedComponentTypes.add("DB_EXECUTE");
		supportedComponentTypes.add("SYS_EXECUTE");
		supportedComponentTypes.add("HTTP_CONNECTOR");

		supportedDatabases = new HashSet<String>();
		supportedDatabases.add("MYSQL");
		supportedDatabases.add("POSTGRE");
		supportedDatabases.add("SQLITE");
		supportedDatabases.add("ORACLE");
		supportedDatabases.add("DERBY");

		databasesWithGeneric = new HashSet<String>();
		databasesWithGeneric.add("GENERIC");
		databasesWithGeneric.add("MYSQL");
		databasesWithGeneric.add("POSTGRE");
		databasesWithGeneric.add("SQLITE");
		databasesWithGeneric.add("ORACLE");
		databasesWithGeneric.add("DERBY");
	}
	
	/**
	 * Check if a graph is supported.
	 * @param model model of the graph
	 * @return an error message (String) or null if the graph is supported
	 */
	public static String checkGraph(ETLGraph model) {
		// More than 20 components fails at once; exactly 20 passes this check.
		if (model.getComponents().size() > 20) {
			return "Maximum 20 components are supported";
		}

		// Counts output connectors with debug turned on across all components. The count is
		// checked only after the loop, so a graph with two debug edges still reports a bad
		// component type or record limit first.
		int debugConnectorsCount = 0;
		for (Object componentO : model.getComponents()) {
			ETLComponent component = (ETLComponent) componentO;
			if (!supportedComponentTypes.contains(component.getType().getValue())) {
				return "Component type '" + component.getType() + "' is not supported";
			}
			if (!component.isEnabled()) {
				return "Disabled component '" + component.getId() + "' is not supported";
			}
			for (Connector connector : component.getOutputConnectors()) {
				if (connector.getDebug().getValue()) {
					debugConnectorsCount++;
					// A debug connector's record limit may be at most 100: 101 fails and 100
					// passes.
					if (connector.getDebugMaxRecords().getValue() > 100) {
						return "Maximal 100 debug records are supported";
					}
				}
			}
		}
		// Zero or one debug edge is allowed; a count of 2 fails here.
		if (debugConnectorsCount > 1) {
			return "Only one debug edge is supported";
		}
		List sequences = model.getSequences();
		// A null sequence list is treated the same as an empty one.
		if (sequences != null && (sequences.size() != 0)) {
			return "Sequences are not supported";
		}
		for (Object connectionO: model.getConnections()) {
			Connection connection = (Connection) connectionO;
			if (connection instanceof DBConnection) {
				DBConnection dbConnection = (DBConnection) connection;
				ExString dbDriver = (ExString) dbConnection.getPropertyValue(DBConnection.DB_DRIVER_PROPERTY);
				// Only a driver value that is present and not null counts as an external driver;
				// otherwise the connection goes on to the next check.
				if (dbDriver != null && !dbDriver.isNull()) {
					return "Connection with external driver '" + dbDriver + "' is not supported";
				}
			}
			// Any connection, database or not, that reports isInternalizable fails with this
			// message.
			if (connection.isInternalizable()) {
				return "External connections are not supported";
			}
		}
		for (Object metadataO: model.getMetadata()) {
			GraphMetadata metadata = (GraphMetadata) metadataO;
			if (metadata.isExternal()) {
				return "External metadata are not supported";
			}
		}
		for (Object lookupTableO: model.getLookupTables()) {
			LookupTable lookupTable = (LookupTable) lookupTableO;
			if (lookupTable instanceof ExternalLookupTable) {
				return "External lookup tables are not supported";
			}
		}
		// Reaching here means every check passed, and null signals that.
		return null;
	}
	
	/**
	 * Exact, case-sensitive membership test on the same set checkGraph uses.
	 */
	public static boolean isSupportedComponentType(String type) {
		return supportedComponentTypes.contains(type);
	}

	public static boolean isSupportedDatabase(String database) {
		return supportedDatabases.contains(database);
	}

	public static boolean isDatabaseWithGeneric(String database) {
		return databasesWithGeneric.contains(database);
	}
	

}
