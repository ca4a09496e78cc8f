package com.tordarel.gui;

import com.tordarel.gui.model.ETLComponent;

/**
 * Produces the EditPartUtil used for a component, chosen by kind.
 */
public interface ViewerFactory {

	/**
	 * Creates {@link EditPartUtil} for the given component and kind.
	 * @param c component
	 * @param kind kind
	 * @return util
	 */
	public ExpressionEditor create(final ETLComponent c, final String kind);

}
