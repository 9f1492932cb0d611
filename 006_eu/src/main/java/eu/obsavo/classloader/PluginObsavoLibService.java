package eu.obsavo.classloader;

import eu.obsavo.ObsavoPluginPool;

/**
 * Library service rooted at the Obsavo plugin jar path.
 */
public class PluginObsavoLibService extends ZipContainerLibService {

	public PluginObsavoLibService() {
		super(ObsavoPluginPool.getObsavoPluginJarPath());
	}
}
