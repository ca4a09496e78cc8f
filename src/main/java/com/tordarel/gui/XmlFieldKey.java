package com.tordarel.gui;

import java.util.Objects;

/**
 * Key of an XML field mapping: the field name with graph parameters resolved and the name as
 * written in the mapping.
 */
public class XmlFieldKey {

	private final String resolvedName;
	private final String rawName;

	public XmlFieldKey(String resolvedName, String rawName) {
		this.resolvedName = resolvedName;
		this.rawName = rawName;
	}

	public String getResolvedName() {
		return resolvedName;
	}

	public String getRawName() {
		return rawName;
	}

	@Override
	public boolean equals(Object obj) {
		// Both names must match, so keys with the same resolved name but different raw names are
		// distinct. Either name may be null.
		return obj instanceof XmlFieldKey && Objects.equals(resolvedName, ((XmlFieldKey) obj).resolvedName)
				&& Objects.equals(rawName, ((XmlFieldKey) obj).rawName);
	}

	@Override
	public int hashCode() {
		// Hashes the same two names that equals compares.
		return Objects.hash(resolvedName, rawName);
	}

}
