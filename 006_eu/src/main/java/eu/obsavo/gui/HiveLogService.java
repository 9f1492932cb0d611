/*
 * Provides one shared logging handler, built in the static initializer around a java.util.logging
 * Logger named eu.obsavo.HiveLogService. The private constructor turns off parent handlers, and
 * log sends errors and warnings to their dedicated methods.
 */
package eu.obsavo.gui;

import com.solrevex.tools.WrapperLoggingHandler;

import java.util.MissingResourceException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging implementation for ObsavoExtension.
 */
public class HiveLogService extends WrapperLoggingHandler {

	// *********************************************************************
	// Static members
	// *********************************************************************

	private static final Logger HIVE_LOGGER;
	private static final HiveLogService HIVE_LOGGING;

	static {
		Logger logger;
		try {
			// When the localized message bundle cannot be found, the logger is created without a
			// bundle so that the class still initializes.
			logger = Logger.getLogger("eu.obsavo.HiveLogService", "com.solrevex.resources.i18n.LogMessages");
		} catch (MissingResourceException e) {
			logger = Logger.getLogger("eu.obsavo.HiveLogService");
		}
		HIVE_LOGGER = logger;
		HIVE_LOGGING = new HiveLogService(HIVE_LOGGER);
	}

	// *********************************************************************
	// Constructors
	// *********************************************************************

	private HiveLogService(Logger logger) {
		super(logger);
		// Records are not passed on to the handlers of parent loggers, so they appear only through
		// this wrapper.
		logger.setUseParentHandlers(false);
	}

	// *********************************************************************
	// Getters, Setters
	// *********************************************************************

	/**
	 * Returns the {@link HiveLogService}.
	 */
	public static HiveLogService getHiveLog() {
		return HIVE_LOGGING;
	}

	/**
	 * @return the {@link Logger} instance of {@link HiveLogService}
	 */
	public static Logger getLogger() {
		return HIVE_LOGGER;
	}

	/**
	 * Logs errors and warnings through their dedicated methods, everything else as a plain message.
	 */
	public void log(Level level, String message) {
		Level logLevel = level;
		// Levels are compared by identity, so only the SEVERE and WARNING constants go to the
		// dedicated methods; every other level is logged as a plain message.
		if (logLevel == Level.SEVERE) {
			getHiveLog().logError(message);
		} else if (logLevel == Level.WARNING) {
			getHiveLog().logWarning(message);
		} else {
			super.log(message);
		}
	}

}
