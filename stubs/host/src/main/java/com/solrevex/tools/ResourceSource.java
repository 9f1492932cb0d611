// Stand-in for the host application: a class loader the host searches for resources (e.g. i18n bundles).
package com.solrevex.tools;

public class ResourceSource {

	private final ClassLoader classLoader;

	public ResourceSource(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public ClassLoader getClassLoader() {
		return classLoader;
	}
}
