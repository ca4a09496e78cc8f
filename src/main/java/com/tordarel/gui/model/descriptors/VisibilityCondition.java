/*
 * Decides, from which properties of an element are set, whether a dependent property is shown.
 * parse turns a definition string into one of two shared constants or a list of dependencies,
 * isVisible requires every dependency to match, and toString writes the definition back in the
 * form parse reads.
 */
package com.tordarel.gui.model.descriptors;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.model.ElementBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Describes the nesessary dependencies which must exist in order for the
 * dependent property to be visible in the property tree
 *
 */
public class VisibilityCondition {

	/**
	 * A null array leaves the list empty and always false, so isVisible returns false for every
	 * element.
	 */
	public static VisibilityCondition NEVER = new VisibilityCondition(null);

	public static VisibilityCondition ALWAYS = new VisibilityCondition();
	
	private static class PropertyDependency {
		
		boolean expectedSet;
		String propertyName;
		
		public PropertyDependency(boolean isSet, String propertyName) {
			expectedSet = isSet;
			this.propertyName = propertyName;
		}

		boolean matches(ElementBase element) {
			// True when the property's set state equals expectedSet: "!a" matches only while a is
			// unset.
			return (element.isPropertySet(propertyName) && expectedSet || !element.isPropertySet(propertyName) && !expectedSet) ;
		}

	};

	/**
	 * Parses a comma separated list of property names; a name prefixed with "!" must not be set.
	 */
	public static VisibilityCondition parse(String definition) {
		// An empty definition or "false" in any letter case gives NEVER, and "true" gives ALWAYS.
		if (StringUtils.isEmpty(definition) || definition.equalsIgnoreCase("false")) {
			return NEVER;
		} else if (definition.equalsIgnoreCase("true")) {
			return ALWAYS;
		} else {
			int i = 0;
			// Entries are not trimmed, so "a, b" looks up " b" with its space; "!a,b" yields
			// not-set a and set b.
			String[] dependencesString = definition.split(",");
			PropertyDependency[] dependences = new VisibilityCondition.PropertyDependency[dependencesString.length];
			for (String dependeceString : dependencesString) {
				if (dependeceString.startsWith("!")) {
					dependences[i++] = new PropertyDependency(false, dependeceString.substring(1));
				} else {
					dependences[i++] = new PropertyDependency(true, dependeceString);
				}
			}
			return new VisibilityCondition(dependences);
		}
	};

	boolean always = false;

	private List<PropertyDependency> dependencies = new ArrayList<PropertyDependency>();

	private VisibilityCondition(PropertyDependency[] dependence) {
		if (dependence != null)
			dependencies.addAll(Arrays.asList(dependence));
	}

	public VisibilityCondition() {
		always = true;
	}

	public boolean isVisible(ElementBase element) {
		if (always)
			return true;
		for (PropertyDependency dependence : dependencies) {
			if (!dependence.matches(element))
				return false;
		}
		// Reached only when all dependencies matched, so this is false only for an empty list.
		return !dependencies.isEmpty();
	}

	/** The definition in the form {@link #parse} reads, e.g. "true", "false" or "!a,b". */
	@Override
	public String toString() {
		// NEVER prints "false" and ALWAYS "true"; "!a,b" is rebuilt with commas between the
		// entries.
		if (always || dependencies.isEmpty())
			return Boolean.toString(always);
		StringBuilder definition = new StringBuilder();
		for (PropertyDependency dependence : dependencies) {
			definition.append(definition.length() > 0 ? "," : "").append(dependence.expectedSet ? "" : "!").append(dependence.propertyName);
		}
		return definition.toString();
	}

}
