/*
 * Buffers a model element's property edits instead of applying them; reads and set checks see
 * buffered values first and fall back to the element. getNewValues gives the changes to apply and
 * getOldValues the values to restore on undo. Old values are read from the element at call time,
 * so fetch them before the new ones are applied.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.descriptors.ComponentRegistry;
import com.tordarel.gui.model.primitive.ExType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * This class is a {@link ElementPropertySource} that can be use
 * for undoable property editing.<br>
 * The model changes can be retrieved with {@link #getNewValues()}
 * and can be undone by settings the old values {@link #getOldValues()}
 * on the property source.
 */
public class UndoableElementBasePropertySource extends ElementPropertySource {

	/**
	 * Edited values keyed by property ID; a value is stored only if it differed from the element's
	 * value when it was set.
	 */
	private final HashMap<Object,Object> changedValues = new HashMap<Object, Object>();
	
	public UndoableElementBasePropertySource(ElementBase element) {
		super(element);
	}
	
	@Override
	public Object getPropertyValue(Object id) {
		if (changedValues.containsKey(id)) {
			Object ret = changedValues.get(id);
			// Buffered points are returned wrapped together with this source and the property ID.
			if (ret instanceof Point) {
				 return new PointPropertyWrapper((Point) ret, this, id);
			} else {
				return ret;
			}
		} else {
			return super.getPropertyValue(id);
		}
	}

    @Override
    public boolean isPropertySet(Object id) {
		if (changedValues.containsKey(id)) {
			Object value = changedValues.get(id);
			// A buffered ExType counts as set only when it holds a value, so one whose isNull is
			// true reports false.
			if (value instanceof ExType) {
				return !((ExType) value).isNull();
			} else {
				return value != null;
			}
    	} else {
        	return super.isPropertySet(id);
    	}
    }

	@Override
	public void setPropertyValue(Object id, Object value) {
		Object originalValue = getElement().getPropertyValue(id);
		if (originalValue instanceof ExType) {
			originalValue = ((ExType) originalValue).getValue();
		}
		if (value instanceof ExType) {
			value = ((ExType) value).reparent((ElementBase) getEditableValue());
		}
		// Stored only when old and new differ, e.g. null to "a" or "a" to null; null to null or
		// equal values leave the buffer as it is. An ExType original is compared by its raw value.
		if (originalValue != null && !originalValue.equals(value) || value != null && !value.equals(originalValue)) {
			changedValues.put(id, value);
		}
	}

	/**
	 * @return Modified property values.
	 */
	public Map<?,?> getNewValues() {
		// Returns the buffer itself, not a copy.
		return changedValues;
	}
	/**
	 * @return Original values of modified properties.
	 */
	public Map<?,?> getOldValues() {
		HashMap<Object,Object> ret = new HashMap<Object,Object>();
		for (Iterator<?> it=changedValues.keySet().iterator(); it.hasNext(); ) {
			Object key = it.next();
			ret.put(key, getElement().getPropertyValue(key));
		}
		return ret;
	}

	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		ArrayList<Object> ret = new ArrayList<Object>();
		ret.addAll(Arrays.asList(super.getPropertyDescriptors()));
		for (Iterator<?> it=changedValues.keySet().iterator(); it.hasNext(); ) {
			// Buffered keys must be strings; a key with no descriptor from the element gets one
			// from the component registry, bound to this source, so the edited property still
			// appears.
			String key = (String) it.next();
			if (!containsDescriptor(ret, key)) {
				ElementPropertyDescriptor pd = new ElementPropertyDescriptor(ComponentRegistry.getInstance().getPropertyDescriptor(key));
				pd.setEditableValue(getEditableValue());
				pd.setPropertySource(this);
				ret.add(pd);
			}
		}
		return ret.toArray(new ElementPropertyDescriptor[0]);
	}

	private boolean containsDescriptor(Collection<?> c, String key) {
		for (Iterator<?> it=c.iterator(); it.hasNext(); ) {
			ElementPropertyDescriptor pd = (ElementPropertyDescriptor) it.next();
			if (pd.getId().equals(key)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Object getEditableValue() {
		return super.getEditableValue();
	}
	
}
