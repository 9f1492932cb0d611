/*
 * Copies the settings of a Hadoop/Hive/Spark connection between an ObsavoConnectionEntry and a
 * string-keyed ParameterHandler used by the connection editor. updateParameterHandlers writes
 * entry fields into the handler, turning booleans, ints and longs into strings through the
 * setParameter overloads and durations into whole seconds or days. fillEntry reads the same tags
 * back, parses the strings into enums, driver objects and durations, and replaces the entry's
 * advanced setting lists after dropping blank rows. The two methods must agree on tag names and on
 * the proxy placeholder text, so renaming a tag in one means renaming it in the other. Several
 * tags go through ConnectionEditorParameterTypes helpers that choose Hive, Impala or server
 * variants instead of a plain tag.
 */
package eu.obsavo.connections;

import com.google.common.base.Strings;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.container.ComparablePair;

import eu.obsavo.classloader.CustomHiveDriver;
import eu.obsavo.classloader.HadoopVersionProperties;
import eu.obsavo.classloader.HadoopVersions;
import eu.obsavo.connections.editor.model.types.ConnectionEditorParameterTypes;
import eu.obsavo.datahandler.hive.FileFormatHive;
import eu.obsavo.datahandler.hive.FileFormatImpala;
import eu.obsavo.datahandler.hive.HiveJDBC;
import eu.obsavo.datahandler.hive.HiveJDBCInterface;
import eu.obsavo.datahandler.hive.HiveVersion;
import eu.obsavo.datahandler.hive.SaslQoPLevel;
import eu.obsavo.spark.SparkVersion;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Copies connection settings between a ObsavoConnectionEntry and a ParameterHandler in both
 * directions. Every value passes through the handler as a string.
 */
public abstract class ObsavoConnectionEntryCreator {

