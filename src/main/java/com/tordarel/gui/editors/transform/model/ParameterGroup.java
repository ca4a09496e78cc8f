/*
 * Holds the parameters that belong to one resource, in the order they were added, and looks them
 * up by name.
 */
package com.tordarel.gui.editors.transform.model;

import com.tordarel.gui.model.ICommonResource;

import java.util.ArrayList;
import java.util.List;

public class ParameterGroup {

	private ICommonResource resource;
	
	private List<ParameterTE> parameters;
	
	public ParameterGroup(ICommonResource resource) {
		this.resource = resource;
		parameters = new ArrayList<ParameterTE>();
	}
	
	/**
	 * Returns the group's own list, not a copy, so changes made by callers show up in the group.
	 */
	public List<ParameterTE> getParameters() {
		return parameters;
	}

	public ICommonResource getResource() {
		return resource;
	}

	public void addParameter(ParameterTE parameter) {
		parameters.add(parameter);
	}
	
	/**
	 * Linear search that returns the first parameter with an equal name, or null; addParameter
	 * allows duplicates, so a later duplicate is never found.
	 */
	public ParameterTE findParameter(String name) {
		for (ParameterTE gp: parameters) {
			if (gp.getName().equals(name)) {
				return gp;
			}
		}
		return null;
	}
}
