/*
 * Reads connection settings for one cluster from an Ambari REST API (v1). For each site file of a
 * service, addProperties first asks for the desired config tag, then fetches the configuration
 * with that type and tag. It copies each property into the caller's map, marked with the site file
 * it came from. The first addProperties call that completes also detects the cluster version and
 * caches it, and getHadoopVersion later returns that value. Cluster-wide settings are only a
 * placeholder proxy address.
 */
package eu.obsavo.connections.manager;

import com.solrevex.operator.OperatorException;
import com.solrevex.tools.LogService;

import eu.obsavo.classloader.HadoopVersionProperties;
import eu.obsavo.classloader.HadoopVersions;
import eu.obsavo.connections.ConfigurationMapBuilder;
import eu.obsavo.connections.manager.parameters.ClusterManagerConnectionParameters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for talking with Ambari to extract connection information
 *
 */
public class AmbariHandler extends ClusterManagerHandler {

	public static final String API_VERSION = "/v1";
	public static final String JSON_CLUSTERS = "Clusters";
	public static final String JSON_PROPERTIES = "properties";
	public static final String CLUSTER_NAME = "cluster_name";
	public static final String PREFIX = "/api" + API_VERSION + "/clusters";
	public static final String FIELDS_CLUSTERS = "?fields=" + JSON_CLUSTERS + "/";
	public static final String DESIRED_CONFIGS = "desired_configs";
	public static final String TAG = "tag";
	public static final String TAG_PROPERTY = "&" + TAG + "=";
	public static final String TYPE = "?type=";
	public static final String CONFIGURATIONS = "/configurations";
	/**
	 * Stays null until the first addProperties call reaches its end and is never recomputed after
	 * that, so later calls with other site files keep the first result.
	 */
	private HadoopVersionProperties hadoopVersion = null;


	public AmbariHandler(ClusterManagerConnectionParameters.ClusterConnection clusterConnection) {
		super(clusterConnection);
	}

	@Override
	public void addProperties(String config, ConfigurationMapBuilder.FinalizedConfigurationMapWithLocation conf, ClusterManagerHandler.ServiceType service) throws JSONException, IOException, OperatorException {

		// first retrieve version of config
		validateClusterName();
		// Example: with clusterName "c1" and config "hdfs-site" this requests
		// /api/v1/clusters/c1?fields=Clusters/desired_configs/hdfs-site, and the tag read below
		// names the current config version.
		JSONObject versionObj = new JSONObject(clusterConnection.getRESTResponse(PREFIX + "/" + clusterName + FIELDS_CLUSTERS + DESIRED_CONFIGS + "/" + config));
		JSONObject clusters = versionObj.getJSONObject(JSON_CLUSTERS);
		JSONObject desiredConfigs = clusters.getJSONObject(DESIRED_CONFIGS);
		String version = desiredConfigs.getJSONObject(config).getString(TAG);

		// then get the config itself
		JSONObject configObj = new JSONObject(clusterConnection.getRESTResponse(PREFIX + "/" + clusterName + CONFIGURATIONS + TYPE + config + TAG_PROPERTY + version));
		JSONArray itemsArray = configObj.getJSONArray(ITEMS);
		// More than one item aborts with OperatorException. Zero items makes getJSONObject(0)
		// throw JSONException, which readServiceProperties logs before moving on to the next
		// config.
		if (itemsArray.length() > 1) {
			throw new OperatorException("Config object is not unique!");
		}

		JSONObject itemsObj = itemsArray.getJSONObject(0);
		JSONObject propertiesObj = itemsObj.getJSONObject(JSON_PROPERTIES);
		Iterator<?> keyIt = propertiesObj.keys();
		while (keyIt.hasNext()) {
			String key = (String) keyIt.next();
			String value = propertiesObj.getString(key);
			// Each value records config as its origin, so a key that appears in several site files
			// stays tied to the file it came from.
			conf.put(key, new ConfigurationMapBuilder.ValueOrigin(value, config));
		}
		if (hadoopVersion == null) {
			hadoopVersion = detectVersion(conf);
		}
	}

	/**
	 * Finds the cluster named clusterName among all clusters and maps its reported version to a
	 * Obsavo version.
	 */
	private HadoopVersionProperties detectVersion(ConfigurationMapBuilder.FinalizedConfigurationMapWithLocation conf) throws JSONException, OperatorException {
		HadoopVersionProperties detectedVersion = null;
		// Requests the version of every cluster rather than only this one, then searches the list
		// by cluster_name.
		JSONObject clusters = new JSONObject(clusterConnection.getRESTResponse("/api/v1/clusters?fields=Clusters/version"));
		JSONArray clusterArray = clusters.getJSONArray(ClusterManagerHandler.ITEMS);
		for (int i = 0; i < clusterArray.length(); i++) {
			JSONObject cluster = clusterArray.getJSONObject(i);
			JSONObject clusterProps = cluster.getJSONObject(JSON_CLUSTERS);
			String itemClusterName = clusterProps.getString(AmbariHandler.CLUSTER_NAME);
			if (StringUtils.equals(itemClusterName, clusterName)) {
				String versionString = clusterProps.getString("version");
				// Only a version string containing "HDinsight-4", in any case, maps to a specific
				// version. Any other string leaves detectedVersion null, so the null check below
				// falls back to the other version, exactly as when no cluster name matches.
				if (StringUtils.containsIgnoreCase(versionString, "HDinsight-4")) {
					// in this case we are connecting to HDInsight 4
					detectedVersion = HadoopVersions.getHdinsight4Version();
				}
				// Logs the chosen version, which is still null here when the string did not match.
				LogService.getRoot().finest(String.format("HDP version value in json is '%s' - using HDP Obsavo version '%s'", versionString, detectedVersion));
				break;
			}
		}
		if (detectedVersion == null) {
			detectedVersion = HadoopVersions.getOtherVersion();
			LogService.getRoot().info(String.format("HDP version was not found for cluster named '%s' return default version '%s' - json received '%s'", clusterName, detectedVersion, clusters));
		}
		return detectedVersion;
	}

	@Override
	protected List<String> getConfigsForService(ClusterManagerHandler.ServiceType service) {
		return service.getSiteFiles();
	}

	@Override
	public ConfigurationMapBuilder.ConfigurationMap readOtherProperties(boolean ignoreMissingObsavoService) {
		ConfigurationMapBuilder.ConfigurationMap conf = new ConfigurationMapBuilder.ConfigurationMap();
		// the Obsavo Proxy address is not detected here, so a placeholder address is used
		conf.put("obsavo.proxy.appServer", "http://{put-your-proxy-host-here}:1083/api/obsavo-proxy");
		return conf;
	}

	@Override
	public HadoopVersionProperties getHadoopVersion() throws IOException {
		// Returns null if no addProperties call has completed yet.
		return hadoopVersion;
	}

	@Override
	public List<String> getClusterNames() throws JSONException, IOException, OperatorException {
		List<String> clusterNames = new ArrayList<>();

		// Requests /api/v1/clusters and reads cluster_name from each item's Clusters object, in
		// the order the response lists them.
		JSONObject clustersObj = new JSONObject(clusterConnection.getRESTResponse(PREFIX));
		JSONArray clustersArray = clustersObj.getJSONArray(ITEMS);

		for (int i = 0; i < clustersArray.length(); i++) {
			JSONObject obj = clustersArray.getJSONObject(i);
			JSONObject clusters = obj.getJSONObject(JSON_CLUSTERS);
			clusterNames.add(clusters.getString("cluster_name"));
		}

		return clusterNames;
	}
}
