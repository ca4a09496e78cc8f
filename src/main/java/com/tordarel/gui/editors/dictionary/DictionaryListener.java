/*
 * Callbacks the dictionary table calls when an entry is selected, activated or edited.
 */
package com.tordarel.gui.editors.dictionary;

import com.tordarel.gui.model.GraphDictEntry;

public interface DictionaryListener {

	void onSelectionChanged(GraphDictEntry graphDictEntry);

	void onEntryActivated(GraphDictEntry graphDictEntry);

	void onEntryChanged(GraphDictEntry entry);

}
