// Stand-in for the host application: a log of one component, written to a java.util.logging Logger.
package com.solrevex.tools;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WrapperLoggingHandler {

	private final Logger logger;

	public WrapperLoggingHandler(Logger logger) {
		this.logger = logger;
	}

	public void log(String message) {
		logger.log(Level.INFO, message);
	}

	public void logNote(String message) {
		logger.log(Level.CONFIG, message);
	}

	public void logWarning(String message) {
		logger.log(Level.WARNING, message);
	}

	public void logError(String message) {
		logger.log(Level.SEVERE, message);
	}
}
