/*
 * Base for the panels of a URL dialog. Subclasses hold and display URLDialogDataElement arrays and
 * file names. This class keeps the file-selection listeners and the graph that the panel works
 * with.
 */
package com.tordarel.gui;

import com.tordarel.gui.dialog.url.URLDialogDataElement;
import com.tordarel.gui.model.ETLGraph;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

abstract class URLDialogPanel extends Composite {
	
	/**
	 * Called in the order they were added. A listener added twice is called twice.
	 */
	protected List<UrlDialogCallback> fileSelectionListeners = new LinkedList<>();
	
	protected ETLGraph graph;
	
	URLDialogPanel(Composite parent, int style) {
		super(parent, style);
	}

	protected abstract void setElements(URLDialogDataElement[] elements);
	
	protected abstract void setElementsAndFlag(URLDialogDataElement[] elements, boolean flag);
	
	protected abstract void showElements(URLDialogDataElement[] elements);
	
	protected abstract void appendElements(URLDialogDataElement[] elements);
	
	protected abstract URLDialogDataElement[] getElements();
	
	protected void addFileSelectionListener(UrlDialogCallback fileSelectionListener) {
		fileSelectionListeners.add(fileSelectionListener);
	}

	/**
	 * Passes the element and the done flag unchanged to every listener.
	 */
	protected void fireFileSelectionChanged(URLDialogDataElement file, boolean done) {
		for (UrlDialogCallback fileSelectionListener : fileSelectionListeners) {
			fileSelectionListener.onUrlDialogData(file, done);
		}
	}
	
	public abstract void setFileNames(String[] names);
	
	public void setGraph(ETLGraph graph) {
		this.graph = graph;
	}

    protected abstract void refresh();

}
