// Stand-in for the engine's ArchiveType: archive URL prefixes.
package org.aldetec.enums;

public enum ArchiveType {
	ZIP("zip"), GZIP("gzip"), TAR("tar"), TGZ("tgz");

	private final String id;

	ArchiveType(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
