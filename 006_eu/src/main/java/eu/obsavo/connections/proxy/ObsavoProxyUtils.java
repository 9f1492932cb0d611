package eu.obsavo.connections.proxy;

import com.solrevex.repository.ConnectionRepository;
import com.solrevex.repository.Repository;
import com.solrevex.repository.local.LocalRepository;
import com.solrevex.repository.versioned.NewFilesystemRepository;
import com.solrevex.tools.LogService;

import eu.obsavo.proxy.ProxyConnectionSearchService;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Static helper methods for the obsavo proxy connections
 */
public class ObsavoProxyUtils {

    /**
     * Injects the search service into the class loader that defines the given class as seen from
     * the given class loader (the Hadoop or Hive client classes that open the proxied sockets), so
     * that those classes find the proxy connections of this application.
     *
     * @param className
     *         a class of the client library whose sockets go through the proxy
     * @param classLoader
     *         the class loader of the client library
     */
    public static void assignProxyConnectionSearcherService(String className, ClassLoader classLoader) {
        ClassLoader definingClassLoader;
        try {
            definingClassLoader = Class.forName(className, false, classLoader).getClassLoader();
        } catch (ClassNotFoundException e) {
            LogService.getRoot().log(Level.SEVERE, "Could not find " + className + " to inject a obsavo proxy search service", e);
            throw new IllegalStateException(e);
        }
        injectProxyConnectionSearcherService(definingClassLoader == null ? classLoader : definingClassLoader);
    }

    /**
     * Injects a dynamic proxy wrapping this classloader's {@link ProxyConnectionSearchService#ProxySearchService} as the
     * {@code ProxySearchService} of the {@link ProxyConnectionSearchService} class loaded by another classloader.
     *
     * @param otherClassLoader
     *         the classloader whose search service is replaced
     */
    public static void injectProxyConnectionSearcherService(ClassLoader otherClassLoader) {
        try {
            // These classes are resolved by name in the other classloader. Referring to them
            // directly would give this loader's copies, which the other side cannot use.
            Class<?> otherPOJOClazz = Class.forName("eu.obsavo.proxy.ProxyConnectionFields",
                    true, otherClassLoader);
            Class<?> searcherInterfaceByOtherClassloader = Class.forName("eu.obsavo.proxy.ProxyConnectionSearchServiceInterface",
                    true, otherClassLoader);
            // The handler delegates to this loader's ProxySearchService and converts each result
            // into the other loader's ProxyConnectionFields.
            InvocationHandler interceptor = new ObsavoProxySearchServiceInvocationHandler(ProxyConnectionSearchService.ProxySearchService, otherPOJOClazz);
            // The proxy is defined in the other classloader and implements that loader's
            // interface, so the static field below accepts it.
            Object dynamicProxy = Proxy.newProxyInstance(otherClassLoader, new Class[]{searcherInterfaceByOtherClassloader}, interceptor);
            Class<?> searcherClazzByOtherClassloader = Class.forName(
                    "eu.obsavo.proxy.ProxyConnectionSearchService",
                    true,
                    otherClassLoader);
            // getField finds public fields only. Setting with a null target writes the static
            // field, which replaces the search service for every user of that class.
            Field injectedProxySearchServiceField = searcherClazzByOtherClassloader.getField("ProxySearchService");
            injectedProxySearchServiceField.set(null, dynamicProxy);
        } catch (ClassNotFoundException | SecurityException | IllegalAccessException | IllegalArgumentException | NoSuchFieldException e) {
            // The failure is logged and then rethrown unchecked, so callers see an
            // IllegalStateException wrapping the cause.
            LogService.getRoot().log(Level.SEVERE, "Could not inject a obsavo proxy search service", e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * @param repo
     *         Any {@link Repository}
     *
     * @return {@code true} if repository is a {@link ConnectionRepository} and it {@link ConnectionRepository#isConnected()} or it is a{@link
     * LocalRepository} or a {@link NewFilesystemRepository}
     */
    public static boolean isLocalOrConnected(final Repository repo) {
        // && binds tighter than ||, so isConnected is checked only for a ConnectionRepository. A
        // null repo gives false.
        return repo != null
                && (repo instanceof ConnectionRepository && ((ConnectionRepository) repo).isConnected() || repo instanceof LocalRepository || repo instanceof NewFilesystemRepository);
    }

    /**
     * Returns hostname if the active Spring profile is {@code kerberos}, otherwise falls back to {@code localhost}.
     *
     * @param properties
     *         Obsavo properties in which the Spring profile is checked
     * @param hostName
     *         address of the machine to check
     */
    public static String getHostnameBasedOnClusterKerberization(Properties properties, String hostName) {
        // Only the exact value "kerberos" keeps the host name. An unset property, or a list such
        // as "kerberos,dev", falls back to localhost.
        if ("kerberos".equals(properties.getProperty("spring.profiles.active"))) {
            return hostName;
        } else {
            //fall back to localhost
            return "localhost";
        }
    }
}
