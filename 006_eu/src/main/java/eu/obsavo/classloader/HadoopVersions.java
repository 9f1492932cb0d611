/*
 * Keeps a process-wide registry of HadoopVersionProperties that setHadoopVersions fills and the
 * static lookups scan by id, name or distribution kind. Every lookup walks the array in
 * registration order and returns the first hit, so the order passed to the setter decides ties.
 * The array starts as null, so setHadoopVersions must run before any lookup; a lookup called
 * earlier throws NullPointerException. Only the setter is synchronized; readers take whatever
 * array reference was last stored.
 */
package eu.obsavo.classloader;

import java.util.Arrays;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class HadoopVersions {

	/**
	 * Replaced on every setHadoopVersions call, so it follows the first registered entry rather
	 * than staying fixed.
	 */
	public static String DEFAULT_HADOOP_VERSION = "hadoop-dummy";

	private static HadoopVersionProperties[] hadoopVersions = null;

	public static synchronized void setHadoopVersions(HadoopVersionProperties[] newhvp) {
		if (null != newhvp && newhvp.length > 0) {
			// Example: registering ids [cloudera-cdh7, hdp-3] makes the default "cloudera-cdh7".
			HadoopVersions.DEFAULT_HADOOP_VERSION = newhvp[0].getId();
		} else {
			HadoopVersions.DEFAULT_HADOOP_VERSION = "hadoop-dummy";
		}
		// A null argument becomes an empty array, so lookups return null or throw instead of
		// failing on a null field; otherwise the array is copied, and later changes to the
		// caller's array do not affect the registry.
		HadoopVersions.hadoopVersions = (null == newhvp) ? new HadoopVersionProperties[0] : Arrays.copyOf(newhvp, newhvp.length);
	}

	/**
	 * @return the registered Hadoop versions
	 */
	public static HadoopVersionProperties[] getHadoopVersions() {
		// Returns the stored array itself, so writing into it changes the registry.
		return hadoopVersions;
	}

	public static HadoopVersionProperties getHadoopVersion(String hadoopID) {
		// A null id returns null before either scan; an exact id match is always preferred over
		// the substring scan below.
		if (null == hadoopID) {
			return null;
		}
		for (HadoopVersionProperties hv : hadoopVersions) {
			if (hv.getId().equals(hadoopID)) {
				return hv;
			}
		}
		for (HadoopVersionProperties hv : hadoopVersions) {
			// Without an exact match, the given id is matched as a substring of each version id,
			// and the first match in registration order is returned.
			if (hv.getId().contains(hadoopID)) {
				return hv;
			}
		}
		return null;
	}

	public static HadoopVersionProperties getFromName(String name) {
		// getName appends " - DEPRECATED" for deprecated entries, so those match only when the
		// name includes that suffix.
		for (HadoopVersionProperties hv : hadoopVersions) {
			if (hv.getName().equals(name)) {
				return hv;
			}
		}
		throw new IllegalArgumentException("Invalid Hadoop Version " + name);
	}

	/**
	 * @return The Cloudera Data Platform version
	 */
	public static HadoopVersionProperties getCDPVersion() {
		for (HadoopVersionProperties hv : hadoopVersions) {
			if (hv.isCDP()) {
				return hv;
			}
		}
		return null;
	}

	/**
	 * @return The HDInsight 4.x version
	 */
	public static HadoopVersionProperties getHdinsight4Version() {
		for (HadoopVersionProperties hv : hadoopVersions) {
			if (hv.isHDInsight4()) {
				return hv;
			}
		}
		return null;
	}

	/**
	 * @return The latest EMR version
	 */
	public static HadoopVersionProperties getLatestEmrVersion() {
		for (HadoopVersionProperties hv : hadoopVersions) {
			if (hv.isEmrLatest()) {
				return hv;
			}
		}
		return null;
	}

	/**
	 * @return The "Other" version
	 */
	public static HadoopVersionProperties getOtherVersion() {
		for (HadoopVersionProperties hv : hadoopVersions) {
			if (hv.isOther()) {
				return hv;
			}
		}
		return null;
	}

	/**
	 * @return The "Unsupported" version
	 */
	public static HadoopVersionProperties getUnsupportedVersion() {
		for (HadoopVersionProperties hv : hadoopVersions) {
			if (hv.isUnsupportedVersion()) {
				return hv;
			}
		}
		return null;
	}

	public static Set<HadoopVersionProperties> getSupportedVersions() {
		// Drops deprecated and dummy entries only; unsupported and non-user-selectable entries
		// stay in the set, and collecting into a set loses registration order.
		return Arrays.stream(hadoopVersions).filter(Predicate.not(HadoopVersionProperties::isDeprecated))
				.filter(Predicate.not(HadoopVersionProperties::isDummyVersion))
				.collect(Collectors.toSet());
	}

	public static String getSupportedVersionsAsString() {
		// The joined order follows the set's iteration, not registration order.
		return getSupportedVersions().stream().map(HadoopVersionProperties::getName).collect(Collectors.joining(", "));
	}

}
