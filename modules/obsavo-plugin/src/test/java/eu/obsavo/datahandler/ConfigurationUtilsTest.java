/*
 * Checks how ConfigurationUtils derives NameNode and ResourceManager addresses from a client
 * ConfigurationMap, both for single hosts and for high-availability setups that list several
 * service ids.
 */
package eu.obsavo.datahandler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import eu.obsavo.connections.ConfigurationMapBuilder.ConfigurationMap;

import org.junit.jupiter.api.Test;

/** Service addresses read from a client configuration, with and without high availability. */
class ConfigurationUtilsTest {

	@Test
	void addressesWithAndWithoutHighAvailability() {
		ConfigurationMap plain = new ConfigurationMap();
		plain.put("fs.defaultFS", "hdfs://nn.local");
		plain.put("yarn.resourcemanager.hostname", "rm.local");
		assertArrayEquals(new String[]{"nn.local:8020"}, ConfigurationUtils.getNameNodeAddresses(plain));
		assertArrayEquals(new String[]{"rm.local:8032"}, ConfigurationUtils.getResourceManagerAddresses(plain));

		ConfigurationMap ha = new ConfigurationMap();
		ha.put("fs.defaultFS", "hdfs://cluster");
		ha.put("dfs.nameservices", "cluster");
		// The space in "nn1, nn2" has to be trimmed for the nn2 lookup to find
		// dfs.namenode.rpc-address.cluster.nn2.
		ha.put("dfs.ha.namenodes.cluster", "nn1, nn2");
		ha.put("dfs.namenode.rpc-address.cluster.nn1", "a:8020");
		ha.put("dfs.namenode.rpc-address.cluster.nn2", "b:8020");
		ha.put("yarn.resourcemanager.ha.enabled", "true");
		ha.put("yarn.resourcemanager.ha.rm-ids", "rm1,rm2");
		ha.put("yarn.resourcemanager.address.rm1", "r1:8032");
		// rm2 gives only a hostname, so 8032 is added (r2:8032); rm1's full address is used as
		// written.
		ha.put("yarn.resourcemanager.hostname.rm2", "r2");
		assertArrayEquals(new String[]{"a:8020", "b:8020"}, ConfigurationUtils.getNameNodeAddresses(ha));
		assertArrayEquals(new String[]{"r1:8032", "r2:8032"}, ConfigurationUtils.getResourceManagerAddresses(ha));

		// An empty configuration yields null, not an empty array.
		assertNull(ConfigurationUtils.getResourceManagerAddresses(new ConfigurationMap()));
	}
}
