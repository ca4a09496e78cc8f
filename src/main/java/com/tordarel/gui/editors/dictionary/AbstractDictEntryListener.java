/*
 * Implements the DictionaryListener callbacks for selection, activation and entry changes as empty
 * methods, so a subclass overrides only the ones it needs.
 */
package com.tordarel.gui.editors.dictionary;

import com.tordarel.gui.model.GraphDictEntry;

public abstract class AbstractDictEntryListener implements DictionaryListener {

	@Override
	public void onSelectionChanged(GraphDictEntry graphDictEntry) {
	}

	@Override
	public void onEntryActivated(GraphDictEntry graphDictEntry) {
	}

	@Override
	public void onEntryChanged(GraphDictEntry graphDictEntry) {
	}
}
