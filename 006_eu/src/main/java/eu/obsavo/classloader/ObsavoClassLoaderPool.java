package eu.obsavo.classloader;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ObsavoClassLoaderPool {
	/**
	 * Tracing flags are read once, when the class loads. An unset property reads as false.
	 */
	public static final boolean TRACE_CLASS = Boolean.valueOf(System.getProperty("obsavo.classloader.trace.class"));
	public static final boolean TRACE_RESOURCE = Boolean.valueOf(System.getProperty("obsavo.classloader.trace.resource"));
	public static final boolean TRACE_STACKTRACE = Boolean.valueOf(System.getProperty("obsavo.classloader.trace.stacktrace"));

	public static final String LIB_DIRECTORY = "lib/";
	/**
	 * Stays null unless assigned.
	 */
	public static String[] DEFAULT_DEPENDENCIES = null;

	/**
	 * Equal structs (same parent and same URLs in the same order) share one loader.
	 */
	private static final Map<ObsavoClassLoaderStruct, URLClassLoader> classLoaders =
			new ConcurrentHashMap<>();

	/**
	 * Returns the pooled class loader for the given struct, creating it on first use. A tracing class loader is
	 * created if class or resource tracing is enabled.
	 *
	 * @param struct
	 * 		the parent class loader and jar URLs of the class loader
	 * @return the class loader for the struct
	 */
	public static URLClassLoader createURLClassLoader(ObsavoClassLoaderStruct struct) throws IOException {
		// computeIfAbsent creates at most one loader per key. Only the class and resource flags
		// choose the tracing loader; the stacktrace flag alone does not.
		return classLoaders.computeIfAbsent(struct, key -> {
			URLClassLoader retClassLoader = null;
			if (!TRACE_CLASS && !TRACE_RESOURCE) {
				retClassLoader = new URLClassLoader(key.jarsUrls.toArray(new URL[0]), key.parent);
			} else {
				retClassLoader = new TracingURLClassLoader(key.jarsUrls.toArray(new URL[0]), key.parent);
			}
			return retClassLoader;
		});
	}

	/**
	 * Get all the pooled class loaders
	 *
	 * @return the pooled class loaders
	 */
	public static Collection<URLClassLoader> getClassLoaders() {
		// A live view of the pool; it changes with later creations and with close.
		return classLoaders.values();
	}

	/**
	 * Close all the created elements
	 *
	 */
	public static void close() {
		// A failure to close one loader is printed and the loop moves on. The pool is then
		// cleared, so later calls create new loaders.
		for (ClassLoader cl : classLoaders.values()) {
			try {
				if (cl instanceof URLClassLoader) {
					((URLClassLoader) cl).close();
					cl = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		classLoaders.clear();
	}
}
