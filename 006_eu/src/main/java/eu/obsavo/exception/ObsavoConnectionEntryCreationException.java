/*
 * A checked exception for failures while a connection entry is built, carrying an i18n error key
 * and optional format arguments. Both constructors are private, so only the nested subclasses can
 * create instances, and each subclass fixes one of the type constants as its key.
 * UnsupportedHadoopVersionException is the only subclass that also stores arguments, together with
 * a UserError cause built by the static helper.
 */
package eu.obsavo.exception;

import com.solrevex.operator.UserError;

import eu.obsavo.ObsavoVersion;
import eu.obsavo.classloader.HadoopVersions;

public class ObsavoConnectionEntryCreationException extends Exception {

	static public final String TYPE_KEYTAB_BASE64_DECODE_ERROR = "base64_decode_error";
	static public final String TYPE_KEYTAB_FILE_CREATION_ERROR = "file_creation_error";
	static public final String TYPE_XML_PARSE_ERROR = "xml_parse_error";
	static public final String TYPE_RCE_SEMANTIC_ERROR = "rce_semantic_error";
	static public final String UNSUPPORTED_HADOOP_VERSION = "unsupported_hadoop_version";

	/**
	 * Stays null when the three-argument constructor is used; only
	 * UnsupportedHadoopVersionException fills it, so callers of getArgs must handle null.
	 */
	private Object[] args;
	private String errorI18NKey;


	private ObsavoConnectionEntryCreationException(String message, Throwable cause, String errorI18NKey) {
		super(message, cause);
		this.errorI18NKey = errorI18NKey;
	}

	/**
	 * Delegates to the three-argument constructor and then stores the varargs. A call with exactly
	 * three arguments resolves to the non-varargs overload, which leaves args null.
	 */
	private ObsavoConnectionEntryCreationException(String message, Throwable cause, String errorI18NKey, Object... args) {
		this(message, cause, errorI18NKey);
		this.args = args;
	}

	public String getErrorI18NKey() {
		return errorI18NKey;
	}

	public Object[] getArgs() {
		return args;
	}


	public static class KeytabFileException extends ObsavoConnectionEntryCreationException {
		public KeytabFileException(String message, Exception cause) {
			super(message, cause, TYPE_KEYTAB_FILE_CREATION_ERROR);
		}
	}


	public static class Base64DecodeException extends ObsavoConnectionEntryCreationException {
		public Base64DecodeException(String message, Exception cause) {
			super(message, cause, TYPE_KEYTAB_BASE64_DECODE_ERROR);
		}
	}

	public static class InvalidConnectionXMLException extends ObsavoConnectionEntryCreationException {
		public InvalidConnectionXMLException(String message) {
			// Passes a null cause, so getCause returns null for XML errors built from a message
			// alone.
			this(message, null);
		}

		public InvalidConnectionXMLException(String message, Exception cause) {
			super(message, cause, TYPE_XML_PARSE_ERROR);
		}
	}

	public static class RCEException extends ObsavoConnectionEntryCreationException {
		public RCEException(String message, Exception cause) {
			super(message, cause, TYPE_RCE_SEMANTIC_ERROR);
		}
	}

	public static class UnsupportedHadoopVersionException extends ObsavoConnectionEntryCreationException {
		public UnsupportedHadoopVersionException(String unsupportedVersion) {
			// The UserError is built twice, once for its message and once as the cause. args
			// repeat its arguments: the unsupported version, the Obsavo version and the supported
			// versions string.
			super(getUnsupportedHadoopVersionUserError(unsupportedVersion).getMessage(), getUnsupportedHadoopVersionUserError(unsupportedVersion), UNSUPPORTED_HADOOP_VERSION, unsupportedVersion, ObsavoVersion.getObsavoVersion(), HadoopVersions.getSupportedVersionsAsString());

		}
	}

	/**
	 * The arguments are ordered as the unsupported version, the Obsavo version and the supported
	 * versions string, the same order UnsupportedHadoopVersionException stores in args. The
	 * UserError's first constructor argument is null.
	 */
	public static UserError getUnsupportedHadoopVersionUserError(String unsupportedVersion) {
		return new UserError(null, UNSUPPORTED_HADOOP_VERSION, new Object[]{unsupportedVersion, ObsavoVersion.getObsavoVersion(), HadoopVersions.getSupportedVersionsAsString()});
	}
}
