package eu.obsavo.connections.manager;

import com.google.common.base.Strings;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.LogService;

import eu.obsavo.classloader.HadoopVersionProperties;
import eu.obsavo.connections.ConfigurationMapBuilder;
import eu.obsavo.connections.manager.parameters.ClusterManagerConnectionParameters;
import eu.obsavo.exception.ObsavoProxyServiceNotAvailableException;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.json.JSONException;

/**
 * An abstract class that is used for extracting the connection properties from a cluster manager
 *
 */
public abstract class ClusterManagerHandler {

    // additional constants
    public static final String GET = "GET";
    public static final String API = "/api";                // should not change
    public static final String CLUSTERS = "/clusters";      // should not change
    public static final String VERSION = "/version";        // should not change
    public static final String ITEMS = "items";             // should not change
    public static final String DEFAULT_PROXY_APP_SERVER_ADDRESS = "http://{put-your-proxy-host-here}:1083/api/obsavo-proxy";

	/**
	 * Enumeration class for different services - a service pattern is used to select the configuration of the service,
	 * a service site is used in case of Ambari, and a service type is used when dealing with Cloudera.
	 *
	 */
	public enum ServiceType {
		HADOOP {
			@Override
			public String getPattern() {
				// Matches any *-site.xml path except hive-site.xml, e.g.
				// "hadoop-conf/core-site.xml" but not "hive-conf/hive-site.xml".
				return ".*(?<!hive)-site\\.xml$";
			}

			@Override
			public List<String> getSiteFiles() {
				// Ambari fetches these config types one by one. Cloudera uses the service types
				// instead.
				return Arrays.asList("yarn-site", "hdfs-site", "core-site", "mapred-site");
			}

			@Override
			public List<String> getServiceTypes() {
				return Arrays.asList("yarn", "hdfs");
			}

		},
		HIVE {
			@Override
			public String getPattern() {
				return ".*hive-site\\.xml$";
			}

			@Override
			public List<String> getSiteFiles() {
				return Arrays.asList("hive-site");
			}

			@Override
			public List<String> getServiceTypes() {
				// Cloudera accepts either type. The first, "hive", is the one readOtherProperties
				// looks up for the HiveServer2 host.
				return Arrays.asList("hive", "hive_on_tez");
			}
		},
		SPARK {
			@Override
			public String getPattern() {
				// Besides spark-defaults.conf, this also reads yarn-conf/ssl-client.xml from the
				// Spark client config.
				return ".*(spark-defaults.conf|yarn-conf/ssl-client.xml)$";
			}

			@Override
			public List<String> getSiteFiles() {
				return Arrays.asList("spark-defaults");
			}

			@Override
			public List<String> getServiceTypes() {
				return Arrays.asList("spark3_on_yarn");
			}
		},
		OBSAVO_PROXY {
			@Override
			public String getPattern() {
				// Not a regex. Cloudera reads it as the key of the proxy port in proxy.properties.
				return "proxy.port";
			}

			@Override
			public List<String> getSiteFiles() {
				// A path inside the role's process config files, inserted into the Cloudera proxy
				// properties URL.
				return List.of("obsavo-proxy-conf/proxy.properties");
			}

			@Override
			public List<String> getServiceTypes() {
				return List.of("obsavo_proxy");
			}
		};

		/**
		 * Returns the pattern used to select the configuration of the service: a regex matching the full path of its
		 * configuration files, or a property key for the Obsavo Proxy.
		 *
		 * @return the pattern of the service
		 */
		public abstract String getPattern();

		/**
		 * Returns a list of the config names of the service.
		 *
		 * @return a list of config names of the service
		 */
		public abstract List<String> getSiteFiles();

		/**
		 * Returns a list of the service types for the service.
		 *
		 * @return a list of service types 
		 */
		public abstract List<String> getServiceTypes();
	}

	/**
	 * One builder is shared by all zip reads of this handler.
	 */
	ConfigurationMapBuilder builder = new ConfigurationMapBuilder();
	ClusterManagerConnectionParameters.ClusterConnection clusterConnection;
	/**
	 * Set through setClusterName. validateClusterName rejects null or empty, and the REST paths
	 * are built from it.
	 */
	String clusterName;
    /**
     * Map holding cluster details, keyed by cluster name. Keys of each detail map:
	 * <ul>
	 *     <li>"name" cluster identifier</li>
	 *     <li>"displayName" cluster displayed name</li>
	 *     <li>"fullVersion" cluster's full version</li>
	 * </ul>
     */
    protected Map<String,Map<String,String>> allClusterDetail;


