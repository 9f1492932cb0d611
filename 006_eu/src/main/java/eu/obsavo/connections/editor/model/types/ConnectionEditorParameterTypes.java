/*
 * Builds every connection-editor parameter type, grouped by tab, and wires the dependency
 * conditions between them. The constructor first creates four shared conditions on the hiveversion
 * selection and useContainerPool. It then calls one builder per tab, stores each result under its
 * TabKey, and adds every type to the handler's parameters. Conditions name other parameters by key
 * string, so keys such as securityEnabled, impersonation, hiveHighAvailability and sparkVersion
 * tie the tabs together. Static helpers map a key to its _impala or _server copy, write one value
 * to both copies, resolve the chosen Hive version and Spark assembly path, and format and parse
 * "source: name" proxy entries.
 */
package eu.obsavo.connections.editor.model.types;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDirectory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypePassword;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.AndParameterCondition;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.conditions.OrParameterCondition;
import com.solrevex.parameter.conditions.ParameterCondition;
import com.solrevex.tools.container.ComparablePair;

import eu.obsavo.classloader.HadoopVersionProperties;
import eu.obsavo.classloader.HadoopVersions;
import eu.obsavo.connections.SparkResourceAllocationPolicy;
import eu.obsavo.connections.editor.model.tabs.TabKey;
import eu.obsavo.connections.editor.model.types.parameters.ParameterTypeProxyConnection;
import eu.obsavo.datahandler.hive.FileFormatHive;
import eu.obsavo.datahandler.hive.FileFormatImpala;
import eu.obsavo.datahandler.hive.HiveJDBC;
import eu.obsavo.datahandler.hive.HiveVersion;
import eu.obsavo.datahandler.hive.SaslQoPLevel;
import eu.obsavo.spark.SparkVersion;
import eu.obsavo.tools.ObsavoCollectors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

/**
 * All possible parameter types and conditions. These are collected here to be
 * used by both model and view in order to create a uniform, repeatable behavior
 * with specific dependent sub-behaviors.
 *
 */
public class ConnectionEditorParameterTypes {

    // strings
    public static final String DUMMY_PROXY_CONNECTION = "Select Obsavo Proxy connection...";
    public static final String REPOSITORY_DISCONNECTED = "Repository not connected, please refresh";

    /**
     * Valid TCP port range, used as the bounds of every port field: hdfsPort, mapredPort,
     * jobHistoryServerPort, hivePort and hivePort_impala.
     */
    private final static int MAX_PORT_VALUE = 65535;
    private final static int MIN_PORT_VALUE = 1;

    /**
     * Handler whose values the conditions read and whose parameters receive every type built here;
     * the static helpers take a handler argument instead of using this one.
     */
    private final ParameterHandler parameterHandler;
    /**
     * Tab to parameter types, filled once in the constructor; each tab's list keeps the order in
     * which its builder added the types.
     */
    private final Multimap<TabKey, ParameterType> tabKeyModel = ArrayListMultimap.create();
    
    /**
     * Matches the three non-Impala hiveversion labels: the Hive_JDBC_13 display name, the Hive3
     * label and "Custom HiveServer2". It is built once and shared by Hive, Hadoop and container
     * pool types, so they all switch together.
     */
    private final ParameterCondition hiveSelectedCondition;
    /**
     * Matches only the Impala label; used for the optional Impala fields, such as the Impala
     * principal and the Impala file format.
     */
    private final ParameterCondition impalaSelectedCondition;
    /**
     * Same check as impalaSelectedCondition but with true in the fourth argument. The Impala
     * address and port use it, and the Hadoop principal condition reuses it.
     */
    private final ParameterCondition impalaSelectedConditionMakeMandatory;
    /**
     * Holds only when a non-Impala Hive version is selected and useContainerPool is true; gates
     * the three container pool sizing fields.
     */
    private final ParameterCondition containerPoolUsedCondition;

    /**
     * Separator between source and name in proxy entries; parsing splits at its first occurrence.
     */
    private static final String PROXY_ENTRY_DELIMINATOR = ": ";

    public ConnectionEditorParameterTypes(ParameterHandler parameterHandler) {
        this.parameterHandler = parameterHandler;

        // The condition fields are assigned before any create* call below because the builders
        // read them; a final field read before assignment is still null and would be registered as
        // a null dependency. Each SmartEqualTypeCondition gets its own fresh label-to-id map from
        // providePossibleHiveVersions.
        this.hiveSelectedCondition = new OrParameterCondition(parameterHandler, 
                                                              false,
                                                              new SmartEqualTypeCondition(parameterHandler, 
                                                                                          "hiveversion",
                                                                                          providePossibleHiveVersions(), 
                                                                                          false,
                                                                                          HiveJDBC.Hive_JDBC_13.getDisplayableName()),
                                                              new SmartEqualTypeCondition(parameterHandler, 
                                                                                          "hiveversion",
                                                                                          providePossibleHiveVersions(), 
                                                                                          false,
                                                                                          HiveVersion.Hive3.toString()),
                                                              new SmartEqualTypeCondition(parameterHandler, 
                                                                                          "hiveversion",
                                                                                          providePossibleHiveVersions(), 
                                                                                          false,
                                                                                          "Custom HiveServer2"));
        this.impalaSelectedCondition = new SmartEqualTypeCondition(parameterHandler, 
                                                                   "hiveversion",
                                                                   providePossibleHiveVersions(), 
                                                                   false,
                                                                   HiveVersion.Impala.toString());
        this.impalaSelectedConditionMakeMandatory = new SmartEqualTypeCondition(parameterHandler, 
                                                                                "hiveversion",
                                                                                providePossibleHiveVersions(), 
                                                                                true,
                                                                                HiveVersion.Impala.toString());
        // Both parts must hold: the shared Hive selection and useContainerPool being true.
        this.containerPoolUsedCondition = new AndParameterCondition(parameterHandler, 
                                                                    false,
                                                                    hiveSelectedCondition,
                                                                    new BooleanParameterCondition(parameterHandler, 
                                                                                                  "useContainerPool", 
                                                                                                  false, 
                                                                                                  true));
        // putAll keeps each builder's list order under its tab key. Conditions still refer across
        // tabs by key; for example, the Hadoop principals depend on securityEnabled from the
        // Global tab.
        tabKeyModel.putAll(TabKey.GLOBAL, createGlobalSettings());
        tabKeyModel.putAll(TabKey.HADOOP, createHadoopSettings());
        tabKeyModel.putAll(TabKey.SPARK, createSparkSettings());
        tabKeyModel.putAll(TabKey.HIVE, createHiveSettings());
        tabKeyModel.putAll(TabKey.OBSAVO_PROXY, createObsavoProxySettings());
        tabKeyModel.putAll(TabKey.SOLREVEX_SERVER, createSolrevexServerSettings());

        // registering paramType into the parameter handler
        for (TabKey k : tabKeyModel.keySet()) {
            // ArrayListMultimap orders its keys by hash, so tabs are not registered in the putAll
            // order above, but the types within a tab are added in list order.
            Collection<ParameterType> types = tabKeyModel.get(k);
            types.stream().forEach((pt) -> {
                this.parameterHandler.getParameters().addParameterType(pt);
            });
        }
    }

