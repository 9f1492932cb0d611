package eu.obsavo.tools;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Helpers shared by the client, the Hadoop class loader and the Spark runners; no host classes.
 */
public class CommonUtils {

	private CommonUtils() {
	}

	/**
	 * Returns the base name if no existing name equals it, ignoring case (Hive and Spark column names
	 * are case-insensitive), else the base name with the smallest number appended that makes it unique.
	 */
	public static String newUniqueAlias(String base, List<String> existingNames) {
		String alias = base;
		for (int i = 1; containsIgnoreCase(existingNames, alias); i++) {
			alias = base + i;
		}
		return alias;
	}

	private static boolean containsIgnoreCase(List<String> names, String name) {
		return names.stream().anyMatch(name::equalsIgnoreCase);
	}

	/**
	 * Switches whether Hadoop's delegation token services are named by IP address or by host name. Hadoop
	 * is called through the given class loader, the one holding the Hadoop classes.
	 */
	public static void setUseIpForTokenService(ClassLoader hadoopClassLoader, boolean useIp) {
		try {
			Class.forName("org.apache.hadoop.security.SecurityUtil", true, hadoopClassLoader)
					.getMethod("setTokenServiceUseIp", boolean.class).invoke(null, useIp);
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
			throw new IllegalStateException("Hadoop security classes are not available", e);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException(e.getCause());
		}
	}

	/**
	 * The hex digest of a file's content with the given algorithm (e.g. "SHA-256").
	 */
	public static String getHash(String filePath, String algorithm) throws IOException, NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance(algorithm);
		try (InputStream in = Files.newInputStream(Paths.get(filePath))) {
			byte[] buffer = new byte[8192];
			for (int read; (read = in.read(buffer)) > 0; ) {
				digest.update(buffer, 0, read);
			}
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : digest.digest()) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