	public ClusterManagerHandler(ClusterManagerConnectionParameters.ClusterConnection clusterConnection) {
		this.clusterConnection = clusterConnection;
	}

	/**
	 * Given a URL, this method extracts the properties from the zip response for that URL that belong to the given
	 * service pattern. It adds the properties to the given configuration.
	 *
	 * @param stringUrl
	 * 	the URL from which the properties are read
	 * @param conf
	 * 	the configuration
	 * @param service the service, from which this call is made
	 */
	public void addPropertiesFromRESTZipResponse(String stringUrl, ConfigurationMapBuilder.FinalizedConfigurationMapWithLocation conf, ServiceType service) throws IOException, OperatorException {
		// Closing the zip stream also closes the response stream it wraps.
		try (ZipArchiveInputStream zipStream = new ZipArchiveInputStream(clusterConnection.getRESTResponse(InputStream.class, stringUrl))) {
			builder.addProperties(zipStream, conf, service.getPattern());
		}
	}

	/**
	 * Reads and extracts all the relevant Hadoop configuration properties for a service and returns it
	 * as a configuration map.
	 * @return HadoopConfiguration map with the properties of the given service
	 */
	public ConfigurationMapBuilder.ConfigurationMap readServiceProperties(ServiceType service) throws IOException, OperatorException {
		ConfigurationMapBuilder.FinalizedConfigurationMapWithLocation conf = new ConfigurationMapBuilder.FinalizedConfigurationMapWithLocation();
		List<String> configs = getConfigsForService(service);
		for (String config : configs) {
			// A JSONException skips only this config and is logged. An IOException or
			// OperatorException aborts the whole read.
			try {
				addProperties(config, conf, service);
			} catch(JSONException e){ // if not available in current service
				LogService.getRoot().warning("Could not import setting for "+config+":"+e.getMessage());
			}
		}

		return conf.createConfigurationMap();
	}

	/**
	 * Retrieves the necessary properties that are not tied to a service but are cluster-wide (eg.
	 * "dfs.client.use.datanode.hostname")
	 *
	 * @param ignoreMissingObsavoService whether a missing Obsavo Proxy service is ignored instead of throwing an exception
	 * @return the configuration map
	 */
	public abstract ConfigurationMapBuilder.ConfigurationMap readOtherProperties(boolean ignoreMissingObsavoService) throws ObsavoProxyServiceNotAvailableException, OperatorException;

	/**
	 * Fetches the properties for the given request parameter and adds it to the given configuration map.
	 *
	 * @param config
	 * 	the configuration, whose properties should be added
	 * @param conf
	 * 	the configuration map
	 * @param service
	 * 	the service, from which the properties come
	 */
	public abstract void addProperties(String config, ConfigurationMapBuilder.FinalizedConfigurationMapWithLocation conf, ClusterManagerHandler.ServiceType service) throws JSONException, IOException, OperatorException;

    /**
     * The version of the hadoop cluster
     * @return the Hadoop version properties
     * @throws IOException - any {@link IOException}
     */
    public abstract HadoopVersionProperties getHadoopVersion() throws IOException;

	/**
	 * List of server service types, which should be read.
	 *
	 * @return configurations types of server services
	 */
	protected abstract List<String> getConfigsForService(ClusterManagerHandler.ServiceType service);

	/**
	 * List of cluster names which current user can access
	 *
	 * @return list of existing cluster names
	 */
	public abstract List<String> getClusterNames() throws JSONException, IOException, OperatorException;

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	public void validateClusterName() throws OperatorException {
		if (Strings.isNullOrEmpty(clusterName)) {
			throw new OperatorException("Cluster name is empty.");
		}
	}

	public String getObsavoConnectionName() {
		// e.g. "c1 (cm-host) imported on " followed by today's date as yyyy-MM-dd.
		return String.format("%s (%s) imported on %s", clusterName, clusterConnection.getHostname(), LocalDate.now().format(DateTimeFormatter.ISO_DATE));
	}

}
