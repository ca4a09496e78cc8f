// Stand-in for the engine's ReadableChannelIterator: opens in turn each file a file URL pattern (';' separated, '*'/'?' wildcards) names.
package org.aldetec.util;

import java.io.IOException;
import java.net.URL;
import java.nio.channels.ReadableByteChannel;
import java.util.Iterator;

import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.graph.dictionary.Dictionary;
import org.aldetec.util.file.FileUtils;
import org.aldetec.util.file.WcardPattern;

public class ReadableChannelIterator {

	private final URL contextURL;
	private final String fileURL;
	private Iterator<String> files;
	private String currentFileName;

	/** The dictionary (for dictionary URLs) is not read: no engine is present. */
	public ReadableChannelIterator(Dictionary dictionary, URL contextURL, String fileURL) {
		this.contextURL = contextURL;
		this.fileURL = fileURL;
	}

	public void init() throws ComponentNotReadyException {
		WcardPattern pattern = new WcardPattern();
		pattern.setParent(contextURL);
		pattern.addPattern(fileURL, ";");
		try {
			files = pattern.filenames().iterator();
		} catch (IOException e) {
			throw new ComponentNotReadyException(e);
		}
	}

	public Iterator<String> getFileIterator() {
		return files;
	}

	public boolean hasNext() {
		return files.hasNext();
	}

	public ReadableByteChannel next() throws IOException {
		currentFileName = files.next();
		return FileUtils.getReadableChannel(contextURL, currentFileName);
	}

	public String getCurrentFileName() {
		return currentFileName;
	}
}
