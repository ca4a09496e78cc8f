/*
 * Holds a named, nestable group of model elements. Its children sit in an OrderedChildList that
 * inserts OrderElement children in collator order of their order keys and appends all other
 * children. Renaming fires GROUP_NAME_PROPERTY. createCopy rebuilds the group and copies each
 * child recursively, re-parenting every copy to the new group.
 */
package com.tordarel.gui.model;

import com.tordarel.commons.bean.OrderElement;
import com.tordarel.gui.model.descriptors.DescriptorBase;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;
import com.tordarel.gui.model.primitive.ExString;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;

public class ElementGroup extends MetaElement implements OrderElement {
	
	private static final long SERIAL_VERSION = 3337170997293533610L;
	
	public static final String GROUP_NAME_PROPERTY = "GroupName";
	
	private String name;
	private OrderedChildList<MetaElement> children;
	
	public ElementGroup(String id) {
		this(id, null);
	}
	
	public ElementGroup(String id, ElementGroup parent) {
		// A group carries an empty descriptor that declares no properties.
		super(id, createDefaultDescriptor());
		setParent(parent);
		children = new OrderedChildList<MetaElement>();
	}
	
	private static DescriptorBase createDefaultDescriptor() {
		DescriptorBase emptyDescriptor = new DescriptorBase();
		emptyDescriptor.setProperties(new PropertyDescriptor[0]);
		return emptyDescriptor;
	}
	
	public static ElementGroup loadGroup(ETLGraph graph, ExString fileUrl) {
		return null;
	}
	
	@Override
	public void setName(String newName) {
		String oldName = name;
		this.name = newName;
		firePropertyChange(GROUP_NAME_PROPERTY, oldName, newName);
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	public void addChild(MetaElement child) {
		children.addOrdered(child);
	}
	
	public void removeChild(MetaElement child) {
		children.remove(child);
	}
	
	public ElementGroup getSubgroup(String groupName) {
		// Only direct children are searched, and the first subgroup whose name equals groupName is
		// returned.
		for (MetaElement child : children) {
			if (child instanceof ElementGroup && child.getName().equals(groupName)) {
				return (ElementGroup) child;
			}
		}
		return null;
	}
	
	public List<MetaElement> getChildren() {
		return children;
	}

	/**
	 * Returns the same live list as getChildren, not a separate change-support object.
	 */
	public List<MetaElement> getChangeSupport() {
		return children;
	}

	@Override
	public String getOrderKey() {
		// A group named "Lookups" gets the key "0Lookups".
		return "0" + getName();
	}

	@Override
	public ElementBase createCopy() {
		// The copy gets a null id, the same graph and parent, and the original's name. Child
		// copies are added through addChild, so they are sorted again on insertion.
		ElementGroup ret = new ElementGroup(null);
		ret.setGraph(getGraph());
		ret.setName(getName());
		ret.setParent(getParent());
		super.copyTo(ret);
		for (MetaElement child : children) {
			MetaElement childCopy = (MetaElement) child.createCopy();
			childCopy.setParent(ret);
			ret.addChild(childCopy);
		}
		return ret;
	}
	
	private static class OrderedChildList<E> extends ArrayList<E> {

		private static final long SERIAL_VERSION = 3337170997293533610L;
		/**
		 * Uses the collator of the default locale, so the order of the keys can differ between
		 * locales.
		 */
		Collator collator = Collator.getInstance();
		
		/**
		 * if obj is instance of OrderElement, inserts it to the list according to its orderKey,
		 * otherwise behaves as normal add(obj) 
		 */
		public void addOrdered(E obj) {
			// Elements without an order key are simply appended at the end.
			if (!(obj instanceof OrderElement)) {
				add(obj);
			} else {
				OrderElement oe = (OrderElement)obj;
				int i = 0;
				// i counts every entry, including non-ordered ones, so it stays a valid insert
				// index. With existing keys "0A" and "0C", inserting "0B" stops at "0C" with i=1.
				// A key equal to an existing one goes after it.
				for (E o : this) {
					if (o instanceof OrderElement) {
						OrderElement tempOE = (OrderElement)o;
						if(collator.compare(oe.getOrderKey(), tempOE.getOrderKey()) < 0) {
							super.add(i, obj);
							return;
						}
					}
					i++;
				}
				add(obj);
			}
		}
		
	}

}