    /**
     * @return a multiple model to the parameter names (xmlTag value), where:<br>
     * <code>TabKey</code> > <code>ParameterType</code> hierarchy is preserved
     * in this map, to model the connection editor tab structure.
     */
    public Multimap<TabKey, ParameterType> getTabKeyModel() {
        // Returns the field itself, not a copy, so a caller's changes are seen by every user of
        // this instance; they do not reach the handler, which was filled once in the constructor.
        return tabKeyModel;
    }

    /**
     * Builds the server tab: impersonation, the _server principal and keytab, a local testing user
     * and the forced-proxy flag. The _server pair mirrors clientPrincipal and keytabFile in the
     * Global tab, which use the opposite impersonation value.
     */
    private List<ParameterType> createSolrevexServerSettings() {

        List<ParameterType> solrevexServerSettings = new ArrayList<>();

        // Created first but given its condition and added later, so it follows the server
        // principal and keytab in the tab.
        ParameterType localTestingUserType = constructParameterTypeString("localTestImpersonatedUser");
        
        ParameterType forceProxyOnServerType = constructParameterTypeBoolean("forceproxyonserver", true);
        
        ParameterType useImpersonationType = constructParameterTypeBoolean("impersonation", false);
        // Impersonation is offered only under security; anySecurityEnabledCondition reduces to the
        // securityEnabled check.
        useImpersonationType.registerDependencyCondition(anySecurityEnabledCondition(false));
        solrevexServerSettings.add(useImpersonationType);

        // Keys clientPrincipal_server and keytabFile_server, both optional strings.
        ParameterType serverPrincipalType = constructParameterTypeString(withServerSuffix("clientPrincipal"));
        ParameterType serverKeyTabFileType = constructParameterTypeString(withServerSuffix("keytabFile"));
        // Both _server fields share one rule: Kerberos on and impersonation true, with true as the
        // And flag. This mirrors the Global tab pair, which requires impersonation to be false.
        serverPrincipalType.registerDependencyCondition(new AndParameterCondition(
                parameterHandler,
                true,
                kerberosEnabledCondition(false),
                new BooleanParameterCondition(parameterHandler, "impersonation", false, true)
        ));
        serverKeyTabFileType.registerDependencyCondition(new AndParameterCondition(
                parameterHandler,
                true,
                kerberosEnabledCondition(false),
                new BooleanParameterCondition(parameterHandler, "impersonation", false, true)
        ));
        solrevexServerSettings.add(serverPrincipalType);
        solrevexServerSettings.add(serverKeyTabFileType);

        // The testing user needs both security and impersonation, but its And passes false where
        // the _server principal and keytab pass true.
        localTestingUserType.registerDependencyCondition(new AndParameterCondition(
                parameterHandler,
                false,
                anySecurityEnabledCondition(false),
                new BooleanParameterCondition(parameterHandler, "impersonation", false, true)
        ));
        solrevexServerSettings.add(localTestingUserType);

        // Shown only while useObsavoProxy is checked; it defaults to true.
        forceProxyOnServerType.registerDependencyCondition(new BooleanParameterCondition(
                parameterHandler,
                "useObsavoProxy",
                false,
                true
        ));

        solrevexServerSettings.add(forceProxyOnServerType);

        return solrevexServerSettings;
    }

    /**
     * Builds the proxy tab: a useObsavoProxy checkbox (default false), then the proxy name
     * selector and the app server field that depend on it.
     */
    private List<ParameterType> createObsavoProxySettings() {

        List<ParameterType> obsavoProxySettings = new ArrayList<>();
        ParameterType obsavoProxyName = new ParameterTypeProxyConnection("obsavoProxyName", "");
        ParameterType useObsavoProxy = constructParameterTypeBoolean("useObsavoProxy", false);
        ParameterType obsavoProxyAppServer = constructParameterTypeString("obsavoProxyAppServer");

        // The checkbox is added first, so it heads the tab above the two fields it controls.
        obsavoProxySettings.add(useObsavoProxy);

        // The name and the app server both depend on useObsavoProxy being true, each with true in
        // the third argument.
        obsavoProxyName.registerDependencyCondition(new BooleanParameterCondition(
                parameterHandler,
                "useObsavoProxy",
                true,
                true));
        obsavoProxySettings.add(obsavoProxyName);

        obsavoProxyAppServer.registerDependencyCondition(new BooleanParameterCondition(
                parameterHandler,
                "useObsavoProxy",
                true,
                true));
        obsavoProxySettings.add(obsavoProxyAppServer);

        return obsavoProxySettings;
    }

    /**
     * Returns the entry format for the proxy with the given name, source pair.
     *
     * @param pair
     * @return the entry (as showed in the drop down menu)
     *
     */
    public static String constructProxyEntry(ComparablePair<String, String> pair) {
        // Example: a pair with first "etl" and second "repo" gives "repo: etl", so the second
        // element, the source, is written first.
        return pair.getSecond() + PROXY_ENTRY_DELIMINATOR + pair.getFirst();
    }

