/*
 * Builds indented text in memory. write appends to the current line and writeLine ends it. The
 * indent string is emitted only before the first write of each line, so an indent change takes
 * effect from the next line that is started.
 */
package com.tordarel.gui;

import java.io.StringWriter;

/**
 * Utility class for generating indented text.
 * 
 */
public class IndentedWriter {

	private static final String INDENT_UNIT = "    ";

	private StringWriter buffer;
	private String indent;
	private boolean atLineStart;

	public IndentedWriter() {
		reset();
	}

	public void reset() {
		this.indent = "";
		this.atLineStart = true;
		buffer = new StringWriter();
	}

	public void write(final String line) {
		if (atLineStart) {
			buffer.write(indent);
		}
		buffer.write(line);
		atLineStart = false;
	}

	public void writeLine(final String line) {
		write(line);
		buffer.write('\n');
		atLineStart = true;
	}

	public void increaseIndent(int count) {
		for (int i = 0; i < count; i++) {
			indent += INDENT_UNIT;
		}
	}

	public void increaseIndent() {
		increaseIndent(1);
	}

	public void decreaseIndent(int count) {
		// Removes count units of four spaces. Asking for more units than are currently indented
		// makes substring throw StringIndexOutOfBoundsException.
		indent = indent.substring(0, indent.length() - INDENT_UNIT.length() * count);
	}

	public void decreaseIndent() {
		decreaseIndent(1);
	}

	public String toText() {
		return buffer.toString();
	}

}
