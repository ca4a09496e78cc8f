// Stand-in for the engine's parser helper of the older transformation language.
package org.aldetec.interpreter;

public class ParserHelper {

	/** A declared variable: its name and type code. */
	public static class VarDeclaration {
		public String name;
		public int type;
	}
}
