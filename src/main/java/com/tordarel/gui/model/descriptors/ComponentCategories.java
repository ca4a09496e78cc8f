/*
 * Keeps a fixed registry of component and property categories. Each category is a DescriptorInfo
 * built from a key name and a display text. A static map indexes all eight by key, and a separate
 * key array fixes their display order. getCategory looks a category up by key, and indexOf turns a
 * category label into its position in that order.
 */
package com.tordarel.gui.model.descriptors;

import java.util.HashMap;
import java.util.Map;

public class ComponentCategories {
	
	public final static String CLOVER_NAME = "clover";
	public final static String BASIC_NAME = "basic";
	public final static String ADVANCED_NAME = "advanced";
	public final static String VISUAL_NAME = "visual";
	public final static String CUSTOM_NAME = "custom";
	public final static String DEPRECATED_NAME = "deprecated";
	public final static String JOBFOLDERS_NAME = "jobfolders";
	public final static String CLASSES_NAME = "classes";
	
	public final static DescriptorInfo CLOVER = new DescriptorInfo(CLOVER_NAME, 
			"Common");
	
	public final static DescriptorInfo BASIC = new DescriptorInfo(BASIC_NAME, 
			"Basic");

	public final static DescriptorInfo ADVANCED = new DescriptorInfo(ADVANCED_NAME, 
			"Advanced");

	public final static DescriptorInfo VISUAL = new DescriptorInfo(VISUAL_NAME, 
			"Visual");
	
	public final static DescriptorInfo CUSTOM = new DescriptorInfo(CUSTOM_NAME, 
			"Custom");

	public final static DescriptorInfo DEPRECATED = new DescriptorInfo(DEPRECATED_NAME, 
			"Deprecated");
	
	public final static DescriptorInfo JOBFOLDERS = new DescriptorInfo(JOBFOLDERS_NAME,
			"Job folders");

	public final static DescriptorInfo CLASSES = new DescriptorInfo(CLASSES_NAME,
			"Classes");

	/**
	 * Raw map from key string to DescriptorInfo. It is filled once in the static block below with
	 * all eight constants and is never modified afterwards, so lookups need no locking.
	 */
	private static final Map categoriesByName = new HashMap();
	
	static {
		categoriesByName.put(CLOVER_NAME, CLOVER);
		categoriesByName.put(BASIC_NAME, BASIC);
		categoriesByName.put(DEPRECATED_NAME, DEPRECATED);
		categoriesByName.put(ADVANCED_NAME, ADVANCED);
		categoriesByName.put(VISUAL_NAME, VISUAL);
		categoriesByName.put(CUSTOM_NAME, CUSTOM);
		categoriesByName.put(JOBFOLDERS_NAME, JOBFOLDERS);
		categoriesByName.put(CLASSES_NAME, CLASSES);
	}
	
	/**
	 * Returns null for any name that is not one of the eight keys. Lookup is by key, such as
	 * "basic", not by display text.
	 */
	public static DescriptorInfo getCategory(String name) {
		return (DescriptorInfo) categoriesByName.get(name);
	}
	
	/**
	 * Matches the argument against each category's short description, not its key. It walks
	 * categoryOrder, so the result is a position in that array: a label equal to the short
	 * description of CLASSES gives 2. A label that matches nothing gives Integer.MAX_VALUE, so
	 * unknown categories sort after every known one. A null argument throws NullPointerException
	 * at the equals call. getCategory never returns null inside the loop, because every entry of
	 * categoryOrder is also a key in the map.
	 */
	public static int indexOf(String categoryName) {
		String[] orderedNames = categoryOrder;
		for (int i = 0; i < orderedNames.length; i++) {
			String name = getCategory(orderedNames[i]).getShortDescription();
			if (categoryName.equals(name)) {
				return i;
			}
		}
		return Integer.MAX_VALUE;
	}

	/**
	 * Defines display order. Index 0 is basic and index 7 is clover, whatever order the map was
	 * filled in. The array is only read when indexOf is called, so declaring it after the static
	 * block causes no problem.
	 */
	public static final String[] categoryOrder = new String[] {
		BASIC_NAME, JOBFOLDERS_NAME, CLASSES_NAME, ADVANCED_NAME, DEPRECATED_NAME, CUSTOM_NAME, VISUAL_NAME, CLOVER_NAME};
	
}
