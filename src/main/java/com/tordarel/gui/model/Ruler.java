/*
 * Models a ruler with an orientation, a unit size and a list of guides. Adding or removing a guide
 * and changing the unit fire property events to registered listeners. The change support is
 * transient and created lazily, so a deserialized ruler starts with a new one that has no
 * listeners.
 */
package com.tordarel.gui.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.rulers.RulerProvider;

public class Ruler implements Serializable {
	
	public static final java.lang.String GUIDES_PROPERTY = "guides";

	public static final java.lang.String UNIT_PROPERTY = "unit";

	private transient PropertyChangeSupport changeSupport;

	private int unitSize;
	private boolean horizontal;
	/**
	 * Raw list filled only through addGuide; getGuides returns it live, without a copy.
	 */
	private final ArrayList guideList = new ArrayList();
	
	private PropertyChangeSupport getChangeSupport() {
		if (changeSupport == null) {
			changeSupport = new PropertyChangeSupport(this);
		}
		return changeSupport;
	}

	public Ruler(boolean isHorizontal) {
		this(isHorizontal, RulerProvider.UNIT_PIXELS);
	}

	public Ruler(boolean isHorizontal, int unit) {
		horizontal = isHorizontal;
		unitSize = unit;
	}

	public boolean isHorizontal() {
		return horizontal;
	}

	public List getGuides() {
		return guideList;
	}

	public void addGuide(Guide guide) {
		if (!guideList.contains(guide)) {
			// Guides run across the ruler, so a horizontal ruler gets vertical guides. A guide
			// already in the list is ignored and fires no event.
			guide.setHorizontal(!isHorizontal());
			guideList.add(guide);
			getChangeSupport().firePropertyChange(GUIDES_PROPERTY, null, guide);
		}
	}

	public void removeGuide(Guide guide) {
		if (guideList.remove(guide)) {
			// Add and remove fire the same shape of event: a null old value and the guide as the
			// new value. Listeners must check the guide list to tell them apart.
			getChangeSupport().firePropertyChange(GUIDES_PROPERTY, null, guide);
		}
	}

	public int getUnitSize() {
		return unitSize;
	}

	public void setUnitSize(int newUnit) {
		// Setting the same unit fires nothing.
		if (unitSize != newUnit) {
			int oldUnit = unitSize;
			unitSize = newUnit;
			getChangeSupport().firePropertyChange(UNIT_PROPERTY, oldUnit, newUnit);
		}
	}

	public boolean isSnapping() {
		return false;
	}

	public void setHidden(boolean isHidden) {
	}
	
	public void addChangeListener(PropertyChangeListener listener) {
		getChangeSupport().addPropertyChangeListener(listener);
	}
	
	public void removeChangeListener(PropertyChangeListener listener) {
		getChangeSupport().removePropertyChangeListener(listener);
	}

}
