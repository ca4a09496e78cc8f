package com.tordarel.gui.plugin.dictionary;

import java.util.Properties;

import org.eclipse.swt.widgets.Composite;

/**
 * To be implemented by plugins (referred by property editorFactory)
 *
 */
public interface DictionaryEditorFactory {
	
	/**
	 * Creates an editor under the given parent, filled from the given properties.
	 */
	public DictionaryEditor getEditor(Composite parent, Properties properties);
	
}
