// Stand-in for the engine's token of the older transformation language (1-based lines and columns).
package org.aldetec.interpreter;

public class Token {

	public int beginLine, beginColumn, endLine, endColumn;
	public Token next;
}
