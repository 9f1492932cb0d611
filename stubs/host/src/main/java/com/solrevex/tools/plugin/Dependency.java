// Stand-in for the host application: a plug-in's dependency on another plug-in, by extension id.
package com.solrevex.tools.plugin;

public class Dependency {

	private final String pluginExtensionId;
	private final String pluginVersion;

	public Dependency(String pluginExtensionId, String pluginVersion) {
		this.pluginExtensionId = pluginExtensionId;
		this.pluginVersion = pluginVersion;
	}

	public String getPluginExtensionId() {
		return pluginExtensionId;
	}

	public String getPluginVersion() {
		return pluginVersion;
	}

	/** Parses "id1[1.0];id2[2.1]" (versions optional). */
	static java.util.List<Dependency> parse(String list) {
		java.util.List<Dependency> result = new java.util.ArrayList<>();
		if (list != null) {
			for (String entry : list.split(";")) {
				String e = entry.trim();
				if (!e.isEmpty()) {
					int b = e.indexOf('[');
					result.add(b < 0 ? new Dependency(e, null)
							: new Dependency(e.substring(0, b).trim(), e.substring(b + 1, e.endsWith("]") ? e.length() - 1 : e.length())));
				}
			}
		}
		return result;
	}
}
