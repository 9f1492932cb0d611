/*
 * Reads connection settings for one cluster from a Cloudera Manager REST API at v31. Service
 * properties come from each matching service's client configuration zip, found by resolving a
 * service type to the service's name. Cluster-wide settings come from the manager config, the
 * HiveServer2 role host and the Obsavo Proxy role's properties file. Cluster details are fetched
 * once and cached in allClusterDetail, which both getClusterNames and getObsavoConnectionName
 * read. Because of that, setClusterName and getClusterNames need to run before the naming and
 * property calls.
 */
package eu.obsavo.connections.manager;

import com.solrevex.operator.OperatorException;
import com.solrevex.tools.LogService;
import com.sun.jersey.api.client.ClientResponse;

import eu.obsavo.classloader.HadoopVersionProperties;
import eu.obsavo.classloader.HadoopVersions;
import eu.obsavo.connections.ConfigurationMapBuilder;
import eu.obsavo.connections.manager.parameters.ClusterManagerConnectionParameters;
import eu.obsavo.connections.proxy.ObsavoProxyUtils;
import eu.obsavo.exception.ObsavoProxyServiceNotAvailableException;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for talking with Cloudera Manager to extract connection information
 *
 */
public class ClouderaManagerHandler extends ClusterManagerHandler {

    private static final String API_VERSION="/v31";
    private static final String CM="/cm";
    /**
     * Resolves to /api/v31/cm/version, which isCloudera probes and getHadoopVersion reads.
     */
    private static final String VERSION_ENDPOINT = API + API_VERSION + CM + VERSION;
    private static final String CLUSTERS_NAME ="name";
    private static final String CLUSTERS_DISPLAY_NAME ="displayName";
    private static final String CLUSTERS_FULL_VERSION ="fullVersion";
    private static final String VALUE = "value";
    private static final String DEFAULT = "default";
    private static final String TYPE = "type";
    /**
     * Resolves to /api/v31/clusters, and every cluster and service URL below starts here.
     */
    private static final String PREFIX = API + API_VERSION + CLUSTERS;
	private static final String SERVICES = "/services";
	private static final String CLIENT_CONFIG = "/clientConfig";
	private static final String CONFIG = "/config";
	private static final String ROLES = "/roles";
	private static final String HIVE_SERVER2_ROLE = "HIVESERVER2";
	private static final String OBSAVO_PROXY_SERVER_ROLE = "OBSAVO_PROXY_SERVER";
	private static final String HOSTREF = "hostRef";
	private static final String HOSTNAME = "hostname";
	private static final String NAME = "name";
	private static final String PROXY_APP_SERVER_TEMPLATE = "http://%s:%d/api/obsavo-proxy";
	/**
	 * The placeholders are the cluster name, the proxy service name, the role name and the config
	 * file path from OBSAVO_PROXY's site files.
	 */
	private static final String OBSAVO_PROXY_PROPERTIES_URL_TEMPLATE = "/api/v31/clusters/%s/services/%s/roles/%s/process/configFiles/%s";

	public ClouderaManagerHandler(ClusterManagerConnectionParameters.ClusterConnection clusterConnection) {
		super(clusterConnection);
	}

	/**
	 * Adds the properties from the client configuration zip of the service with the given type. The properties will be
	 * added to the given configuration.
	 *
	 * @param config
	 * 	the service type, whose properties should be added
	 * @param conf
	 * 	the configuration map
	 * @param service
	 * 	the service, from which the properties come
	 */
	@Override
	public void addProperties(String config, ConfigurationMapBuilder.FinalizedConfigurationMapWithLocation conf, ClusterManagerHandler.ServiceType service) throws JSONException, IOException, OperatorException {
		validateClusterName();
		// config is a Cloudera service type such as "hdfs" or "hive_on_tez", because
		// getConfigsForService returns service types here.
		String serviceName = getServiceNameForType(config);
		// A type with no matching service on the cluster adds nothing and raises no error.
		if (serviceName != null) {
			// Example: for cluster "c1" and service name "hdfs1" this fetches
			// /api/v31/clusters/c1/services/hdfs1/clientConfig and passes the service's pattern on
			// to the builder.
			addPropertiesFromRESTZipResponse(PREFIX + "/" + clusterName + SERVICES + "/" + serviceName + CLIENT_CONFIG, conf, service);
		}
	}

