/*
 * XML tree step for the path ".", which never reports itself as an attribute.
 */
package com.tordarel.gui;

public class TextNodeStep extends XmlTreeNode {
	
	public static final String TEXT_FUNCTION = "text()";
	
	public TextNodeStep() {
		super(".", null);
	}

	@Override
	public boolean isAttribute() {
		return false;
	}

}
