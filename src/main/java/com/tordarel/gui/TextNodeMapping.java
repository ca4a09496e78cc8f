/*
 * XmlTreeNode built with "-" and null, which never reports itself as an attribute.
 */
package com.tordarel.gui;

public class TextNodeMapping extends XmlTreeNode {
	
	public final static java.lang.String TEXT_NODE_PATH = "text()";

	public TextNodeMapping() {
		super("-", null);
	}

	@Override
	public boolean isAttribute() {
		return false;
	}
}
