/*
 * Checks the proxy app server in two stages. First it fetches the server's version and checks it,
 * then it runs the client's server test inside the Hadoop context's doAs. Each stage logs its
 * caught failures at SEVERE and returns ERROR. SUCCESS is returned only when both stages pass, and
 * exceptions other than the caught types propagate out of call.
 */
package eu.obsavo.connections.service.test.integration;

import com.solrevex.obsavo.proxy.controller.response.VersionResponse;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import eu.obsavo.client.ObsavoProxyAppClient;
import eu.obsavo.connections.service.test.AbstractObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.connections.service.test.ObsavoTestType;
import eu.obsavo.exception.ConnectionException;
import eu.obsavo.exception.HadoopContextActionFailedException;
import eu.obsavo.exception.I18nError;
import eu.obsavo.exception.ObsavoProxyAppServerException;
import eu.obsavo.exception.ObsavoProxyAppServerNotSupportedException;
import eu.obsavo.exception.ObsavoProxyAppServerResponseException;

import java.util.logging.Level;

public class TestObsavoProxyAppServer extends AbstractObsavoTest {

    protected TestObsavoProxyAppServer(ObsavoTestContext context) throws ConnectionException {
        super(ObsavoTestType.OBSAVO_PROXY_APP_SERVER, context);
    }

    public static ObsavoTest create(ObsavoTestContext context) throws ConnectionException {
        return new TestObsavoProxyAppServer(context);
    }

    @Override
    public ObsavoTestStatus call() throws Exception {
        // The same client from the Hadoop context is used for both stages.
        ObsavoProxyAppClient obsavoProxyAppClient = getTestContext().getHadoopContext().getObsavoProxyAppClient();
        try {
            VersionResponse versionResponse = obsavoProxyAppClient.getVersion();
            obsavoProxyAppClient.checkServerVersion(versionResponse);
        } catch (ObsavoProxyAppServerNotSupportedException | ObsavoProxyAppServerException | ObsavoProxyAppServerResponseException e) {
            // The cast assumes every caught type implements I18nError. Its long error id and
            // parameters build the user-facing message.
            LogService.getRoot().log(Level.SEVERE, I18N.getUserErrorMessage(((I18nError) e).getLongErrorId(), ((I18nError) e).getLogParameters()), e);
            return ObsavoTestStatus.ERROR;
        }
        try {
            // A failure here arrives as HadoopContextActionFailedException. When its cause is an
            // I18nError, that cause supplies the localized message.
            getTestContext().getHadoopContext().doAs(obsavoProxyAppClient::testServer);
        } catch (HadoopContextActionFailedException e) {
            if (e.getCause() instanceof I18nError) {
                I18nError cause = (I18nError) e.getCause();
                LogService.getRoot().log(Level.SEVERE, I18N.getUserErrorMessage(cause.getLongErrorId(), cause.getLogParameters()), e);
            } else {
                // Otherwise the wrapper's own message is logged along with its stack trace.
                LogService.getRoot().log(Level.SEVERE, e.getMessage(), e);
            }
            return ObsavoTestStatus.ERROR;
        }
        return ObsavoTestStatus.SUCCESS;
    }
}
