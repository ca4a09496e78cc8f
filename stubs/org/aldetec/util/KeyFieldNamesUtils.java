// Stand-in for the engine's KeyFieldNamesUtils: the key field names of a metadata key string ("a;b;c").
package org.aldetec.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.aldetec.util.string.StringUtils;

public class KeyFieldNamesUtils {

	public static List<String> getFieldNamesAsList(String key) {
		return Arrays.asList(StringUtils.split(key));
	}

	public static String getFieldNamesAsString(Collection<String> fieldNames) {
		return String.join(";", fieldNames);
	}
}
