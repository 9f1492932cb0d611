// Stand-in for the host application: the class loader of one plug-in. Classes come from the parent (the
// host), then from the plug-in's own URLs, then from the plug-ins it depends on.
package com.solrevex.tools.plugin;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginClassLoader extends URLClassLoader {

	static {
		ClassLoader.registerAsParallelCapable();
	}

	private final List<Plugin> dependencies = new CopyOnWriteArrayList<>();
	private volatile String pluginKey;

	public PluginClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}

	public String getPluginKey() {
		return pluginKey;
	}

	public void setPluginKey(String pluginKey) {
		this.pluginKey = pluginKey;
	}

	/** Classes not found here are looked up in the dependency's class loader; null is ignored. */
	public void addDependency(Plugin plugin) {
		if (plugin != null) {
			dependencies.add(plugin);
		}
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		try {
			return super.findClass(name);
		} catch (ClassNotFoundException e) {
			for (Plugin dependency : dependencies) {
				ClassLoader loader = dependency.getClassLoader();
				if (loader != null && loader != this) {
					try {
						return loader.loadClass(name);
					} catch (ClassNotFoundException notThere) {
						// try the next one
					}
				}
			}
			throw e;
		}
	}

	@Override
	public URL findResource(String name) {
		URL url = super.findResource(name);
		for (int i = 0; url == null && i < dependencies.size(); i++) {
			ClassLoader loader = dependencies.get(i).getClassLoader();
			if (loader != null && loader != this) {
				url = loader.getResource(name);
			}
		}
		return url;
	}
}
