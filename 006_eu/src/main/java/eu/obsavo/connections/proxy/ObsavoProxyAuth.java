package eu.obsavo.connections.proxy;

import com.solrevex.SolreVex;
import com.solrevex.extension.remote.repository.remote.client.RMServerClientProvider;
import com.solrevex.extension.remote.repository.versioned.VersionedServerRepository;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.internal.remote.BaseServerClient;

import eu.obsavo.ObsavoTools;

import java.io.IOException;

/**
 * Configures the auth of the Obsavo Proxy.
 * It supports JWT-token against the session provided by the project repo
 */
class ObsavoProxyAuth {

    private static final String BEARER = "Bearer ";
    private static final String JWT_AUTH_TOKEN = "com.solrevex.auth.jwt.token";

    /**
     * overwrites the proxy credentials with the JWT token if token usage is enabled.
     *
     * @param proxy the proxy connection whose password is replaced
     * @param repo the repository containing the connection
     * @return the given proxy connection
     * @throws RepositoryException if the repository client cannot be obtained
     */
    static ObsavoProxyConnection applyJwtToken(ObsavoProxyConnection proxy, Repository repo) throws RepositoryException {
        // Without token use the proxy is returned untouched and keeps its stored password.
        if (proxy.isUseToken()) {
            // Inside a job container or on AI Hub the token comes from a system property, so the
            // repository type is not checked there.
            if (ObsavoTools.isRunningInsideJobContainer() || ObsavoTools.isRunningOnAiHub()) {

                String token = System.getProperty(JWT_AUTH_TOKEN);
                if (token == null || token.isEmpty()) {
                    throw new IllegalStateException(String.format("Running inside '%s' and JWT Token not provided via system property '%s'", SolreVex.getExecutionMode(), JWT_AUTH_TOKEN));
                } else {
                    // The password parameter carries the JWT, e.g. "Bearer abc.def" is stored as
                    // "abc.def".
                    token = stripBearer(token);
                    proxy.setParameter(ObsavoProxyConfigurator.PARAMETER_RM_SERVER_PASSWORD, token);
                }
            } else if (!(repo instanceof VersionedServerRepository)) {
                if (ObsavoTools.isRunningInsideScoringAgent()) {
                    throw new UnsupportedOperationException("Obsavo proxy with Enterprise SSO authentication is not supported in Scoring Agent");
                }
                throw new UnsupportedOperationException("Obsavo proxy with Enterprise SSO authentication is only supported in Project repositories");
            } else {
                try {
                    BaseServerClient serverClient = RMServerClientProvider.INSTANCE.getClient(((VersionedServerRepository) repo).getRMServerConfiguration());
                    String token = serverClient.getJwtToken();
                    if (token == null || token.isEmpty()) {
                        throw new IllegalStateException("Could not get JWT from project repository");
                    } else {
                        proxy.setParameter(ObsavoProxyConfigurator.PARAMETER_RM_SERVER_PASSWORD, stripBearer(token));
                    }

                } catch (IOException e) {
                    // IO failures become unchecked. RepositoryException propagates unchanged, as
                    // declared.
                    throw new IllegalStateException(e);
                } catch (RepositoryException e) {
                    throw e;
                }
            }
        }
        return proxy;
    }

    /**
     * Null passes through, and a value without the "Bearer " prefix is returned as is.
     */
    private static String stripBearer(String jwt) {
        if (jwt == null) {
            return null;
        }
        return jwt.startsWith(BEARER) ? jwt.replace(BEARER, "") : jwt;
    }

}
