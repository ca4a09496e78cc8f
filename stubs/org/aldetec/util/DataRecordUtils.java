// Stand-in for the engine's DataRecordUtils: whether a delimiter of the metadata is a prefix of another one.
package org.aldetec.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;

public class DataRecordUtils {

	public static boolean containsPrefixDelimiters(DataRecordMetadata metadata) {
		List<String> delimiters = new ArrayList<String>();
		for (DataFieldMetadata field : metadata) if (field.getDelimiters() != null) delimiters.addAll(Arrays.asList(field.getDelimiters()));
		if (metadata.getRecordDelimiters() != null) delimiters.addAll(Arrays.asList(metadata.getRecordDelimiters()));
		for (String a : delimiters) for (String b : delimiters) if (b.length() > a.length() && b.startsWith(a)) return true;
		return false;
	}
}
