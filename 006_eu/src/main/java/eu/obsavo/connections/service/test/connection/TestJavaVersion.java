/*
 * Checks the Java runtime version on the cluster, read through Hive as a system property.
 * Separately, when the cluster configures 256-bit keys, it checks whether the client's JCE allows
 * 256-bit AES. The two outcomes are merged by ObsavoTestContext.getMergedResult. Impala
 * connections skip both checks and report SUCCESS. The nested JavaVersion class parses the version
 * and compares major, minor and trailing text, in that order, against fixed thresholds.
 */
package eu.obsavo.connections.service.test.connection;

import com.solrevex.operator.OperatorException;

import eu.obsavo.connections.service.test.AbstractObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.connections.service.test.ObsavoTestType;
import eu.obsavo.exception.ConnectionException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public class TestJavaVersion extends AbstractObsavoTest {

	/**
	 * Compared as the string "256" against the cluster properties, and as an int against the JCE
	 * key-length limit.
	 */
	public static final int BITLENGTH_WARN = 256;

	static final String AES256 = "AES";

	private TestJavaVersion(ObsavoTestContext testContext) throws ConnectionException {
		super(ObsavoTestType.JAVA_VERSION, testContext);
	}

	public static ObsavoTest create(ObsavoTestContext testContext) throws ConnectionException {
		return new TestJavaVersion(testContext);
	}

	@Override
	public ObsavoTest.ObsavoTestStatus call() throws OperatorException, IOException {
		if (getTestContext().getMapReduceHDFSHandler().isImpala()) {
			log(4, getType().getName() + " is skipped in Impala, please make sure that the cluster runs Java " + JavaVersion.JAVA_VERSION_REQUIRED_FOR_PUSHDOWN + ".");
			return ObsavoTest.ObsavoTestStatus.SUCCESS;
		}

		// Both checks query the Hive handler, and an OperatorException from either one aborts the
		// test.
		ObsavoTest.ObsavoTestStatus javaVersionCheckResult = checkJavaVersion();
		ObsavoTest.ObsavoTestStatus aes256Result = ObsavoTest.ObsavoTestStatus.SUCCESS;
		if (aes256Needed()) {
			try {
				// For example, a JCE limit of 128 is below 256 and gives WARNING.
				if (Cipher.getMaxAllowedKeyLength(AES256) < BITLENGTH_WARN) {
					log(5, "256 bit key length is not supported by your client. Consider updating your JCE to unlimited strength jurisdiction policy.");
					aes256Result = ObsavoTest.ObsavoTestStatus.WARNING;
				}
			} catch (NoSuchAlgorithmException e) {
				log(5, "256 bit key length AES is not supported by your client. Consider updating your JCE to unlimited strength jurisdiction policy.");
				aes256Result = ObsavoTest.ObsavoTestStatus.WARNING;
			}
		}
		return ObsavoTestContext.getMergedResult(javaVersionCheckResult, aes256Result);
	}

	private ObsavoTest.ObsavoTestStatus checkJavaVersion() throws OperatorException {
		String versionString = getTestContext().getHiveHandler().retrievePropertyValue("system:java.runtime.version");
		// A missing property counts as SUCCESS, so an unreadable version never fails the test.
		if (versionString == null) {
			log(2, "Could not fetch Java version from cluster");
			return ObsavoTest.ObsavoTestStatus.SUCCESS;
		}
		log(2, String.format("Cluster Java version: %s", versionString));
		Matcher matcher = JavaVersion.pattern.matcher(versionString);
		// Checked here because the JavaVersion constructor leaves major and minor at 0 and rest
		// null when the pattern does not match.
		if (!matcher.find()) {
			log(5, String.format("Could not parse cluster java version: %s", versionString));
			return ObsavoTest.ObsavoTestStatus.WARNING;
		}
		var clusterVersion = new JavaVersion(versionString);
		// Example: "11.0.2+9" parses to major 11, minor 0, rest ".2+9"; major and minor tie with
		// 11.0, and ".2+9" sorts after "", so the result is SUCCESS. "1.8.0_292" has major 1,
		// below 11, so it meets neither threshold and the result is ERROR.
		if (clusterVersion.isRequiredForPushDown()) {
			return ObsavoTest.ObsavoTestStatus.SUCCESS;
		}
		if (clusterVersion.isRequired()) {
			log(5, String.format("Java version on the cluster (%s) is below the required (%s) for in-Hadoop scoring and pushdown operators.", versionString, JavaVersion.JAVA_VERSION_REQUIRED_FOR_PUSHDOWN));
			return ObsavoTest.ObsavoTestStatus.WARNING;
		}
		return ObsavoTest.ObsavoTestStatus.ERROR;
	}

	public static class JavaVersion implements Comparable<TestJavaVersion.JavaVersion> {

		/**
		 * The pattern needs digits, a dot and more digits at the start, so "21+35" does not match.
		 */
		private static final Pattern pattern = Pattern.compile("^(\\d+)[.](\\d+)(.*)$");
		public static final TestJavaVersion.JavaVersion JAVA_VERSION_REQUIRED = new TestJavaVersion.JavaVersion("11.0");

		public static final TestJavaVersion.JavaVersion JAVA_VERSION_REQUIRED_FOR_PUSHDOWN = new TestJavaVersion.JavaVersion("11.0");

		private final String version;
		/**
		 * Left at 0 when the version string does not match the pattern.
		 */
		private int major;
		private int minor;
		private String rest;

		public JavaVersion(String version) {
			this.version = version;
			Matcher matcher = pattern.matcher(version);
			if (matcher.find()) {
				major = Integer.parseInt(matcher.group(1));
				minor = Integer.parseInt(matcher.group(2));
				rest = matcher.group(3);
			}
		}

		public boolean isRequired() {
			return compareTo(JAVA_VERSION_REQUIRED) >= 0;
		}

		public boolean isRequiredForPushDown() {
			return compareTo(JAVA_VERSION_REQUIRED_FOR_PUSHDOWN) >= 0;
		}

		@Override
		public int compareTo(TestJavaVersion.JavaVersion other) {
			// A null version ranks below any version.
			if (other == null) {
				return 1;
			}
			int compare = Integer.compare(major, other.major);
			if (compare == 0) {
				compare = Integer.compare(minor, other.minor);
			}
			if (compare == 0) {
				// The trailing text is compared as a plain string, so "11.0" (rest "") ranks below
				// "11.0.2+9" (rest ".2+9").
				compare = rest.compareTo(other.rest);
			}
			return compare;
		}

		@Override
		public String toString() {
			return version;
		}
	}

	private boolean aes256Needed() throws OperatorException {
		// Both properties are read through Hive; a null value means the property is not available.
		String defaultBitlength = getTestContext().getHiveHandler().retrievePropertyValue("hadoop.security.key.default.bitlength");
		String cipherKeyBitlength = getTestContext().getHiveHandler().retrievePropertyValue("dfs.encrypt.data.transfer.cipher.key.bitlength");

		// True only when at least one property equals exactly "256".
		if ((defaultBitlength != null && defaultBitlength.equals(String.valueOf(BITLENGTH_WARN))) || (cipherKeyBitlength != null && cipherKeyBitlength.equals(String.valueOf(BITLENGTH_WARN)))) {
			return true;
		}
		return false;
	}

}
