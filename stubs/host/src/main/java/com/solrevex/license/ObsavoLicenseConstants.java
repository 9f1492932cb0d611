// Stand-in for the host application: the nodes value of an extension licence without a node limit.
package com.solrevex.license;

public final class ObsavoLicenseConstants {

	public static final int ALLOWED_NODES = -1;

	private ObsavoLicenseConstants() {}
}
