/*
 * Wizard page that embeds a DictionaryViewer for a graph's dictionary and lets the wizard move on
 * only while every entry has a non-empty name. createControl builds the viewer, loads the graph's
 * model and selects the entry given earlier through setSelectedEntry, so that call must come
 * before control creation. Each entry change triggers revalidation and a button update in the
 * wizard container. validatePage both sets the page message and returns its type, which
 * isPageComplete compares against INFORMATION.
 */
package com.tordarel.gui.wizard.dict;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.editors.dictionary.AbstractDictEntryListener;
import com.tordarel.gui.editors.dictionary.DictionaryViewer;
import com.tordarel.gui.jface.dialogs.HelpSupport;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphDictEntry;
import com.tordarel.gui.utils.IconRegistry;

import java.util.List;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Wizard page for editing the dictionary of an {@link ETLGraph ETL graph}.
 * 
 */
public class DictionaryPage extends WizardPage {

	public final static String LOOKUP_PAGE_NAME = "lookup";

	private ETLGraph graph;

	private GraphDictEntry selectedEntry;

	private DictionaryViewer dictionaryEditor;

	/**
	 * Creates new dictionary wizard page.
	 * 
	 * @param graph
	 */
	public DictionaryPage(ETLGraph graph) {
		super(LOOKUP_PAGE_NAME,
				WizardDictionaryMessages.DictionaryPage_dictionaryTitle, IconRegistry
						.getDescriptor("icons/editor64.png")); //$NON-NLS-1$

		this.graph = graph;
	}

	@Override
	public boolean isPageComplete() {
		// Validation runs on each call and also rewrites the page message; it needs createControl
		// to have run, since the entries come from the viewer.
		return validatePage() == IMessageProvider.INFORMATION;
	}

	@Override
	public IWizardPage getNextPage() {

		if (!isPageComplete())
			return null;
		IWizard w = getWizard();
		if (w == null)
			return null;
		IWizardPage nextPage = w.getNextPage(this);
		if (nextPage == null)
			return null;
		
		return nextPage;
	}

	public void createControl(Composite parent) {

		initializeDialogUnits(parent);
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		container.setLayout(gl);

		dictionaryEditor = new DictionaryViewer(container);
		dictionaryEditor.setGraph(graph);
		dictionaryEditor.loadModel();
		dictionaryEditor.selectEntry(selectedEntry);

		dictionaryEditor.addListener(new AbstractDictEntryListener() {

			@Override
			public void onEntryChanged(GraphDictEntry graphDictEntry) {
				validatePage();
				// Without this the wizard's Next and Finish buttons would keep the state they had
				// before the edit.
				DictionaryPage.this.getWizard().getContainer().updateButtons();
			}
		});

		Composite propertyViewerComposite = dictionaryEditor;
		propertyViewerComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		HelpSupport.setHelp(container, "DictionaryPage");

		setControl(container);
		validatePage();
	}

	public List<GraphDictEntry> getEntries() {
		return dictionaryEditor.getEntries();
	}

	public void setSelectedEntry(GraphDictEntry gde) {
		this.selectedEntry = gde;
	}

	// validates wizard page
	private int validatePage() {

		int messageType = IMessageProvider.INFORMATION;
		String message = WizardDictionaryMessages.DictionaryPage_editDictionary;
		List<GraphDictEntry> entries = getEntries();

		// Stops at the first entry with an empty name; for names a, then empty, then b, the result
		// is ERROR with the empty-name message.
		for (GraphDictEntry entry : entries) {
			boolean validation = !StringUtils.isEmpty(entry.getName());
			
			if(!validation) {
				messageType = IMessageProvider.ERROR;
				message = WizardDictionaryMessages.DictionaryPage_emptyName;
				break;
			}
		}

		setMessage(message, messageType);
		return messageType;

	}
}
