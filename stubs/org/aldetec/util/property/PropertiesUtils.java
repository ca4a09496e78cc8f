// Stand-in for the engine's PropertiesUtils: reads and writes graph parameter files, properties files whose "#@name=value" comment lines
// carry the annotations of AnnotatedProperties (e.g. a lock).
package org.aldetec.util.property;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import com.tordarel.commons.properties.AnnotatedProperties;

public class PropertiesUtils {

	private static final String ANNOTATION = "#@";

	/** Loads the stream (annotations too) into properties and closes it. */
	public static void loadProperties(Properties properties, InputStream is) throws IOException {
		byte[] data;
		try (InputStream in = is) {
			data = in.readAllBytes();
		}
		properties.load(new ByteArrayInputStream(data));
		if (properties instanceof AnnotatedProperties) {
			for (String line : new String(data, StandardCharsets.ISO_8859_1).split("\\R")) {
				if (!line.startsWith(ANNOTATION)) continue;
				String[] a = line.substring(ANNOTATION.length()).split("=", 2);
				((AnnotatedProperties) properties).setAnnotation(a[0].trim(), a.length > 1 ? a[1].trim() : "");
			}
		}
	}

	/** Writes the annotations, then firstKey under its comment followed by separator, then the other properties by name. */
	public static void storeGraphProperties(Properties properties, OutputStream os, String firstKey, String firstKeyComment, String separator) {
		try {
			StringBuilder b = new StringBuilder();
			if (properties instanceof AnnotatedProperties) {
				for (Map.Entry<String, String> a : ((AnnotatedProperties) properties).getAnnotations().entrySet()) b.append(ANNOTATION).append(a.getKey()).append('=').append(a.getValue()).append('\n');
			}
			if (properties.containsKey(firstKey)) b.append(firstKeyComment).append('\n').append(line(firstKey, properties.getProperty(firstKey))).append(separator);
			for (String key : new TreeSet<String>(properties.stringPropertyNames())) if (!key.equals(firstKey)) b.append(line(key, properties.getProperty(key)));
			os.write(b.toString().getBytes(StandardCharsets.ISO_8859_1));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** One escaped "key=value" line. */
	private static String line(String key, String value) throws IOException {
		Properties p = new Properties();
		p.setProperty(key, value);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		p.store(out, null);
		String s = out.toString(StandardCharsets.ISO_8859_1);
		return s.substring(s.indexOf('\n') + 1).replace("\r", "");
	}
}
