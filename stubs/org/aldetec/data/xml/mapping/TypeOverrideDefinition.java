// Stand-in for the engine's TypeOverrideDefinition: <TypeOverride elementPath=".." overridingType=".."/>.
package org.aldetec.data.xml.mapping;

public class TypeOverrideDefinition {

	private String elementPath, overridingType;

	public String getElementPath() { return elementPath; }
	public void setElementPath(String elementPath) { this.elementPath = elementPath; }
	public String getOverridingType() { return overridingType; }
	public void setOverridingType(String overridingType) { this.overridingType = overridingType; }
}