    /**
     * Parses an entry of the form returned by <code>constructProxyEntry</code>
     * and returns the pair of name, source.
     *
     * @param entry - in the form of "source: name"
     * @return The parsed entry or the pair of empty strings if the parsing was
     * unsuccessful.
     */
    public static ComparablePair<String, String> parseProxyNameSourcePair(String entry) {
        // indexOf finds the first delimiter, so "repo: a: b" parses to source "repo" and name "a:
        // b"; a source that contains ": " does not survive a round trip. A null entry throws
        // NullPointerException here.
        int pos = entry.indexOf(PROXY_ENTRY_DELIMINATOR);
        // Starts as two empty strings and is returned unchanged when there is no delimiter, as
        // with DUMMY_PROXY_CONNECTION, which contains none.
        ComparablePair<String, String> res = new ComparablePair<>("", "");
        if (pos >= 0) {
            // For "repo: etl", pos is 4, so the name starts at index 6 ("etl") and the source is
            // characters 0 to 3 ("repo").
            res.setFirst(entry.substring(pos + PROXY_ENTRY_DELIMINATOR.length()));
            res.setSecond(entry.substring(0, pos));
        }
        return res;
    }
    
    /**
     * Key suffix for the Impala copies of Hive settings, e.g. hivePort becomes hivePort_impala.
     */
    private static String IMPALA_SUFFIX = "_impala";
    
    public static String withImpalaSuffix(String xmlTag){
        return xmlTag + IMPALA_SUFFIX;
    }        

    /**
     * Turns the hiveversion label into a HiveVersion. Every HiveJDBC display name and the "Custom
     * HiveServer2" label resolve to Hive2. Reading the parameter can throw
     * UndefinedParameterError.
     */
    public static HiveVersion getHiveVersion(ParameterHandler parameterHandler) throws UndefinedParameterError {
        String hiveVersionParam = parameterHandler.getParameterAsString("hiveversion");
        // JDBC driver selections and the custom HiveServer2 entry all map to Hive2
        if (HiveJDBC.getFromDisplayableName(hiveVersionParam) != null){
            return HiveVersion.Hive2;
        }
        if ("Custom HiveServer2".equals(hiveVersionParam)){
            return HiveVersion.Hive2;
        }
        // The remaining labels are the HiveVersion toString values, other than Hive2's, that
        // providePossibleHiveVersions offers.
        return HiveVersion.getFromName(hiveVersionParam);
    }
    
    /**
     * Returns the Hadoop version's default jar location only when sparkUseDefaultPath is both
     * shown and true. Otherwise it returns the typed sparkAssemblyJar, even when that field is
     * hidden or empty, so a true value left in a hidden checkbox is ignored.
     */
    public static String getSparkAssemblyPath(ParameterHandler parameterHandler, HadoopVersionProperties hadoopVersion, SparkVersion sparkVersion) throws UndefinedParameterError {
        
        // the default path is only used when its field is visible
        boolean isFieldVisible = !parameterHandler.getParameters().getParameterType("sparkUseDefaultPath").isHidden();
        if (isFieldVisible && parameterHandler.getParameterAsBoolean("sparkUseDefaultPath")) {
            return hadoopVersion.getDefaultSparkAssemblyJarLocation();
        } else {
            return parameterHandler.getParameterAsString("sparkAssemblyJar");
        }
    }
    
    /**
     * Picks the key for the active backend: with Impala selected, "hivePort" becomes
     * "hivePort_impala"; otherwise the tag is returned unchanged.
     */
    public static String withHiveOrImpalaSuffix(ParameterHandler parameterHandler, String xmlTag) throws UndefinedParameterError {
        HiveVersion hiveVersion = getHiveVersion(parameterHandler);
        if (hiveVersion.isImpala()){
            return withImpalaSuffix(xmlTag);
        }
        return xmlTag;
    }
    
    /**
     * Writes the same string to the Hive key and its _impala copy so that either lookup finds it;
     * String.valueOf turns a null value into "null".
     */
    public static void setBothHiveAndImpalaParameters(ParameterHandler parameterHandler, String xmlTag, Object value){
       String strValue = String.valueOf(value);
       parameterHandler.setParameter(xmlTag, strValue);
       parameterHandler.setParameter(withImpalaSuffix(xmlTag), strValue);
    }
    
    /**
     * Same as above for a key and its _server copy, e.g. keytabFile and keytabFile_server.
     */
    public static void setBothKeytabParameters(ParameterHandler parameterHandler, String xmlTag, Object value){
       String strValue = String.valueOf(value);
       parameterHandler.setParameter(xmlTag, strValue);
       parameterHandler.setParameter(withServerSuffix(xmlTag), strValue);
    }

