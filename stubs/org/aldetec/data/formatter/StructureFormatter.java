// Stand-in for the engine's StructureFormatter: only its default XML mask is used by the plug-in.
package org.aldetec.data.formatter;

import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;

public class StructureFormatter {

	/** An element named after the record with one $field child element per field. */
	public static String createDefaultMask(DataRecordMetadata metadata) {
		StringBuilder mask = new StringBuilder("<").append(metadata.getName()).append(">\n");
		for (DataFieldMetadata f : metadata) mask.append("\t<").append(f.getName()).append(">$").append(f.getName()).append("</").append(f.getName()).append(">\n");
		return mask.append("</").append(metadata.getName()).append(">\n").toString();
	}
}
