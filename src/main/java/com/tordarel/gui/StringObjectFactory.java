/*
 * Keeps the inferred path given to applyFilePath and hands it back as the created object, typed
 * "string"; before any applyFilePath call getNewObject returns null.
 */
package com.tordarel.gui;

import org.eclipse.gef.EditPartViewer;

/**
 * A utility class for creating String objects from file paths.
 * 
 *
 */
public class StringObjectFactory extends FilePathCreationFactory {
	
	private String value;
	
	public StringObjectFactory(EditPartViewer viewer) {
		super(viewer);
	}

	public String getValue() {
		return value;
	}
	
	@Override
	public Object getObjectType() {
		return "string";
	}
	
	@Override
	public void applyFilePath(String filePath, String inferred) {
		value = inferred;
	}

	@Override
	public Object getNewObject() {
		return getValue();
	}
	
}