    /**
     * Pushes the entry's state into the handler. The address and port tags are filled in one of
     * two ways, chosen by the single-master and default-port flags. All other values are written
     * unconditionally, so tags the editor hides still receive the entry's current values.
     */
    public static void updateParameterHandlers(ObsavoConnectionEntry obsavoConnectionEntry, ParameterHandler parameterHandler) {
        // In single-master mode the one master address is copied into the namenode, job history,
        // jobtracker and hiveserver tags. fillEntry later reads these four tags back one by one,
        // so it recovers the same addresses without needing the single-master flag.
        if (obsavoConnectionEntry.isSingleMasterConfiguration()) {
            String addr = obsavoConnectionEntry.getMasterAddress();
            for (String addrTag : Arrays.asList("namenodeAddress", "jobHistoryServerAddress", "jobtrackerAddress")) {
                setParameter(parameterHandler, addrTag, addr);
            }
            // The hiveserver address goes through the shared helper rather than setParameter.
            // fillEntry reads it back through withHiveOrImpalaSuffix, so the tag that is actually
            // read depends on the handler's state.
            ConnectionEditorParameterTypes.setBothHiveAndImpalaParameters(parameterHandler, "hiveserverAddress", addr);
        } else {
            setParameter(parameterHandler, "namenodeAddress", obsavoConnectionEntry.getNameNodeAddressMultipleMasters());
            setParameter(parameterHandler, "jobHistoryServerAddress", obsavoConnectionEntry.getJobHistoryServerAddressMultipleMasters());
            setParameter(parameterHandler, "jobtrackerAddress", obsavoConnectionEntry.getJobTrackerAddressMultipleMasters());
            ConnectionEditorParameterTypes.setBothHiveAndImpalaParameters(parameterHandler, "hiveserverAddress", obsavoConnectionEntry.getHiveServerAddressMultipleMasters());
        }
        setParameter(parameterHandler, "hadoopVersion", obsavoConnectionEntry.getHadoopVersion().getName());
        setParameter(parameterHandler, "libdir", obsavoConnectionEntry.getLibDirectory());
        // With default ports, the entry's own port values are ignored and each port tag is taken
        // from the Hadoop version's defaults. Impala and Hive get different defaults here, which
        // is why the two tags are set separately instead of through
        // setBothHiveAndImpalaParameters.
        if (obsavoConnectionEntry.isUseDefaultPorts()) {
            HadoopVersionProperties version = obsavoConnectionEntry.getHadoopVersion();
            setParameter(parameterHandler, ConnectionEditorParameterTypes.withImpalaSuffix("hivePort"), version.getImpalaDefaultPort());
            setParameter(parameterHandler, "hivePort", version.getHiveServerDefaultPort());
            setParameter(parameterHandler, "hdfsPort", version.getNameNodeDefaultPort());
            setParameter(parameterHandler, "mapredPort", version.getResourceManagerDefaultPort());
            setParameter(parameterHandler, "jobHistoryServerPort", version.getJobHistoryServerDefaultPort());
        } else {
            // With explicit ports, one Hive port value is written to both the Hive and the Impala
            // variants. HDFS and mapred use the IgnoreDefault getters, so the stored numbers are
            // written as they are.
            ConnectionEditorParameterTypes.setBothHiveAndImpalaParameters(parameterHandler, "hivePort", obsavoConnectionEntry.getHivePort());
            setParameter(parameterHandler, "hdfsPort", obsavoConnectionEntry.getHdfsPortIgnoreDefault());
            setParameter(parameterHandler, "mapredPort", obsavoConnectionEntry.getMapredPortIgnoreDefault());
            setParameter(parameterHandler, "jobHistoryServerPort", obsavoConnectionEntry.getJobHistoryServerPort());
        }
        setParameter(parameterHandler, "hiveHighAvailability", obsavoConnectionEntry.isHiveHighAvailability());
        setParameter(parameterHandler, "zookeeperQuorum", obsavoConnectionEntry.getZookeeperQuorum());
        setParameter(parameterHandler, "zookeeperNamespace", obsavoConnectionEntry.getZookeeperNamespace());
        setParameter(parameterHandler, "useObsavoProxy", obsavoConnectionEntry.isObsavoProxySetInConnection());
        // The proxy name and source are paired so they can be stored as one editor entry. A null
        // or empty name is replaced by the placeholder prompt, and fillEntry skips that exact text
        // when it reads the pair back.
        ComparablePair<String, String> nameSourcePair = new ComparablePair<>(obsavoConnectionEntry.getProxyName(), obsavoConnectionEntry.getProxySourceInConnection());
        if (Strings.isNullOrEmpty(nameSourcePair.getFirst())) {
            nameSourcePair.setFirst("Select Obsavo Proxy connection...");
        }
        setParameter(parameterHandler, "obsavoProxyAppServer", obsavoConnectionEntry.getProxyAppServer());
        // constructProxyEntry packs the pair into one string; fillEntry splits it again with
        // parseProxyNameSourcePair, so the two helpers must stay symmetric.
        String proxyEntry = ConnectionEditorParameterTypes.constructProxyEntry(nameSourcePair);
        setParameter(parameterHandler, "obsavoProxyName", proxyEntry);
        setParameter(parameterHandler, "securityEnabled", obsavoConnectionEntry.isKerberosSecurityEnabled());
        setParameter(parameterHandler, "retrievePrincipalsFromHive", obsavoConnectionEntry.isRetrievePrincipalsFromHive());
        setParameter(parameterHandler, "kdc", obsavoConnectionEntry.getKdc());
        setParameter(parameterHandler, "realm", obsavoConnectionEntry.getRealm());
        setParameter(parameterHandler, "hdfsCertificate", obsavoConnectionEntry.getNameNodePrincipal());
        setParameter(parameterHandler, "mapredCertificate", obsavoConnectionEntry.getMapredPrincipal());
        // The client principal goes through a helper, and fillEntry reads it via
        // withServerSuffixIfNeccessary; the keytab at the setBothKeytabParameters call is handled
        // the same way.
        ConnectionEditorParameterTypes.populateParameterHandlerWithClientPrincipal(parameterHandler, obsavoConnectionEntry.getClientPrincipal());
        ConnectionEditorParameterTypes.setBothHiveAndImpalaParameters(parameterHandler, "hivePrincipal", obsavoConnectionEntry.getHivePrincipal());
        setParameter(parameterHandler, "hiveusername", obsavoConnectionEntry.getHiveUsername());
        setParameter(parameterHandler, "hivepassword", obsavoConnectionEntry.getHivePassword());
        setParameter(parameterHandler, "impersonation", obsavoConnectionEntry.isUseImpersonation());
        setParameter(parameterHandler, "localTestImpersonatedUser", obsavoConnectionEntry.getLocalTestImpersonatedUser());
        setParameter(parameterHandler, "jobHistoryServerPrincipal", obsavoConnectionEntry.getJobHistoryServerPrincipal());
        ConnectionEditorParameterTypes.setBothKeytabParameters(parameterHandler, "keytabFile", obsavoConnectionEntry.getKeytabFile());
        setParameter(parameterHandler, "krbConfFile", obsavoConnectionEntry.getKrbConfFile());
        setParameter(parameterHandler, "hiveDB", obsavoConnectionEntry.getHiveDB());
        setParameter(parameterHandler, "hadoopusername", obsavoConnectionEntry.getHadoopUsername());
        // For Hive2 the hiveversion tag holds the JDBC driver's displayable name, not the version.
        // For other non-null versions it holds the version's toString. A null version leaves the
        // tag untouched. fillEntry reads this tag as a driver title: "Custom HiveServer2" or a
        // HiveJDBC displayable name.
        if (HiveVersion.Hive2 == obsavoConnectionEntry.getHiveVersion()) {
            setParameter(parameterHandler, "hiveversion", obsavoConnectionEntry.getHiveJDBC().getDisplayableName());
        } else if (obsavoConnectionEntry.getHiveVersion() != null) {
            setParameter(parameterHandler, "hiveversion", obsavoConnectionEntry.getHiveVersion().toString());
        }
        setParameter(parameterHandler, "hivejdbclibpath", obsavoConnectionEntry.getHiveLibsPath());
        setParameter(parameterHandler, "hiveurlpostfix", obsavoConnectionEntry.getHiveURLPostfix());
        // Written unconditionally, but fillEntry reads saslQopLevel back only when Kerberos
        // security is enabled.
        setParameter(parameterHandler, "saslQopLevel", obsavoConnectionEntry.getSaslQopLevel().getDisplayableName());
        setParameter(parameterHandler, "manuallyinstalledudfs", obsavoConnectionEntry.areUDFsInstalledManually());
        setParameter(parameterHandler, "usecustomudfdatabase", obsavoConnectionEntry.isUseCustomUDFDatabase());
        setParameter(parameterHandler, "customudfdatabase", obsavoConnectionEntry.getCustomUDFDatabase());
        setParameter(parameterHandler, "useContainerPool", obsavoConnectionEntry.isUseContainerPoolSetInConnection());
        setParameter(parameterHandler, "forceproxyonserver", obsavoConnectionEntry.shouldForceProxyOnServer());
        setParameter(parameterHandler, "sparkVersion", obsavoConnectionEntry.getSparkVersion().getName());
        // The default-path flag is true only when the jar path is non-empty and equals the Hadoop
        // version's default location. For example, two empty strings give false. A null jar path
        // throws NullPointerException at the equals call.
        boolean isSparkPathDefault = obsavoConnectionEntry.getSparkAssemblyJar().equals(obsavoConnectionEntry.getHadoopVersion().getDefaultSparkAssemblyJarLocation()) &&
                !obsavoConnectionEntry.getSparkAssemblyJar().isEmpty();
        setParameter(parameterHandler, "sparkUseDefaultPath", isSparkPathDefault);
        ConnectionEditorParameterTypes.setSparkAssemblyParameters(parameterHandler, obsavoConnectionEntry.getSparkAssemblyJar());
        setParameter(parameterHandler, "sparkResourceAllocationPolicy", obsavoConnectionEntry.getSparkResourceAllocationPolicy().getDisplayableName());
        setParameter(parameterHandler, "sparkHeuristicAllocationPercentage", obsavoConnectionEntry.getSparkHeuristicAllocationPercentage());
        setParameter(parameterHandler, "useCustomPySparkLocation", obsavoConnectionEntry.isUseCustomPySparkLocation());
        setParameter(parameterHandler, "useCustomSparkRLocation", obsavoConnectionEntry.isUseCustomSparkRLocation());
        // The stored comma-separated list is split into archive names, with null treated as empty.
        // For example, "a.zip,b.zip" becomes [a.zip, b.zip], and "" becomes a single empty
        // element. String.split drops trailing empty pieces, so "a.zip," yields only [a.zip].
        // fillEntry decodes the enumeration string and joins the pieces with commas again.
        List<String> pySparkArchives = Arrays.asList(Strings.nullToEmpty(obsavoConnectionEntry.getCustomPySparkLocation()).split(","));
        setParameter(parameterHandler, "customPySparkLocation", ParameterTypeEnumeration.transformEnumeration2String(pySparkArchives));
        setParameter(parameterHandler, "customSparkRLocation", obsavoConnectionEntry.getCustomSparkRLocation());

        // Durations below are written as whole seconds via getSeconds, and the auto-clean interval
        // as whole days via toDays, which truncates: 36 hours is written as "1". fillEntry
        // rebuilds them with Duration.of, ofSeconds and ofDays, so sub-second or sub-day parts do
        // not survive a round trip.
        setParameter(parameterHandler, "hdfs_directory", obsavoConnectionEntry.getHdfsDirectory());
        setParameter(parameterHandler, "cleaning_interval_days", obsavoConnectionEntry.getDefaultAutoClean().toDays());
        setParameter(parameterHandler, "connection_pool_container_timeout_seconds", obsavoConnectionEntry.getConnectionPoolContainerTimeout().getSeconds());
        setParameter(parameterHandler, "fileformat_hive", obsavoConnectionEntry.getFileFormatHive().toString());
        setParameter(parameterHandler, "connection_pool_container_idle_time_seconds", obsavoConnectionEntry.getContainerIdleTime().getSeconds());
        setParameter(parameterHandler, "connection_pool_container_size", obsavoConnectionEntry.getConnectionPoolContainerSize());
        setParameter(parameterHandler, "hive_command_timeout_seconds", obsavoConnectionEntry.getHiveCommandTimeout().getSeconds());
        setParameter(parameterHandler, "connection_pool_fast_statement_timeout_seconds", obsavoConnectionEntry.getConnectionPoolFastStatementTimeout().getSeconds());
        setParameter(parameterHandler, "fileformat_impala", obsavoConnectionEntry.getFileFormatImpala().toString());
        // The GC threshold is a double, so it is converted explicitly, because none of the
        // setParameter overloads takes a double.
        setParameter(parameterHandler, "spark_gcthreshold", Double.toString(obsavoConnectionEntry.getSparkGCThreshold()));
        setParameter(parameterHandler, "spark_lookback_seconds", obsavoConnectionEntry.getSparkGCMonitorLookback().getSeconds());
        setParameter(parameterHandler, "table_prefix", obsavoConnectionEntry.getTablePrefix());
        setParameter(parameterHandler, "connection_timeout_seconds", obsavoConnectionEntry.getConnectionTimeout().getSeconds());
        setParameter(parameterHandler, "connection_pool_fast_statement_size", obsavoConnectionEntry.getConnectionPoolFastStatementSize());
        setParameter(parameterHandler, "cleaning_interval_days", obsavoConnectionEntry.getDefaultAutoClean().toDays());
        setParameter(parameterHandler, "log_collection_timeout_seconds", obsavoConnectionEntry.getLogCollectionTimeout().getSeconds());
    }

