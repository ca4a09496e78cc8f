package com.tordarel.gui;

import com.tordarel.gui.utils.IconRegistry;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 * Restores the original values of parameters in the selected attribute list.
 * This action is enabled only if there is at least one parameter in the selection with a different, overridden value. 
 */
public class RestoreValueAction extends SelectionAwareAction {

	public RestoreValueAction(AttributeListener manager) {
		super(manager);
		setText("Restore Value");
		setToolTipText("Restore Parameter Value");
		setImageDescriptor(IconRegistry.getDescriptor("icons/rem_co.gif"));
	}
	
	@Override
	public void run() {
		// Restores only parameters whose value is overridden; an empty selection does nothing.
		List<Attributes.Attribute2> overridden = getOverriddenParameters();
		if(!overridden.isEmpty()) {
			manager.attributesRemoved(overridden);
		}
	}

	/**
	 * Removes entries from the list returned by getSelectedParameters in place, so that list must
	 * be modifiable and not shared.
	 */
	private List<Attributes.Attribute2> getOverriddenParameters() {
		List<Attributes.Attribute2> parameters = selectionCleared();
		for(Iterator<Attributes.Attribute2> i = parameters.iterator(); i.hasNext(); ) {
			Attributes.Attribute2 a = i.next();
			if(!a.isOverridden()) {
				i.remove();
			}
		}
		return parameters;
	}

	/**
	 * Enabled only while at least one selected parameter is overridden.
	 */
	public void selectionChanged(SelectionChangedEvent event) {
		setEnabled(!getOverriddenParameters().isEmpty());
	}
	
}
