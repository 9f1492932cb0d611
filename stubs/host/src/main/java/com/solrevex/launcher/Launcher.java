// Stand-in for the host application: the host's launcher. It loads the plug-in jar as the plug-in "Obsavo"
// (through Plugin / PluginClassLoader), calls the static init methods of its init class in the host's order
// (initPlugin, initPluginManager, [initGui with the main window], initFinalChecks), and then either runs the
// process file given as argument and prints what its output ports deliver, or opens the main window.
//
// Usage: java -jar host-stub.jar [--plugin <plug-in jar>] [<process file>]
// The installation folder (system property solrevex.home, by default the folder of this jar) has the stand-in's jar
// and libraries in lib/, and the host's extensions (the H2O extension) in lib/plugins/.
// The plug-in jar may also be named by the system property solrevex.plugin.jar; the default is the newest
// modules/obsavo-plugin/target/obsavo-plugin-*.jar below the working directory.
package com.solrevex.launcher;

import com.solrevex.SolreVex;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.plugin.Plugin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Comparator;

public final class Launcher {

	public static final String PROPERTY_PLUGIN_JAR = "solrevex.plugin.jar";
	/** The host's installation folder; by default the folder of the launcher's jar. */
	public static final String PROPERTY_HOME = "solrevex.home";

	private static final String PLUGIN_NAME = "Obsavo";
	private static final String PLUGIN_EXTENSION_ID = "rmx_obsavo";
	private static final String PLUGIN_INIT_CLASS = "eu.obsavo.PluginInitObsavo";
	private static final File DEFAULT_JAR_DIR = new File("modules/obsavo-plugin/target");

	static final int EXIT_OK = 0;
	static final int EXIT_PROCESS_FAILED = 1;
	static final int EXIT_START_FAILED = 2;
	/** The main window is open: main() returns without ending the JVM. */
	static final int EXIT_GUI_OPEN = -1;

	private Launcher() {}

	public static void main(String[] args) {
		int exitCode = launch(args);
		if (exitCode != EXIT_GUI_OPEN) {
			SolreVex.exit(exitCode);
		}
	}

	static int launch(String[] args) {
		if (System.getProperty(PROPERTY_HOME) == null) {
			System.setProperty(PROPERTY_HOME, installationFolder().getPath());
		}
		String jarName = System.getProperty(PROPERTY_PLUGIN_JAR);
		File processFile = null;
		for (int i = 0; i < args.length; i++) {
			if ("--plugin".equals(args[i]) && i + 1 < args.length) {
				jarName = args[++i];
			} else if (processFile == null && !args[i].startsWith("--")) {
				processFile = new File(args[i]);
			} else {
				System.err.println("Usage: Launcher [--plugin <plug-in jar>] [<process file>]");
				return EXIT_START_FAILED;
			}
		}
		File jar = jarName != null ? new File(jarName) : findDefaultJar();
		if (jar == null || !jar.isFile()) {
			System.err.println("Plug-in jar not found: " + (jar != null ? jar.getAbsolutePath()
					: new File(DEFAULT_JAR_DIR, "obsavo-plugin-*.jar").getAbsolutePath())
					+ ". Build it first, or name it with --plugin or -D" + PROPERTY_PLUGIN_JAR + ".");
			return EXIT_START_FAILED;
		}
		if (processFile != null && !processFile.isFile()) {
			System.err.println("Process file not found: " + processFile.getAbsolutePath());
			return EXIT_START_FAILED;
		}

		SolreVex.setExecutionMode(processFile != null ? SolreVex.ExecutionMode.COMMAND_LINE : SolreVex.ExecutionMode.UI);
		ParameterService.init();
		Plugin plugin;
		try {
			plugin = new Plugin(jar, PLUGIN_NAME, PLUGIN_EXTENSION_ID, PLUGIN_INIT_CLASS);
		} catch (IOException e) {
			System.err.println("Cannot open plug-in jar " + jar + ": " + e);
			return EXIT_START_FAILED;
		}
		Plugin.register(plugin);
		// the host's own extensions, in lib/plugins of the installation folder (here the H2O extension)
		File[] extensions = new File(System.getProperty(PROPERTY_HOME), "lib/plugins").listFiles((dir, name) -> name.endsWith(".jar"));
		for (File extension : extensions == null ? new File[0] : extensions) {
			try {
				Plugin.register(new Plugin(extension, extension.getName(), extension.getName(), null));
			} catch (IOException e) {
				System.err.println("Cannot open extension " + extension + ": " + e);
				return EXIT_START_FAILED;
			}
		}

		boolean started = callInit(plugin, "initPlugin") && callInit(plugin, "initPluginManager");
		if (processFile == null) {
			// the main window, with the plug-in's initGui run on it when the plug-in started (a plug-in that
			// failed to start leaves the window without it); closing the window ends the JVM
			try {
				SolreVexGUI.openMainFrame(frame -> {
					// the event thread (and the runs it starts) find the operator classes of opened process files there
					Thread.currentThread().setContextClassLoader(plugin.getClassLoader());
					if (started && !plugin.callInitMethod("initGui", new Class<?>[] {MainFrame.class}, frame)) {
						throw new IllegalStateException(plugin.getInitClassName() + " has no method initGui(MainFrame)");
					}
				});
			} catch (Exception e) {
				System.err.println("Plug-in " + plugin.getName() + " failed in initGui: " + causeChain(e));
				e.printStackTrace();
			}
			if (started) {
				callInit(plugin, "initFinalChecks");
			}
			return EXIT_GUI_OPEN;
		}
		if (!started) {
			return EXIT_START_FAILED;
		}
		if (!callInit(plugin, "initFinalChecks")) {
			return EXIT_START_FAILED;
		}

		// operator classes named in the process file are found through the plug-in's (current) class loader
		Thread.currentThread().setContextClassLoader(plugin.getClassLoader());
		try {
			ProcessFileRunner.run(processFile, System.out);
			return EXIT_OK;
		} catch (Exception | Error e) {
			// an Error too (e.g. a NoClassDefFoundError of an operator): the plug-in's threads would keep the JVM alive
			System.err.println("Process " + processFile + " failed: " + causeChain(e));
			e.printStackTrace();
			return EXIT_PROCESS_FAILED;
		}
	}

