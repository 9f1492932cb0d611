/*
 * Describes one proxy channel: the stored proxy connection to tunnel through, named by source and
 * name, and the cluster addresses that must be routed through it. The constructor gathers targets
 * from enabled KMS and timeline settings, from the realm's KDC list when Kerberos is on, and from
 * the proxy app server when one is set. ObsavoProxyChannel reuses one channel for all equal
 * configs.
 */
package eu.obsavo.connections.proxy.channel;

import com.solrevex.tools.LogService;

import eu.obsavo.ObsavoTools;
import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.connections.proxy.channel.uri.HadoopAdvancedParamURI;
import eu.obsavo.connections.proxy.channel.uri.HttpParserFunction;
import eu.obsavo.connections.proxy.channel.uri.KDCURIParserFunction;
import eu.obsavo.connections.proxy.channel.uri.KMSURIParserFunction;
import eu.obsavo.connections.proxy.channel.uri.TimelineServiceURIParserFunction;
import eu.obsavo.connections.proxy.channel.uri.URIParserFunction;
import eu.obsavo.proxy.ProxyConnectionFields;
import eu.obsavo.proxy.ProxyConnectionSearchService;
import eu.obsavo.security.LoginTools;

import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import sun.security.krb5.Config;
import sun.security.krb5.KrbException;

/**
 * Used to configure {@link ObsavoProxyChannel}
 *
 * @see ObsavoProxyChannel#ObsavoProxyChannel(ObsavoProxyChannelConfig)
 */
public class ObsavoProxyChannelConfig {

    /**
     * Port handed to KMS_PARSER together with each of the two KMS settings.
     */
    public static final int KMS_DEFAULT_PORT = 1688;

    /**
     * Port handed to HTTP_PARSER together with the proxy app server address.
     */
    private static final int OBSAVO_PROXY_APP_SERVER_DEFAULT_PORT = 1083;

    /**
     * Keys read from the connection's advanced Hadoop settings; HADOOP_ADVANCED_PARAM_URIS pairs
     * each one with a parser and a port.
     */
    static final String KMS_URI_PROPERTY_KEY_1 = "hadoop.security.key.provider.path";
    static final String KMS_URI_PROPERTY_KEY_2 = "dfs.encryption.key.provider.uri";
    static final String TIMELINE_SERVICE_ADDRESS = "yarn.timeline-service.address";
    static final String TIMELINE_SERVICE_WEBAPP_ADDRESS = "yarn.timeline-service.webapp.address";
    static final String TIMELINE_SERVICE_WEBAPP_HTTPS_ADDRESS = "yarn.timeline-service.webapp.https.address";

    //<editor-fold desc="URIParserFunctions">
    public static final URIParserFunction KDC_PARSER = new KDCURIParserFunction();
    public static final URIParserFunction KMS_PARSER = new KMSURIParserFunction();
    public static final URIParserFunction TIMELINE_PARSER = new TimelineServiceURIParserFunction();
    public static final URIParserFunction HTTP_PARSER = new HttpParserFunction();
    //</editor-fold>

    /** Hadoop parameters that can be parsed as URI and will be proxied. */
    private static final List<HadoopAdvancedParamURI> HADOOP_ADVANCED_PARAM_URIS = Arrays
            .asList(new HadoopAdvancedParamURI(KMS_URI_PROPERTY_KEY_1, KMS_PARSER, KMS_DEFAULT_PORT),
                    new HadoopAdvancedParamURI(KMS_URI_PROPERTY_KEY_2, KMS_PARSER, KMS_DEFAULT_PORT),
                    new HadoopAdvancedParamURI(TIMELINE_SERVICE_ADDRESS, TIMELINE_PARSER, 10200),
                    new HadoopAdvancedParamURI(TIMELINE_SERVICE_WEBAPP_ADDRESS, TIMELINE_PARSER, 8188),
                    new HadoopAdvancedParamURI(TIMELINE_SERVICE_WEBAPP_HTTPS_ADDRESS, TIMELINE_PARSER, 8190));

