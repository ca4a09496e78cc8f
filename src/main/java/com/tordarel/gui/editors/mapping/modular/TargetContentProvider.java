package com.tordarel.gui.editors.mapping.modular;

/**
 * Target side needs only its top-level elements.
 */
public interface TargetContentProvider {

	/**
	 * @param model (parent) model 
	 */
	Object[] getElements(Object model);
}
