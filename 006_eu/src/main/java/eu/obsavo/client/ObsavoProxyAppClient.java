/*
 * Operations a caller runs against the proxy application server: a Spark job submission, a version
 * lookup, a test call and a log download. checkServerVersion makes no request itself; it validates
 * a VersionResponse, so getVersion must be called first to obtain one.
 */
package eu.obsavo.client;

import com.solrevex.obsavo.proxy.controller.request.SparkSubmitRequest;
import com.solrevex.obsavo.proxy.controller.response.SparkSubmitResponse;
import com.solrevex.obsavo.proxy.controller.response.TestResponse;
import com.solrevex.obsavo.proxy.controller.response.VersionResponse;

import eu.obsavo.exception.ObsavoProxyAppServerException;
import eu.obsavo.exception.ObsavoProxyAppServerNotSupportedException;
import eu.obsavo.exception.ObsavoProxyAppServerResponseException;

import java.io.IOException;

/**
 * Client for the Obsavo Proxy application server's REST API.
 */
public interface ObsavoProxyAppClient {

    SparkSubmitResponse sparkSubmit(SparkSubmitRequest sparkSubmitRequestPojo) throws ObsavoProxyAppServerResponseException, ObsavoProxyAppServerException;

    VersionResponse getVersion() throws ObsavoProxyAppServerResponseException, ObsavoProxyAppServerException;

    void checkServerVersion(VersionResponse versionResponse) throws ObsavoProxyAppServerNotSupportedException;

    TestResponse testServer() throws ObsavoProxyAppServerResponseException, ObsavoProxyAppServerException;

    /**
     * Returns the raw log bytes; unlike the other calls it can throw a plain IOException.
     */
    byte[] downloadLogs() throws IOException, ObsavoProxyAppServerException;
}
