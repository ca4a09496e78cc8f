// Stand-in for the engine's MappingProperty: the properties of tree-writer mapping nodes, named as in the mapping XML.
package org.aldetec.component.tree.writer.model.design;

public enum MappingProperty {
	NAME("name"), VALUE("value"), PATH("path"), DESCRIPTION("description"), INCLUDE("include"), EXCLUDE("exclude"),
	INPUT_PORT("inPort"), KEY("key"), PARENT_KEY("parentKey"), FILTER("filter"), HIDE("hide"), PARTITION("partition"),
	WRITE("write"), WRITE_NULL_ELEMENT("writeNullElement"), OMIT_NULL_ELEMENT("omitNullElement"),
	WRITE_NULL_ATTRIBUTE("writeNullAttribute"), OMIT_NULL_ATTRIBUTE("omitNullAttribute");

	private final String name;

	MappingProperty(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public static MappingProperty fromName(String name) {
		for (MappingProperty p : values()) {
			if (p.name.equals(name)) return p;
		}
		return null;
	}
}
