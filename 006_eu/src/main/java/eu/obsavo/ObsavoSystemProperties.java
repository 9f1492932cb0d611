package eu.obsavo;

import com.solrevex.tools.LogService;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Obsavo specific system properties. These can be set via command line (-D flag).
 */
public class ObsavoSystemProperties {

	/**
	 * System property name for test debug mode. Defines if test debug mode is enabled or not.
	 */
	private static final String SYSTEM_PROPERTY_TEST_DEBUG_MODE = "com.solrevex.obsavo.testdebug";

	/**
	 * True if test debug mode is enabled.
	 *
	 * @see #SYSTEM_PROPERTY_TEST_DEBUG_MODE
	 */
	public static final boolean TEST_DEBUG_MODE_ENABLED = Boolean.valueOf(System
			.getProperty(SYSTEM_PROPERTY_TEST_DEBUG_MODE));

	/**
	 * System property name for tmp file access time update delay (long). Defines the delay in access time update.
	 */
	private static final String SYSTEM_PROPERTY_TMP_FILE_ACCESS_TIME_UPDATE_DELAY = "com.solrevex.obsavo.temp.update";

	/**
	 * Default access time update delay.
	 *
	 * @see #SYSTEM_PROPERTY_TMP_FILE_ACCESS_TIME_UPDATE_DELAY
	 */
	public static final long DEFAULT_ACCESS_TIME_UPDATE_DELAY_ON_TMP_FILES = 30;

	/**
	 * Default access time update delay unit.
	 */
	public static final TimeUnit DEFAULT_ACCESS_TIME_UPDATE_DELAY_UNIT_ON_TMP_FILES = TimeUnit.MINUTES;

	/**
	 * Access time update delay.
	 *
	 * @see #SYSTEM_PROPERTY_TMP_FILE_ACCESS_TIME_UPDATE_DELAY
	 * @see #DEFAULT_ACCESS_TIME_UPDATE_DELAY_ON_TMP_FILES
	 */
	public static final long ACCESS_TIME_UPDATE_DELAY_ON_TMP_FILES;

	/**
	 * Access time update delay unit.
	 *
	 * @see #DEFAULT_ACCESS_TIME_UPDATE_DELAY_UNIT_ON_TMP_FILES
	 */
	public static final TimeUnit ACCESS_TIME_UPDATE_DELAY_UNIT_ON_TMP_FILES = DEFAULT_ACCESS_TIME_UPDATE_DELAY_UNIT_ON_TMP_FILES;

	/**
	 * Static Initializer block for {@link #ACCESS_TIME_UPDATE_DELAY_ON_TMP_FILES} to initialize it and make sure it is initialized only once.
	 */
	static {
		// The default is held first, so an unparsable value leaves 30 in place.
		long delayPropertyValue = DEFAULT_ACCESS_TIME_UPDATE_DELAY_ON_TMP_FILES;
		try {
			// If the property is unset, the default string "30" is parsed. There is no range
			// check, so zero or negative values are taken as given.
			delayPropertyValue = Long.parseLong(System.getProperty(SYSTEM_PROPERTY_TMP_FILE_ACCESS_TIME_UPDATE_DELAY,
					Long.toString(DEFAULT_ACCESS_TIME_UPDATE_DELAY_ON_TMP_FILES)));
		} catch (NumberFormatException e) {
			// Only NumberFormatException is handled. For example,
			// "-Dcom.solrevex.obsavo.temp.update=10m" logs this warning and keeps 30.
			LogService
					.getRoot()
					.log(Level.WARNING,
							String.format("Invalid value for '%s' : %s. using default (%d).",
									SYSTEM_PROPERTY_TMP_FILE_ACCESS_TIME_UPDATE_DELAY, e.toString(),
									DEFAULT_ACCESS_TIME_UPDATE_DELAY_ON_TMP_FILES));
		}

		// This is the single assignment of the final field, done once at class initialization. The
		// unit is always minutes; only the amount is configurable.
		ACCESS_TIME_UPDATE_DELAY_ON_TMP_FILES = delayPropertyValue;
	}
}
