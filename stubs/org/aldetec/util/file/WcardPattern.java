// Stand-in for the engine's WcardPattern: expands file names with '*' and '?' wildcards against a parent URL.
package org.aldetec.util.file;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class WcardPattern {

	private URL parent;
	private final List<String> patterns = new ArrayList<String>();

	public void setParent(URL parent) {
		this.parent = parent;
	}

	/** Adds each pattern of a list separated by the separator regex. */
	public void addPattern(String pattern, String separatorRegex) {
		for (String p : pattern.split(separatorRegex)) if (!p.trim().isEmpty()) patterns.add(p.trim());
	}

	/** The patterns with local wildcard file names expanded to the matching files. */
	public List<String> filenames() throws IOException {
		List<String> result = new ArrayList<String>();
		for (String p : patterns) {
			String name = p.substring(p.replace('\\', '/').lastIndexOf('/') + 1);
			if (!name.matches(".*[*?].*")) { result.add(p); continue; }
			URL url = FileUtils.getFileURL(parent, p);
			if (!"file".equals(url.getProtocol())) throw new UnsupportedOperationException("Wildcards need a local file: " + p);
			File[] files = FileUtils.convertUrlToFile(url).getParentFile().listFiles();
			String regex = name.replace(".", "\\.").replace("?", ".").replace("*", ".*");
			if (files != null) for (File f : files) if (f.isFile() && f.getName().matches(regex)) result.add(f.getAbsolutePath());
		}
		return result;
	}
}