    /**
     * Builds the Hive tab. Hive-only fields depend on hiveSelectedCondition, _impala copies depend
     * on the Impala conditions, and security fields also need securityEnabled. The order of the
     * add calls sets the order within the tab.
     */
    private List<ParameterType> createHiveSettings() {

        ParameterType zookeeperQuorumType = constructParameterTypeString("zookeeperQuorum");
        ParameterType zookeeperNamespaceType = constructParameterTypeString("zookeeperNamespace");
        // Created here but added only after its condition is set below, behind
        // hiveHighAvailability.
        ParameterType hivePortType = new ParameterTypeInt("hivePort", "", MIN_PORT_VALUE, MAX_PORT_VALUE, MIN_PORT_VALUE, false);
        ParameterType customUDFDBType = constructParameterTypeString("customudfdatabase");

        ParameterType hiveserverAddressType = constructParameterTypeString("hiveserverAddress");
        ParameterType impalaserverAddressType = constructParameterTypeString(withImpalaSuffix("hiveserverAddress"));
        ParameterType impalaPortType = new ParameterTypeInt(withImpalaSuffix("hivePort"), "", MIN_PORT_VALUE, MAX_PORT_VALUE, MIN_PORT_VALUE, false);

        ParameterType hivePrincipalType = constructParameterTypeString("hivePrincipal");
        // Principal fields carry two conditions: the backend selection here and securityEnabled in
        // the loop below.
        hivePrincipalType.registerDependencyCondition(hiveSelectedCondition);

        ParameterType impalaPrincipalType = constructParameterTypeString(withImpalaSuffix("hivePrincipal"));
        impalaPrincipalType.registerDependencyCondition(impalaSelectedCondition);

        // Category built from the SaslQoPLevel display-name-to-id map. It needs a non-Impala Hive
        // selection and, through the loop, security on.
        ParameterType saslQopLevelType = new KeyBasedParameterTypeCategory("saslQopLevel",
                providePossibleSaslQopValues());
        saslQopLevelType.registerDependencyCondition(hiveSelectedCondition);

        for (ParameterType securitySettingType : Arrays.asList(hivePrincipalType, saslQopLevelType, impalaPrincipalType)) {
            securitySettingType.registerDependencyCondition(new BooleanParameterCondition(parameterHandler, "securityEnabled", false, true));
        }

        List<ParameterType> hiveSettings = new ArrayList<>();
        // The backend selector that every Hive condition compares against. Its default is the
        // Hive_JDBC_13 label, one of the three labels hiveSelectedCondition matches.
        hiveSettings.add(new KeyBasedParameterTypeCategory("hiveversion", providePossibleHiveVersions(), HiveJDBC.Hive_JDBC_13.getDisplayableName()));
        
  	// The driver library folder depends only on the "Custom HiveServer2" label, with true in the
  	// fourth argument, rather than on the shared conditions.
  	ParameterType hiveLibDirType = new ParameterTypeDirectory("hivejdbclibpath", "", true);
        hiveLibDirType.registerDependencyCondition(
            new SmartEqualTypeCondition(parameterHandler,
                                        "hiveversion",
                                        providePossibleHiveVersions(),
                                        true,
                                        "Custom HiveServer2"));
        hiveSettings.add(hiveLibDirType);
        
        ParameterType hiveHighAvailability = constructParameterTypeBoolean("hiveHighAvailability", false);
        hiveHighAvailability.registerDependencyCondition(hiveSelectedCondition);
        hiveSettings.add(hiveHighAvailability);

        // The direct address and port need hiveHighAvailability false, while the zookeeper quorum
        // and namespace need true, so for a Hive selection only one of the two groups matches.
        hiveserverAddressType.registerDependencyCondition(
            new AndParameterCondition(parameterHandler,
                                      true,
                                      new BooleanParameterCondition(parameterHandler, "hiveHighAvailability", true, false),
                                      hiveSelectedCondition));
        hiveSettings.add(hiveserverAddressType);

        hivePortType.registerDependencyCondition(
            new AndParameterCondition(parameterHandler,
                                      true,
                                      new BooleanParameterCondition(parameterHandler, "hiveHighAvailability", true, false),
                                      hiveSelectedCondition));
        hiveSettings.add(hivePortType);
        
  	// The Impala address and port use the mandatory Impala condition and do not depend on
  	// hiveHighAvailability.
  	impalaserverAddressType.registerDependencyCondition(impalaSelectedConditionMakeMandatory);
        hiveSettings.add(impalaserverAddressType);

        impalaPortType.registerDependencyCondition(impalaSelectedConditionMakeMandatory);
        hiveSettings.add(impalaPortType);

        // The zookeeper fields need hiveHighAvailability true together with a non-Impala Hive
        // selection.
        for (ParameterType hiveHASettingType : Arrays.asList(zookeeperQuorumType, zookeeperNamespaceType)) {
            hiveHASettingType.registerDependencyCondition(
                new AndParameterCondition(parameterHandler,
                                          true,
                                          new BooleanParameterCondition(parameterHandler, "hiveHighAvailability", true, true),
                                          hiveSelectedCondition));
            hiveSettings.add(hiveHASettingType);
        }

        hiveSettings.add(constructParameterTypeString("hiveDB"));

        // Keeps only the FileFormatHive constants whose toString appears in
        // getAllFileFormatsAsString(false), mapping label to enum name in declaration order; the
        // LinkedHashMap keeps that order for the category.
        ParameterType hiveFileFormatType = new KeyBasedParameterTypeCategory(
                "fileformat_hive",
                Arrays.stream(FileFormatHive.values())
                        .filter(e -> Arrays.asList(FileFormatHive.getAllFileFormatsAsString(false)).contains(e.toString()))
                        .collect(ObsavoCollectors.toMap(FileFormatHive::toString, Enum::name, LinkedHashMap::new)));
        hiveFileFormatType.registerDependencyCondition(hiveSelectedCondition);
        hiveSettings.add(hiveFileFormatType);
        // Offers every FileFormatImpala constant, label to enum name, with no filter.
        ParameterType impalaFileFormatType = new KeyBasedParameterTypeCategory(
                "fileformat_impala",
                Arrays.stream(FileFormatImpala.values())
                        .collect(ObsavoCollectors.toMap(FileFormatImpala::toString, Enum::name, LinkedHashMap::new)));
        impalaFileFormatType.registerDependencyCondition(impalaSelectedCondition);
        hiveSettings.add(impalaFileFormatType);

        hiveSettings.add(constructParameterTypeString("hiveurlpostfix"));
        // withCondition attaches the shared Hive condition inline and returns the same type, so it
        // can be added in one call.
        hiveSettings.add(withCondition(constructParameterTypeBoolean("manuallyinstalledudfs", false), hiveSelectedCondition));

        hiveSettings.add(withCondition(constructParameterTypeBoolean("usecustomudfdatabase", false), hiveSelectedCondition));
        customUDFDBType.registerDependencyCondition(new AndParameterCondition(
                parameterHandler, true,
                new BooleanParameterCondition(
                        parameterHandler,
                        "usecustomudfdatabase",
                        true, true),
                hiveSelectedCondition));
        hiveSettings.add(customUDFDBType);

        // Username and password depend on an And of two VISIBLE_AND_EMPTY checks, one on
        // hivePrincipal and one on hivePrincipal_impala. Those are named by key, so it does not
        // matter that they are added further down.
        hiveSettings.add(withCondition(constructParameterTypeString("hiveusername"),
                                       new AndParameterCondition(parameterHandler,
                                                                 false,
                                                                 new SimpleTypeCondition(parameterHandler,
                                                                                         "hivePrincipal",
                                                                                         false,
                                                                                         SimpleTypeCondition.CHECK.VISIBLE_AND_EMPTY),
                                                                 new SimpleTypeCondition(parameterHandler,
                                                                                         withImpalaSuffix("hivePrincipal"),
                                                                                         false,
                                                                                         SimpleTypeCondition.CHECK.VISIBLE_AND_EMPTY))));
        hiveSettings.add(withCondition(new ParameterTypePassword("hivepassword", ""),
                                       new AndParameterCondition(parameterHandler,
                                                                 false,
                                                                 new SimpleTypeCondition(parameterHandler,
                                                                                         "hivePrincipal",
                                                                                         false,
                                                                                         SimpleTypeCondition.CHECK.VISIBLE_AND_EMPTY),
                                                                 new SimpleTypeCondition(parameterHandler,
                                                                                         withImpalaSuffix("hivePrincipal"),
                                                                                         false,
                                                                                         SimpleTypeCondition.CHECK.VISIBLE_AND_EMPTY))));

        // Principals and the QoP level are added after the credentials, so they follow username
        // and password in the tab.
        hiveSettings.add(hivePrincipalType);
        hiveSettings.add(impalaPrincipalType);
        hiveSettings.add(saslQopLevelType);

        hiveSettings.add(constructParameterTypeString("table_prefix"));

        // The command timeout and fast pool settings accept 0 up to Integer.MAX_VALUE and have no
        // dependency condition.
        hiveSettings.add(new ParameterTypeInt("hive_command_timeout_seconds", "", 0, Integer.MAX_VALUE, true));
        hiveSettings.add(new ParameterTypeInt("connection_pool_fast_statement_size", "", 0, Integer.MAX_VALUE, true));
        hiveSettings.add(new ParameterTypeInt("connection_pool_fast_statement_timeout_seconds", "", 0, Integer.MAX_VALUE, true));

        // useContainerPool defaults to true. The three sizing fields after it use
        // containerPoolUsedCondition, which needs this box and a non-Impala Hive selection.
        hiveSettings.add(withCondition(constructParameterTypeBoolean("useContainerPool", true), hiveSelectedCondition));
        hiveSettings.add(withCondition(new ParameterTypeInt("connection_pool_container_size", "", 0, Integer.MAX_VALUE, true), containerPoolUsedCondition));
        hiveSettings.add(withCondition(new ParameterTypeInt("connection_pool_container_timeout_seconds", "", 0, Integer.MAX_VALUE, true), containerPoolUsedCondition));
        hiveSettings.add(withCondition(new ParameterTypeInt("connection_pool_container_idle_time_seconds", "", 0, Integer.MAX_VALUE, true), containerPoolUsedCondition));

        return hiveSettings;
    }
    
