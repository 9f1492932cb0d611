// Stand-in for the host application: a plug-in class loader whose parent is the host's class loader.
package com.solrevex.security.internal;

import com.solrevex.tools.plugin.PluginClassLoader;

import java.net.URL;

public class InternalPluginClassLoader extends PluginClassLoader {

	public InternalPluginClassLoader(URL[] urls) {
		super(urls, InternalPluginClassLoader.class.getClassLoader());
	}
}
