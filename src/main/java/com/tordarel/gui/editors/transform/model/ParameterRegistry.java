/*
 * Collects the graph's parameters once, at construction, into a flat list of non-external
 * parameters and a list of groups keyed by the external resource they come from. Entries of the
 * graph list that are not GraphParameter are skipped. Lookups go by plain name or by a ${...}
 * reference, and both lists are handed out directly rather than copied.
 */
package com.tordarel.gui.editors.transform.model;

import com.tordarel.gui.model.GraphParameter;
import com.tordarel.gui.model.ICommonResource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ParameterRegistry {
	private List<ParameterTE> parameters = new ArrayList<ParameterTE>();
	private List<ParameterGroup> parameterGroups = new ArrayList<ParameterGroup>();
	/**
	 * Its CTL flag decides which reference prefix getParameterByReference strips.
	 */
	private TransformEditorConfiguration configuration;
	
	public ParameterRegistry(TransformEditorConfiguration conf) {
		configuration = conf;
		
		for (Iterator<?> iterator = conf.getGraph().getGraphParameters().iterator(); iterator.hasNext();) {
			java.lang.Object o = iterator.next();
			if (o instanceof GraphParameter) {
				GraphParameter gp = (GraphParameter) o;
				
				if (!gp.isExternal()) {
					parameters.add(new ParameterTE(null, gp, conf.isCTL()));
				} else {
					// Groups are matched by equals on the resource, so parameters from the same
					// resource share one group, created on first use and kept in first-seen order.
					ParameterGroup gpg = findGroup(gp.getExternalData());
					
					if (gpg != null) {
						gpg.addParameter(new ParameterTE(gpg, gp, conf.isCTL()));
					} else {
						gpg = new ParameterGroup(gp.getExternalData());
						gpg.addParameter(new ParameterTE(gpg, gp, conf.isCTL()));
						parameterGroups.add(gpg);
					}
				}
				
			}
		}
	}
	
	private ParameterGroup findGroup(ICommonResource resource) {
		for (ParameterGroup gpg : parameterGroups) {
			if (gpg.getResource().equals(resource)) {
				return gpg;
			}
		}
		
		return null;
	}
	
	public List<ParameterGroup> getParameterGroups() {
		return parameterGroups;
	}
	
	public List<ParameterTE> getParameters() {
		return parameters;
	}

	public ParameterTE getParameterByReference(java.lang.String name) {
		java.lang.String plainName;
		
		// CTL references look like ${name}, others like ${par.name}; the plain name is the text
		// between the prefix and the first "}", e.g. "${par.DIR}" gives "DIR". The reference must
		// contain that "}".
		if (configuration.isCTL()) {
			//clover new
			plainName = name.substring("${".length(), name.indexOf("}"));
		} else {
			//clover old
			plainName = name.substring("${par.".length(), name.indexOf("}"));
		}

		return findParameter(plainName);
	}
		
	public ParameterTE findParameter(java.lang.String name) {
		// Flat parameters are searched before groups, so a flat parameter wins over a grouped one
		// of the same name; null when nothing matches.
		for (ParameterTE param : parameters) {
			if (param.getName().equals(name)) {
				return param;
			}
		}
		
		for (ParameterGroup group : parameterGroups) {
			ParameterTE gp = group.findParameter(name);
			
			if (gp != null) {
				return gp;
			}
		}
		
		return null;
	}
	
}
