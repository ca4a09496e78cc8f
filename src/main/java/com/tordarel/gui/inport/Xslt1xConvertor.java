package com.tordarel.gui.inport;

/**
 * Converts a graph of version 1.x with its XSLT stylesheet; the transformation is the same as for
 * 2.x graphs, only the stylesheet differs.
 */
public class Xslt1xConvertor extends Xslt2xConvertor {

	public Xslt1xConvertor(String stylesheet) {
		// The stylesheet name is resolved against Xslt2xConvertor's class, as in the parent.
		super(stylesheet);
	}
}
