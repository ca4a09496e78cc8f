// Stand-in for the engine's HadoopURLUtils: parts of HDFS URLs hdfs://CONNECTION_ID/path.
package org.aldetec.hadoop.connection;

public class HadoopURLUtils {
	private static final String PREFIX = "hdfs://";

	public static boolean isHDFSUrl(String url) { return url != null && url.toLowerCase().startsWith(PREFIX); }
	public static String getConnectionName(String url) {
		String rest = url.substring(PREFIX.length());
		return rest.indexOf('/') < 0 ? rest : rest.substring(0, rest.indexOf('/'));
	}
	public static String getPath(String url) {
		String rest = url.substring(PREFIX.length());
		return rest.indexOf('/') < 0 ? "/" : rest.substring(rest.indexOf('/'));
	}
}