	private String getServiceNameForType(String config) throws JSONException, OperatorException {
		// Lists every service of the cluster on each call, and results are not cached, so each
		// lookup in readOtherProperties makes its own request.
		JSONObject servicesObj = new JSONObject(clusterConnection.getRESTResponse(PREFIX + "/" + clusterName + SERVICES + "/"));
		JSONArray items = servicesObj.getJSONArray(ClusterManagerHandler.ITEMS);
		for (int i = 0; i < items.length(); i++) {
			String type = items.getJSONObject(i).getString(TYPE);
			// Types match case-insensitively and the first matching item wins; null is returned
			// when none matches.
			if (type.equalsIgnoreCase(config)) {
				return items.getJSONObject(i).getString(NAME);
			}
		}
		return null;
	}

	/**
	 * Retrieves the necessary properties that are not tied to a service but are cluster-wide (eg.
	 * "dfs.client.use.datanode.hostname")
	 *
	 * @param ignoreMissingObsavoService whether a missing Obsavo Proxy service is ignored instead of throwing an exception
	 * @return the configuration map
	 */
	@Override
	public ConfigurationMapBuilder.ConfigurationMap readOtherProperties(boolean ignoreMissingObsavoService) throws OperatorException, ObsavoProxyServiceNotAvailableException {
		validateClusterName();
		ConfigurationMapBuilder.ConfigurationMap conf = new ConfigurationMapBuilder.ConfigurationMap();

		// Manager-wide settings are read first. Any Throwable here is only logged, so the method
		// goes on to the Hive and proxy lookups with whatever entries were already stored.
		try {
			// Cloudera Manager config properties
			JSONObject cmConfigObj = new JSONObject(clusterConnection.getRESTResponse(API + API_VERSION + CM + CONFIG));
			JSONArray cmConfigs = cmConfigObj.getJSONArray(ClusterManagerHandler.ITEMS);
			for (int i = 0; i < cmConfigs.length(); i++) {
				// Reset for each item so the log message names the key of the failing item, or
				// stays empty if that item's name was missing.
				String key = "";
				String value = "";
				try {
					JSONObject obj = cmConfigs.getJSONObject(i);

					key = obj.getString(NAME);

					// An explicitly set value takes precedence and the item's default is the
					// fallback. An item with neither throws and is skipped.
					if (obj.has(VALUE)) {
						value = obj.getString(VALUE);
					} else {
						value = obj.getString(DEFAULT);
					}
					conf.put(key, value);
				} catch (JSONException t) {
					// Do nothing just log, because due to changing response body, some of the property might be changed
					LogService.getRoot().fine(String.format("Could not retrieve property %s Cause: %s", key, t.getMessage()));
				}
			}
		} catch (Throwable t) {
			LogService.getRoot().fine(() -> String.format("Could not retrieve properties from url %s %s Cause: %s", CM, CONFIG, t.getMessage()));
		}

		// Only JSONException is caught here, so an OperatorException from a REST call leaves the
		// method without returning a map.
		try {
			// config property "hiveserver2.address"
			String hiveServiceName = getServiceNameForType(ServiceType.HIVE.getServiceTypes().get(0));
			JSONObject hiveRoles = new JSONObject(clusterConnection.getRESTResponse(PREFIX + "/" + clusterName + SERVICES + "/" + hiveServiceName + ROLES));
			JSONArray hiveRolesArray = hiveRoles.getJSONArray(ClusterManagerHandler.ITEMS);

			for (int i = 0; i < hiveRolesArray.length(); i++) {
				JSONObject obj = hiveRolesArray.getJSONObject(i);
				// Each HIVESERVER2 role puts its host under the same key.
				if (HIVE_SERVER2_ROLE.equals(obj.getString(TYPE))) {
					String hostName = obj.getJSONObject(HOSTREF).getString(HOSTNAME);
					conf.put("hiveserver2.address", hostName);
				}
			}
		} catch (JSONException t) {
			// Do nothing just log, because due to changing response body, some of the property might be changed
			LogService.getRoot().fine(() -> String.format("Could not retrieve property %s Cause: %s", "hiveserver2.address", t.getMessage()));
		}

		try {
			// config property "obsavo.proxy.appServer"
			String obsavoProxyServiceName = getServiceNameForType(ServiceType.OBSAVO_PROXY.getServiceTypes().get(0));
			JSONObject obsavoProxyRoles = new JSONObject(clusterConnection.getRESTResponse(PREFIX + "/" + clusterName + SERVICES + "/" + obsavoProxyServiceName + ROLES));
			JSONArray rpRolesArray = obsavoProxyRoles.getJSONArray(ClusterManagerHandler.ITEMS);
			for (int i = 0; i < rpRolesArray.length(); i++) {
				JSONObject obj = rpRolesArray.getJSONObject(i);
				// Only roles of type OBSAVO_PROXY_SERVER are read, and each one puts the same key.
				if (OBSAVO_PROXY_SERVER_ROLE.equals(obj.getString(TYPE))) {
					String hostName = obj.getJSONObject(HOSTREF).getString(HOSTNAME);
					String roleName = obj.getString(NAME);
					Properties properties = new Properties();
					// Reads the role's proxy.properties file; its path comes from OBSAVO_PROXY's
					// site file.
					try (InputStream propertiesStream = clusterConnection.getRESTResponse(InputStream.class,
						String.format(OBSAVO_PROXY_PROPERTIES_URL_TEMPLATE, clusterName, obsavoProxyServiceName, roleName, ServiceType.OBSAVO_PROXY.getSiteFiles().get(0)))) {
						properties.load(propertiesStream);
					}
					// The port comes from the proxy.port entry, which is OBSAVO_PROXY's pattern. A
					// missing entry passes null to parseInt, which throws NumberFormatException.
					int basePort = Integer.parseInt(properties.getProperty(ClusterManagerHandler.ServiceType.OBSAVO_PROXY.getPattern()));
					// The host written into the address is chosen by ObsavoProxyUtils from the
					// loaded properties and the role's hostname.
					String host = ObsavoProxyUtils.getHostnameBasedOnClusterKerberization(properties, hostName);
					conf.put("obsavo.proxy.appServer", String.format(PROXY_APP_SERVER_TEMPLATE, host, basePort + 2));
				}
			}
		} catch (JSONException | IOException | OperatorException op) { // for any problem we can not read obsavo.proxy.appServer property
			// Do nothing just log, because due to changing response body, some of the property might be changed
			LogService.getRoot().log(Level.WARNING, op, () -> String.format("Could not retrieve property %s", "obsavo.proxy.appServer"));
			// With ignoreMissingObsavoService set, the returned map holds the placeholder address.
			// Otherwise the map is dropped and the exception propagates.
			conf.put("obsavo.proxy.appServer", ClusterManagerHandler.DEFAULT_PROXY_APP_SERVER_ADDRESS);
			if (!ignoreMissingObsavoService) {
				throw new ObsavoProxyServiceNotAvailableException(op);
			}
		}
		return conf;
	}

