package eu.obsavo.proxy;

/**
 * Based on the parameters provided it reads out the properties from the connection and it returns them in a bean.
 *
 */
public interface ProxyConnectionSearchServiceInterface {

    /**
     * Looks up a connection by repository and connection name and returns its properties as a
     * bean.
     */
    ProxyConnectionFields getProxyAsPOJO(String repoName, String proxyName);

}