    /**
     * A null condition is skipped, and the type is returned with no new dependency.
     */
    private ParameterType withCondition(ParameterType pt, ParameterCondition pc) {
        if (pc != null) {
            pt.registerDependencyCondition(pc);
        }
        return pt;
    }
    
    /**
     * Writes only sparkAssemblyJar and leaves sparkUseDefaultPath as it is, so
     * getSparkAssemblyPath still returns the default location while that box is shown and true.
     */
    public static void setSparkAssemblyParameters(ParameterHandler parameterHandler, String value) {
        parameterHandler.setParameter("sparkAssemblyJar", value);
    }
        
    /**
     * Builds the Spark tab. Most fields need validSparkVersionCondition, meaning a chosen version
     * other than the dummy and none entries; each call builds a new condition object.
     */
    private List<ParameterType> createSparkSettings() {

        List<ParameterType> sparkSettings = new ArrayList<>();

        ParameterType defaultSparkPathType = constructParameterTypeBoolean("sparkUseDefaultPath",
                true);
        ParameterType assemblyJarLocationType = constructParameterTypeString("sparkAssemblyJar");

        // The default-path checkbox needs a real Spark version and a Hadoop version with a default
        // Spark path; sparkPathCondition gives the jar field the opposite default-path test.
        defaultSparkPathType.registerDependencyCondition(new AndParameterCondition(
                parameterHandler,
                false,
                validSparkVersionCondition(),
                new HasDefaultSparkPathCondition(parameterHandler, "hadoopVersion", false, true)));
        assemblyJarLocationType.registerDependencyCondition((sparkPathCondition()));

        // The allocation policy defaults to DYNAMIC; the percentage below matches only the
        // STATIC_HEURISTIC label.
        ParameterType sparkResourceAllocationHeuristicsType = new KeyBasedParameterTypeCategory(
                "sparkResourceAllocationPolicy",
                providePossibleSparkResourceAllocationPolicies(),
                SparkResourceAllocationPolicy.DYNAMIC.getDisplayableName());

        // Percentage field bounded 0 to 100, with 30 passed after the bounds.
        ParameterType resourceAllocationPercent = new ParameterTypeInt("sparkHeuristicAllocationPercentage", "", 0, 100, 30, false);
        resourceAllocationPercent.registerDependencyCondition(
                new SmartEqualTypeCondition(parameterHandler,
                        "sparkResourceAllocationPolicy",
                        providePossibleSparkResourceAllocationPolicies(),
                        false, SparkResourceAllocationPolicy.STATIC_HEURISTIC.getDisplayableName()
                ));

        // sparkVersion has no condition of its own and is added first, since the other Spark
        // conditions compare against it.
        sparkSettings.add(new KeyBasedParameterTypeCategory("sparkVersion", possibleSparkVersions()));
        sparkSettings.add(defaultSparkPathType);
        sparkSettings.add(assemblyJarLocationType);

        ParameterType useCustomPysparkLocationParam = constructParameterTypeBoolean("useCustomPySparkLocation", false);
        ParameterType useCustomSparkRLocationParam = constructParameterTypeBoolean("useCustomSparkRLocation", false);
        // The PySpark location is a list of string entries with item key "item", unlike the
        // single-string SparkR location.
        ParameterType pysparkLocation = new ParameterTypeEnumeration("customPySparkLocation",
                "",
                new ParameterTypeString("item", "Archive location"));
        ParameterType sparkRLocation = constructParameterTypeString("customSparkRLocation");

        //set conditions
        List<ParameterType> visibleOnValidSparkVersionParams = Arrays.asList(sparkResourceAllocationHeuristicsType,
                resourceAllocationPercent, useCustomPysparkLocationParam);
        // Adds these three in list order after the jar field, each with its own
        // validSparkVersionCondition instance.
        for (ParameterType param : visibleOnValidSparkVersionParams) {
            param.registerDependencyCondition(validSparkVersionCondition());
            sparkSettings.add(param);
        }

        // The custom PySpark and SparkR locations each require their checkbox to be true and a
        // valid Spark version, with true as the And flag.
        pysparkLocation.registerDependencyCondition(
                new AndParameterCondition(parameterHandler, true,
                        new BooleanParameterCondition(
                                parameterHandler,
                                "useCustomPySparkLocation",
                                true, true),
                        validSparkVersionCondition()));
        sparkSettings.add(pysparkLocation);

        useCustomSparkRLocationParam.registerDependencyCondition(validSparkVersionCondition());
        sparkSettings.add(useCustomSparkRLocationParam);
        sparkRLocation.registerDependencyCondition(new AndParameterCondition(parameterHandler,
                true,
                new BooleanParameterCondition(
                        parameterHandler,
                        "useCustomSparkRLocation",
                        true, true),
                validSparkVersionCondition()));
        sparkSettings.add(sparkRLocation);

        // GC threshold is a fraction between 0.0 and 1.0.
        ParameterType sparkMemoryMonitorGCThreshold = new ParameterTypeDouble(
                "spark_gcthreshold",
                "",
                0.0, 1.0,
                true);
        sparkMemoryMonitorGCThreshold.registerDependencyCondition(validSparkVersionCondition());
        sparkSettings.add(sparkMemoryMonitorGCThreshold);

        ParameterType sparkGCMonitorLookback = new ParameterTypeInt(
                "spark_lookback_seconds",
                "",
                0, Integer.MAX_VALUE,
                true);
        sparkGCMonitorLookback.registerDependencyCondition(validSparkVersionCondition());
        sparkSettings.add(sparkGCMonitorLookback);

        return sparkSettings;
    }

