/*
 * Adds tracing around the inherited loadClass(String) and getResource lookups only; results and
 * exceptions pass through unchanged, each trace line goes to stdout, and the optional stack trace
 * of the caller goes to stderr.
 */
package eu.obsavo.classloader;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * URLClassLoader that prints every class and resource lookup to stdout while the
 * ObsavoClassLoaderPool trace flags are on.
 */
public final class TracingURLClassLoader extends URLClassLoader {


    public TracingURLClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        try {
            Class<?> clazz = super.loadClass(name);
            if (ObsavoClassLoaderPool.TRACE_CLASS) {
                URL location = null;
                try {
                    // Classes from the bootstrap loader have no code source, so this chain can
                    // throw; the catch then traces the name without a location.
                    location = clazz.getProtectionDomain().getCodeSource().getLocation();
                    trace(name, location);
                } catch (Exception e) {
                    // Location of the class could not be determined
                    trace(name, null);
                }
            }
            return clazz;
        } catch (ClassNotFoundException e) {
            // The exception is traced as the result and then rethrown, so callers see the same
            // failure.
            if (ObsavoClassLoaderPool.TRACE_CLASS) trace(name, e);
            throw e;
        }
    }

    @Override
    public URL getResource(String name) {
        URL url = super.getResource(name);
        if (ObsavoClassLoaderPool.TRACE_RESOURCE) trace(name, url);
        return url;
    }

    private void trace(Object request, Object result) {
        // Prints e.g. "LOADING a.B FROM file:/x.jar", or just the request and a trailing space
        // when result is null.
        System.out.println(String.format("LOADING %s %s", request, result != null ? "FROM " + result : ""));
        if (ObsavoClassLoaderPool.TRACE_STACKTRACE) {
            new StackTrace().printStackTrace();
        }
    }

    private static class StackTrace extends Exception {
        @Override
        public String toString() {
            return "Stack trace:";
        }
    }
}
