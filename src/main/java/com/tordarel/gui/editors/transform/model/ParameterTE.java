package com.tordarel.gui.editors.transform.model;

import com.tordarel.gui.model.GraphParameter;

/**
 * Graph parameter as listed in the transform editor, optionally within the group of its resource.
 */
public class ParameterTE extends GraphParameterTE {

	/**
	 * All state is kept by GraphParameterTE. isCTL is passed on unchanged.
	 */
	public ParameterTE(ParameterGroup group, GraphParameter parameter, boolean isCTL) {
		super(group, parameter, isCTL);
	}

}