    /**
     * Matches any selectable version label except the dummy and none names. possibleSparkVersions
     * is called twice, so the key set and the valid list come from two equal, separately built
     * maps.
     */
    private ParameterCondition validSparkVersionCondition() {
        LinkedHashMap<String, String> possibleSparkVersions = possibleSparkVersions();
        return new SmartEqualTypeCondition(parameterHandler,
                "sparkVersion",
                possibleSparkVersions().keySet(), 
                false,
                selectValidSparkVersions(possibleSparkVersions));
    }

    /**
     * Jar location condition: a Spark type check on sparkVersion, plus, through the Or, either
     * sparkUseDefaultPath false or a Hadoop version without a default path. Example: with the box
     * true on a Hadoop version that has a default, both Or parts fail and the condition fails.
     */
    private ParameterCondition sparkPathCondition() {
        return new AndParameterCondition(parameterHandler,
                true,
                new OrParameterCondition(parameterHandler,
                        false,
                        new BooleanParameterCondition(parameterHandler,
                                "sparkUseDefaultPath",
                                false,
                                false),
                        new HasDefaultSparkPathCondition(parameterHandler,
                                "hadoopVersion",
                                false,
                                false)),
                new SparkTypeCondition(parameterHandler,
                        "sparkVersion",
                        false)
        );
    }

    /**
     * Copies the labels and drops the dummy and none names; List.remove(Object) leaves the list
     * unchanged when a name is absent, e.g. when it was filtered out as not user selectable.
     */
    private List<String> selectValidSparkVersions(Map<String, String> possibleSparkVersions) {
        List<String> validSparkVersions = new ArrayList<>(possibleSparkVersions.keySet());
        validSparkVersions.remove(SparkVersion.DUMMY_VERSION.getName());
        validSparkVersions.remove(SparkVersion.NONE.getName());
        return validSparkVersions;
    }

    /**
     * Label (getName) to id for the user-selectable versions, in enum declaration order.
     */
    private LinkedHashMap<String, String> possibleSparkVersions() {
        return Arrays.stream(SparkVersion.values())
                .filter(SparkVersion::isUserSelectable)
                .collect(ObsavoCollectors.toMap(SparkVersion::getName, SparkVersion::getId, LinkedHashMap::new));
    }

