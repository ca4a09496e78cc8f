/*
 * Forwards each selection-provider call to an inner provider that can be swapped through
 * setSelectionProvider, so a consumer can register with one fixed object while the provider behind
 * it changes. While no inner provider is set, listener and selection calls do nothing and
 * getSelection returns an empty selection.
 */
package com.tordarel.gui;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;

public class DelegatingSelectionProvider implements ISelectionProvider {
	
	private ISelectionProvider selectionProvider;
	
	public DelegatingSelectionProvider() {}
	
	public DelegatingSelectionProvider(ISelectionProvider selectionProvider) {
		this.selectionProvider = selectionProvider;
	}
	
	public ISelectionProvider getSelectionProvider() {
		return selectionProvider;
	}
	
	/**
	 * Listeners added earlier stay on the old provider; swapping does not move them to the new
	 * one.
	 */
	public void setSelectionProvider(ISelectionProvider selectionProvider) {
		this.selectionProvider = selectionProvider;
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		if (selectionProvider != null) {
			selectionProvider.addSelectionChangedListener(listener); 
		}
	}

	public ISelection getSelection() {
		if (selectionProvider != null) {
			return selectionProvider.getSelection();
		}
		return StructuredSelection.EMPTY;
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		if (selectionProvider != null) {
			selectionProvider.removeSelectionChangedListener(listener);
		}
	}

	public void setSelection(ISelection selection) {
		if (selectionProvider != null) {
			selectionProvider.setSelection(selection);
		}
	}

}
