package eu.obsavo.datahandler;

import eu.obsavo.connections.ConfigurationMapBuilder.ConfigurationMap;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The addresses of the cluster services a Hadoop client configuration names, with or without high availability.
 */
public final class ConfigurationUtils {

	private static final String DEFAULT_NAMENODE_PORT = "8020";
	private static final String DEFAULT_RESOURCEMANAGER_PORT = "8032";

	private ConfigurationUtils() {
	}

	/**
	 * The NameNode RPC addresses ("host:port"): those of every NameNode of the name services
	 * (dfs.nameservices, dfs.ha.namenodes.NS, dfs.namenode.rpc-address.NS.ID), else the host and port of
	 * fs.defaultFS; null if the configuration names none.
	 */
	public static String[] getNameNodeAddresses(ConfigurationMap configuration) {
		List<String> addresses = new ArrayList<>();
		for (String nameService : split(configuration.get("dfs.nameservices"))) {
			for (String id : split(configuration.get("dfs.ha.namenodes." + nameService))) {
				String address = configuration.get("dfs.namenode.rpc-address." + nameService + "." + id);
				if (address != null && !address.trim().isEmpty()) {
					addresses.add(address.trim());
				}
			}
			if (addresses.isEmpty()) {
				String address = configuration.get("dfs.namenode.rpc-address." + nameService);
				if (address != null && !address.trim().isEmpty()) {
					addresses.add(address.trim());
				}
			}
		}
		if (addresses.isEmpty()) {
			String defaultFs = configuration.get("fs.defaultFS");
			if (defaultFs != null && !defaultFs.trim().isEmpty()) {
				URI uri = URI.create(defaultFs.trim());
				if (uri.getHost() != null) {
					addresses.add(uri.getHost() + ":" + (uri.getPort() > 0 ? uri.getPort() : DEFAULT_NAMENODE_PORT));
				}
			}
		}
		return addresses.isEmpty() ? null : addresses.toArray(new String[0]);
	}

	/**
	 * The ResourceManager addresses ("host:port"): with yarn.resourcemanager.ha.enabled those of every id of
	 * yarn.resourcemanager.ha.rm-ids, else yarn.resourcemanager.address; a missing address is made of the hostname
	 * setting and the default port; null if the configuration names none.
	 */
	public static String[] getResourceManagerAddresses(ConfigurationMap configuration) {
		List<String> addresses = new ArrayList<>();
		if (configuration.getBoolean("yarn.resourcemanager.ha.enabled", false)) {
			for (String id : split(configuration.get("yarn.resourcemanager.ha.rm-ids"))) {
				String address = resourceManagerAddress(configuration, "." + id);
				if (address != null) {
					addresses.add(address);
				}
			}
		}
		if (addresses.isEmpty()) {
			String address = resourceManagerAddress(configuration, "");
			if (address != null) {
				addresses.add(address);
			}
		}
		return addresses.isEmpty() ? null : addresses.toArray(new String[0]);
	}

	private static String resourceManagerAddress(ConfigurationMap configuration, String suffix) {
		String address = configuration.get("yarn.resourcemanager.address" + suffix);
		if (address != null && !address.trim().isEmpty()) {
			return address.trim();
		}
		String host = configuration.get("yarn.resourcemanager.hostname" + suffix);
		return host == null || host.trim().isEmpty() ? null : host.trim() + ":" + DEFAULT_RESOURCEMANAGER_PORT;
	}

	private static List<String> split(String list) {
		List<String> items = new ArrayList<>();
		if (list != null) {
			for (String item : list.split(",")) {
				if (!item.trim().isEmpty()) {
					items.add(item.trim());
				}
			}
		}
		return items;
	}
}