    /**
     * Builds the Hadoop tab: addresses, ports, a connection timeout, the retrieve-principals flag
     * and the service principals. The namenode and resource manager addresses are the only strings
     * here built as required (optional false).
     */
    private List<ParameterType> createHadoopSettings() {

        List<ParameterType> hadoopSettings = new ArrayList<>();

        // general hadoop settings
        ParameterType namenodeAddressType = constructParameterTypeString("namenodeAddress", false);
        ParameterType resourceManagerAddressType = constructParameterTypeString("jobtrackerAddress", false);
        ParameterType jobHistoryServerAddressType = constructParameterTypeString("jobHistoryServerAddress");

        // Each port field uses the 1 to 65535 range, with MIN_PORT_VALUE passed again after the
        // bounds.
        ParameterType namenodePortType = new ParameterTypeInt("hdfsPort", "", MIN_PORT_VALUE, MAX_PORT_VALUE, MIN_PORT_VALUE, false);
        ParameterType resourceManagerPortType = new ParameterTypeInt("mapredPort", "", MIN_PORT_VALUE, MAX_PORT_VALUE, MIN_PORT_VALUE, false);
        ParameterType jobHistoryServerPortType = new ParameterTypeInt("jobHistoryServerPort", "", MIN_PORT_VALUE, MAX_PORT_VALUE, MIN_PORT_VALUE, false);

        ParameterType retrievePrincipalsType = constructParameterTypeBoolean("retrievePrincipalsFromHive", true);

        hadoopSettings.add(namenodeAddressType);
        hadoopSettings.add(namenodePortType);
        hadoopSettings.add(resourceManagerAddressType);
        hadoopSettings.add(resourceManagerPortType);
        hadoopSettings.add(jobHistoryServerAddressType);
        hadoopSettings.add(jobHistoryServerPortType);
        hadoopSettings.add(new ParameterTypeInt("connection_timeout_seconds", "", 0, Integer.MAX_VALUE, true));

        hadoopSettings.add(retrievePrincipalsType);
        // retrievePrincipalsFromHive is offered only with Kerberos on and a non-Impala Hive
        // selection; the principal fields below read its value.
        retrievePrincipalsType.registerDependencyCondition(new AndParameterCondition(parameterHandler, false,
                kerberosEnabledCondition(false), hiveSelectedCondition));

        // cluster principal settings
        hadoopSettings.addAll(createHadoopPrincipalSettings());
        // Optional HDFS directory, added last, after the principals.
        hadoopSettings.add(constructParameterTypeString("hdfs_directory", true));

        return hadoopSettings;
    }

    /**
     * Service principals for the namenode, resource manager and job history server.
     */
    private List<ParameterType> createHadoopPrincipalSettings() {

        List<ParameterType> hadoopPrincipalSettings = new ArrayList<>();
        ParameterType namenodePrincipalType = constructParameterTypeString("hdfsCertificate");
        ParameterType resourceManagerPrincipalType = constructParameterTypeString("mapredCertificate");
        ParameterType jobHistoryServerPrincipalType = constructParameterTypeString("jobHistoryServerPrincipal");

        for (ParameterType principalType : Arrays.asList(namenodePrincipalType,
                resourceManagerPrincipalType,
                jobHistoryServerPrincipalType)) {

            // Each principal needs securityEnabled and, through the Or, either
            // retrievePrincipalsFromHive false or Impala selected; with Impala selected, the Or
            // holds whatever the retrieve flag says.
            principalType.registerDependencyCondition(new AndParameterCondition(parameterHandler, false,
                    new BooleanParameterCondition(parameterHandler, "securityEnabled", false, true),
                    new OrParameterCondition(parameterHandler,
                            false,
                            new BooleanParameterCondition(parameterHandler,
                                    "retrievePrincipalsFromHive",
                                    false,
                                    false),
                            impalaSelectedConditionMakeMandatory)));
            hadoopPrincipalSettings.add(principalType);
        }
        return hadoopPrincipalSettings;
    }

    /**
     * Key suffix for the server-side copies read under impersonation.
     */
    private static String SERVER_SUFFIX = "_server";

    /**
     * Example: clientPrincipal becomes clientPrincipal_server.
     */
    private static String withServerSuffix(String xmlTag) {
        return xmlTag + SERVER_SUFFIX;
    }

    /**
     * Builds the Global tab: the Hadoop version, the extra library folder, the securityEnabled
     * flag and the Kerberos fields. Conditions in the Hadoop, Hive and server tabs read
     * securityEnabled.
     */
    private List<ParameterType> createGlobalSettings() {

        // basic security settings
        ParameterType clientPrincipalType = constructParameterTypeString("clientPrincipal");
        ParameterType keyTabFileType = new ParameterTypeFile("keytabFile", "", "keytab", true, false);
        ParameterType krbConfFileType = new ParameterTypeFile("krbConfFile", "", "conf", true, false);
        ParameterType kdcAddressType = constructParameterTypeString("kdc");
        ParameterType realmType = constructParameterTypeString("realm");

        List<ParameterType> globalSettings = new ArrayList<>();

        // The category default is an index into this same filtered name array, found by
        // findHadoopVersionIndexById for DEFAULT_HADOOP_VERSION.
        String[] hadoopVersions = getAllHadoopVersionNames();
        globalSettings.add(new ParameterTypeCategory("hadoopVersion", "", hadoopVersions,
                findHadoopVersionIndexById(HadoopVersions.DEFAULT_HADOOP_VERSION), false));

        ParameterTypeDirectory additionalLibDirType = new ParameterTypeDirectory("libdir", "", true);

        globalSettings.add(additionalLibDirType);
        globalSettings.add(constructParameterTypeBoolean("securityEnabled", false));

        ParameterType hadoopUsername = constructParameterTypeString("hadoopusername");
        // hadoopusername expects securityEnabled false, while the Kerberos fields expect true, so
        // the two depend on opposite values of the same flag.
        hadoopUsername.registerDependencyCondition(new BooleanParameterCondition(parameterHandler, "securityEnabled", false, false));

        globalSettings.add(hadoopUsername);
        globalSettings.add(clientPrincipalType);
        globalSettings.add(keyTabFileType);
        globalSettings.add(kdcAddressType);
        globalSettings.add(realmType);
        globalSettings.add(krbConfFileType);

        // Realm and KDC pass true to kerberosEnabledCondition, while krbConfFile below passes
        // false.
        for (ParameterType securitySettingType : Arrays.asList(realmType, kdcAddressType)) {
            securitySettingType.registerDependencyCondition(kerberosEnabledCondition(true));
        }
        for (ParameterType securitySettingType : Arrays.asList(krbConfFileType)) {
            securitySettingType.registerDependencyCondition(kerberosEnabledCondition(false));
        }

        // Mandatory under Kerberos only while impersonation is off. With impersonation on, the
        // _server variants in the SolreVex Server tab take over.
        clientPrincipalType.registerDependencyCondition(new AndParameterCondition(
                parameterHandler, 
                true,
                kerberosEnabledCondition(false),
                new BooleanParameterCondition(parameterHandler, "impersonation", false, false)
        ));
        keyTabFileType.registerDependencyCondition(new AndParameterCondition(
                parameterHandler,
                true,
                kerberosEnabledCondition(false),
                new BooleanParameterCondition(parameterHandler, "impersonation", false, false)
        ));
        // Two global values, in seconds and in days, each 0 up to Integer.MAX_VALUE and with no
        // conditions.
        globalSettings.add(new ParameterTypeInt("log_collection_timeout_seconds", "", 0, Integer.MAX_VALUE, true));
        globalSettings.add(new ParameterTypeInt("cleaning_interval_days", "", 0, Integer.MAX_VALUE, true));

        return globalSettings;
    }

