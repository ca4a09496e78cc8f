/*
 * Holds a major.minor.revision version with an optional suffix, orders versions by major and then
 * minor only, and tests whether one version is covered by another. The shared NO_VERSION instance
 * marks an unspecified version; it is recognised by identity and is compatible in both directions.
 */
package com.tordarel.license;

/**
 * Represents product version of a Clover product (e.g. Clover Designer, Clover Engine, ...)
 * 
 * 
 *
 */
public class CloverProductVersion implements Comparable<CloverProductVersion>, Cloneable {

	private int major = 0;
	private int minor = 0;
	private int revision = 0;
	private String version_suffix = null;
	
	/** constant meaning that version is not specified */
	public static CloverProductVersion NO_VERSION = new CloverProductVersion(Integer.MAX_VALUE, Integer.MAX_VALUE);
	
	/**
	 * empty constructor
	 */
	public CloverProductVersion() {
		//empty constructor
	}
	
	/**
	 * @param version dot separated version string (major.minor.revision.suffix)
	 */
	public CloverProductVersion(String version) {
		if (version != null) {
			// Each dotted part is parsed on its own, so a non-numeric part leaves that field at 0
			// while later parts still parse: "4.1.x" gives 4.1.0, "4.1.2.M1" keeps M1 as the
			// suffix, and parts past the fourth are dropped.
			String[] vs = version.split("\\.");
			try { if (vs.length > 0) { setMajor(Integer.parseInt(vs[0])); }} catch (NumberFormatException e) {}
			try { if (vs.length > 1) { setMinor(Integer.parseInt(vs[1])); }} catch (NumberFormatException e) {}
			try { if (vs.length > 2) { setRevision(Integer.parseInt(vs[2])); }} catch (NumberFormatException e) {}
			if (vs.length > 3) {
				version_suffix = vs[3];
			}
		}
	}
	
	public CloverProductVersion(int major, int minor) {
		setMajor(major);
		setMinor(minor);
	}

	public CloverProductVersion(int major, int minor, int revision) {
		setMajor(major);
		setMinor(minor);
		setRevision(revision);
	}

	public int getMajor() {
		return major;
	}

	public void setMajor(int major) {
		this.major = major;
	}

	public int getMinor() {
		return minor;
	}

	public void setMinor(int minor) {
		this.minor = minor;
	}

	public int getRevision() {
		return revision;
	}

	public void setRevision(int revision) {
		this.revision = revision;
	}

	/**
	 * True when this or the argument is NO_VERSION, or when this is not above the argument; 4.1
	 * against 4.3 is true, 4.3 against 4.1 is false, and a null argument is false.
	 */
	public boolean isCompatibleWith(CloverProductVersion productVersion) {
		if (this == NO_VERSION) return true;
		if (productVersion != null) {
			if (productVersion == NO_VERSION) return true;
			if (this.compareTo(productVersion) <= 0) return true;
		}
		return false;
	}

	/**
	 * @return the version_suffix
	 */
	public String getVersion_suffix() {
		return version_suffix;
	}

	/**
	 * @param version_suffix the version_suffix to set
	 */
	public void setVersion_suffix(String version_suffix) {
		this.version_suffix = version_suffix;
	}

	/**
	 * Revision and suffix are ignored, so 4.1.5 and 4.1.0 compare as equal.
	 */
	public int compareTo(CloverProductVersion o) {
		if (this.getMajor() > o.getMajor()) return 1;
		if (this.getMajor() < o.getMajor()) return -1;
		if (this.getMinor() > o.getMinor()) return 1;
		if (this.getMinor() < o.getMinor()) return -1;
		return 0;
	}
	
	public String toString() {
		return getMajor() + "." + getMinor() + "." + getRevision() 
					+ (version_suffix != null ? ("."+version_suffix) : "");
	}

	/**
	 * The copy keeps major, minor and revision but not the suffix, and a copy of NO_VERSION is a
	 * new object that identity checks no longer recognise.
	 */
	public Object clone() {
		return new CloverProductVersion(major, minor, revision);
	}
	
}
