package com.tordarel.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * An UI action that needs to observe the current selection on transformation 
 * parameters. 
 */
public abstract class SelectionAwareAction extends Action implements ISelectionChangedListener {

	protected AttributeListener manager;

	protected ISelectionProvider selectionProvider;
	
	/**
	 * Creates the action for the given manager.
	 */
	protected SelectionAwareAction(AttributeListener manager) {
		this.manager = manager;
	}
	
	/**
	 * Returns the parameters currently selected in the selection provider,
	 * or an empty list if there is no provider or no selection.
	 */
	protected List<Attributes.Attribute2> selectionCleared() {
		// The provider may be unset, and an empty selection yields an empty list rather than null,
		// so callers can iterate without checks.
		if (this.selectionProvider != null && !selectionProvider.getSelection().isEmpty()) {
			IStructuredSelection selection = (IStructuredSelection) this.selectionProvider.getSelection();
			List<Attributes.Attribute2> parameters = new ArrayList<Attributes.Attribute2>(selection.size());
			for (Object selected : selection.toList()) {
				// Elements of other types in the selection are skipped silently, so the result may
				// be shorter than the selection.
				if (selected instanceof Attributes.Attribute2) {
					parameters.add((Attributes.Attribute2)selected);
				}
			}
			return parameters;
		}
		return Collections.emptyList();
	}

	public void setSelectionProvider(ISelectionProvider selectionProvider) {
		// Detach from the previous provider first so this action never listens to two providers at
		// once; passing null just detaches.
		if (this.selectionProvider != null) {
			this.selectionProvider.removeSelectionChangedListener(this);
		}
		this.selectionProvider = selectionProvider;
		
        if (this.selectionProvider != null) {
            this.selectionProvider.addSelectionChangedListener(this);
        }
	}


}
