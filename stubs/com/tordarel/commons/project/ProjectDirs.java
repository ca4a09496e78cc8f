// Stand-in for the maker's commons ProjectDirs: the project's standard subdirectories and their parameter names.
package com.tordarel.commons.project;

import java.util.ArrayList;
import java.util.List;

public class ProjectDirs {

	public static class ProjectDir {
		private final String label, propertyName, defaultValue;
		private String value;

		public ProjectDir(String label, String propertyName, String defaultValue) {
			this.label = label;
			this.propertyName = propertyName;
			this.defaultValue = defaultValue;
			this.value = defaultValue;
		}

		public String getLabel() {
			return label;
		}

		public String getPropertyName() {
			return propertyName;
		}

		public String getDefaultValue() {
			return defaultValue;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}

	private static final List<ProjectDir> DIRS = new ArrayList<ProjectDir>();

	// Entry 0 is the project directory itself; the others are folders in it.
	public static final ProjectDir PROJECT_DIR = add("Project", "PROJECT_DIR", ".");
	public static final ProjectDir CONN_DIR = add("Connections", "CONN_DIR", "conn");
	public static final ProjectDir GRAPH_DIR = add("Graphs", "GRAPH_DIR", "graph");
	public static final ProjectDir LOOKUP_DIR = add("Lookup tables", "LOOKUP_DIR", "lookup");
	public static final ProjectDir META_DIR = add("Metadata", "META_DIR", "meta");
	public static final ProjectDir SEQ_DIR = add("Sequences", "SEQ_DIR", "seq");
	public static final ProjectDir TRANS_DIR = add("Transformations", "TRANS_DIR", "trans");
	public static final ProjectDir DATAIN_DIR = add("Input data", "DATAIN_DIR", "data-in");
	public static final ProjectDir DATAOUT_DIR = add("Output data", "DATAOUT_DIR", "data-out");

	private static ProjectDir add(String label, String propertyName, String defaultValue) {
		ProjectDir dir = new ProjectDir(label, propertyName, defaultValue);
		DIRS.add(dir);
		return dir;
	}

	public static void addProjectDir(ProjectDir dir) {
		DIRS.add(dir);
	}

	public static List<ProjectDir> getProjectDirs() {
		return DIRS;
	}
}