	@Override
	protected List<String> getConfigsForService(ClusterManagerHandler.ServiceType service) {
		return service.getServiceTypes();
	}

    @Override
    public HadoopVersionProperties getHadoopVersion() throws IOException {
    	// Every path returns the CDP version. It is the default, the "7" branch assigns it again,
    	// and any failure is logged as a warning instead of thrown, so the request only affects
    	// the log.
    	HadoopVersionProperties retVersion = HadoopVersions.getCDPVersion();
    	String getResult = null;
    	try {
    		getResult = clusterConnection.getRESTResponse(VERSION_ENDPOINT);
    		JSONObject versionObj = new JSONObject(getResult);
    		String versionString = String.valueOf(versionObj.get("version"));
    		if (versionString.startsWith("7")) retVersion = HadoopVersions.getCDPVersion();
    		LogService.getRoot().log(Level.INFO, String.format("Found version \"%s\", using \"%s\" for Hadoop Version",versionString,retVersion));
    	} catch (Exception ex) {
    		LogService.getRoot().log(Level.WARNING, String.format("Issue getting version from result \"%s\" returned from \"%s\" endpoint - defaulting to %s %n",getResult, VERSION_ENDPOINT, retVersion),ex);
    	}
        return retVersion;
    }

    @Override
    public List<String> getClusterNames() throws JSONException, IOException, OperatorException {
    	// The names are the keys of a cached HashMap, so their order need not match the order of
    	// the response.
    	return new ArrayList<>(getAllClusterDetails().keySet());
    }