    /**
     * Writes the principal to clientPrincipal and clientPrincipal_server, like
     * setBothKeytabParameters, so either key chosen by withServerSuffixIfNeccessary reads the same
     * value.
     */
    public static void populateParameterHandlerWithClientPrincipal(ParameterHandler parameterHandler, String value) {
        String clientPrincipal = "clientPrincipal";
        String serverPrincipal = withServerSuffix("clientPrincipal");

        parameterHandler.setParameter(clientPrincipal, value);
        parameterHandler.setParameter(serverPrincipal, value);
    }

    /**
     * Resolves the key to read: the _server copy when impersonation is true, the plain key
     * otherwise, e.g. keytabFile_server versus keytabFile.
     */
    public static String withServerSuffixIfNeccessary(ParameterHandler parameterHandler, String xmlTag) {
        if (parameterHandler.getParameterAsBoolean("impersonation")) {
            return withServerSuffix(xmlTag);
        } else {
            return xmlTag;
        }
    }

    /**
     * Every Kerberos check tests securityEnabled for true; the argument is passed through as the
     * condition's becomeMandatory value.
     */
    private BooleanParameterCondition kerberosEnabledCondition(boolean becomeMandatory) {
        return new BooleanParameterCondition(parameterHandler, "securityEnabled", becomeMandatory, true);
    }

    /**
     * Returns exactly kerberosEnabledCondition's result; used by the impersonation and local
     * testing user conditions.
     */
    private ParameterCondition anySecurityEnabledCondition(boolean becomeMandatory) { 
           return kerberosEnabledCondition(becomeMandatory);
    }

    /**
     * The index is into the user-selectable versions, matching getAllHadoopVersionNames(). getAsInt
     * throws NoSuchElementException when no such version has the given id.
     */
    private int findHadoopVersionIndexById(String hadoopVersionId) {
        // Filters with the same isUserSelectable test and in the same order as
        // getAllHadoopVersionNames, so position i here equals position i in the category's names.
        HadoopVersionProperties[] selectable = Arrays.stream(HadoopVersions.getHadoopVersions())
                .filter(HadoopVersionProperties::isUserSelectable)
                .toArray(HadoopVersionProperties[]::new);
        return IntStream.range(0, selectable.length).
                filter(i -> hadoopVersionId.equals(selectable[i].getId())).
                findFirst().getAsInt();
    }

    /**
     * Names of user-selectable Hadoop versions in getHadoopVersions order; these are the
     * hadoopVersion category entries.
     */
    private String[] getAllHadoopVersionNames() {
        return Arrays.stream(HadoopVersions.getHadoopVersions())
                .filter(HadoopVersionProperties::isUserSelectable)
                .map(HadoopVersionProperties::getName)
                .toArray(String[]::new);
    }

    /**
     * Display name to id, in SaslQoPLevel declaration order.
     */
    private LinkedHashMap<String, String> providePossibleSaslQopValues() {
        return Arrays.stream(SaslQoPLevel.values()).collect(ObsavoCollectors.toMap(
                SaslQoPLevel::getDisplayableName,
                SaslQoPLevel::getId,
                LinkedHashMap::new));
    }

    /**
     * The single-argument form builds an optional string.
     */
    private ParameterType constructParameterTypeString(String xmlTag) {
        return constructParameterTypeString(xmlTag, true);
    }

    private ParameterType constructParameterTypeString(String xmlTag, boolean optional) {
        ParameterType type = new ParameterTypeString(xmlTag, "", optional);
        return type;
    }

    /**
     * Every boolean built here passes true as the fourth argument; only the default differs
     * between callers.
     */
    private ParameterType constructParameterTypeBoolean(String xmlTag, boolean defaultValue) {
        ParameterType type = new ParameterTypeBoolean(xmlTag, "", defaultValue, true);
        return type;
    }

    /**
     * Displayable policies, label to id, in the order getAllDisplayablePoliciesAsList returns
     * them.
     */
    private LinkedHashMap<String, String> providePossibleSparkResourceAllocationPolicies() {
        return SparkResourceAllocationPolicy.getAllDisplayablePoliciesAsList()
                .stream().collect(ObsavoCollectors.toMap(SparkResourceAllocationPolicy::getDisplayableName,
                        SparkResourceAllocationPolicy::getId,
                        LinkedHashMap::new));
    }

    /**
     * Label-to-id map behind hiveversion and every SmartEqualTypeCondition on it. Its order is all
     * HiveJDBC entries, then the HiveVersion entries except Hive2, then "Custom HiveServer2" last.
     * A repeated label would overwrite the earlier id but keep its position.
     */
    private LinkedHashMap<String, String> providePossibleHiveVersions() {
        LinkedHashMap<String, String> possibleHiverVersionIdsByLabels = new LinkedHashMap<>();
        for (HiveJDBC item : HiveJDBC.values()) {
            possibleHiverVersionIdsByLabels.put(item.getDisplayableName(), item.getId());
        }
        for (HiveVersion item : HiveVersion.values()) {
            // Hive2 has no label of its own; getHiveVersion maps the JDBC labels and the custom
            // entry back to Hive2.
            if (item != HiveVersion.Hive2) {
                possibleHiverVersionIdsByLabels.put(item.toString(), item.getId());
            }
        }
        // The only entry not taken from an enum; getHiveVersion and the conditions above compare
        // against this exact text.
        possibleHiverVersionIdsByLabels.put("Custom HiveServer2", HiveVersion.Hive2.getId());
        return possibleHiverVersionIdsByLabels;
    }

}
