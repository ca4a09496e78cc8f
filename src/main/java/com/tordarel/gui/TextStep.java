package com.tordarel.gui;

/**
 * Node representing the text() step of an XML element.
 * 
 *
 */
public class TextStep extends XmlTreeNode {
	public static final String TEXT_XPATH = "text()";

	public TextStep() {
		// "+" is the node label for the text() step.
		super("+", null);
	}

	@Override
	public boolean isAttribute() {
		return false;
	}
}
