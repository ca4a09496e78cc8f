/*
 * Evaluates an OR of conditions on whether named properties of an element are set. parse splits a
 * definition string into Dependence entries, each naming a property and whether it must be set or
 * unset. isSatisfied succeeds as soon as any one entry matches. getRedundantItems lists every
 * entry that matches.
 */
package com.tordarel.gui.model.descriptors;

import com.tordarel.gui.model.ElementBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PropertyDependencies {

	private static class Dependence {
		boolean isSet;
		String propertyName;

		public Dependence(boolean isSet, String propertyName) {
			this.isSet = isSet;
			this.propertyName = propertyName;
		}

		/**
		 * True when the property's set state equals isSet. For example, a "!b" entry holds exactly
		 * when b is not set.
		 */
		boolean isSatisfied(ElementBase element) {
			return (element.isPropertySet(propertyName) && isSet) || (!element.isPropertySet(propertyName) && !isSet);
		}

	}

	private List<Dependence> dependences = new ArrayList<Dependence>();

	/**
	 * Parse the definition in format [!]propertyName[|[!]propertyName]. Splits
	 * the union to the array of dependences and each dependence to its
	 * configuration.
	 */
	public static PropertyDependencies parse(String definition) {
		// Only one leading "!" is stripped. For example, "a|!b" yields [set a, unset b], and "!!c"
		// yields unset "!c". A null definition throws NullPointerException at split.
		int i = 0;
		String[] dependencesString = definition.split("\\|");
		Dependence[] dependences = new Dependence[dependencesString.length];
		for (String dependeceString : dependencesString) {
			if (dependeceString.startsWith("!")) {
				dependences[i++] = new Dependence(false, dependeceString.substring(1));
			} else {
				dependences[i++] = new Dependence(true, dependeceString);
			}
		}
		return new PropertyDependencies(dependences);
	}

	private PropertyDependencies(Dependence[] dependence) {
		if (dependence != null) {
			dependences.addAll(Arrays.asList(dependence));
		}
	}
	
	/**
	 * OR semantics, so evaluation stops at the first match. With no entries it returns false.
	 */
	public boolean isSatisfied(ElementBase element) {
		for (Dependence dependence : dependences) {
			if (dependence.isSatisfied(element)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Collects the names of all satisfied entries in definition order. For example, with "a|!b"
	 * and an element where a is set and b is set, the result is ["a"], and isSatisfied is true.
	 */
	public String[] getRedundantItems(ElementBase element) {
		List<String> redundandItems = new ArrayList<String>();
		for (Dependence dependence : dependences) {
			if (dependence.isSatisfied(element)) {
				redundandItems.add(dependence.propertyName);
			}
		}
		return redundandItems.toArray(new String[redundandItems.size()]);
	}

}
