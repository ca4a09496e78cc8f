package com.tordarel.gui;

import com.tordarel.commons.utils.Pair;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.EditPartViewer;

/**
 * A creation tool which can create several objects from filepaths. To use this tool, make {@link #applyFilePath(String, String)} calls first and then use {@link #getNewObject()} to get the single object or an array of multiple objects. 
 * 
 * 
 * @see FilePathCreationFactory
 */
public class ObjectCreationTool extends FilePathCreationFactory {

	private FilePathCreationFactory factory;
	
	/**
	 * File paths collected since the last batch was created.
	 */
	private List<Pair<String,String>> pendingPairs = new ArrayList<Pair<String,String>>();
	private Object[] newObjects;
	private Object[] objectTypes;

	
	/**
	 * @param viewer
	 * @param factory a factory capable of creating one type of objects specified by filepaths
	 */
	public ObjectCreationTool(EditPartViewer viewer, FilePathCreationFactory factory) {
		super(viewer);
		this.factory = factory;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.gef.requests.CreationFactory#getNewObject()
	 */
	@Override
	public Object getNewObject() {
		// Creates the whole batch on first access. Both arrays are always filled together.
		if (newObjects == null) {
			createObjects();
		}
		// One path gives the object itself. None gives an empty array, and several give the array.
		if (newObjects.length == 1) {
			return newObjects[0];
		}
		return newObjects;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.gef.requests.CreationFactory#getObjectType()
	 */
	@Override
	public Object getObjectType() {
		if (objectTypes == null) {
			createObjects();
		}
		if (objectTypes.length == 1) {
			return objectTypes[0];
		}
		return objectTypes;
	}

	private void createObjects() {
		objectTypes = new Object[pendingPairs.size()];
		newObjects = new Object[pendingPairs.size()];
		
		for (int i = 0; i < pendingPairs.size(); i++) {
			Pair<String,String> pair = pendingPairs.get(i);
			// The one factory is reused for every pair. Its type and object are read right after
			// each applyFilePath.
			factory.applyFilePath(pair.getFirst(), pair.getSecond());
			objectTypes[i] = factory.getObjectType();
			newObjects[i] = factory.getNewObject();	
		}
		
		// Clearing the list makes the next applyFilePath start a new batch.
		pendingPairs.clear();
	}

	/*
	 * (non-Javadoc)
	 * @see com.tordarel.gui.FilePathCreationFactory#applyFilePath(java.lang.String, java.lang.String)
	 */
	@Override
	public void applyFilePath(String filePath, String inferredPath) {
		// Drops the cached results so the next getter rebuilds them, including the new path.
		objectTypes = null;
		newObjects = null;
		pendingPairs.add(new Pair<String,String>(filePath, inferredPath));
	}

}
