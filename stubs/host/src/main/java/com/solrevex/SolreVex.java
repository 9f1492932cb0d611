// Stand-in for the host application: the host's version, execution mode, start-up and shutdown hooks.
package com.solrevex;

import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.license.AlreadyRegisteredException;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.location.LicenseLocation;
import com.solrevex.license.product.Product;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.plugin.Plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public final class SolreVex {

	/** Where the host runs. */
	public enum ExecutionMode {
		UNKNOWN, COMMAND_LINE, UI, JOB_CONTAINER
	}

	static final String LONG_VERSION = "10.4.0";
	private static final String SHORT_VERSION = "10.4";

	private static volatile ExecutionMode executionMode = ExecutionMode.UNKNOWN;
	private static volatile boolean initialized;
	private static final List<Runnable> shutdownHooks = new ArrayList<>();

	static {
		// an end that does not pass exit (a signal, the main window's close) runs them as the JVM shuts down
		Runtime.getRuntime().addShutdownHook(new Thread(SolreVex::runShutdownHooks, "host-shutdown-hook"));
	}

	private SolreVex() {}

	public static VersionNumber getVersion() {
		return new SolreVexVersion();
	}

	public static String getLongVersion() {
		return LONG_VERSION;
	}

	public static String getShortVersion() {
		return SHORT_VERSION;
	}

	public static ExecutionMode getExecutionMode() {
		return executionMode;
	}

	public static void setExecutionMode(ExecutionMode mode) {
		executionMode = mode;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	/**
	 * Starts the host without GUI: reads the settings, registers the product with the licence manager and
	 * loads the plug-ins of the additional extension dirs (when plug-in init is on). The licence location is
	 * not read: the stand-in has no paid licences.
	 */
	public static synchronized void init(Product product, LicenseLocation licenseLocation) {
		if (initialized) {
			return;
		}
		ParameterService.init();
		try {
			LicenseManagerRegistry.INSTANCE.get().registerProduct(product);
		} catch (AlreadyRegisteredException e) {
			// registered by an earlier start
		} catch (Exception e) {
			LogService.getRoot().log(Level.WARNING, "Cannot register product: " + e, e);
		}
		Plugin.initAll();
		initialized = true;
	}

	/** Runs the hook when the host shuts down (see exit). */
	public static synchronized void addShutdownHook(Runnable hook) {
		shutdownHooks.add(hook);
	}

	/**
	 * Ends the host: runs the shutdown hooks one after the other in the order added, while the JVM still runs
	 * (the libraries' own JVM shutdown hooks, e.g. Hadoop's closing its file systems, run after them), then
	 * exits with the status.
	 */
	public static void exit(int status) {
		runShutdownHooks();
		System.exit(status);
	}

	private static synchronized void runShutdownHooks() {
		for (Runnable hook : shutdownHooks) {
			try {
				hook.run();
			} catch (RuntimeException e) {
				LogService.getRoot().log(Level.WARNING, "Shutdown hook failed: " + e, e);
			}
		}
		shutdownHooks.clear();
	}
}
