package eu.obsavo.connections.manager.parameters;

import com.google.common.base.Strings;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.LogService;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.client.filter.GZIPContentEncodingFilter;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;
import com.sun.jersey.client.urlconnection.URLConnectionClientHandler;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

/**
 * Stores parameters to connect to the cluster manager.
 */
public class ClusterManagerConnectionParameters {

    private static final String HTTP_GET = "GET";

    private final String clusterManagerUrl;
    private final String username;
    private final String password;
    private final AuthType authType;
    private final CertHandleOption certHandle;

    public static final int DEFAULT_CONNECTION_TIMEOUT_SEC = 30;

    /**
     * Options to handle https certificate checks.
     */
    public enum CertHandleOption {

        IGNORE {
            @Override
            public URLConnectionClientHandler createHandler(ClusterManagerConnectionParameters params)
                    throws KeyManagementException, NoSuchAlgorithmException {
                return new URLConnectionClientHandler(new ObsavoHttpsIgnoreCertConnectionFactory());
            }
        },

        CHECK {
            @Override
            public URLConnectionClientHandler createHandler(ClusterManagerConnectionParameters params)
                    throws KeyManagementException, NoSuchAlgorithmException {
                return new URLConnectionClientHandler();
            }
        };

        abstract public URLConnectionClientHandler createHandler(ClusterManagerConnectionParameters params)
                throws KeyManagementException, NoSuchAlgorithmException;
    }


    /**
     * Options to authenticate when reading from cluster manager.
     *
     */
    public enum AuthType {

        BASIC {
            @Override
            public void addAuthFilter(Client client, String username, String password) {
                client.addFilter(new HTTPBasicAuthFilter(username, password));
            }
        },

        NONE {

            @Override
            public void addAuthFilter(Client client, String username, String password) {
                // nop
            }
        };

        public abstract void addAuthFilter(Client client, String username, String password);
    }


    public static ClusterManagerConnectionParameters createEmpty() {
        return new ClusterManagerConnectionParameters("", "", "", CertHandleOption.CHECK, 30, AuthType.BASIC);
    }

    private Integer connectionTimeoutSec = DEFAULT_CONNECTION_TIMEOUT_SEC;

    public ClusterManagerConnectionParameters(String clusterManagerUrl, String username, String password,
                                              CertHandleOption certHandle, int connectionTimeoutSec,
                                              AuthType authType) {
        this.username = username;
        this.password = password;
        this.clusterManagerUrl = Strings.nullToEmpty(clusterManagerUrl);
        this.certHandle = certHandle;
        this.connectionTimeoutSec = connectionTimeoutSec;
        this.authType = authType;
    }

    public int getConnectionTimeoutSec() {
        return connectionTimeoutSec;
    }

    public CertHandleOption getCertHandler() {
        return certHandle;
    }

    public String getClusterManagerUrl() {
        return clusterManagerUrl;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public AuthType getAuthType() {
        return authType;
    }

    /**
     * @return A valid and working cluster manager connection based on the parameters.
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     * @throws MalformedURLException
     */
    public ClusterConnection getClusterConnection() throws KeyManagementException, NoSuchAlgorithmException,
            MalformedURLException {
        return new ClusterConnection(this);
    }

    /**
     * Stores a valid cluster manager http connection.
     *
     */
    public static class ClusterConnection {

        private final URL connectionURL;
        private final Client client;

        protected ClusterConnection(ClusterManagerConnectionParameters parameters)
                throws KeyManagementException, NoSuchAlgorithmException, MalformedURLException {
            ClientConfig cc = new DefaultClientConfig();
            client = new Client(parameters.certHandle.createHandler(parameters), cc);
            client.addFilter(new GZIPContentEncodingFilter());
            parameters.authType.addAuthFilter(client, parameters.getUsername(), parameters.getPassword());
            client.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(parameters.getConnectionTimeoutSec()));
            client.setFollowRedirects(true);
            this.connectionURL = generateClusterManagerBaseURL(parameters.getClusterManagerUrl());
        }

        public String getHostname() {
            return getConnectionURL().getHost();
        }

        public URL getConnectionURL() {
            return connectionURL;
        }

        private URL generateClusterManagerBaseURL(String urlStr) throws MalformedURLException {

            URL tmpUrl;
            String workingURLString = urlStr;
            try {
                tmpUrl = new URL(workingURLString);
            } catch (MalformedURLException e) {
                String msg = e.getMessage();
                if (msg != null && (msg.contains("no protocol") || msg.contains("unknown protocol"))) {
                    //input might be without a protocol, we can try if we can make the protocol + port match for http
                    while (workingURLString.startsWith("/")) {
                        workingURLString = workingURLString.substring(1);
                    }
                    tmpUrl = new URL("http://" + workingURLString);
                } else {
                    throw e;
                }
            }
            // using port also for http protocol, strip path
            return new URL(tmpUrl.getProtocol(), tmpUrl.getHost(), tmpUrl.getPort(), "");
        }

        private WebResource generateResource(String endpoint)
                throws KeyManagementException, NoSuchAlgorithmException, MalformedURLException {
            String path = String.format("%s%s", connectionURL.toExternalForm(), endpoint);
            return client.resource(path);
        }

        /**
         * Returns the endpoint as the specified class as a POJO.
         *
         * @param c
         * @param endpoint
         * @param <T>
         * @return the endpoint as the specified class as a POJO.
         * @throws OperatorException on operator error
         */
        public <T> T getRESTResponse(Class<T> c, String endpoint) throws OperatorException {
            try {
                WebResource wr = generateResource(endpoint);
                try {
                    LogService.getRoot().finer("Importing " + endpoint);
                    return wr.method(HTTP_GET, c);
                } catch (UniformInterfaceException | ClientHandlerException uie) {
                    ClientResponse.Status statusCode = null;
                    String reasonPhrase = null;
                    try {
                        statusCode = wr.head().getClientResponseStatus();
                        reasonPhrase = wr.head().getClientResponseStatus().getReasonPhrase();
                    } catch (Exception informative) {
                    }
                    throw new OperatorException(
                            String.format("Failed to access URL \"%s\".  HTTP error code : %s (%s)", endpoint,
                                    statusCode, reasonPhrase),
                            uie);
                }
            } catch (KeyManagementException | NoSuchAlgorithmException | MalformedURLException ex) {
                throw new OperatorException(
                        String.format("Internal error developing the WebResource for \"%s\"", endpoint), ex);
            }
        }

        /**
         * Returns the endpoint as a String. It cannot be used with unusually formatted data.
         *
         * @return the endpoint as a String
         * @throws OperatorException on operator error
         */
        public String getRESTResponse(String endpoint) throws OperatorException {
            // On client configured for a plain text object its generic should be a String
            return getRESTResponse(String.class, endpoint);
        }

        /**
         * Returns the response status for the host.
         *
         * @param endpoint
         * @return the response status for the host
         * @throws OperatorException on operator error
         */
        public ClientResponse.Status response(String endpoint) throws OperatorException {
            try {
                WebResource wr = generateResource(endpoint);
                return wr.head().getClientResponseStatus();
            } catch (KeyManagementException | NoSuchAlgorithmException | MalformedURLException ex) {
                throw new OperatorException(
                        String.format("Internal error developing the WebResource for \"%s\"", endpoint), ex);
            }
        }
    }
}
