// Stand-in for the engine's OracleDataWriter: the Oracle bulk writer: SQL*Loader options and default control file.
package org.aldetec.component;

import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;

public class OracleDataWriter {
	public enum Append { insert, append, replace, truncate }

	public static String[] getAddingParameters() {
		return new String[] { "direct", "rows", "bindsize", "errors", "load", "skip", "silent", "parallel", "readsize" };
	}

	/** A SQL*Loader control file loading the records of the metadata into the table. */
	public static String getDefaultControlFileContent(String table, Append append, DataRecordMetadata metadata, String fileName) throws ComponentNotReadyException {
		if (metadata == null) throw new ComponentNotReadyException("No metadata for the control file");
		StringBuilder sb = new StringBuilder("LOAD DATA\nINFILE ").append(fileName == null ? "*" : "'" + fileName + "'").append('\n');
		sb.append(append.name().toUpperCase()).append("\nINTO TABLE ").append(table).append("\n(\n");
		DataFieldMetadata[] fields = metadata.getFields();
		for (int i = 0; i < fields.length; i++) {
			sb.append('\t').append(fields[i].getName());
			sb.append(fields[i].isDelimited() ? " TERMINATED BY '" + fields[i].getDelimiter() + "'" : " CHAR(" + fields[i].getSize() + ")");
			sb.append(i < fields.length - 1 ? ",\n" : "\n");
		}
		return sb.append(")\n").toString();
	}
}
