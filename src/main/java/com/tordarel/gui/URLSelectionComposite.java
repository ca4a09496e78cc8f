/*
 * A composite that lets the user pick URLs in one of two interchangeable panels, a
 * MultiFileSelector or a UrlListEditor. A button swaps between them by disposing the current panel
 * and building the other. Callbacks from whichever panel is active go through a single forwarder
 * to the registered file selection listeners. Panel change listeners are refreshed after every
 * swap. Text dropped on the composite is split into URLs and loaded into the panel. The history
 * store supplies file names to each new panel, and saveHistory records the current URLs.
 */
package com.tordarel.gui;

import com.tordarel.gui.dialog.url.RemoteHistoryStore;
import com.tordarel.gui.dialog.url.URLConstants;
import com.tordarel.gui.dialog.url.URLDialogDataElement;
import com.tordarel.gui.dialog.url.resource.data.Refreshable;
import com.tordarel.gui.model.ETLGraph;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Composite for URL selection - switches between single and multiple file selection.
 * 
 */
public class URLSelectionComposite extends Composite {
	
	private static final String MORE_FILES_LABEL = "Select more files";
	private static final String MULTI_TOOLTIP = "Switch to multiple file selection dialog.";
	private static final String ONE_FILE_LABEL = "   Select one file   ";
	private static final String SINGLE_TOOLTIP = "Switch to single file selection dialog.";
	private static final String HISTORY_KEY = "KEY_HISTORY";

	private URLDialogPanel selector;
	private Composite selectorParent;
	/**
	 * True while a MultiFileSelector is shown and false while a UrlListEditor is shown. It starts
	 * true, matching the panel built in the constructor.
	 */
	private boolean multiMode = true;

	private Button singleMultiButton;
	private List<UrlDialogCallback> fileSelectionListeners = new LinkedList<UrlDialogCallback>();
	private List<Refreshable> panelChangeListeners = new LinkedList<Refreshable>();

	/**
	 * The same forwarder is attached to every panel built, so listeners added through
	 * addFileSelectionListener keep receiving data across swaps.
	 */
	private UrlDialogCallback fileSelectionForwarder;
	
	/**
	 * Last elements set from outside or taken from a UrlListEditor before it is disposed. Reused
	 * when a UrlListEditor is built again.
	 */
	private URLDialogDataElement[] currentData;
	private URLDialogDataElement[] initialValues;
	
	private boolean singleURL;
	private ETLGraph graph;
	private RemoteHistoryStore history;
	private String[] historyEntries;

