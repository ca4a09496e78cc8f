/*
 * Mutable holder for a descriptor's name and short description; the package-private constructors
 * limit creation to this package, while the getters and setters are public.
 */
package com.tordarel.gui.model.descriptors;

public class DescriptorInfo {
	
	private String name;
	private String shortDescription;

	DescriptorInfo() {
		super();
	}

	DescriptorInfo(String name, String shortDescription) {
		super();
		this.name = name;
		this.shortDescription = shortDescription;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}
	
}
