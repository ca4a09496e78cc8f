/*
 * Pairs a graph parameter with its group and renders it as a reference string whose form depends
 * on whether the language is CTL.
 */
package com.tordarel.gui.editors.transform.model;

import com.tordarel.gui.model.GraphParameter;

public class GraphParameterTE {
	public final static String PAR_PREFIX = "${par."; //$NON-NLS-1$
	
	public final static String PREFIX = "${"; //$NON-NLS-1$
	
	public final static String SUFFIX = "}"; //$NON-NLS-1$
	
	private GraphParameter parameter;
	private ParameterGroup group;
	private boolean ctl;
	
	public GraphParameterTE(ParameterGroup group, GraphParameter parameter, boolean isCTL) {
		this.group = group;
		this.parameter = parameter;
		this.ctl = isCTL;
	}
	
	public ParameterGroup getGroup() {
		return group;
	}
	
	public String getName() {
		return parameter.getName().toString();
	}

	public String getValue() {
		return parameter.getValue().toString();
	}
	
	/**
	 * For a parameter named X, CTL gives ${X} and otherwise ${par.X}.
	 */
	@Override
	public String toString() {
		return ctl ? 
				PREFIX + getName() + SUFFIX :
				PAR_PREFIX + getName() + SUFFIX;
	}
}