	public URLSelectionComposite(Composite parent, int style) {
		super(parent, style);

		history = new RemoteHistoryStore(HISTORY_KEY);
		
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout mainLayout = new GridLayout(2, false);
		mainLayout.marginHeight = 0;
		mainLayout.marginWidth = 0;
		mainLayout.marginRight = 0;
		mainLayout.marginBottom = 0;
		mainLayout.marginLeft = 0;
		mainLayout.marginTop = 0;
		mainLayout.horizontalSpacing = 3;
		mainLayout.verticalSpacing = 0;
		setLayout(mainLayout);
		
		selectorParent = new Composite(this, SWT.NONE);
		selectorParent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		selectorParent.setLayout(mainLayout);
		selector = new MultiFileSelector(selectorParent, SWT.NONE);
		
		fileSelectionForwarder = new UrlDialogCallback() {
			
			@Override
			public void onUrlDialogData(URLDialogDataElement dataElement,
					boolean done) {
				for (UrlDialogCallback handler : fileSelectionListeners) {
					handler.onUrlDialogData(dataElement, done);
				}
			}
		};
		selector.addFileSelectionListener(fileSelectionForwarder);
		
		// History is read only here, so URLs saved later by saveHistory do not reach panels
		// created by later swaps.
		historyEntries = history.getHistory(); 
		
		Composite singleMultiComposite = new Composite(this, SWT.NONE);
		singleMultiComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
		singleMultiComposite.setLayout(mainLayout);
		singleMultiButton = new Button(singleMultiComposite, SWT.PUSH);
		singleMultiButton.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false));
		singleMultiButton.setText(MORE_FILES_LABEL);
		singleMultiButton.setToolTipText(MULTI_TOOLTIP);
		singleMultiButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The current panel's elements are carried over to the panel that replaces it.
				switchSelector(selector.getElements());
			}
		});
		
		installDropTarget();
		
		// The listener sits on the whole shell and reads selector at event time, so it refreshes
		// whichever panel is current after a swap.
		getShell().addListener(SWT.Resize, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				selector.refresh();
			}
		});
	}
	
	private void switchSelector(URLDialogDataElement[] data) {
		// Before a UrlListEditor is disposed, its elements are kept in currentData.
		if (!multiMode) {
			currentData = data;
		}
		
		selector.dispose();
		multiMode = !multiMode;
		if (multiMode) {
			selector = new MultiFileSelector(selectorParent, SWT.DOUBLE_BUFFERED);
			singleMultiButton.setText(MORE_FILES_LABEL);
			singleMultiButton.setToolTipText(MULTI_TOOLTIP);
		} else {
			selector = new UrlListEditor(selectorParent, SWT.DOUBLE_BUFFERED);
			singleMultiButton.setText(ONE_FILE_LABEL);
			singleMultiButton.setToolTipText(SINGLE_TOOLTIP);		
			// Entering the list editor: a non-empty first element replaces the first slot of
			// currentData, and the whole array is shown. For example, currentData [a,b,c] and data
			// [x] show [x,b,c]. An empty currentData becomes a one-slot array, so [x] is shown.
			// The element is written into the array held in currentData itself.
			if (currentData != null && (data.length > 0 && !data[0].toString().equals(""))) {
				if (currentData.length == 0) {
					currentData = new URLDialogDataElement[1];
				}
				currentData[0] = data[0];
				data = currentData;
			}
			if (initialValues != null) {
				// Values from setCurrentElements are appended to each new list editor before
				// setElements runs with data.
				selector.appendElements(initialValues);
			}
		}
		selector.setElements(data);
		// The new panel is created after layout, so it is sized to the parent's current bounds
		// directly.
		selector.setSize(selectorParent.getBounds().width, selectorParent.getBounds().height);
		selector.addFileSelectionListener(fileSelectionForwarder);
		selector.setFileNames(historyEntries);
		selector.setGraph(graph);
		selector.refresh();
		notifyPanelListeners();
	}
	
	private void notifyPanelListeners() {
		for (Refreshable handler: panelChangeListeners) {
			handler.refresh();
		}
	}
	
	public void setElements(URLDialogDataElement[] elements) {
		currentData = elements;

		// Panels are swapped only when more than one element arrives while a MultiFileSelector is
		// shown and single-URL mode is off. For example, three elements in that state switch to a
		// UrlListEditor holding them.
		if (singleURL || !multiMode || elements.length <= 1) {
			selector.setElements(elements);
		} else {
			switchSelector(elements);
		}
	}
	
	public void setElementsAndNotify(URLDialogDataElement[] elements) {
		currentData = elements;
		// Unlike setElements, this never swaps panels and passes the flag true to the panel.
		selector.setElementsAndFlag(elements, true);
	}
	
	public void applyElements(URLDialogDataElement[] elements) {
		currentData = elements;
		if (singleURL || !multiMode || elements.length <= 1) {
			// Follows the same swap rule as setElements but shows the elements through
			// showElements.
			selector.showElements(elements);
		} else {
			switchSelector(elements);
		}
	}

	public URLDialogDataElement[] getElements() {
		return selector.getElements();
	}
	
	public void addFileSelectionListener(UrlDialogCallback handler) {
		fileSelectionListeners.add(handler);
	}

	private void installDropTarget() {
		int operations = DND.DROP_MOVE | DND.DROP_COPY;
		Transfer[] formats = new Transfer[] { TextTransfer.getInstance() };
		final DropTarget target = new DropTarget(this, operations);
		target.setTransfer(formats);
		target.addDropListener(new DropTargetAdapter() {
			
			@Override
			public void drop(DropTargetEvent event) {
				if (TextTransfer.getInstance().isSupportedType(event.currentDataType)) {
					// The dropped text is split on URL_SEPARATOR, and each piece becomes one
					// element. Drops go through setElementsAndNotify, so they never swap panels.
					String[] urls = ((String)event.data).split(URLConstants.URL_SEPARATOR);
					URLDialogDataElement[] dataElements = new URLDialogDataElement[urls.length];
					for (int i=0; i<urls.length; i++) {
						dataElements[i] = new URLDialogDataElement(urls[i]);
					}
					setElementsAndNotify(dataElements);
				}
			}
		});
		
		addDisposeListener(new DisposeListener() {
			
			@Override
			public void widgetDisposed(DisposeEvent e) {
				// The drop target is created on this composite and is disposed together with it.
				target.dispose();
			}
		});
	}
	
	public boolean isMultiMode() {
		return multiMode;
	}
	
	public void addPanelChangeListener(Refreshable handler) {
		panelChangeListeners.add(handler);
	}

	public void setSingleURL(boolean singleUrl) {
		// Single-URL mode only disables the swap button. A UrlListEditor that is already shown
		// stays in place.
		this.singleMultiButton.setEnabled(!singleUrl);
		this.singleURL = singleUrl;
	}

	public void setGraph(ETLGraph graph) {
		selector.setGraph(graph);
		// The graph is kept so that panels built by later swaps receive it as well.
		this.graph = graph;
	}

	public void saveHistory() {
		URLDialogDataElement[] dataElements = getElements();
		String[] aData = new String[dataElements.length];
		for (int i = 0; i < dataElements.length; i++) {
			// Each element's original URL text is stored in history, one entry per element.
			aData[i] = dataElements[i].getURLDataOriginal();
		}
		history.addHistory(aData);
	}

	public void setCurrentElements(URLDialogDataElement[] currentValues) {
		currentData = currentValues;
		// Stored as initialValues as well, so every UrlListEditor built by a later swap starts
		// with these values appended.
		initialValues = currentValues;
		selector.appendElements(currentValues);
	}

	public void loadHistory() {
		// Reapplies the history list read at construction.
		selector.setFileNames(historyEntries);
	}

}
