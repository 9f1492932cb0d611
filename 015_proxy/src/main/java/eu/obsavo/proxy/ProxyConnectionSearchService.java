/*
 * Finds a proxy's settings, by repository and proxy name, as strings.
 */
package eu.obsavo.proxy;

public interface ProxyConnectionSearchService {

	String[] getProxy(String repositoryName, String proxyName);
}
