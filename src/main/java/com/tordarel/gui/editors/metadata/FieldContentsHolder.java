package com.tordarel.gui.editors.metadata;

import com.tordarel.gui.model.FieldMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * A holder for field contents.
 * Every instance of this class keeps reference to a list of state listeners.
 * Contents is static. Every time the contents is set on a holder, all its listeners are notified.
 *
 */
public class FieldContentsHolder {
	/**
	 * The contents are static, so all holders share one list and setting it on one holder replaces
	 * it for every holder, while only that holder's listeners hear about it.
	 */
	private static List<FieldMetadata> contents = new ArrayList<FieldMetadata>();
	private List<StateListener> listeners;
	/**
	 * Creates an instance with listeners to be notified on a change.
	 * 
	 * @param listeners a list of listeners - invoked when {@link #setContents(List) setContents} is called
	 */
	public FieldContentsHolder(List<StateListener> listeners) {
		if (listeners == null) {
			// A null list is rejected here so setContents can loop over it without a check.
			throw new IllegalArgumentException("listeners are null");
		}
		this.listeners = listeners;
	}
	
	/**
	 * Sets the contents.
	 * 
	 * @param newContents contents to set
	 */
	public void setContents(List<FieldMetadata> newContents) {
		contents.clear();
		contents.addAll(newContents);

		for (StateListener listener : listeners) {
			listener.onStateChanged();
		}
	}

	/**
	 * Returns a copy of the contents
	 * 
	 * @return a new list with the contents
	 */
	public List<FieldMetadata> getContents() {
		// A copy is returned so callers cannot change the shared contents.
		return new ArrayList<FieldMetadata>(contents);
	}
}
