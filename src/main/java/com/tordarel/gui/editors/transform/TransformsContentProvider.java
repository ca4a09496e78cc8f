/*
 * Supplies the rows of the transform table: the transforms of the TransformsTE input followed by
 * one add-transformation placeholder row.
 */
package com.tordarel.gui.editors.transform;

import com.tordarel.gui.editors.transform.model.AddTransformationItem;
import com.tordarel.gui.editors.transform.model.PresentableItem;
import com.tordarel.gui.editors.transform.model.TransformsTE;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * 
 * Transform tab table viewer content provider
 */

public class TransformsContentProvider implements IStructuredContentProvider {

	/**
	 * instance of sort of placeholder which will be presented as the last element
	 */
	private PresentableItem placeholder = new AddTransformationItem();
	
	@Override
	public Object[] getElements(Object inputElement) {
		// The input must be a TransformsTE; any other input throws ClassCastException.
		Object[] transforms = ((TransformsTE) inputElement).getTransforms();
		// One extra slot holds the placeholder: 3 transforms give 4 elements, and none gives just
		// the placeholder.
		Object[] out = new Object[transforms.length + 1];
		
		System.arraycopy(transforms, 0, out, 0, transforms.length);
		// The same placeholder instance is returned on every call.
		out[out.length - 1] = placeholder;
		return out;
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		
	}

}
