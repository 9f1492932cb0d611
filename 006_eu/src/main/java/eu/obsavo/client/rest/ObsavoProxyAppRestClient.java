/*
 * REST implementation of ObsavoProxyAppClient over Apache HttpClient. Each public call builds a
 * URL from the base URL and sends it through execHttpRequest, which opens a fresh client set up
 * for Negotiate (SPNEGO) authentication and the configured timeouts. The reply is parsed with an
 * ObsavoProxyAppResponseHandler. The client keeps no connection state between calls; its only
 * shared state is the final base URL, timeouts and JSON mapper.
 */
package eu.obsavo.client.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.obsavo.proxy.controller.request.KerberizedSparkSubmitRequest;
import com.solrevex.obsavo.proxy.controller.request.SparkSubmitRequest;
import com.solrevex.obsavo.proxy.controller.response.SparkSubmitResponse;
import com.solrevex.obsavo.proxy.controller.response.TestResponse;
import com.solrevex.obsavo.proxy.controller.response.VersionResponse;
import com.solrevex.tools.LogService;

import eu.obsavo.client.ObsavoProxyAppClient;
import eu.obsavo.connections.proxy.ObsavoProxyAdvancedParameters;
import eu.obsavo.exception.ObsavoProxyAppServerException;
import eu.obsavo.exception.ObsavoProxyAppServerNotSupportedException;
import eu.obsavo.exception.ObsavoProxyAppServerResponseException;
import eu.obsavo.exception.SparkSubmitExecuteFailedException;

import java.io.IOException;
import java.net.URI;
import java.security.Principal;
import java.util.logging.Level;

import org.apache.http.RequestLine;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.Lookup;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.apache.maven.artifact.versioning.Restriction;

public class ObsavoProxyAppRestClient implements ObsavoProxyAppClient {

    /**
     * Lower bound 2.0.0-SNAPSHOT is inclusive and there is no upper bound, so e.g. 2.0.0-SNAPSHOT,
     * 2.0.0 and 3.1 pass while 1.9.5 fails.
     */
    private static final Restriction SERVER_VERSION_RESTRICTION = new Restriction(new DefaultArtifactVersion("2.0.0-SNAPSHOT"), true, null, true);

    private final String obsavoProxyAppServerBaseUrl;
    private final ObjectMapper objectMapper;
    private final int connectionTimeout;
    private final int socketTimeout;

    /**
     * Zero timeouts mean HttpClient waits without limit for a connection and for data.
     */
    public ObsavoProxyAppRestClient(String obsavoProxyAppServerBaseUrl) {
        this.obsavoProxyAppServerBaseUrl = obsavoProxyAppServerBaseUrl;
        this.objectMapper = new ObjectMapper();
        this.connectionTimeout = 0;
        this.socketTimeout = 0;
    }

    /**
     * Timeouts come from the advanced parameters and are passed unchanged to RequestConfig, which
     * reads them as milliseconds.
     */
    public ObsavoProxyAppRestClient(String obsavoProxyAppServerBaseUrl, ObsavoProxyAdvancedParameters advancedParameters) {
        this.obsavoProxyAppServerBaseUrl = obsavoProxyAppServerBaseUrl;
        this.objectMapper = new ObjectMapper();
        this.connectionTimeout = advancedParameters.getAppServerConnectionTimeout();
        this.socketTimeout = advancedParameters.getAppServerSocketTimeout();
    }

    /**
     * Builds a new client for each request, with Negotiate as the only auth scheme registered, so
     * the server can authenticate the caller only through SPNEGO.
     */
    private CloseableHttpClient buildApacheHttpClient() {
        Lookup<AuthSchemeProvider> authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider>create()
                .register("Negotiate", new SPNegoSchemeFactory(true, false)).build();
        // SPNEGO takes credentials from the Kerberos context, so an empty credential is registered for any scope
        BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        credentialsProvider.setCredentials(new AuthScope(null, -1, null), new NullCredentials());
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(connectionTimeout)
                .setSocketTimeout(socketTimeout)
                .build();
        return HttpClients.custom()
                .setDefaultAuthSchemeRegistry(authSchemeRegistry)
                .setDefaultCredentialsProvider(credentialsProvider)
                .setDefaultRequestConfig(requestConfig)
                .build();
    }

