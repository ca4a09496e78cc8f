package com.tordarel.gui.graph.edit;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.propertytoolkit.ElementPropertySource;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import org.eclipse.gef.AccessibleEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.ui.views.properties.IPropertySource;

public abstract class BaseElementEditPart extends AbstractGraphicalEditPart implements PropertyChangeListener, IPropertyChangeListener {

    private AccessibleEditPart accessibleEditPart;
	
	/**
	 * For properties window.
	 * 
	 * @param adapter
	 *            requested adapter class
	 * @return Object
	 */
	@SuppressWarnings("unchecked")
	@Override
	public java.lang.Object getAdapter(Class adapter) {
		if (adapter == IPropertySource.class) {
			// A new property source is built on every request, wrapping the current model, which
			// is assumed to be an ElementBase.
			return new ElementPropertySource((ElementBase) getModel());
		}
		return super.getAdapter(adapter);
	}

	/**
	 * Prepare this EditPart as active. EditParts are put into an active state (for example, when they are
	 * added to the diagram), which must involve adding notification listeners to the model and executing
	 * other operations that actually make some visual appearance.
	 * 
	 * @see org.eclipse.gef.EditPart#activate()
	 */
	@Override
	public void activate() {
		// The guard keeps a second activate() from registering this part twice on the model and on
		// the preference store.
		if (isActive())
			return;
		super.activate();
		((ElementBase) getModel()).addPropertyChangeListener(this);
		// Registration on the plugin's shared preference store must be matched by the removal in
		// deactivate(), or the store keeps this part alive after it leaves the diagram.
		GuiPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(this);
	}

	/**
	 * Deactivates the EditParts of the target connections first, then this EditPart, and removes the
	 * listeners from the model and the preference store.
	 * 
	 * @see org.eclipse.gef.EditPart#deactivate()
	 */
	@Override
	public void deactivate() {
		// Without this guard a repeated call would deactivate the connections and unregister
		// listeners a second time.
		if (!isActive())
			return;
		// Target connections are deactivated before this part, so their listeners go away while
		// the element they point at is still active.
		List<?> con = getTargetConnections();
		for (int i = 0; i < con.size(); i++) {
			((EditPart) con.get(i)).deactivate();
		}
		super.deactivate();
		((ElementBase) getModel()).removePropertyChangeListener(this);
		GuiPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(this);
	}

	/**
	 * Installs EditPolicies. The presence of an <em>EditPolicy</em> is a way to modularize additional or variant behaviors
	 * for an <em>EditPart</em>. For example, a policy may add support for being resized, deleted, etc.
	 * 
	 * @see org.eclipse.gef.GraphicalEditPart#createEditPolicies()
	 */
	@Override
	protected void createEditPolicies() {
		installEditPolicy("ComponentEditPolicy", new ComponentEditPolicy());
		installEditPolicy("GraphicalNodeEditPolicy", new ComponentConnectionEditPolicy());
	}

	/**
	 * Lazily creates the accessible edit part.
	 * 
	 * @see org.eclipse.gef.EditPart#getAccessibleEditPart()
	 */
	protected AccessibleEditPart getAccessibleEditPart() {
		// Created once on first use and reused afterwards.
		if (accessibleEditPart == null) {
			accessibleEditPart = createAccessibleEditPart();
		}
		return accessibleEditPart;
	}

	/**
	 * @return AccessibleEditPart
	 * @see #getAccessibleEditPart()
	 */
	protected abstract AccessibleEditPart createAccessibleEditPart();

	/**
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
	}
	
	/**
	 * Preference changes are forwarded to the model change handler without an event.
	 */
	@Override
	public void propertyChange(org.eclipse.jface.util.PropertyChangeEvent event) {
		// The cast selects the java.beans overload, so a subclass sees every preference change as
		// a model change with a null event; overrides must tolerate evt == null.
		this.propertyChange((PropertyChangeEvent) null);
	}
}
