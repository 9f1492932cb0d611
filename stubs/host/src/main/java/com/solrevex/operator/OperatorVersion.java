// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator;

import java.io.Serializable;

import com.solrevex.gui.tools.VersionNumber;

/** A major.minor.patch version an operator's behaviour is compatible with. */
public class OperatorVersion implements Comparable<OperatorVersion>, Serializable {

	private static final long serialVersionUID = 1L;

	private final int major;
	private final int minor;
	private final int patch;

	public OperatorVersion(int major, int minor, int patch) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}

	/** Parses "major[.minor[.patch]]", ignoring a suffix after '-' or a space. */
	public OperatorVersion(String version) {
		String[] parts = version.trim().split("[- ]")[0].split("\\.");
		this.major = parts.length > 0 ? Integer.parseInt(parts[0]) : 0;
		this.minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
		this.patch = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
	}

	public static OperatorVersion asNewOperatorVersion(VersionNumber version) {
		return new OperatorVersion(version.getMajorNumber(), version.getMinorNumber(), version.getPatchLevel());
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

	public boolean isAbove(OperatorVersion other) {
		return compareTo(other) > 0;
	}

	public boolean isAtMost(OperatorVersion other) {
		return compareTo(other) <= 0;
	}

	public boolean isAtLeast(OperatorVersion other) {
		return compareTo(other) >= 0;
	}

	@Override
	public int compareTo(OperatorVersion o) {
		if (major != o.major) {
			return Integer.compare(major, o.major);
		}
		if (minor != o.minor) {
			return Integer.compare(minor, o.minor);
		}
		return Integer.compare(patch, o.patch);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof OperatorVersion && compareTo((OperatorVersion) o) == 0;
	}

	@Override
	public int hashCode() {
		return (major * 1000 + minor) * 1000 + patch;
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + patch;
	}
}
