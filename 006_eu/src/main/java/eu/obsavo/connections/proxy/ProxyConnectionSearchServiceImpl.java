package eu.obsavo.connections.proxy;

import com.google.common.base.Strings;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.operator.OperatorException;
import com.solrevex.repository.ConnectionEntry;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryEntryNotFoundException;
import com.solrevex.repository.RepositoryEntryWrongTypeException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryLocationBuilder;
import com.solrevex.tools.config.ConfigurationException;

import eu.obsavo.proxy.ProxyConnectionFields;
import eu.obsavo.proxy.ProxyConnectionSearchService;

public class ProxyConnectionSearchServiceImpl extends ProxyConnectionSearchService {

    public static void init() {
        ProxySearchService = new ProxyConnectionSearchServiceImpl();
    }

    private ProxyConnectionSearchServiceImpl() {
        // instances are created through init()
    }

    @Override
    public ProxyConnectionFields getProxyAsPOJO(String repoName, String proxyName) {
        try {
            RepositoryLocation obsavoProxyPath = getRepoLocation(repoName, proxyName);
            ObsavoProxyConnection rpc = readObsavoProxyConnection(obsavoProxyPath);
            return rpc.getAsProxyConnectionFields();
        } catch (OperatorException | RepositoryException | ConfigurationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static ObsavoProxyConnection readObsavoProxyConnection(RepositoryLocation obsavoProxyPath) throws OperatorException, RepositoryException, ConfigurationException {
        ConnectionEntry obsavoProxyDataEntry = (ConnectionEntry) obsavoProxyPath.locateData();
        if (obsavoProxyDataEntry == null) {
            throw new RepositoryEntryNotFoundException(obsavoProxyPath);
        }
        if (!ObsavoProxyConfigurator.INSTANCE.getType().equals(obsavoProxyDataEntry.getConnectionType())) {
            throw new RepositoryEntryWrongTypeException(obsavoProxyPath, ObsavoProxyConfigurator.INSTANCE.getType(), obsavoProxyDataEntry.getConnectionType());
        }
        ConnectionInformation ci = ((ConnectionInformationContainerIOObject) obsavoProxyDataEntry.retrieveData(null)).getConnectionInformation();
        return ObsavoProxyConfigurator.INSTANCE.getAdapter(ci, null);
    }

    private static RepositoryLocation getRepoLocation(String repoName, String proxyName) throws MalformedRepositoryLocationException {
        if (Strings.isNullOrEmpty(proxyName) || Strings.isNullOrEmpty(repoName)) {
            throw new MalformedRepositoryLocationException(String.format("Repository location cannot be incomplete for the referenced Obsavo Proxy: '%s'. Please fix your Obsavo Connection.", getRepoLocationString(repoName, proxyName)));
        }
        return new RepositoryLocationBuilder()
                .withExpectedDataEntryType(ConnectionEntry.class)
                .buildFromPathComponents(repoName, new String[]{"Connections", proxyName});
    }
}