	private Map<String, Map<String, String>> getAllClusterDetails() throws JSONException, IOException, OperatorException {
    	// Fetched once per handler, so later calls reuse the map even if the clusters change. The
    	// map is assigned only after the loop, so a JSONException midway leaves the cache null and
    	// the next call requests again.
    	if (allClusterDetail == null) {
			Map<String,Map<String,String>> interimResult = new HashMap<>();
			JSONObject clustersObj = new JSONObject(clusterConnection.getRESTResponse(PREFIX));
			JSONArray clusters = clustersObj.getJSONArray("items");
			for (int i = 0; i < clusters.length(); i++) {
				JSONObject obj = clusters.getJSONObject(i);
				if (obj != null){
					Map<String,String> detail=new HashMap<>();
					detail.put(CLUSTERS_NAME,obj.getString(CLUSTERS_NAME));
					detail.put(CLUSTERS_DISPLAY_NAME,obj.getString(CLUSTERS_DISPLAY_NAME));
					detail.put(CLUSTERS_FULL_VERSION,obj.getString(CLUSTERS_FULL_VERSION));
					// Keyed by the internal name, and a repeated name keeps the later cluster's
					// details.
					interimResult.put(obj.getString(CLUSTERS_NAME),detail);
				}
			}
			allClusterDetail = interimResult;
		}
		return allClusterDetail;
	}

	/**
	 * Returns true only when the version endpoint answers with status OK. An OperatorException is
	 * logged at FINE and reported as false.
	 */
	public static boolean isCloudera(ClusterManagerConnectionParameters.ClusterConnection clusterConnection) {
		try {
			return clusterConnection.response(VERSION_ENDPOINT) == ClientResponse.Status.OK;
		}catch(OperatorException oe){
			LogService.getRoot().log(Level.FINE, "Error with connecting to Cloudera endpoint, there for returning false", oe);
			return false;
		}
	}

	@Override
	public String getObsavoConnectionName() {
		// Reads the cache directly, so getClusterNames must have run on this handler first. A
		// cluster name missing from the cache falls back to the base class format.
		Map<String, String> details = allClusterDetail.get(clusterName);
		final String connectionName;
		if (details != null) {
			String version = "CDH" + details.getOrDefault(CLUSTERS_FULL_VERSION, "");
			String displayName = details.getOrDefault(CLUSTERS_DISPLAY_NAME, clusterName);
			// Example: fullVersion "7.1.7", display name "Prod" and host "h1" give "CDH7.1.7 -
			// Prod (h1) imported on " followed by today's ISO date.
			connectionName = String.format("%1$s - %2$s (%3$s) imported on %4$s", version, displayName, clusterConnection.getHostname(), LocalDate.now().format(DateTimeFormatter.ISO_DATE));
		} else {
			connectionName = super.getObsavoConnectionName();
		}
		return connectionName;
	}
}
