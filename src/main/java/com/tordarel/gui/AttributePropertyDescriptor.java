package com.tordarel.gui;

import com.tordarel.gui.editors.metadata.type.attribute.BaseAttribute;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

/** An abstract class to transform given attribute descriptor to PropertyDescriptor.
 */
public abstract class AttributePropertyDescriptor<AD extends BaseAttribute> implements IPropertyDescriptor {

	/** Attribute descriptor to transform to PropertyDescriptor.*/
	protected AD attributeDescriptor;
	
	public AttributePropertyDescriptor(AD attributeDescriptor) {
		this.attributeDescriptor = attributeDescriptor;
	}
	
	/** Returns category from the inner attribute.*/
	@Override
	public String getCategory() {
		return attributeDescriptor.getCategory();
	}

	/** Returns description from the inner attribute.*/
	@Override
	public String getDescription() {
		return attributeDescriptor.getDescription();
	}

	/** Returns display name of the inner attribute.*/
	@Override
	public String getDisplayName() {
		return attributeDescriptor.getDisplayName();
	}

	/** Returns no filter flags.*/
	@Override
	public String[] getFilterFlags() {
		return null;
	}

	/** Returns no help context ids.*/
	@Override
	public Object getHelpContextIds() {
		return null;
	}

	/** Returns a default label provider.*/
	@Override
	public ILabelProvider getLabelProvider() {
		// A new plain LabelProvider on every call, showing the value through toString.
		return new LabelProvider();
	}
}
