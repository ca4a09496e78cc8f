/*
 * Base tree node that holds a parent link, an optional display name and a mutable list of
 * children, which callers extend through addVisualChild.
 */
package com.tordarel.gui.editors.transform.model;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractVisualElement implements VisualNode {
	protected List<VisualNode> children;
	private VisualNode parent;
	private String visualName;

	public AbstractVisualElement(VisualNode parentElement) {
		this(parentElement, null);
	}

	public AbstractVisualElement(VisualNode parentElement, String visualName) {
		this.parent = parentElement;
		this.visualName = visualName;
		this.children = new ArrayList<VisualNode>();
	}
	
	@Override
	public String getVisualName() {
		return visualName;
	}

	@Override
	public String getColumnToolTipText(int columnIndex) {
		return null;
	}
	
	@Override
	public void addVisualChild(VisualNode element) {
		children.add(element);
	}

	@Override
	public List<? extends VisualNode> getVisualChildren() {
		return children;
	}

	/**
	 * hasVisualChildren goes through getVisualChildren rather than the field, so a subclass that
	 * keeps its children elsewhere, as PortTE does with its fields, still gets a correct answer.
	 */
	@Override
	public boolean hasVisualChildren() {
		return !getVisualChildren().isEmpty();
	}

	@Override
	public VisualNode getVisualParent() {
		return parent;
	}

	@Override
	public void setVisualParent(VisualNode parentElement) {
		this.parent = parentElement;
	}

}
