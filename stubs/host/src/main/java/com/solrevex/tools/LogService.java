// Stand-in for the host application: the host's loggers, on java.util.logging.
package com.solrevex.tools;

import java.util.logging.Logger;

public final class LogService {

	private static final Logger ROOT = Logger.getLogger("com.solrevex");

	private LogService() {}

	/** The host's root logger; the program logs everything through it. */
	public static Logger getRoot() {
		return ROOT;
	}

	public static Logger getGlobal() {
		return ROOT;
	}
}
