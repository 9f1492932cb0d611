package eu.obsavo.connections;

import com.solrevex.tools.WrapperLoggingHandler;

import java.util.Arrays;
import java.util.Collection;
import java.util.MissingResourceException;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The log of connection tests and imports. The dialogs showing it attach their handlers (a
 * {@link StyledDocumentLogHandler} each) to its logger.
 */
public class ConnectionLogService extends WrapperLoggingHandler {

	private static final Logger CONNECTION_LOGGER;
	private static final ConnectionLogService CONNECTION_LOGGING;

	static {
		Logger logger;
		try {
			logger = Logger.getLogger("eu.obsavo.ConnectionLogService", "com.solrevex.resources.i18n.LogMessages");
		} catch (MissingResourceException e) {
			logger = Logger.getLogger("eu.obsavo.ConnectionLogService");
		}
		CONNECTION_LOGGER = logger;
		CONNECTION_LOGGING = new ConnectionLogService(CONNECTION_LOGGER);
	}

	private ConnectionLogService(Logger logger) {
		super(logger);
		// Only the attached handlers show these records, not the root logger's.
		logger.setUseParentHandlers(false);
	}

	public static ConnectionLogService getConnectionLog() {
		return CONNECTION_LOGGING;
	}

	public static Logger getLogger() {
		return CONNECTION_LOGGER;
	}

	/** The levels the connection dialogs log with (LEVEL_* of ObsavoConnectionService). */
	private static final int LEVEL_INFO = 4;
	private static final int LEVEL_WARNING = 5;
	private static final int LEVEL_ERROR = 8;

	/**
	 * Logs with one of the levels of the connection dialogs (note 2, info 4, warning 5, error 8);
	 * a level between two of them counts as the lower one.
	 */
	public void log(String message, int level) {
		if (level >= LEVEL_ERROR) {
			logError(message);
		} else if (level >= LEVEL_WARNING) {
			logWarning(message);
		} else if (level >= LEVEL_INFO) {
			log(message);
		} else {
			CONNECTION_LOGGER.log(Level.FINE, message);
		}
	}

	public static synchronized Collection<Handler> getConnectionLogHandlers() {
		return Arrays.asList(CONNECTION_LOGGER.getHandlers());
	}

	public static synchronized void addHandler(Handler handler) {
		CONNECTION_LOGGER.addHandler(handler);
	}

	public static synchronized void removeHandler(Handler handler) {
		CONNECTION_LOGGER.removeHandler(handler);
	}

	public static synchronized void removeConnectionLogHandlers() {
		for (Handler handler : CONNECTION_LOGGER.getHandlers()) {
			CONNECTION_LOGGER.removeHandler(handler);
		}
	}

	/**
	 * Empties the logs shown by the attached handlers.
	 */
	public static synchronized void clear() {
		for (Handler handler : CONNECTION_LOGGER.getHandlers()) {
			if (handler instanceof StyledDocumentLogHandler) {
				((StyledDocumentLogHandler) handler).clear();
			}
		}
	}
}