    /**
     * Sets a value in a parameter handler.
     *
     * @param parameterHandler parameter handler
     * @param tag              Tag to set value for
     * @param value            Value to set
     */
    private static void setParameter(ParameterHandler parameterHandler, String tag, String value) {
        // Every overload ends here, so this is the only place that writes to the handler.
        parameterHandler.setParameter(tag, value);
    }

    private static void setParameter(ParameterHandler parameterHandler, String tag, boolean b) {
        // String.valueOf yields "true" or "false".
        setParameter(parameterHandler, tag, String.valueOf(b));
    }

    private static void setParameter(ParameterHandler parameterHandler, String tag, int i) {
        // Ints are stored as decimal strings, for example 8020 becomes "8020".
        setParameter(parameterHandler, tag, String.valueOf(i));
    }

    private static void setParameter(ParameterHandler parameterHandler, String tag, long i) {
        // The long overload exists because Duration.getSeconds and toDays return long values.
        setParameter(parameterHandler, tag, String.valueOf(i));
    }


    /**
     * Fills the connection entry from the parameter handler and the advanced settings lists.
     *
     * @return always true; a missing mandatory parameter raises an IllegalStateException
     */
    public static boolean fillEntry(ParameterHandler parameterHandler, ObsavoConnectionEntry entry,
                                    List<KeyValueEnableElement> hadoopAdvancedData, List<KeyValueEnableElement> hiveAdvancedData,
                                    List<KeyValueEnableElement> sparkAdvancedData, List<KeyValueEnableElement> obsavoProxyAdvancedData) {
        // The whole read sits in one try block, so an UndefinedParameterError from any
        // getParameterAs call becomes an IllegalStateException. Setters run in order, so the entry
        // may already be partly updated when that happens.
        try {
            // The Hive version is set first because the driver choice further down reads it back
            // from the entry.
            entry.setHiveVersion(ConnectionEditorParameterTypes.getHiveVersion(parameterHandler));
            HiveJDBCInterface hiveJDBC;


            // The entry is always stored as a multiple-master configuration with an empty master
            // address. This works because updateParameterHandlers copies a single master into all
            // four address tags, which are read here.
            entry.setSingleMasterConfiguration(false);
            entry.setMasterAddress("");
            entry.setNamenodeAddress(parameterHandler.getParameterAsString("namenodeAddress"));
            entry.setJobHistoryServerAddress(parameterHandler.getParameterAsString("jobHistoryServerAddress"));
            entry.setJobtrackerAddress(parameterHandler.getParameterAsString("jobtrackerAddress"));
            entry.setHiveserverAddress(parameterHandler.getParameterAsString(ConnectionEditorParameterTypes.withHiveOrImpalaSuffix(parameterHandler, "hiveserverAddress")));


            // The Hadoop version is kept in a local because it is needed again later to resolve
            // the Spark assembly path.
            HadoopVersionProperties hadoopVersion = HadoopVersions.getFromName(parameterHandler.getParameterAsString("hadoopVersion"));

            entry.setHadoopVersion(hadoopVersion, false);
            // Default ports are switched off and the four ports are stored explicitly. If the
            // handler was filled with version defaults, those default numbers become the entry's
            // explicit ports.
            entry.setUseDefaultPorts(false);
            entry.setHdfsPort(parameterHandler.getParameterAsInt("hdfsPort"));
            entry.setMapredPort(parameterHandler.getParameterAsInt("mapredPort"));
            entry.setJobHistoryServerPort(parameterHandler.getParameterAsInt("jobHistoryServerPort"));
            entry.setHivePort(parameterHandler.getParameterAsInt(ConnectionEditorParameterTypes.withHiveOrImpalaSuffix(parameterHandler, "hivePort")));

            // The ZooKeeper fields are read only when high availability is on; otherwise the entry
            // keeps whatever values it had. The proxy and Kerberos blocks below follow the same
            // pattern.
            boolean isHighAvailability = parameterHandler.getParameterAsBoolean("hiveHighAvailability");
            entry.setHiveHighAvailability(isHighAvailability);
            if (isHighAvailability) {
                entry.setZookeeperQuorum(parameterHandler.getParameterAsString("zookeeperQuorum"));
                entry.setZookeeperNamespace(parameterHandler.getParameterAsString("zookeeperNamespace"));
            }
            boolean useProxy = parameterHandler.getParameterAsBoolean("useObsavoProxy");
            entry.setUseObsavoProxy(useProxy);
            if (useProxy) {
                ComparablePair<String, String> nameSourcePair = ConnectionEditorParameterTypes.parseProxyNameSourcePair(parameterHandler.getParameterAsString("obsavoProxyName"));
                // The placeholder written by updateParameterHandlers means no proxy was chosen, so
                // the proxy name and source are left unchanged in that case.
                if (!"Select Obsavo Proxy connection...".equals(nameSourcePair.getFirst())) {
                    entry.setProxyName(nameSourcePair.getFirst());
                    entry.setProxySource(nameSourcePair.getSecond());
                }
                entry.setForceProxyOnServer(parameterHandler.getParameterAsBoolean("forceproxyonserver"));
                entry.setProxyAppServer(parameterHandler.getParameterAsString("obsavoProxyAppServer"));
            }
            entry.setHiveDB(parameterHandler.getParameterAsString("hiveDB"));
            boolean kerberoseSecurityEnabled = parameterHandler.getParameterAsBoolean("securityEnabled");
            entry.setKerberosSecurityEnabled(kerberoseSecurityEnabled);
            // The keytab and client principal use the server-suffix helper, while the Hive
            // principal uses the Hive-or-Impala suffix, matching how updateParameterHandlers wrote
            // them.
            if (kerberoseSecurityEnabled) {
                entry.setRetrievePrincipalsFromHive(parameterHandler.getParameterAsBoolean("retrievePrincipalsFromHive"));
                entry.setKdc(parameterHandler.getParameterAsString("kdc"));
                entry.setRealm(parameterHandler.getParameterAsString("realm"));
                entry.setKeytabFile(parameterHandler.getParameterAsString(ConnectionEditorParameterTypes.withServerSuffixIfNeccessary(parameterHandler, "keytabFile")));
                entry.setKrbConfFile(parameterHandler.getParameterAsString("krbConfFile"));

                entry.setClientPrincipal(parameterHandler.getParameterAsString(ConnectionEditorParameterTypes.withServerSuffixIfNeccessary(parameterHandler, "clientPrincipal")));


                entry.setHivePrincipal(parameterHandler.getParameterAsString(ConnectionEditorParameterTypes.withHiveOrImpalaSuffix(parameterHandler, "hivePrincipal")));

                SaslQoPLevel level = SaslQoPLevel.getFromDisplayableName(parameterHandler.getParameterAsString("saslQopLevel"));
                entry.setSaslQopLevel(level);

                boolean isRetrivePrincipalsFromHive = parameterHandler.getParameterAsBoolean("retrievePrincipalsFromHive");
                entry.setRetrievePrincipalsFromHive(isRetrivePrincipalsFromHive);
                // The NameNode, mapred and job history principals are taken from the handler only
                // when they are not retrieved from Hive.
                if (!isRetrivePrincipalsFromHive) {
                    entry.setNameNodePrincipal(parameterHandler.getParameterAsString("hdfsCertificate"));
                    entry.setMapredPrincipal(parameterHandler.getParameterAsString("mapredCertificate"));
                    entry.setJobHistoryServerPrincipal(parameterHandler.getParameterAsString("jobHistoryServerPrincipal"));
                }
            }

            // Each advanced list is cleared in the entry and then refilled from the caller's list.
            // filterEmptyAdvancedParameters removes blank rows from the caller's own list in
            // place, so that list must support removal.
            entry.clearAdvancedHadoopSettings();
            filterEmptyAdvancedParameters(hadoopAdvancedData);
            entry.addAllAdvancedHadoopSettings(hadoopAdvancedData);

            entry.clearAdvancedHiveSettings();
            filterEmptyAdvancedParameters(hiveAdvancedData);
            entry.addAllAdvancedHiveSettings(hiveAdvancedData);

            entry.clearAdvancedSparkSettings();
            filterEmptyAdvancedParameters(sparkAdvancedData);
            entry.addAllAdvancedSparkSettings(sparkAdvancedData);

            entry.clearAdvancedObsavoProxySettings();
            filterEmptyAdvancedParameters(obsavoProxyAdvancedData);
            entry.addAllAdvancedObsavoProxySettings(obsavoProxyAdvancedData);

            // The library directory is copied only when its field is visible; when it is hidden,
            // the entry keeps its previous value.
            if (fieldVisible("libdir", parameterHandler)) {
                entry.setLibDirectory(parameterHandler.getParameterAsString("libdir"));
            }
            entry.setHadoopUsername(parameterHandler.getParameterAsString("hadoopusername"));
            entry.setHivePassword(parameterHandler.getParameterAsString("hivepassword"));
            entry.setHiveUsername(parameterHandler.getParameterAsString("hiveusername"));
            entry.setUDFsInstalledManually(parameterHandler.getParameterAsBoolean("manuallyinstalledudfs"));
            entry.setUseCustomUDFDatabase(parameterHandler.getParameterAsBoolean("usecustomudfdatabase"));
            entry.setCustomUDFDatabase(parameterHandler.getParameterAsString("customudfdatabase"));

            String hiveTitle = parameterHandler.getParameterAsString("hiveversion");

            // Impala and Hive3 always use HiveJDBC.Hive_JDBC_13, whatever the hiveversion tag
            // says. Otherwise the tag is a driver title. For example, "custom hiveserver2" matches
            // case-insensitively and builds a custom driver from the hivejdbclibpath libraries,
            // and any other title is looked up by displayable name. A null title throws
            // NullPointerException at equalsIgnoreCase.
            if (HiveVersion.Impala == entry.getHiveVersion() || HiveVersion.Hive3 == entry.getHiveVersion()) {
                hiveJDBC = HiveJDBC.Hive_JDBC_13;
            } else {
                if (hiveTitle.equalsIgnoreCase("Custom HiveServer2")) {
                    String libs = parameterHandler.getParameterAsString("hivejdbclibpath");
                    hiveJDBC = CustomHiveDriver.getCustomHiveDriver(libs);
                } else {
                    hiveJDBC = HiveJDBC.getFromDisplayableName(hiveTitle);
                }
            }

            entry.setHiveJDBC(hiveJDBC);

            // As with libdir, a hidden library path field leaves the entry's stored path
            // unchanged.
            if (fieldVisible("hivejdbclibpath", parameterHandler)) {
                entry.setHiveLibsPath(parameterHandler.getParameterAsString("hivejdbclibpath"));
            }
            entry.setHiveURLPostfix(parameterHandler.getParameterAsString("hiveurlpostfix"));

            entry.setSparkVersion(SparkVersion.getFromName(parameterHandler.getParameterAsString("sparkVersion")));
            // The assembly path depends on the Spark version set on the line above, so the two
            // setters must stay in this order.
            entry.setSparkAssemblyJar(ConnectionEditorParameterTypes.getSparkAssemblyPath(parameterHandler, hadoopVersion, entry.getSparkVersion()));
            boolean useCustomPySparkLocation = parameterHandler.getParameterAsBoolean("useCustomPySparkLocation");
            entry.setUseCustomPySparkLocation(useCustomPySparkLocation);
            boolean useCustomSparkRLocation = parameterHandler.getParameterAsBoolean("useCustomSparkRLocation");
            entry.setUseCustomSparkRLocation(useCustomSparkRLocation);
            if (useCustomPySparkLocation) {
                // The enumeration string is decoded into archive names and joined with commas, for
                // example [a.zip, b.zip] becomes "a.zip,b.zip". This is the form
                // updateParameterHandlers splits again.
                String[] pySparkArchives = ParameterTypeEnumeration.transformString2Enumeration(parameterHandler.getParameterAsString("customPySparkLocation"));
                String pySparkArchivesConcatenated = Arrays.stream(pySparkArchives).collect(Collectors.joining(","));
                entry.setCustomPySparkLocation(pySparkArchivesConcatenated);
            }
            if (useCustomSparkRLocation) {
                entry.setCustomSparkRLocation(parameterHandler.getParameterAsString("customSparkRLocation"));
            }


            SparkResourceAllocationPolicy srap = SparkResourceAllocationPolicy.getFromDisplayableName(parameterHandler.getParameterAsString("sparkResourceAllocationPolicy"));
            entry.setSparkResourceAllocationPolicy(srap);

            // Falls back to 30 percent if the value cannot be read
            try {
                entry.setSparkHeuristicAllocationPercentage(parameterHandler.getParameterAsInt("sparkHeuristicAllocationPercentage"));
            } catch (Exception e) {
                entry.setSparkHeuristicAllocationPercentage(30);
            }

            entry.setUseImpersonation(parameterHandler.getParameterAsBoolean("impersonation"));
            entry.setLocalTestImpersonatedUser(parameterHandler.getParameterAsString("localTestImpersonatedUser"));
            entry.setUseContainerPool(parameterHandler.getParameterAsBoolean("useContainerPool"));


            entry.setHdfsDirectory(parameterHandler.getParameterAsString("hdfs_directory"));
            entry.setConnectionPoolContainerTimeout(Duration.of(parameterHandler.getParameterAsLong("connection_pool_container_timeout_seconds"), ChronoUnit.SECONDS));
            entry.setFileFormatHive(FileFormatHive.getFromString(parameterHandler.getParameterAsString("fileformat_hive")));
            entry.setConnectionPoolContainerIdleTime(Duration.of(parameterHandler.getParameterAsLong("connection_pool_container_idle_time_seconds"), ChronoUnit.SECONDS));
            entry.setConnectionPoolContainerSize(parameterHandler.getParameterAsInt("connection_pool_container_size"));
            entry.setHiveCommandTimeout(Duration.of(parameterHandler.getParameterAsLong("hive_command_timeout_seconds"), ChronoUnit.SECONDS));
            entry.setConnectionPoolFastStatementTimeout(Duration.of(parameterHandler.getParameterAsLong("connection_pool_fast_statement_timeout_seconds"), ChronoUnit.SECONDS));
            entry.setFileFormatImpala(FileFormatImpala.getFromString(parameterHandler.getParameterAsString("fileformat_impala")));
            entry.setSparkGCThreshold(parameterHandler.getParameterAsDouble("spark_gcthreshold"));
            // The Spark lookback and log collection timeouts are read as ints and turned into
            // seconds. The other timeouts are read as longs.
            entry.setSparkGCMonitorLookback(Duration.ofSeconds(parameterHandler.getParameterAsInt("spark_lookback_seconds")));
            entry.setTablePrefix(parameterHandler.getParameterAsString("table_prefix"));
            entry.setConnectionTimeout(Duration.of(parameterHandler.getParameterAsLong("connection_timeout_seconds"), ChronoUnit.SECONDS));
            entry.setConnectionPoolFastStatementSize(parameterHandler.getParameterAsInt("connection_pool_fast_statement_size"));
            // The cleaning interval is stored in days, so "7" becomes a seven-day Duration.
            entry.setAutoCleaning(Duration.ofDays(parameterHandler.getParameterAsLong("cleaning_interval_days")));
            entry.setLogCollectionTimeout(Duration.ofSeconds(parameterHandler.getParameterAsInt("log_collection_timeout_seconds")));
        } catch (UndefinedParameterError e) {
            // The error's message is appended after a fixed prefix, and the original error is kept
            // as the cause.
            throw new IllegalStateException("Mandatory parameter is not defined: " + e.getMessage(), e);
        }
        // Reaching this line means every mandatory tag was found; failures leave only by
        // exception, so the result is always true.
        return true;
    }

    private static boolean fieldVisible(String xmlTag, ParameterHandler parameterHandler) {
        // Visibility comes from the parameter type registered under the tag in the handler's
        // parameter set, not from the stored value.
        ParameterType pt = parameterHandler.getParameters().getParameterType(xmlTag);
        return !pt.isHidden();
    }


    /**
     * Removes row if both key and value are empty
     **/
    private static void filterEmptyAdvancedParameters(List<KeyValueEnableElement> kveList) {
        // A row is dropped only when both key and value are null or empty. A row with just a key,
        // or with just a value such as ("", "x"), is kept.
        kveList.removeIf(kve -> Strings.isNullOrEmpty(kve.key) && Strings.isNullOrEmpty(kve.value));
    }

}
