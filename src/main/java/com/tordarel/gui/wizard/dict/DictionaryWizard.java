package com.tordarel.gui.wizard.dict;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphDictEntry;

import java.util.List;

import org.eclipse.jface.wizard.Wizard;

/**
 * Wizard wrapping {@link DictionaryPage}.
 * 
 */
public class DictionaryWizard extends Wizard {

	private DictionaryPage page;
	private final ETLGraph graph;
	private final GraphDictEntry entry;

	/**
	 * Creates new {@link DictionaryWizard}.
	 */
	public DictionaryWizard(ETLGraph graph, GraphDictEntry gde) {
		this.graph = graph;
		this.entry = gde;
	}

	@Override
	public void addPages() {
		page = new DictionaryPage(graph);
		addPage(page);
		// Stored before the page control is built, which is when the selection is applied.
		page.setSelectedEntry(entry);
	}

	/**
	 * Has no side effects; callers read the result through getEntries after the wizard finishes.
	 */
	public boolean performFinish() {

		return true;
	}
	
	/**
	 * Gets the dictionary entries.
	 * 
	 * @return list of dictionary entries
	 */
	public List<GraphDictEntry> getEntries() {
		
		// Requires addPages to have run and the page control to exist.
		return page.getEntries();
		
	}
}