	/** Calls the static init method of the plug-in; false (with a message) when it fails. */
	private static boolean callInit(Plugin plugin, String method) {
		try {
			if (!plugin.callInitMethod(method, new Class<?>[0])) {
				System.err.println("Plug-in " + plugin.getName() + ": " + plugin.getInitClassName() + " has no method " + method + "()");
				return false;
			}
			return true;
		} catch (ClassNotFoundException | NoClassDefFoundError e) {
			System.err.println("Plug-in " + plugin.getName() + " cannot be started: its class " + plugin.getInitClassName()
					+ " (or a class it needs) is not in " + plugin.getArchive().getName() + " or on the host's class path: " + e.getMessage()
					+ ". Is the plug-in built with it?");
		} catch (InvocationTargetException | ExceptionInInitializerError e) {
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			System.err.println("Plug-in " + plugin.getName() + " failed in " + method + ": " + causeChain(cause));
			cause.printStackTrace();
		} catch (IllegalAccessException | LinkageError e) {
			System.err.println("Plug-in " + plugin.getName() + " cannot be started (" + method + "): " + e);
		}
		return false;
	}

	private static String causeChain(Throwable t) {
		StringBuilder sb = new StringBuilder(String.valueOf(t));
		for (Throwable c = t.getCause(); c != null && c != c.getCause(); c = c.getCause()) {
			sb.append(" <- ").append(c);
		}
		return sb.toString();
	}

	/**
	 * The host's installation folder: the folder of the launcher's jar, whose lib/ holds that jar and its
	 * libraries (the program builds its pushdown jar from them).
	 */
	private static File installationFolder() {
		try {
			return new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsoluteFile().getParentFile();
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	private static File findDefaultJar() {
		File[] jars = DEFAULT_JAR_DIR.listFiles((dir, name) -> name.startsWith("obsavo-plugin-") && name.endsWith(".jar")
				&& !name.endsWith("-sources.jar") && !name.endsWith("-tests.jar") && !name.endsWith("-javadoc.jar"));
		return jars == null || jars.length == 0 ? null
				: Arrays.stream(jars).max(Comparator.comparingLong(File::lastModified)).orElse(null);
	}
}
