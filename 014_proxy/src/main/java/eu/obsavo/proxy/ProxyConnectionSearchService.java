/*
 * Formats the repository path of a named proxy connection and holds a public static field for
 * sharing a search service implementation.
 */
package eu.obsavo.proxy;

import com.google.common.base.Strings;

/**
 * Searches for proxy connections in the repository
 *
 */
public abstract class ProxyConnectionSearchService implements ProxyConnectionSearchServiceInterface {

    /**
     * The Proxy search service.
     */
    public static ProxyConnectionSearchServiceInterface ProxySearchService;

    /**
     * Substitutes "{undefined}" for a null or empty name, so ("repo", null) gives
     * "//repo/Connections/{undefined}".
     */
    public static String getRepoLocationString(String repoName, String proxyName) {
        return String.format("//%s/Connections/%s",
                Strings.isNullOrEmpty(repoName) ? "{undefined}" : repoName,
                Strings.isNullOrEmpty(proxyName) ? "{undefined}" : proxyName);
    }
}
