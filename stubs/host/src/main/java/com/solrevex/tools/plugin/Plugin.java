// Stand-in for the host application: an installed plug-in (extension): its jar, its class loader and the
// static registry of all plug-ins. Name, extension id, version, dependencies and init class come from the
// jar manifest (Plugin-Name, Plugin-Extension-Id, Plugin-Version, Plugin-Dependencies "id[version];...",
// Plugin-Init-Class), with the defaults the caller gives where the manifest has none.
package com.solrevex.tools.plugin;

import com.solrevex.tools.LogService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;

public class Plugin {

	/** The host calls these static methods of a plug-in's init class, in this order (initGui only with a GUI). */
	private static final String[] INIT_METHODS = { "initPlugin", "initPluginManager", "initGui", "initFinalChecks" };

	private static final List<Plugin> ALL_PLUGINS = new CopyOnWriteArrayList<>();
	private static final List<String> ADDITIONAL_EXTENSION_DIRS = new CopyOnWriteArrayList<>();
	private static volatile boolean initPlugins;

	private final String name;
	private final String extensionId;
	private final String version;
	private final String initClassName;
	private final JarFile archive;
	private final List<Dependency> pluginDependencies;
	/** Private and not final: the program replaces it by reflection (field name "classLoader"). */
	private PluginClassLoader classLoader;
	private Class<?> initClass;

	/**
	 * Opens the plug-in jar and creates its class loader (parent: the host's class loader).
	 */
	public Plugin(File jar, String defaultName, String defaultExtensionId, String defaultInitClassName) throws IOException {
		this.archive = new JarFile(jar.getAbsoluteFile());
		Manifest manifest = archive.getManifest();
		Attributes attributes = manifest != null ? manifest.getMainAttributes() : new Attributes();
		this.name = attribute(attributes, "Plugin-Name", defaultName);
		this.extensionId = attribute(attributes, "Plugin-Extension-Id", defaultExtensionId);
		this.version = attribute(attributes, "Plugin-Version", attribute(attributes, "Implementation-Version", "0.0.0"));
		this.initClassName = attribute(attributes, "Plugin-Init-Class", defaultInitClassName);
		this.pluginDependencies = Collections.unmodifiableList(Dependency.parse(attributes.getValue("Plugin-Dependencies")));
		this.classLoader = new PluginClassLoader(new URL[] { jar.getAbsoluteFile().toURI().toURL() }, Plugin.class.getClassLoader());
		this.classLoader.setPluginKey(extensionId);
	}

	private static String attribute(Attributes attributes, String key, String defaultValue) {
		String value = attributes.getValue(key);
		return value != null && !value.trim().isEmpty() ? value.trim() : defaultValue;
	}

	public String getName() {
		return name;
	}

	public String getExtensionId() {
		return extensionId;
	}

	public String getVersion() {
		return version;
	}

	public JarFile getArchive() {
		return archive;
	}

	public PluginClassLoader getClassLoader() {
		return classLoader;
	}

	public List<Dependency> getPluginDependencies() {
		return pluginDependencies;
	}

	public String getInitClassName() {
		return initClassName;
	}

	/**
	 * Calls a static init method of the plug-in's init class. The class is loaded once, through the
	 * plug-in's class loader at the time of the first call, and kept (the plug-in may swap its loader).
	 *
	 * @return false when the init class has no such method
	 * @throws ClassNotFoundException when the init class is not in the plug-in
	 * @throws InvocationTargetException when the method fails
	 */
	public synchronized boolean callInitMethod(String methodName, Class<?>[] parameterTypes, Object... args)
			throws ClassNotFoundException, InvocationTargetException, IllegalAccessException {
		// the init class comes from the plug-in's current class loader (a plug-in may replace its loader in initPlugin)
		if (initClass == null || initClass.getClassLoader() != classLoader) {
			if (initClassName == null) {
				throw new ClassNotFoundException("Plug-in " + name + " names no init class");
			}
			initClass = Class.forName(initClassName, true, classLoader);
		}
		Method method;
		try {
			method = initClass.getMethod(methodName, parameterTypes);
		} catch (NoSuchMethodException e) {
			return false;
		}
		method.invoke(null, args);
		return true;
	}

	/** Adds the plug-in to the registry (a plug-in with the same extension id is replaced). */
	public static void register(Plugin plugin) {
		ALL_PLUGINS.removeIf(p -> p.getExtensionId().equals(plugin.getExtensionId()));
		ALL_PLUGINS.add(plugin);
	}

	public static Collection<Plugin> getAllPlugins() {
		return Collections.unmodifiableList(ALL_PLUGINS);
	}

	/** The registered plug-in with this extension id, or null. */
	public static Plugin getPluginByExtensionId(String extensionId) {
		for (Plugin plugin : ALL_PLUGINS) {
			if (plugin.getExtensionId().equals(extensionId)) {
				return plugin;
			}
		}
		return null;
	}

	/** A further directory whose jars are loaded as plug-ins by {@link #initAll()}. */
	public static void addAdditionalExtensionDir(String directory) {
		ADDITIONAL_EXTENSION_DIRS.add(directory);
	}

	/** Whether {@link #initAll()} (called by the host's init) loads and initialises plug-ins. */
	public static void setInitPlugins(boolean init) {
		initPlugins = init;
	}

	/**
	 * Loads the jars of the additional extension directories as plug-ins and calls their init methods
	 * (without initGui); does nothing unless plug-in init is switched on. A plug-in that fails is logged
	 * and left out.
	 */
	public static void initAll() {
		if (!initPlugins) {
			return;
		}
		List<Plugin> loaded = new ArrayList<>();
		for (String dir : ADDITIONAL_EXTENSION_DIRS) {
			File[] jars = new File(dir).listFiles((d, n) -> n.endsWith(".jar"));
			for (File jar : jars == null ? new File[0] : jars) {
				String base = jar.getName().substring(0, jar.getName().length() - 4);
				try {
					Plugin plugin = new Plugin(jar, base, base, null);
					register(plugin);
					loaded.add(plugin);
				} catch (IOException e) {
					LogService.getRoot().log(Level.WARNING, "Cannot load extension " + jar + ": " + e, e);
				}
			}
		}
		for (String method : INIT_METHODS) {
			if (!"initGui".equals(method)) {
				for (Plugin plugin : loaded) {
					if (plugin.initClassName != null) {
						try {
							plugin.callInitMethod(method, new Class<?>[0]);
						} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
							LogService.getRoot().log(Level.WARNING, "Extension " + plugin.getName() + " failed in " + method + ": " + e, e);
						}
					}
				}
			}
		}
	}

	@Override
	public String toString() {
		return name + " (" + extensionId + " " + version + ")";
	}
}
