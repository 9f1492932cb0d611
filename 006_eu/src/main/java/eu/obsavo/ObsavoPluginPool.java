package eu.obsavo;

import com.solrevex.security.internal.InternalPluginClassLoader;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ResourceSource;
import com.solrevex.tools.Tools;
import com.solrevex.tools.plugin.Dependency;
import com.solrevex.tools.plugin.Plugin;
import com.solrevex.tools.plugin.PluginClassLoader;

import eu.obsavo.classloader.ObsavoClassLoaderStruct;
import eu.obsavo.classloader.ObsavoClassLoaderStructFactory;
import eu.obsavo.datahandler.hive.UDFHandler;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Looks up the Obsavo and H2O plugins and sets up the class loader of the Obsavo plugin.
 */
public class ObsavoPluginPool {

	private static volatile Plugin obsavoPlugin;
	private static volatile Plugin h2oPlugin;

	/**
	 * Creates a new class loader for Obsavo plugin and inserts all the necessary libs/jars/dependencies.
	 * Replaces the original class loader in Obsavo plugin via reflection.
	 */
	@SuppressWarnings("java:S2176")
	public static void createClassLoaderForObsavoPlugin() {

		// If no plugin is named "Obsavo", obsavoPlugin stays null and the calls below throw
		// NullPointerException, which the catch does not cover.
		findObsavoPlugin();

		try {
			List<String> libraries = new ArrayList<String>();
			libraries.add("obsavo-common.jar");
			libraries.add("obsavo-hive.jar");
			libraries.add("obsavo-security.jar");
			libraries.add("obsavo-hadoop.jar");
			libraries.add("obsavo-mr.jar");
			libraries.add("obsavo-hadoop-custom.jar");
			libraries.add("obsavo-spark3.jar");
			libraries.add(UDFHandler.OBSAVO_HIVE_JAR_FILENAME);
			libraries.add("obsavo-hive-solrevex.jar");
			libraries.add("obsavo-classloader.jar");
			libraries.addAll(ObsavoPropertyUtil.getPropertyAsList("default.properties", "default.jars"));

			// The new loader's parent is the parent of the plugin's current loader, so the old
			// plugin loader is not part of its lookup chain.
			ObsavoClassLoaderStruct rcls = ObsavoClassLoaderStructFactory.create(obsavoPlugin.getClassLoader().getParent(),
					libraries.toArray(new String[] {}),
					new String[] {obsavoPlugin.getArchive().getName()},
					LogService.getRoot());

			// Keep this order: the listed library jars come first, followed by the plugin's own
			// URLs.
			URL[] urls = ArrayUtils.addAll(rcls.getJarsUrls(), obsavoPlugin.getClassLoader().getURLs());

			PluginClassLoader newPluginClassLoader = new InternalPluginClassLoader(urls);
			newPluginClassLoader.setPluginKey("rmx_obsavo");
			for (Dependency d : obsavoPlugin.getPluginDependencies()) {
				// Each dependency is carried over so that classes from the extensions Obsavo
				// depends on still resolve through the new loader.
				newPluginClassLoader.addDependency(Plugin.getPluginByExtensionId(d.getPluginExtensionId()));
			}

			// initialize the Obsavo plugin through the new class loader
			Class<?> obsavoConnectionService = Class.forName("eu.obsavo.PluginInitObsavo", true, newPluginClassLoader);
			Method initMethod = obsavoConnectionService.getDeclaredMethod("initObsavoPlugin");
			// Initialization runs before the field swap, so the plugin object still holds its old
			// loader while initObsavoPlugin runs. invoke(null) requires that method to be static.
			initMethod.invoke(null);

			// replace original plugin class loader
			Field f = obsavoPlugin.getClass().getDeclaredField("classLoader");
			// The field is private. A SecurityException thrown here is caught below.
			f.setAccessible(true);
			f.set(obsavoPlugin, newPluginClassLoader);

			// make the resources of the new class loader available
			Tools.prependResourceSource(new ResourceSource(newPluginClassLoader));
		} catch (SecurityException | IllegalArgumentException | IllegalAccessException | ClassNotFoundException
				| NoSuchMethodException | InvocationTargetException | NoSuchFieldException | MalformedURLException e) {
			// Every failure is logged and rethrown unchecked, so a failed setup aborts the caller.
			LogService.getRoot().warning(e.toString());
			throw new RuntimeException(e);
		}
	}

	public static String getObsavoPluginVersion() {
		if (obsavoPlugin == null) {
			findObsavoPlugin();
		}
		// Throws NullPointerException when no plugin named "Obsavo" is installed.
		return obsavoPlugin.getVersion();
	}

	public static String getObsavoPluginJarPath() {
		if (obsavoPlugin == null) {
			findObsavoPlugin();
		}
		return obsavoPlugin.getArchive().getName();
	}

	/** Retrieves Obsavo plugin and stores it in obsavoPlugin. */
	private static void findObsavoPlugin() {
		for (Plugin plugin : Plugin.getAllPlugins()) {
			if (plugin.getName().equals("Obsavo")) {
				// No break: if several plugins share the name, the last match wins. With no match,
				// the field keeps its previous value.
				obsavoPlugin = plugin;
			}
		}
	}

	public static String getH2OPluginJarPath() {
		if (h2oPlugin == null) {
			findH2OPlugin();
		}
		return h2oPlugin.getArchive().getName();
	}

	/** Retrieves H2O plugin, stores it in h2oPlugin and returns it. */
	public static Plugin findH2OPlugin() {
		for (Plugin plugin : Plugin.getAllPlugins()) {
			if (plugin.getName().equals("H2O")) {
				// As in findObsavoPlugin, the last match wins and no match leaves the field
				// unchanged.
				h2oPlugin = plugin;
			}
		}
		return h2oPlugin;
	}

}
