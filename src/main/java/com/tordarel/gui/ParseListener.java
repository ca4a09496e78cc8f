package com.tordarel.gui;

import org.aldetec.interpreter.ASTnode.SimpleNode;
import org.aldetec.interpreter.ParseException;
import org.aldetec.interpreter.TransformLangParser;

/**
 * A custom listener interface for transformlang expressions.
 * 
 */
public interface ParseListener {
	/**
	 * Signals that a parse error occurred.
	 * 
	 * @param parser
	 * @param node
	 * @param parseException
	 */
	public void onParseError(TransformLangParser parser, SimpleNode node, ParseException parseException);
	
}