    /**
     * Error statuses surface as ObsavoProxyAppServerResponseException. Connection, timeout and
     * parsing failures are wrapped as ObsavoProxyAppServerException.
     */
    private <T> T execHttpRequest(HttpUriRequest request, ObsavoProxyAppResponseHandler<T> responseHandler)
            throws ObsavoProxyAppServerException, ObsavoProxyAppServerResponseException {
        // The client is closed when the request finishes, so no connections are pooled across
        // calls.
        try (CloseableHttpClient httpClient = buildApacheHttpClient()) {
            RequestLine requestLine = request.getRequestLine();
            LogService.getRoot().log(Level.FINE, String.format("Sending %s request to '%s'", requestLine.getMethod(), requestLine.getUri()));
            // execute hands the response to the handler and releases the connection afterward;
            // error statuses throw from inside the handler.
            T response = httpClient.execute(request, responseHandler);
            LogService.getRoot().log(Level.FINE, String.format("Obsavo Proxy Application Server response: '%s'", response));
            return response;
        } catch (ObsavoProxyAppServerResponseException e) {
            throw e;
        } catch (IOException e) {
            throw new ObsavoProxyAppServerException(e);
        }
    }


    @Override
    public SparkSubmitResponse sparkSubmit(SparkSubmitRequest requestPojo) throws ObsavoProxyAppServerResponseException, ObsavoProxyAppServerException {
        String pathString;
        // Kerberized requests go to their own endpoint; every other request type is sent to the
        // non-kerberized one.
        if (requestPojo instanceof KerberizedSparkSubmitRequest) {
            pathString = obsavoProxyAppServerBaseUrl + "/v1/kerberized/spark/submit";
        } else {
            pathString = obsavoProxyAppServerBaseUrl + "/v1/non-kerberized/spark/submit";
        }

        HttpPost request = new HttpPost(URI.create(pathString));
        try {
            // A serialization failure is raised unchecked, outside the declared server exceptions.
            request.setEntity(new StringEntity(objectMapper.writeValueAsString(requestPojo), ContentType.APPLICATION_JSON));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("SparkSubmitRequest couldn't be serialized to JSON", e);
        }

        // Error statuses have already thrown inside execHttpRequest; a 2xx body can still report a
        // failed spark-submit through its exit code, e.g. exit code 1 throws
        // SparkSubmitExecuteFailedException.
        SparkSubmitResponse sparkSubmitResponse = execHttpRequest(request, new ObsavoProxyAppResponseHandler<>(SparkSubmitResponse.class));
        int exitCode = sparkSubmitResponse.getExitCode();
        if (exitCode == 0) {
            return sparkSubmitResponse;
        } else {
            throw new SparkSubmitExecuteFailedException(exitCode);
        }
    }

    @Override
    public VersionResponse getVersion() throws ObsavoProxyAppServerResponseException, ObsavoProxyAppServerException {
        // getVersion and testServer are plain GETs whose JSON bodies parse into the given response
        // class.
        HttpGet request = new HttpGet(URI.create(obsavoProxyAppServerBaseUrl + "/v1/info/version"));
        return execHttpRequest(request, new ObsavoProxyAppResponseHandler<>(VersionResponse.class));
    }

    @Override
    public void checkServerVersion(VersionResponse versionResponse) throws ObsavoProxyAppServerNotSupportedException {
        // Check if CSC version falls into the supported range
        ArtifactVersion cscVersion = new DefaultArtifactVersion(versionResponse.getCscVersion());
        if (!SERVER_VERSION_RESTRICTION.containsVersion(cscVersion)) {
            // The exception reports the lower bound alongside the rejected version.
            throw new ObsavoProxyAppServerNotSupportedException(SERVER_VERSION_RESTRICTION.getLowerBound(), cscVersion);
        }
    }

    @Override
    public TestResponse testServer() throws ObsavoProxyAppServerResponseException, ObsavoProxyAppServerException {
        HttpGet request = new HttpGet(URI.create(obsavoProxyAppServerBaseUrl + "/v1/info/test"));
        return execHttpRequest(request, new ObsavoProxyAppResponseHandler<>(TestResponse.class));
    }

    @Override
    public byte[] downloadLogs() throws IOException, ObsavoProxyAppServerException {
        // Uses the byte handler, so a success body is returned raw instead of parsed as JSON.
        HttpGet request = new HttpGet(URI.create(obsavoProxyAppServerBaseUrl + "/v1/info/logs"));
        LogService.getRoot().log(Level.INFO, "Obsavo Proxy log download started");
        byte[] logs = execHttpRequest(request, new ObsavoProxyAppResourceResponseHandler());
        // Size is in decimal kilobytes, e.g. 2500 bytes logs "2.50kB".
        LogService.getRoot().log(Level.INFO, String.format("Obsavo Proxy log download finished (size: %.2fkB)", logs.length / 1000.0));
        return logs;
    }


    /**
     * Carries no principal and no password; it only fills the credentials slot for the any-scope
     * entry.
     */
    private static class NullCredentials implements Credentials {
        @Override
        public Principal getUserPrincipal() {
            return null;
        }

        @Override
        public String getPassword() {
            return null;
        }
    }
}
