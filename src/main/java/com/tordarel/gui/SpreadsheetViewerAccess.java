package com.tordarel.gui;

import java.io.IOException;
import java.util.List;

import com.tordarel.gui.editors.spreadsheet.viewer.Row;

/**
 * Access to a spreadsheet viewer.
 * 
 */
public interface SpreadsheetViewerAccess 
{
	/**
	 * @return list of error lines
	 * @throws IOException
	 */
	public List<String> getErrorLines() throws IOException;

	/**
	 * @param line line number
	 * @return whether the line content is valid
	 * @throws IOException
	 */
	public boolean isLineValid(int line) throws IOException;

	/**
	 * @return number of lines loaded in the viewer
	 */
	public int getLineCount();

	/**
	 * @return the text in the viewer
	 */
	public String getText();

	/**
	 * @return row model of the viewer
	 */
	public Row getSelectionModel();

	/**
	 * refresh viewer
	 * @throws IOException
	 */
	public void refresh() throws IOException;
}
