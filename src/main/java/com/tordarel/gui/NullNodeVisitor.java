/*
 * A ChainableSetting that does nothing: it is always disabled, ignores listeners, and withListener
 * returns itself.
 */
package com.tordarel.gui;

public class NullNodeVisitor implements ChainableSetting {

	@Override
	public void setListener(XMLNodeModel node) {
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public ChainableSetting withListener(XMLNodeModel node) {
		return this;
	}

}
