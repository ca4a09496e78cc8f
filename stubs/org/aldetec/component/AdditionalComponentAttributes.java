// Stand-in for the engine's AdditionalComponentAttributes: file components that engine plug-ins add, by file extension; no engine plug-ins are loaded, so there are none.
package org.aldetec.component;

import java.util.Collections;
import java.util.List;

public class AdditionalComponentAttributes {
	public enum ComponentOperation { READER, WRITER }

	private final String componentType;

	public AdditionalComponentAttributes(String componentType) { this.componentType = componentType; }
	public String getComponentType() { return componentType; }
	public static List<String> getSupportedExtensions(ComponentOperation operation) { return Collections.emptyList(); }
	public static List<AdditionalComponentAttributes> getComponentByFileExtension(String extension, ComponentOperation operation) { return null; }
}
