/*
 * Represents one stored proxy connection and turns its string parameters into typed values.
 * getAsProxyConnectionFields installs the CA certificates, lets ObsavoProxyAuth put a JWT into the
 * password, then copies everything into ProxyConnectionFields. getTestAction hands those fields to
 * ObsavoProxyConnectionTester. Repository and file lookups read originalInformation, which
 * ObsavoProxyConfigurator.getAdapter sets, so they need that call first. Keystore values are
 * returned only when Use_SSL is true.
 */
package eu.obsavo.connections.proxy;

import com.google.common.annotations.VisibleForTesting;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.adapter.ConnectionAdapter;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.tools.config.TestConfigurableAction;

import eu.obsavo.proxy.ProxyConnectionFields;
import eu.obsavo.proxy.ProxyConnectionSearchService;

import java.nio.file.Path;
import java.util.Optional;

/**
 * The bean that represents a stored instance of the Obsavo Proxy connection type
 */
public class ObsavoProxyConnection extends ConnectionAdapter {

    /**
     * Set by ObsavoProxyConfigurator.getAdapter. The repository and file lookups below depend on
     * it.
     */
    private ConnectionInformation originalInformation;


    @VisibleForTesting
    public ObsavoProxyConnection() {
    }


    @Override
    public String getFullName() {
        // Repository name plus connection name; the same string names the CA certificates reloaded
        // into the trust store.
        return ProxyConnectionSearchService.getRepoLocationString(getContainingRepository().getName(), getName());
    }

    @Override
    public Repository getContainingRepository() {
        return originalInformation.getRepository();
    }

    void setOriginalInformation(ConnectionInformation originalInformation) {
        this.originalInformation = originalInformation;
    }

    @Override
    public TestConfigurableAction getTestAction() {
        // Only a RepositoryException from building the fields becomes a FailedAlready tester that
        // reports failure when run; the IllegalStateException or UnsupportedOperationException
        // that ObsavoProxyAuth can throw passes straight out of this method.
        try {
            return new ObsavoProxyConnectionTester(getAsProxyConnectionFields());
        } catch (RepositoryException e) {
            return new ObsavoProxyConnectionTester.FailedAlready(e);
        }
    }

    @Override
    public String getTypeId() {
        return ObsavoProxyConfigurator.TYPE_ID;
    }

    public String getSocksServerHost() {
        return getParameter(ObsavoProxyConfigurator.PARAMETER_SOCKS_SERVER_HOST);
    }

    public Integer getSocksServerPort() {
        // Integer.parseInt throws NumberFormatException for a missing value too, so both a missing
        // port and a non-numeric port give null.
        try {
            return Integer.parseInt(getParameter(ObsavoProxyConfigurator.PARAMETER_SOCKS_SERVER_PORT));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getRMServerUser() {
        return getParameter(ObsavoProxyConfigurator.PARAMETER_RM_SERVER_USER);
    }

    /**
     * After getAsProxyConnectionFields has run in token mode, this returns the JWT rather than the
     * stored password.
     */
    public String getRMServerPassword() {
        return getParameter(ObsavoProxyConfigurator.PARAMETER_RM_SERVER_PASSWORD);
    }

    public boolean isSecured() {
        return Boolean.parseBoolean(getParameter(ObsavoProxyConfigurator.PARAMETER_USE_SSL));
    }

    public boolean isUseToken() {
        // A missing value parses as false.
        return Boolean.parseBoolean(getParameter(ObsavoProxyConfigurator.PARAMETER_USE_TOKEN));
    }

    public String getKeystoreFile() {
        return isSecured() ? getParameter(ObsavoProxyConfigurator.PARAMETER_KEYSTORE_FILE) : null;
    }

    public Optional<Path> getKeystoreFilePath() {
        if (isSecured()) {
            // Matches on file name only and takes the first match, e.g. keystore "proxy.jks"
            // matches any attached path ending in "proxy.jks"; empty if none match.
            return originalInformation.getOtherFiles().stream()
                    .filter(path -> path.getFileName().toString().equals(getKeystoreFile()))
                    .findFirst();
        } else {
            return Optional.empty();
        }
    }

    public String getKeystorePassword() {
        return isSecured() ? getParameter(ObsavoProxyConfigurator.PARAMETER_KEYSTORE_PASSWORD) : null;
    }
    
    public String getCacertFile() {
        return getParameter(ObsavoProxyConfigurator.PARAMETER_JVM_TRUSTED_CACERTS_FILE);
    }

    public Optional<Path> getCacertFilePath() {
        // Unlike the keystore, this is not gated on SSL; if no file name is set, nothing equals
        // null and the result is empty.
        return originalInformation.getOtherFiles().stream().filter(path -> path.getFileName().toString()
                .equals(getCacertFile())).findFirst();

    }

    private void installCertsToTrustStore() {
        // Does nothing when no attached file matches; otherwise reloads the certificates under
        // this connection's full name.
        getCacertFilePath().ifPresent(caCertFilePath ->
                KeyStoreUtils.getInstance().reloadCertificates(caCertFilePath, getFullName()));
    }


    /**
     * Creates a {@link ProxyConnectionFields} from this object
     *
     * @return the {@link ProxyConnectionFields} instance
     * @throws RepositoryException If the repository is inaccessible
     */
    ProxyConnectionFields getAsProxyConnectionFields() throws RepositoryException {
        // Certificates go in first. The token is then written into this connection's own password
        // parameter, so getRMServerPassword below reads the token.
        installCertsToTrustStore();
        // here applyJwtToken handles token replacement
        ObsavoProxyAuth.applyJwtToken(this, getContainingRepository());
        return new ProxyConnectionFields(getSocksServerHost(), getSocksServerPort(), getRMServerUser(),
                getRMServerPassword(),
                isSecured(), getKeystoreFilePath().map(Path::toString).orElse(null),
                getKeystorePassword(), isUseToken(),
                getCacertFilePath().map(Path::toString).orElse(null));
    }

    /**
     * @param other the other instance to compare with
     * @return whether the values between {@code this} and {@code other} are the same
     */
    public boolean isTheSameAs(ObsavoProxyConnection other) {
        // Same instance short-circuits; otherwise the result comes from the inherited
        // hasSameValues comparison.
        if (this == other) {
            return true;
        }
        return hasSameValues(other);
    }
}
