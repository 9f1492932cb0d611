package eu.obsavo.exception;

import org.apache.maven.artifact.versioning.ArtifactVersion;

/**
 * This error occurs when the used Application Server version is not supported.
 *
 */
public class ObsavoProxyAppServerNotSupportedException extends Exception implements I18nError {

	private static final String ERROR_ID = "obsavo_proxy.not_supported";

	private final ArtifactVersion minSupportedVersion;
	private final ArtifactVersion actualVersion;

	/**
	 * Creates a new {@link ObsavoProxyAppServerNotSupportedException} for the given versions
	 *
	 * @param minSupportedVersion
	 * 		the minimum supported version's number
	 * @param actualVersion
	 * 		the actual version
	 */
	public ObsavoProxyAppServerNotSupportedException(final ArtifactVersion minSupportedVersion,
													 final ArtifactVersion actualVersion) {
		// The message names the actual version first and the minimum second. getLogParameters
		// keeps the same order.
		super(String.format("The current Obsavo Proxy Application Server version '%s' is not supported. The minimum supported version is '%s'.",
				actualVersion, minSupportedVersion));
		this.minSupportedVersion = minSupportedVersion;
		this.actualVersion = actualVersion;
	}

	@Override
	public String getErrorId() {
		return ERROR_ID;
	}

	@Override
	public Object[] getLogParameters() {
		// Order is actual version, then minimum supported version, matching the constructor
		// message.
		return new Object[]{actualVersion, minSupportedVersion};
	}
}
