/*
 * Supplies a plain-text preview of a file given as a URL by resolving it against the graph through
 * ResourceUtil and reading the inherited line window into a string. Any failure while opening or
 * reading is logged and rethrown as a DataLoadException.
 */
package com.tordarel.gui.dialog;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.utils.ResourceUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.eclipse.core.runtime.CoreException;

public class FileURLReadOptions extends ReadFileURLDialog.PlainDataProvider {
	
	private final String fileUrl;

	public FileURLReadOptions(ETLGraph graph, String fileURL, int from, int length, String charset) {
		super(graph, from, length, charset);
		this.fileUrl = fileURL;
	}

	@Override
	public String readChunk() throws IOException, CoreException, ReadFileURLDialog.DataLoadException {
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = null;
		try {
			InputStream inputStream = ResourceUtil.getResource((ETLGraph) element, fileUrl).getInputStream();
			InputStreamReader inputStreamReader;
			// Without an explicit charset the reader uses the platform default encoding.
			if (charset != null) {
				inputStreamReader = new InputStreamReader(inputStream, charset);
			} else {
				inputStreamReader = new InputStreamReader(inputStream);
			}
			reader = new BufferedReader(inputStreamReader);
			// Passes the inherited startLine and lineCount window to readLines, which appends the
			// text into sb.
			readLines(startLine, lineCount, reader, sb);
		} catch (Exception e) {
			GuiPlugin.log(e);
			throw new ReadFileURLDialog.DataLoadException(DialogMessages.GraphResourcePlainDataProvider_viewDataError, e.getMessage());
		} finally {
			// reader is still null if opening failed, so close is skipped then; an IOException
			// thrown by close propagates.
			if (reader != null) {
				reader.close();
			}
		}
		return sb.toString();
	}
}
