/*
 * Action that stays enabled only while selectionCleared() returns a non-empty list. On run it
 * calls selectionCleared() again and passes that list to the listener given at construction.
 */
package com.tordarel.gui;

import com.tordarel.gui.utils.IconRegistry;

import java.util.List;

import org.eclipse.jface.viewers.SelectionChangedEvent;

public class ClearValueAction extends SelectionAwareAction {
	
	public ClearValueAction(AttributeListener manager) {
		super(manager);
		setText("Set to Empty Value");
		setToolTipText("Set to Empty Value");
		setImageDescriptor(IconRegistry.getDescriptor("icons/value_delete.gif"));
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		setEnabled(!selectionCleared().isEmpty());
	}

	@Override
	public void run() {
		List<Attributes.Attribute2> parameters = selectionCleared();
		// An empty list sends no change notification, so nothing happens if the selection changed
		// after the last enablement check.
		if (!parameters.isEmpty()) {
			manager.attributesChanged(parameters);
		}
	}
	
}
