/*
 * Base for named, ordered elements that can belong to an ElementGroup. The parent is a plain
 * reference: the group's membership changes only through attachToParent and detachFromParent.
 */
package com.tordarel.gui.model;

import com.tordarel.commons.bean.OrderElement;
import com.tordarel.gui.model.descriptors.DescriptorBase;

import java.util.Map;

public abstract class MetaElement extends ElementBase implements OrderElement {

	private ElementGroup parent;


	public MetaElement(java.lang.String id, DescriptorBase descriptor) {
		super(id, descriptor);
	}

	
	protected MetaElement(java.lang.String id, DescriptorBase descriptor, Map properties) {
		super(id, descriptor, properties);
	}
	
	public abstract java.lang.String getOrderKey();

	public abstract void setName(java.lang.String nameId);

	public abstract java.lang.String getName();

	public ElementGroup getParent() {
		return parent;
	}

	/**
	 * Only stores the reference; call attachToParent afterwards to add this element to the group.
	 */
	public void setParent(ElementGroup parent) {
		this.parent = parent;
	}
	
	/**
	 * Does nothing when no parent is set.
	 */
	public void attachToParent() {
		if (getParent() != null) {
			getParent().addChild(this);
		}		
	}
	
	public void detachFromParent() {
		if (getParent() != null) {
			getParent().removeChild(this);
		}		
	}
}
