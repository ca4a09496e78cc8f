// Stand-in for the engine's location of a CTL error (1-based lines and columns).
package org.aldetec.ctl;

public class ErrorLocation {

	private final int beginLine, beginColumn, endLine, endColumn;

	public ErrorLocation(int beginLine, int beginColumn, int endLine, int endColumn) {
		this.beginLine = beginLine;
		this.beginColumn = beginColumn;
		this.endLine = endLine;
		this.endColumn = endColumn;
	}

	public int getBeginLine() {
		return beginLine;
	}

	public int getBeginColumn() {
		return beginColumn;
	}

	public int getEndLine() {
		return endLine;
	}

	public int getEndColumn() {
		return endColumn;
	}
}
