/*
 * Presents record metadata as a parent whose children are its fields, for both the source and
 * target views. Whether elements can be dragged is fixed for each instance by the constructor
 * flag.
 */
package com.tordarel.gui.editors.mapping.modular;

import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;

public class MetadataContentProvider implements SourceContentProvider, TargetContentProvider {

	private boolean dragEnabled;
	
	public MetadataContentProvider(boolean canDrag) {
		dragEnabled = canDrag;
	}

	@Override
	public boolean canDrag(Object element) {
		return dragEnabled;
	}


	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof DataRecordMetadata) {
			return ((DataRecordMetadata) parentElement).getFields();
		}
		else {
			// Parents that are not records give null rather than an empty array.
			return null;
		}
		
	}

	@Override
	public Object[] getElements(Object model) {
		// The model must be record metadata, and any other type throws ClassCastException.
		return ((DataRecordMetadata)model).getFields();
	}

	@Override
	public Object getParent(Object element) {
		// A field reports its owning record as its parent, and other elements have no parent.
		if (element instanceof DataFieldMetadata) {
			return ((DataFieldMetadata) element).getDataRecordMetadata();
		}
		else {
			return null;
		}
	}

	@Override
	public boolean hasChildren(Object element) {
		return element instanceof DataRecordMetadata;
	}



}
