/*
 * Adapts a model element to the Eclipse properties view. Values are read from and written to the
 * element, and descriptor items come from PropertyDescriptorRegistry for that element. Before
 * returning those items, getPropertyDescriptors binds each one to the element and to this source,
 * which toolkits later read through getEditableValue and getPropertySource.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.model.ElementBase;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class ElementPropertySource extends DescriptorPropertySource {
	private final ElementBase element;
	
	public ElementPropertySource(ElementBase element) {
		// An empty array is passed because getPropertyDescriptors is overridden to fetch
		// descriptors from the registry.
		super(new ElementPropertyDescriptor[0]);
		this.element = element;
	}
	
	@Override
	public Object getEditableValue() {
		return element;
	}

	protected ElementBase getElement() {
		return element;
	}

	/**
	 * @see org.eclipse.ui.views.properties.IPropertySource#getPropertyValue(java.lang.Object)
	 */
	@Override
	public Object getPropertyValue(Object id) {
		Object ret = element.getPropertyValue(id);
		
		// Point values are wrapped together with this source and the property id.
		if (ret instanceof Point) {
			ret = new PointPropertyWrapper((Point)ret, this, id);
			
		} else if (ret == null) {
			ret = null; //inexistujici nebo defaultni property -> take defaultni
		}
		
		return ret;
	}

	public boolean isPropertySet(Object id) {
		return element.isPropertySet(id);
	}

	/**
	 * @see org.eclipse.ui.views.properties.IPropertySource#setPropertyValue(java.lang.Object, java.lang.Object)
	 */
	@Override
	public void setPropertyValue(Object id, Object value) {
		element.setPropertyValue(id, value);
	}

	/**
	 * @see com.tordarel.gui.propertytoolkit.DescriptorPropertySource#getPropertyDescriptors()
	 */
	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		PropertyDescriptorItem[] descs = PropertyDescriptorRegistry.getInstance().getPropertyItems(element);
		
		for (int i=0;i<descs.length;i++) {
			// The items are bound on every request, so each returned item carries this element and
			// this source when the view uses it.
			descs[i].setEditableValue(element);
			descs[i].setPropertySource(this);
		}
		
		return descs;
	}

}
