// Stand-in for the engine's Defaults: engine-wide settings, read by init() from the "defaultProperties" resource if present.
package org.aldetec.data;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.Properties;

public class Defaults {

	public static String CLOVER_FIELD_INDICATOR = "$";
	public static String ASSIGN_SIGN = ":=";
	public static String DEFAULT_PATH_SEPARATOR_REGEX = ";";
	public static String DEFAULT_LOCALE = Locale.getDefault().toString();
	public static String DEFAULT_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static String DEFAULT_SOURCE_CODE_CHARSET = "UTF-8";
	public static String DEFAULT_REGEXP_TRUE_STRING = "T|TRUE|YES|Y|t|true|1|yes|y";
	public static String DEFAULT_REGEXP_FALSE_STRING = "F|FALSE|NO|N|f|false|0|no|n";
	public static String INCREMENTAL_STORE_KEY = "incremental_store";
	public static int DEFAULT_INTERNAL_IO_BUFFER_SIZE = 32768;

	public static class Component {
		public static String KEY_FIELDS_DELIMITER = ";";
		public static String KEY_FIELDS_DELIMITER_REGEX = "\\s*[;:|]\\s*";
	}

	public static class DataParser {
		public static String DEFAULT_CHARSET_DECODER = "UTF-8";
	}

	public static class DataFormatter {
		public static String DEFAULT_CHARSET_ENCODER = "UTF-8";
	}

	public static class DataFieldMetadata {
		public static int DECIMAL_LENGTH = 12;
		public static int DECIMAL_SCALE = 2;
	}

	public static class Lookup {
		public static int LOOKUP_INITIAL_CAPACITY = 512;
	}

	public static class InternalSortDataRecord {
		public static int DEFAULT_INTERNAL_SORT_BUFFER_CAPACITY = 8000;
	}

	public static class CTL {
		public static String VOID_METADATA_NAME = "VoidMetadata";
	}

	/** Sets every setting named in the "defaultProperties" resource ("Lookup.LOOKUP_INITIAL_CAPACITY = 1024", ...). */
	public static void init() {
		Properties props = new Properties();
		try (InputStream in = Defaults.class.getResourceAsStream("defaultProperties")) {
			if (in != null) props.load(in);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read engine defaultProperties", e);
		}
		apply(Defaults.class, "", props);
		for (Class<?> c : Defaults.class.getClasses()) apply(c, c.getSimpleName() + ".", props);
	}

	private static void apply(Class<?> c, String prefix, Properties props) {
		for (Field f : c.getFields()) {
			String value = props.getProperty(prefix + f.getName());
			if (value == null || !Modifier.isStatic(f.getModifiers())) continue;
			try {
				f.set(null, f.getType() == int.class ? (Object) Integer.valueOf(value.trim()) : value);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
