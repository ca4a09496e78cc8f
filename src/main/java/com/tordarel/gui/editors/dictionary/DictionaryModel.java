/*
 * Holds the editable list of dictionary entries behind the table. The constructor copies each
 * entry of the graph's dictionary into a new object with the same id and sorts the copies, so the
 * table works on its own entries. Entries can be added in bulk (which re-sorts), created at the
 * end, inserted at an index, removed or cleared. Both getters return the same live list.
 */
package com.tordarel.gui.editors.dictionary;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphDictEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class DictionaryModel {
	private List<GraphDictEntry> entries;
	private ETLGraph graph;

	public DictionaryModel(ETLGraph graph) {
		this.graph = graph;
		entries = new ArrayList<GraphDictEntry>();
		for (GraphDictEntry d : graph.getDictionary()) {
			// Each entry is copied into a fresh object, so editing a row changes the copy and not
			// the entry held by the graph.
			final GraphDictEntry temp = new GraphDictEntry(d.getId());
			d.copyTo(temp);
			entries.add(temp);
		}
		Collections.sort(entries);
	}
	
	public void removeEntry(GraphDictEntry property) {
		entries.remove(property);
	}
	
	public void clear() {
		entries.clear();
	}
	
	public void addEntries(List<GraphDictEntry> gde) {
		for (GraphDictEntry key : gde) {
			entries.add(key);
		}
		// Sorting here uses GraphDictEntry's natural order; createEntry and insertEntry do not
		// re-sort, so their entries stay where they were put.
		Collections.sort(entries);	
	}

	public GraphDictEntry createEntry(String name, String input, String output,
			String type,String contentType) {
		// Boolean.parseBoolean gives true only for "true" in any letter case, so any other flag
		// text becomes false; the new entry has a null id and empty properties.
		GraphDictEntry property = new GraphDictEntry(null, name, type, new Properties(), contentType, Boolean.parseBoolean(input), Boolean.parseBoolean(output));
		entries.add(property);
		return property;
	}

	public GraphDictEntry insertEntry(int idx, String name, String input, String output, String type, String contentType) {
		GraphDictEntry property = new GraphDictEntry(null, name, type, new Properties(), contentType, Boolean.parseBoolean(input), Boolean.parseBoolean(output));
		// idx must lie between 0 and the list size inclusive, or List.add throws
		// IndexOutOfBoundsException.
		entries.add(idx, property);
		return property;
	}
	
	public List<GraphDictEntry> getEntries() {
		// This is the live list rather than a copy, so callers' changes show up in the model
		// directly.
		return entries;
	}

	public GraphDictEntry[] toArray() {
		return entries.toArray(new GraphDictEntry[entries.size()]);
	}

	public List<GraphDictEntry> getEntryList() {
		return entries;
	}
	
}
