// Stand-in for the host application: the host's loggers, on java.util.logging.
package com.solrevex.tools;

import java.util.logging.ConsoleHandler;
import java.util.logging.Logger;

public final class LogService {

	private static final Logger ROOT = Logger.getLogger("com.solrevex");

	static {
		// the host's log has a handler of its own (plug-ins hand it on to their loggers): standard error here
		ROOT.addHandler(new ConsoleHandler());
		ROOT.setUseParentHandlers(false);
	}

	private LogService() {}

	/** The host's root logger; the program logs everything through it. */
	public static Logger getRoot() {
		return ROOT;
	}

	public static Logger getGlobal() {
		return ROOT;
	}
}
