package eu.obsavo.classloader;

/**
 * Sets the current thread's context class loader for a try-with-resources block and puts the
 * previous one back on close.
 */
public class ClassLoaderSwapper implements AutoCloseable {

    private final Thread thread;
    private final ClassLoader oldClassLoader;
    private final ClassLoader newClassLoader;

    private ClassLoaderSwapper(ClassLoader newClassLoader) {
        this.thread = Thread.currentThread();
        this.oldClassLoader = thread.getContextClassLoader();
        this.newClassLoader = newClassLoader;
        thread.setContextClassLoader(newClassLoader);
    }

    public static ClassLoaderSwapper withContextClassLoader(ClassLoader classLoader) {
        return new ClassLoaderSwapper(classLoader);
    }

    public ClassLoader getNewClassLoader() {
        return newClassLoader;
    }

    @Override
    public void close() {
        thread.setContextClassLoader(oldClassLoader);
    }
}
