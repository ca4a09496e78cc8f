/*
 * Keeps a registry of component categories keyed by string id. Eleven predefined CategoryInfo
 * constants are built at class initialization and put into a static map, and getCategory looks ids
 * up there. An unknown id is not rejected: a CategoryInfo is made from the id itself, stored, and
 * returned again by later calls for that id. Every category, predefined or created, shares one
 * icon.
 */
package com.tordarel.gui.model.descriptors;

import java.util.HashMap;
import java.util.Map;

public class ComponentCategories2 {
	
	static final public String READERS_ID = "readers";
	static final public String WRITERS_ID = "writers";
	static final public String TRANSFORMERS_ID = "transformers";
	static final public String JOINERS_ID = "joiners";
	static final public String JOB_CONTROL_ID = "jobControl";
	static final public String FILE_OPERATIONS_ID = "fileOperations";
	static final public String OTHERS_ID = "others";
	static final public String CLUSTER_ID = "cluster";
	static final public String DATA_QUALITY_ID = "dataQuality";
	static final public String USER_DEFINED_ID = "userDefined";
	static final public String DEPRECATED_ID = "deprecated";
	
	/**
	 * Shared by every predefined category and by each category that getCategory creates on demand.
	 */
	static private final String ICON_PATH = "icons/misc/univerzal-16x16.png";
	
	/**
	 * The final argument numbers the constants 0 to 10 in declaration order, and getCategory
	 * continues that sequence from the map size.
	 */
	static public final CategoryInfo READERS = new CategoryInfo(READERS_ID, "Readers", "Components used as data sources.", ICON_PATH, 0);
	static public final CategoryInfo WRITERS = new CategoryInfo(WRITERS_ID, "Writers", "Components used as data targets.", ICON_PATH, 1);
	static public final CategoryInfo TRANSFORMERS = new CategoryInfo(TRANSFORMERS_ID, "Transformers", "Components used as data transformers.", ICON_PATH, 2);
	static public final CategoryInfo JOINERS = new CategoryInfo(JOINERS_ID, "Joiners", "Components used for data joining.", ICON_PATH, 3);
	static public final CategoryInfo JOB_CONTROL = new CategoryInfo(JOB_CONTROL_ID, "Job Control", "Components used for job management.", ICON_PATH, 4);
	static public final CategoryInfo FILE_OPERATIONS = new CategoryInfo(FILE_OPERATIONS_ID, "File Operations", "Components used for file operations.", ICON_PATH, 5);
	static public final CategoryInfo CLUSTER = new CategoryInfo(CLUSTER_ID, "Cluster", "Cluster related components.", ICON_PATH, 6);
	static public final CategoryInfo DATA_QUALITY = new CategoryInfo(DATA_QUALITY_ID, "Data Quality", "Data quality components.", ICON_PATH, 7);
	static public final CategoryInfo OTHERS = new CategoryInfo(OTHERS_ID, "Others", "Other components.", ICON_PATH, 8);
	static public final CategoryInfo USER_DEFINED = new CategoryInfo(USER_DEFINED_ID, "User-Defined", "User-defined components.", ICON_PATH, 9);
	static public final CategoryInfo DEPRECATED = new CategoryInfo(DEPRECATED_ID, "Deprecated", "Deprecated components.", ICON_PATH, 10);

	/**
	 * Filled by the static block below; the order of the puts does not matter for lookup, since a
	 * HashMap keeps no order.
	 */
	static private final Map<String, CategoryInfo> categories = new HashMap<String, CategoryInfo>();

	static {
		categories.put(READERS_ID, READERS);
		categories.put(WRITERS_ID, WRITERS);
		categories.put(TRANSFORMERS_ID, TRANSFORMERS);
		categories.put(JOINERS_ID, JOINERS);
		categories.put(JOB_CONTROL_ID, JOB_CONTROL);
		categories.put(FILE_OPERATIONS_ID, FILE_OPERATIONS);
		categories.put(CLUSTER_ID, CLUSTER);
		categories.put(OTHERS_ID, OTHERS);
		categories.put(DATA_QUALITY_ID, DATA_QUALITY);
		categories.put(DEPRECATED_ID, DEPRECATED);
		categories.put(USER_DEFINED_ID, USER_DEFINED);
	}
	
    /**
     * Returns the registered category for the id, or creates one whose id, display name and
     * description all equal the given string. The new category is numbered by the current map
     * size, then registered. For example, the first unknown id "custom" gets number 11 and the
     * next unknown id gets 12; asking for "custom" again returns the same object.
     */
    static public CategoryInfo getCategory(String name) {
		CategoryInfo category = categories.get(name);
		if (category == null) {
			category = new CategoryInfo(name, name, name, ICON_PATH, categories.size());
			categories.put(name, category);
		}
		return category;
	}

	
}
