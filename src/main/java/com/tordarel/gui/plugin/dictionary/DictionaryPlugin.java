/*
 * Read-only holder that pairs a dictionary plugin's id, display name and type with the factory
 * that builds its editor; the registry fills it from extension attributes.
 */
package com.tordarel.gui.plugin.dictionary;

public class DictionaryPlugin {
	
	private String id;
	private String name;
	private String type;
	private DictionaryEditorFactory editorFactory;

	public DictionaryPlugin(String id, String name, String type, DictionaryEditorFactory editorFactory) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.editorFactory = editorFactory;
	}

	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public String getType() {
		return type;
	}
	
	public DictionaryEditorFactory getEditorFactory() {
		return editorFactory;
	}
	
}
