/*
 * Hadoop context for connections that configure HDFS alone. Every service accessor overridden here
 * throws UnsupportedOperationException through one shared helper; only getHadoopConfiguration
 * returns data, taken from the connection entry. Callers must therefore avoid Hive, Spark, YARN
 * and job-related methods on this context or be ready for the exception.
 */
package eu.obsavo.datahandler;

import com.solrevex.operator.OperatorException;

import eu.obsavo.client.ObsavoProxyAppClient;
import eu.obsavo.connections.ConfigurationMapBuilder;
import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.datahandler.hive.HiveConfiguration;
import eu.obsavo.datahandler.hive.HiveExecutionEngine;
import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.datahandler.hive.ObsavoFileFormat;
import eu.obsavo.datahandler.hive.UDFHandler;
import eu.obsavo.exception.ConnectionException;
import eu.obsavo.exception.InvalidConnectionException;
import eu.obsavo.spark.SparkHandler;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The {@link HadoopContext} that is used when the connection is configured to use HDFS service only. These connections have no other services configured (YARN, Hive or Spark) so most services methods are unsupported.
 *
 * It should not be used for running jobs. (Throws {@link UnsupportedOperationException})
 *
 */
public class HdfsHadoopContext extends HadoopContext {

	public HdfsHadoopContext(ObsavoConnectionEntry connectionEntry) throws InvalidConnectionException {
		super(connectionEntry, true);
	}

	/**
	 * Generic return type lets the same helper stand in for any override's result, including int
	 * and boolean ones, since it never returns.
	 */
	private static <T> T unSupported() {
		throw new UnsupportedOperationException("Not supported in HDFS only Hadoop contexts");
	}

	@Override
	public HiveHandler getHiveHandler() {
		return unSupported();
	}

	@Override
	public SparkHandler getSparkHandler() {
		return unSupported();
	}

	@Override
	public ObsavoProxyAppClient getObsavoProxyAppClient() {
		return unSupported();
	}

	@Override
	public UDFHandler getUDFHandler() {
		return unSupported();
	}

	/**
	 * The connection entry's own settings: an HDFS-only connection has no dynamic settings to fetch.
	 */
	@Override
	public ConfigurationMapBuilder.ConfigurationMap getHadoopConfiguration() {
		return getConnectionEntry().getConfiguration();
	}

	@Override
	public Map<String, String> fetchDynamicHadoopSettings() throws ConnectionException {
		return unSupported();
	}

	@Override
	public Map<String, String> fetchDynamicHadoopSettings(Logger logger) throws ConnectionException {
		return unSupported();
	}

	@Override
	public List<String[]> getRequiredDynamicSettingsForLogging() {
		return unSupported();
	}

	/**
	 * Throws instead of returning null, so a YARN services network test run against this context
	 * fails with the exception rather than reaching its null-address warning branch.
	 */
	@Override
	public String getJobHistoryServerHost() throws ConnectionException {
		return unSupported();
	}

	@Override
	public Integer getJobHistoryServerPort() throws ConnectionException {
		return unSupported();
	}

	@Override
	public boolean isExecutionEngineOverwriteNeeded() {
		return unSupported();
	}

	@Override
	public HiveExecutionEngine getHiveExecutionEngine() {
		return unSupported();
	}

	@Override
	public String getHiveServerAddress() {
		return unSupported();
	}

	@Override
	public int estimatePoolSize() throws ConnectionException, IOException {
		// T is inferred as Integer here; no unboxing happens because the helper throws first.
		return unSupported();
	}

	@Override
	public synchronized void startAutoCleaningThread(Duration cleanup) throws OperatorException, IOException {
		// Called as a statement since the method is void; the lock is taken and then released as
		// the exception leaves.
		unSupported();
	}

	@Override
	public int updateClusterResources() throws ConnectionException {
		return unSupported();
	}

	@Override
	public HiveConfiguration getHiveConfiguration() {
		return unSupported();
	}

	@Override
	public ObsavoFileFormat getFileFormat() {
		return unSupported();
	}


}
