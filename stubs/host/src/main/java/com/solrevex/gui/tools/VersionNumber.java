// Stand-in for the host application: a version number "major.minor.patch[-classifier]".
// Minimal, completed by the GUI part (host-surface.md §7).
package com.solrevex.gui.tools;

public class VersionNumber implements Comparable<VersionNumber> {

	private final int major;
	private final int minor;
	private final int patch;
	private final String classifier;

	public VersionNumber(int major, int minor) {
		this(major, minor, 0);
	}

	public VersionNumber(int major, int minor, int patch) {
		this(major, minor, patch, null);
	}

	private VersionNumber(int major, int minor, int patch, String classifier) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
		this.classifier = classifier;
	}

	/** Parses "1", "1.2", "1.2.3" with an optional "-CLASSIFIER" suffix. */
	public VersionNumber(String version) {
		String v = version.trim();
		int dash = v.indexOf('-');
		classifier = dash < 0 ? null : v.substring(dash + 1);
		String[] parts = (dash < 0 ? v : v.substring(0, dash)).split("\\.");
		try {
			major = Integer.parseInt(parts[0]);
			minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
			patch = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Malformed version number: " + version, e);
		}
	}

	public int getMajorNumber() {
		return major;
	}

	public int getMinorNumber() {
		return minor;
	}

	public int getPatchLevel() {
		return patch;
	}

	public boolean isAtLeast(VersionNumber other) {
		return compareTo(other) >= 0;
	}

	public boolean isAbove(VersionNumber other) {
		return compareTo(other) > 0;
	}

	public boolean isAtMost(VersionNumber other) {
		return compareTo(other) <= 0;
	}

	/** A version with a classifier (e.g. SNAPSHOT) comes before the same version without one. */
	@Override
	public int compareTo(VersionNumber o) {
		int c = Integer.compare(major, o.major);
		if (c == 0) {
			c = Integer.compare(minor, o.minor);
		}
		if (c == 0) {
			c = Integer.compare(patch, o.patch);
		}
		if (c == 0 && (classifier == null) != (o.classifier == null)) {
			c = classifier == null ? 1 : -1;
		}
		return c;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof VersionNumber && compareTo((VersionNumber) o) == 0;
	}

	@Override
	public int hashCode() {
		return (major * 1000 + minor) * 1000 + patch;
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + patch + (classifier == null ? "" : "-" + classifier);
	}
}
