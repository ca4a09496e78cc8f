// Stand-in for the engine's StreamUtils: reads a whole stream into a string.
package org.aldetec.util.stream;

import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {

	public static String convertStreamToString(InputStream is, String charset, boolean closeStream) throws IOException {
		try {
			return new String(is.readAllBytes(), charset);
		} finally {
			if (closeStream) is.close();
		}
	}
}