    /**
     * Together with proxyName, identifies the stored proxy connection looked up in
     * getProxyConnectionFields.
     */
    private final String proxySource;
    private final String proxyName;
    /**
     * Addresses whose traffic must go through the channel; filled only in the constructor.
     */
    private final Set<SocketAddress> targetAddresses = new HashSet<>();

    ObsavoProxyChannelConfig(final ObsavoConnectionEntry connection) {
        ObsavoTools.resolveClusterInternalAddresses(connection.getHostMapping());

        proxySource = connection.getProxySource();
        proxyName = connection.getProxyName();
        // Settings whose enabled value is null or empty are skipped. Each remaining value is
        // parsed into addresses and flattened, and the set merges duplicates. For example, if only
        // yarn.timeline-service.address is set, TIMELINE_PARSER runs once, with 10200.
        targetAddresses.addAll(
                HADOOP_ADVANCED_PARAM_URIS.stream().filter(paramUri -> !StringUtils.isEmpty(connection.getAdvancedHadoopSettings()
                        .getEnabledValueOrNull(paramUri.getKey()))).map(
                        paramUri -> paramUri.parse(connection.getAdvancedHadoopSettings().getEnabledValueOrNull(paramUri.getKey())))
                        .flatMap(Collection::stream).collect(Collectors.toSet()));

        if (connection.isKerberosSecurityEnabled()) {
            targetAddresses.addAll(collectKDCAddresses(connection));
        }

        if (connection.isObsavoProxySetInConnection()) {
            // The parser's result is cast to a set of addresses and merged into the targets.
            targetAddresses.addAll((Set<SocketAddress>) HTTP_PARSER.apply(
                    new URIParserFunction.Parameter(connection.getProxyAppServer(), OBSAVO_PROXY_APP_SERVER_DEFAULT_PORT)));
        }
    }

    public ProxyConnectionFields getProxyConnectionFields() {
        // Looked up on each call, so the channel uses the proxy definition current when it starts
        // rather than one captured here.
        return ProxyConnectionSearchService.ProxySearchService.getProxyAsPOJO(proxySource, proxyName);
    }

    public Set<SocketAddress> getTargetAddresses() {
        // Returns the internal set, not a copy. The set takes part in hashCode and equals, so
        // changing it would change this config's identity as a channel map key.
        return targetAddresses;
    }

    /**
     * Returns an empty set when Kerberos is off or the Kerberos configuration cannot be read, so
     * the channel is still built, just without KDC routes.
     */
    public static Set<SocketAddress> collectKDCAddresses(final ObsavoConnectionEntry obsavoConnectionEntry) {
        Set<SocketAddress> kdcAddresses = new HashSet<>();
        if (obsavoConnectionEntry.isKerberosSecurityEnabled()) {
            //collect kdc host from krb5.conf
            try {
                Config krb5Conf = LoginTools.readKerberosConfig(obsavoConnectionEntry.getRealm(),
                        obsavoConnectionEntry.getKdc(),
                        obsavoConnectionEntry.getKrbConfFile());
                String kdcList = krb5Conf.getKDCList(obsavoConnectionEntry.getRealm());
                // The realm's KDC list string is parsed with 88 handed over as the port.
                Set<SocketAddress> realmKdcs = (Set<SocketAddress>) KDC_PARSER.apply(new URIParserFunction.Parameter(kdcList, 88));
                kdcAddresses.addAll(realmKdcs);
            } catch (KrbException e) {
                LogService.getRoot().log(Level.WARNING, "Kerberos configuration could not be parsed", e);
            }
        }
        return kdcAddresses;
    }


    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, keeping both consistent for the
        // channel map.
        return Objects.hash(proxySource, proxyName, targetAddresses);
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        // Exact class comparison, so a subclass instance is never equal to this class.
        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        ObsavoProxyChannelConfig otherConfig = (ObsavoProxyChannelConfig) other;
        return Objects.equals(proxySource, otherConfig.proxySource) && Objects.equals(proxyName, otherConfig.proxyName) && targetAddresses
                .equals(otherConfig.targetAddresses);
    }

    @Override
    public String toString() {
        return String.format("ObsavoProxyChannelConfig: %s ==> %s", ProxyConnectionSearchService.getRepoLocationString(proxySource, proxyName),
                targetAddresses);
    }
}
