/*
 * Base SWT composite for dictionary property editors. Subclasses supply the edited Properties and
 * an error text. This class holds the project name and graph path passed to its setters, and the
 * listeners that subclasses notify through fireModifyEvent.
 */
package com.tordarel.gui.plugin.dictionary;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;

public abstract class DictionaryEditor extends Composite {

	/**
	 * Listeners are kept in registration order. A listener added twice is notified twice, and
	 * remove drops only its first occurrence.
	 */
	private List<ModifyListener> modifyListeners = new ArrayList<ModifyListener>();
	
	/**
	 * These stay null until the matching setter runs, and subclasses read them directly.
	 */
	protected String projectName;
	protected String graphPath;
	
	public DictionaryEditor(Composite parent, int style) {
		super(parent, style);
	}
	
	public abstract Properties getProperties();
	public abstract String getError();
	
	public void setProjectName(String name) {
		projectName = name;
	}
	
	public void setGraphPath(String path) {
		graphPath = path;
	}
	
	public void addModifyListener(ModifyListener listener) {
		modifyListeners.add(listener);
	}
	
	public void removeModifyListener(ModifyListener listener) {
		modifyListeners.remove(listener);
	}
	
	/**
	 * Notifies all registered modify listeners (with a null event).
	 */
	protected void fireModifyEvent() {
		for (ModifyListener listener: modifyListeners) {
			listener.modifyText(null);
		}
	}
	
}
