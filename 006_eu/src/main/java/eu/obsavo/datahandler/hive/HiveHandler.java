package eu.obsavo.datahandler.hive;

import static com.solrevex.tools.LogService.getRoot;
import static eu.obsavo.tools.ObsavoStatistics.AVERAGE;
import static eu.obsavo.tools.ObsavoStatistics.COUNT;
import static eu.obsavo.tools.ObsavoStatistics.MAXIMUM;
import static eu.obsavo.tools.ObsavoStatistics.MINIMUM;
import static eu.obsavo.tools.ObsavoStatistics.STDDEV;
import static eu.obsavo.tools.ObsavoStatistics.SUM;
import static eu.obsavo.tools.ObsavoStatistics.UNKNOWN;
import static eu.obsavo.tools.ObsavoStatistics.VARIANCE;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Interner;
import com.google.common.collect.Interners;
import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Attributes;
import com.solrevex.example.SimpleAttributes;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.BinominalMapping;
import com.solrevex.operator.Annotations;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.MetaDataInfo;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.Tools;

import eu.obsavo.KillableOperation;
import eu.obsavo.KillableOperationWrapper;
import eu.obsavo.ObsavoNest;
import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoProxyConfigurationSQLException;
import eu.obsavo.ObsavoTools;
import eu.obsavo.classloader.ClassLoaderSwapper;
import eu.obsavo.connections.ConfigurationMapBuilder;
import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.connections.proxy.ObsavoProxyUtils;
import eu.obsavo.connections.service.test.KillableIntegrationTest;
import eu.obsavo.context.ObsavoHiveContext;
import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hive.analyze.CreateTableStatementInterceptor;
import eu.obsavo.datahandler.hive.analyze.StatementInterceptor;
import eu.obsavo.datahandler.hive.udf.GenericUDAFSumCollect;
import eu.obsavo.datahandler.hive.udf.GenericUDFEscapeChars;
import eu.obsavo.datahandler.hive.udf.GenericUDFNth;
import eu.obsavo.datahandler.hive.udf.GenericUDFSleep;
import eu.obsavo.datahandler.hive.udf.ObsavoUDF;
import eu.obsavo.datahandler.hive.udf.ObsavoUDFRepository;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;
import eu.obsavo.exception.ConnectionException;
import eu.obsavo.exception.HiveTableException;
import eu.obsavo.exception.NoStackTraceOperatorException;
import eu.obsavo.exception.OperationKilledException;
import eu.obsavo.hive.HiveStaticUtils;
import eu.obsavo.io.wizard.HiveOutputParameters;
import eu.obsavo.manipulation.HiveNominalToNumerical;
import eu.obsavo.manipulation.HiveRemapBinominals;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;
import eu.obsavo.security.LoginTools;
import eu.obsavo.security.PrincipalWithCredentials;
import eu.obsavo.security.UgiRegistry;
import eu.obsavo.security.UgiWrapper;
import eu.obsavo.tools.ExceptionTools;
import eu.obsavo.tools.ObsavoStatistics;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.security.PrivilegedExceptionAction;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import sun.security.krb5.KrbException;

/**
 * Handler for running scripts and queries on Hive.
 *
 */
public class HiveHandler implements Closeable {

	// Hive error messages
	public static final String ERROR_MSG_ALREADY_EXISTS = "already exists";
	public static final String ERROR_MSG_NO_VALID_PRIVILEGES = "no valid privileges";
	public static final String ERROR_MSG_DOES_NOT_HAVE_PRIVILEGES = "does not have privileges";
	public static final String ERROR_MSG_FAILED_TO_CREATE_SPARK_CLIENT = "failed to create spark client";
	public static final String ERROR_TABLE_NOT_FOUND = "table not found";

    /** PURGE modifier. */
    public static final String PURGE = "purge";

	/** Tables will be dropped without purging. */
	public static final String LOG_PURGE_NOT_SUPPORTED = "It seems that PURGE keyword is not supported in " +
			"current Hive version. Tables will be dropped without purging.";

    /** Additional hint for Hive-on-Spark issues. */
	public static final String ERROR_MSG_HIVE_ON_SPARK_TIMEOUT = "It seems that the current Hive-on-Spark job could not be launched within the interval specified by \"hive.spark.client.server.connect.timeout\" property. Please modify the property in the cluster configuration settings.";

    public static final Map<String, String> NO_PARAMS = Collections.emptyMap();

    // Connection pool for fast Hive jobs
	private static final FastStatementPool fastStatementPool = new FastStatementPool();
	// Container pool for longer Hive jobs
    private static final ContainerStatementPool containerPool = new ContainerStatementPool();

	public static FastStatementPool getFastStatementPool() {
		return fastStatementPool;
	}

	public static ContainerStatementPool getContainerPool() {
		return containerPool;
	}

    private ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static final int TIMEOUT_DETECTION_TOLERANCE_MS = 10000;
	public static final int FAST_CONNECTION_POOL_TIMEOUT_MULTIPLIER = 5;

	// context
    private final HadoopContext hadoopContext;

    // properties
    private volatile String defaultFileFormat = null;
    private final Object defaultFileFormatLock = new Object();
    private volatile String formattedDefaultFileFormat = null;
    private final Object formattedDefaultFileFormatLock = new Object();

	// Query log retrieval feature
	private boolean tryGettingQueryLogs;

	// Purge support discovery
	private volatile boolean tryPurging = true;

    public static String[] getSolreVexAttributeTypes() {
        return new String[] {"integer", "real", "nominal", "binominal"};
    }

    private final String udfPrefix;
    private final String udfPostfix;
    private final String udfRmVersion;


    private AtomicReference<List<String>> hiveDatabaseList = new AtomicReference<>();
    private AtomicReference<List<String>> hiveObjectList = new AtomicReference<>();
    private volatile Map<String, AtomicReference<List<String>>> hiveObjectListForDb = new ConcurrentHashMap<>();

    private Map<MetaDataCacheKey, HiveTableExtendedMetaData> metaDataCache = new ConcurrentHashMap<>();

	// killable operations
    public static final int KILLABLE_LOOP_SLEEP_TIME = 2500;
    public static final int KILLABLE_LOOP_WAIT_FOR_JOB = 18000;
	public static final int UPDATE_PROGRESS_AFTER = 15000;
	public static final int UPDATE_PROGRESS_TIME = 10000;
	public static final String COULD_NOT_FIND_JOB = "-1";

	private static final List<ObsavoStatistics> NUMERICAL_ONLY = Arrays.asList(AVERAGE, SUM, VARIANCE, STDDEV);

	static {
		PooledStatement.setLogger(LogService.getRoot());
		StatementPool.setLogger(LogService.getRoot());
		JdbcConnectionTools.setLogger(LogService.getRoot());
	}

    private static class MetaDataCacheKey {

        private final String tableName;
        private final boolean skipColumns;

        private static Interner<MetaDataCacheKey> interner = Interners.newStrongInterner();

        private static MetaDataCacheKey get(String tableName, boolean skipColumns) {
            return interner.intern(new MetaDataCacheKey(tableName, skipColumns));
        }

        private MetaDataCacheKey(String tableName, boolean skipColumns) {
            Objects.requireNonNull(tableName);
            this.tableName = tableName;
            this.skipColumns = skipColumns;
        }

    @Override
    public int hashCode() {
        return tableName.hashCode();
    }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o == null) {
                return false;
            }

            if (!(o instanceof MetaDataCacheKey)) {
                return false;
            }

            final MetaDataCacheKey other = (MetaDataCacheKey) o;

            if (!tableName.equals(other.tableName)) {
                return false;
            }

            return skipColumns == other.skipColumns;
        }

        @Override
        public String toString() {
            return tableName + " " + skipColumns;
        }
    }

    /**
     * Get Hive attribute types.
     *
     * @return Hive attribute types.
     */
    public static String[] getHiveAttributeTypes() {
        return new String[] {"BIGINT", "DOUBLE", "STRING"};
    }


    /**
     * Convert SolreVex attribute type to Hive. It maps real and numerical
     * types to double, integer to bigint and all else to string.
     *
     * @param type The SolreVex type
     * @return Hive type
     */
    public static String convertSolreVexAttributeToHiveAttribute(int type) {
        if (type == Ontology.INTEGER) {
            return "BIGINT";
        } else if (type == Ontology.REAL || type == Ontology.NUMERICAL) {
            return "DOUBLE";
        } else {
            return "STRING";
        }
    }

    /**
     * Gets the prefix for udfs.
     *
     * @return prefix for udfs.
     */
    public String getUDFPrefix() {
        return udfPrefix;
    }

    /**
     * Gets the postfix for udfs.
     *
     * @return postfix for udfs.
     */
    public String getUDFPostfix() {
        return udfPostfix;
    }

    /**
     * Convert numerical SolreVex attribute to supported. The real and numerical types are
     * mapped to real, binominal to binominal, integer to integer, all else to nominal.
     *
     * @param type
     * @return the supported type
     */
    public static int convertToSupportedSolreVexAttribute(int type) {
        if (type == Ontology.INTEGER) {
            return type;
        } else if (type == Ontology.REAL || type == Ontology.NUMERICAL) {
            return Ontology.REAL;
        } else if (type == Ontology.BINOMINAL) {
            return Ontology.BINOMINAL;
        } else {
            return Ontology.NOMINAL;
        }
    }

    /**
     * Converts a Hive attribute to SolreVex attribute. Integer types are mapped to integer, floating point
     * types to real, boolean to binominal. Everything else is treated as being nominal.
     *
     * @param typeParam the hive attribute type
     * @return the SolreVex attribute type
     */
    public static int convertHiveAttributeToSolreVexAttribute(String typeParam) {
    	return convertHiveAttributeToSolreVexAttribute(typeParam, null);
    }

    public static int convertHiveAttributeToSolreVexAttribute(String typeParam, String comment) {
        String type = HiveHandler.getMainType(typeParam).toLowerCase();
        if (type.compareTo("bigint") == 0 || type.compareTo("int") == 0 || type.compareTo("smallint") == 0 || type.compareTo("tinyint") == 0) {
            return Ontology.INTEGER;
        } else if (type.compareTo("double") == 0 || type.compareTo("decimal") == 0 || type.compareTo("float") == 0) {
            return Ontology.REAL;
        } else if ((comment != null && type.compareTo("string") == 0
                && HiveUtils.isBinominalInComment(comment)) || type.compareTo("boolean") == 0) {
            return Ontology.BINOMINAL;
        } else {
            return Ontology.NOMINAL;
        }
    }

    /**
     * Instantiate a HiveHandler
     */
    public HiveHandler(HadoopContext hadoopContext) {
	    this.hadoopContext = hadoopContext;
	    if (getConnectionEntry().areUDFsInstalledManually()) {
            udfPostfix = "";
            udfRmVersion = "";
	    } else {
            udfPostfix = UDFHandler.OBSAVO_UDF_POSTFIX;
            udfRmVersion = SolreVex.getShortVersion().replaceAll("\\.| ", "_");
	    }
        udfPrefix = getConnectionEntry().getUdfStorageDB() + ".r3_";

		tryGettingQueryLogs = getConnectionEntry().getHiveJDBC().maySupportQueryLogs();

		registerObsavoProxySearchService();
    }

    public HadoopContext getHadoopContext() {
        return hadoopContext;
    }

    public ObsavoConnectionEntry getConnectionEntry() {
        return hadoopContext.getConnectionEntry();
    }

    /**
     * Login to Kerberos on high level if needed.
     *
     * @throws ConnectionException
     */
    private void secureLoginHighLevel() throws ConnectionException {
		PrincipalWithCredentials principal = PrincipalWithCredentials.get(
				getConnectionEntry().getClientPrincipal(),
				getConnectionEntry().getKeytabFile(),
				null,
				getConnectionEntry().getRealm(),
				getConnectionEntry().getKdc(),
				getConnectionEntry().getKrbConfFile());
		if (!loggedIn) {
			synchronized (UgiWrapper.getLock()) {
				if (!loggedIn) {
					ConfigurationMapBuilder.ConfigurationMap hlconf = getConnectionEntry().getConfiguration();
					if (getConnectionEntry().isKerberosSecurityEnabledForHive()) {
						String authToLocal = hlconf.get("hadoop.security.auth_to_local");
						if (authToLocal == null || authToLocal.trim().equalsIgnoreCase("DEFAULT")) {
							hlconf.set("hadoop.security.auth_to_local",
									getConnectionEntry().modifyFetchedValueInSpecialCases(null, "hadoop.security.auth_to_local", "DEFAULT"));
						}
					}
					try {
						ExceptionTools.checkOnly(KrbException.class, () -> LoginTools.updateKerberosConfig(getClass().getClassLoader(),
								hlconf,
								getConnectionEntry().getRealm(),
								getConnectionEntry().getKdc(),
								getConnectionEntry().getKrbConfFile()));
					} catch (KrbException e) {
						throw new ConnectionException(hadoopContext, ConnectionException.ErrorType.KERBEROS_ERROR, e);
					}
					if (getConnectionEntry().isKerberosSecurityEnabledForHive()) {
						UgiWrapper ugi = UgiRegistry.get(principal);
						if (ugi == null) {
							HiveConfiguration conf = hadoopContext.getHiveConfiguration();
							ugi = UgiWrapper.doSecureLogin(conf.getClientPrincipal(), conf.getKeytabFile(), null);
							UgiRegistry.put(principal, ugi);
						}
						secureUserGroupInformation = ugi;
					}
					loggedIn = true;
				}
			}
			if (getConnectionEntry().isKerberosSecurityEnabledForHive()) {
				UgiRegistry.startRenewalThread(getRoot());
			}
		}

		// Renew tickets if needed
		if (getConnectionEntry().isKerberosSecurityEnabledForHive()) {
			try {
				UgiRegistry.renewTokenIfNecessary(principal, getRoot());
			} catch (IOException e) {
				throw new RuntimeException("Error occured during secure relogin: " + e.getMessage(), e);
			}
		}
	}

    private volatile boolean loggedIn = false;
    private volatile UgiWrapper secureUserGroupInformation = null;

    public void checkPublicFunctionNames(Set<UDFSet.UDFPair> set) throws OperatorException {
        List<String> obsavoUdfNames = new ArrayList<>();
        for (Class<? extends ObsavoUDF> udf : ObsavoUDFRepository.getRegisteredUDFs()) {
            obsavoUdfNames.add(getUDFName(udf));
        }
        for (UDFSet.UDFPair udfPair : set) {
            if (obsavoUdfNames.contains(udfPair.functionName)) {
                throw new RuntimeException("Obsavo has a UDF called " + udfPair.functionName + ", please choose a different name for your UDF.");
            }
        }
    }

    public String getDefaultFileFormat(MapReduceHDFSHandler mrhdfsHandler) throws OperatorException {
        if (defaultFileFormat == null) {
            synchronized (defaultFileFormatLock) {
                if (defaultFileFormat == null) {
                    String randomName = ObsavoTools.getTempTableName(mrhdfsHandler);
	                runFastScript(null, false, "CREATE TABLE ? (x STRING)", randomName);
                    HiveTableExtendedMetaData md;
                    try {
                        md = getTableExtendedMetaData(randomName, true);
                    } catch (HiveTableException e) {
                        dropLater(Collections.singletonList(randomName));
                        throw new ConnectionException(hadoopContext, ConnectionException.ErrorType.UNKNOWN, e);
                    }
                    defaultFileFormat = md.getFileFormat();
                    dropLater(Collections.singletonList(randomName));
                }
            }
        }

        return defaultFileFormat;
    }

    public String getFormattedDefaultFileFormat(MapReduceHDFSHandler mrhdfsHandler) throws OperatorException {
        if (formattedDefaultFileFormat == null) {
            synchronized (formattedDefaultFileFormatLock) {
                if (formattedDefaultFileFormat == null) {
                    String randomName = ObsavoTools.getTempTableName(mrhdfsHandler);
	                runFastScript(null, false, "CREATE TABLE ? (x STRING)", randomName);
                    HiveTableExtendedMetaData md;
                    try {
                        md = getTableExtendedMetaData(randomName, true);
                    } catch (HiveTableException e) {
                        dropLater(Collections.singletonList(randomName));
                        throw new ConnectionException(hadoopContext, ConnectionException.ErrorType.UNKNOWN, e);
                    }
                    formattedDefaultFileFormat = md.getFormattedFileFormat();
                    dropLater(Collections.singletonList(randomName));
                }
            }
        }

        return formattedDefaultFileFormat;
    }

    /**
     * Substitutes a failed ALTER TABLE ... RENAME by copying the old table into the new one.
     *
     * @param op
     * @param oldTableName
     * @param newTableName
     * @param originalException
     * @return false if the original query turned out to be successful, true if the copy was done
     * @throws OperatorException
     */
    public boolean runAlterTableSubstitutingScript(KillableOperation op, String oldTableName, String newTableName, SQLException originalException) throws OperatorException {
        // If the exception says "table not found", the old table no longer exists and the new one does,
        // the rename has actually succeeded: log a warning and continue.
        if (originalException.getMessage() != null &&
                originalException.getMessage().toLowerCase().contains(ERROR_TABLE_NOT_FOUND)) {

            String[] oldTableTokens = oldTableName.split("\\.", 2);
            String[] newTableTokens = newTableName.split("\\.", 2);

            if ((oldTableTokens.length == 2 && !hiveObjectExists(oldTableTokens[1], true, oldTableTokens[0]) ||
                    oldTableTokens.length == 1 && !hiveObjectExists(oldTableTokens[0], true)) &&
                    (newTableTokens.length == 2 && hiveObjectExists(newTableTokens[1], true, newTableTokens[0])
                            || newTableTokens.length == 1 && hiveObjectExists(newTableTokens[0], true))) {

                getRoot().warning("Hive returned an exception while compiling the query. " +
                        "However, the query itself seems to have been executed successfully. " +
                        "Proceeding with the execution...");
                return false;
            }
        }

        getRoot().fine("Trying to substitute failed ALTER TABLE query...");
        try {
            HiveTableExtendedMetaData htemd = getTableExtendedMetaData(oldTableName, false);

            if (htemd.isPartitioned().equals(MetaDataInfo.YES)) {
                if (op instanceof Operator) {
                    throw new UserError((Operator) op, 1025, new Object[]{oldTableName});
                } else {
                    throw new OperatorException("Cannot copy partitioned table: " + oldTableName);
                }
            }
        } catch (HiveTableException e) {
            throw ObsavoTools.formattedOperatorException(e);
        }

        runFastScript(null, false, "CREATE TABLE ? LIKE ?", newTableName, oldTableName);
        runScriptKillable(null, null, op, "INSERT INTO TABLE ? SELECT * FROM ?", newTableName, oldTableName);

        return true;
    }


    public void runFastScript(UDFSet udfDependencies, boolean forceTimeout, String script, Object... params) throws OperatorException {
	    runFastScriptsNoParams(udfDependencies, forceTimeout, Collections.singletonList(replaceTemplateString(addParameters(script, params))), createTableModifier);
	}

    public void runFastScriptAsIs(UDFSet udfDependencies, boolean forceTimeout, String script, Object... params) throws OperatorException {
        runFastScriptsNoParams(udfDependencies, forceTimeout, Collections.singletonList(replaceTemplateString(addParameters(script, params))), StatementInterceptor::originalStatement);
    }

    public void runFastScripts(UDFSet udfDependencies, boolean forceTimeout, List<String> scripts, Object... params) throws OperatorException {
        List<String> scriptsToRun = new ArrayList<>(scripts);
        if (scriptsToRun.size() > 0) {
            int lastIndex = scriptsToRun.size() - 1;
            scriptsToRun.set(lastIndex, addParameters(scriptsToRun.get(lastIndex), params));
        }
        for (int index = 0; index < scriptsToRun.size(); index++) {
            scriptsToRun.set(index, replaceTemplateString(scriptsToRun.get(index)));
        }
        runFastScriptsNoParams(udfDependencies, forceTimeout, scriptsToRun, createTableModifier);
    }

    private void runFastScriptsNoParams(UDFSet udfDependencies, boolean forceTimeout, List<String> scripts, StatementInterceptor statementInterceptor) throws OperatorException {
        List<String> scriptsToRun = new ArrayList<>(scripts);

        ensurePermanentUdfs(udfDependencies);

        for (String scriptToRun : scriptsToRun) {
            boolean hasTimeout = true;
            if (!forceTimeout) {
                String scriptToCompareWith = scriptToRun.toUpperCase().trim();
                if (scriptToCompareWith.startsWith("CREATE VIEW ")) {
                    hasTimeout = false;
                }
            }

            runFastScript(statementInterceptor.modifyStatement(scriptToRun), hasTimeout);
        }
    }

    private void ensurePermanentUdfs(UDFSet udfDependencies) throws OperatorException {
        if (udfDependencies == null) {
            return;
        }
        UDFSet customUDFs = new UDFSet(udfDependencies);
        customUDFs.removeAll(ObsavoUDFRepository.getRegisteredUDFSet());
        hadoopContext.getUDFHandler().createPermanentUDFs(customUDFs);
    }

    /**
     * Run fast Hive script.
     *
     * @param script          the script to run
     * @param hasTimeout      if true, the query timeout from connection settings is used (not for longer queries)
     * @throws OperatorException
     */
    protected void runFastScript(String script,
                                 boolean hasTimeout) throws OperatorException {
        Objects.requireNonNull(script);
		secureLoginHighLevel();
        Duration timeout = hasTimeout ? getConnectionEntry().getHiveCommandTimeout() : Duration.ZERO;

        if (script.length() > 4_000) {
        	// multiply connection timeout for really long queries
        	timeout = timeout.multipliedBy(FAST_CONNECTION_POOL_TIMEOUT_MULTIPLIER);
        }

        final Duration finalTimeout = timeout;
		if (getConnectionEntry().isKerberosSecurityEnabledForHive() && secureUserGroupInformation != null) {
			try {
				secureUserGroupInformation.doAs((PrivilegedExceptionAction<Void>) () -> {
					runFastScriptPrivilegedAction(script, finalTimeout);
					return null;
				});
			} catch (UndeclaredThrowableException e) {
                throw ObsavoTools.unwrapUndeclaredThrowable(e);
			} catch (IOException e) {
				throw ObsavoTools.formattedOperatorException("I/O Exception occured. ", e);
			} catch (InterruptedException e) {
				throw new OperationKilledException();
			}
		} else {
			runFastScriptPrivilegedAction(script, finalTimeout);
		}
    }

    private void runFastScriptPrivilegedAction(String script, Duration timeout) throws OperatorException {
		// CLASSLOADER HACK
		try (ClassLoaderSwapper sw = ClassLoaderSwapper.withContextClassLoader(hadoopContext.getConnectionEntry().getCustomHiveClassLoaderOrNull());
				FastStatementPool.FastStatement fastStatement = (FastStatementPool.FastStatement) fastStatementPool.getStatement(hadoopContext.getHiveConfiguration())
		) {
            getRoot().fine("Hive query: " + script);
            try {
				executeStatement(fastStatement, script, timeout);
            } catch (SQLException e) {
                getRoot().fine("Hive query failed: " + script);
                getRoot().fine("Error: " + e.toString());
                // if a drop statement fails with no such database/table,
                // simply throw and ignore it in the rest of the logic.
                if (script.trim().toUpperCase().startsWith("DROP ") && e.getErrorCode() == 9) {
                    throw ObsavoTools.formattedOperatorException(e);
                }

		        // analyze error message
                if (e.getMessage() != null) {
                    if (script.trim().toLowerCase().endsWith(" " + PURGE)
                            && e.getMessage().toLowerCase().contains(PURGE)) {
                        tryPurging = false;
                        getRoot().fine(LOG_PURGE_NOT_SUPPORTED);
                        throw ObsavoTools.formattedOperatorException(e);
                    }

                    if (e.getMessage().toLowerCase().contains(ERROR_MSG_ALREADY_EXISTS)) {
                        throw ObsavoTools.formattedOperatorException(e);
                    }

                    if (e.getMessage().toLowerCase().contains(ERROR_MSG_DOES_NOT_HAVE_PRIVILEGES)
                            || e.getMessage().toLowerCase().contains(ERROR_MSG_NO_VALID_PRIVILEGES)) {
                        throw ObsavoTools.formattedOperatorException(e);
                    }
                }

                // retry query
                fastStatement.close(true);
                try (FastStatementPool.FastStatement fastStatementRetry = (FastStatementPool.FastStatement) fastStatementPool.getNewStatement(hadoopContext.getHiveConfiguration())) {
                    try {
						executeStatement(fastStatementRetry, script, timeout);
                    } catch (SQLException e1) {
                        fastStatementRetry.close(true);
                        getRoot().fine("Hive query failed again, error: " + e1.toString());
                        if (e1.getMessage() != null) {
                            if (script.trim().toLowerCase().endsWith(" " + PURGE)
                                    && e1.getMessage().toLowerCase().contains(PURGE)) {
                                tryPurging = false;
                                getRoot().fine(LOG_PURGE_NOT_SUPPORTED);
                            }
                        }
                        throw ObsavoTools.formattedOperatorException(e1);
                    } catch (TimeoutException te) {
                        throw new UserError(null, 1019);
                    }
                } catch (StatementPool.ConnectionPoolTimeoutException poolTimeout) {
                    throw new ConnectionException(hadoopContext, ConnectionException.ErrorType.NO_AVAILABLE_CONNECTION_TIMEOUT);
                }
			} catch (TimeoutException e) {
				throw new UserError(null, 1019);
			}
        } catch (StatementPool.ConnectionPoolTimeoutException poolTimeout) {
            throw new ConnectionException(hadoopContext, ConnectionException.ErrorType.NO_AVAILABLE_CONNECTION_TIMEOUT);
        } catch (SQLException e) {
            throw ObsavoTools.formattedOperatorException(e);
		}
	}

	public void executeStatement(PooledStatement fastStatement, String script, Duration timeout) throws SQLException, TimeoutException {
		if (timeout.isZero() || timeout.isNegative()) {
			fastStatement.execute(script);
		} else {
			Future<Object> statementExecutor = EXECUTOR.submit(
					() -> {
						fastStatement.execute(script);
						return new Object();
					}
			);

			try {
				statementExecutor.get(timeout.getSeconds(), TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				getRoot().warning("Query execution interrupted: " + e.toString() + " (" + script + ")");
				throw new OperationKilledException();
			} catch (ExecutionException e) {
				Throwable cause = e.getCause();

				if (cause instanceof SQLException) {
					SQLException sqle = (SQLException) e.getCause();
					throw sqle;
				} else {
					throw new RuntimeException(cause); // should never happen...
				}
			}
		}
	}

    /**
     * Run a query on fast Hive job pool (HiveServer2).
     *
     * @param query
     * @param params
     * @return
     * @throws OperatorException
     */
    protected ResolvedResultSet runFastQueryTimeout(String query, Object... params) throws OperatorException {
    	return runFastQuery(query, hadoopContext.getHiveConfiguration().getHiveCommandTimeout(), params);
    }


    /**
     * Execute SQL query.
     *
     * @param script
     * @param timeout
     * @param params
     * @return
     * @throws OperatorException
     */
    private ResolvedResultSet runFastQuery(String script, Duration timeout, Object... params) throws OperatorException {
		secureLoginHighLevel();
		if (getConnectionEntry().isKerberosSecurityEnabledForHive() && secureUserGroupInformation != null) {
			try {
				return (ResolvedResultSet) secureUserGroupInformation.doAs((PrivilegedExceptionAction<ResolvedResultSet>) () -> runFastQueryPrivilegedAction(script, timeout, params));
			} catch (UndeclaredThrowableException e) {
                throw ObsavoTools.unwrapUndeclaredThrowable(e);
			} catch (IOException e) {
				throw ObsavoTools.formattedOperatorException("I/O Exception occured.", e);
			} catch (InterruptedException e) {
			    Thread.currentThread().interrupt();
				throw new OperationKilledException();
			}
		} else {
			return runFastQueryPrivilegedAction(script, timeout, params);
		}
	}

	/**
     * Execute SQL query privileged action.
     *
     * @param script
     * @param timeout
     * @param params
     * @return
     * @throws OperatorException
     */
    private ResolvedResultSet runFastQueryPrivilegedAction(String script, Duration timeout, Object... params) throws OperatorException {
        try {
			// CLASSLOADER HACK
			try (ClassLoaderSwapper sw = ClassLoaderSwapper.withContextClassLoader(hadoopContext.getConnectionEntry().getCustomHiveClassLoaderOrNull());
					FastStatementPool.FastStatement fastStatement = (FastStatementPool.FastStatement) fastStatementPool.getStatement(hadoopContext.getHiveConfiguration())
			) {

				String execScript = replaceTemplateString(addParameters(script, params));
				getRoot().fine("Hive query: " + execScript);
				try {
					return executeQuery(fastStatement, execScript, timeout);
				} catch (SQLException e) {
					getRoot().fine("Hive query failed: " + e.toString());

					fastStatement.close(true);

					// retry query
					try (FastStatementPool.FastStatement fastStatementRetry = (FastStatementPool.FastStatement) fastStatementPool.getNewStatement(hadoopContext.getHiveConfiguration())) {
						try {
							return executeQuery(fastStatementRetry, execScript, timeout);
						} catch (SQLException e1) {
							getRoot().warning("Hive query failed again: " + e1.toString());

							fastStatementRetry.close(true);

							throw ObsavoTools.formattedOperatorException(e1);
						} catch (TimeoutException te) {
							getRoot().warning("Hive query re-execute timed out: " + execScript);
							throw new UserError(null, 1019);
						}
					} catch (StatementPool.ConnectionPoolTimeoutException poolTimeout) {
						throw new ConnectionException(hadoopContext, ConnectionException.ErrorType.NO_AVAILABLE_CONNECTION_TIMEOUT);
					}
                } catch (TimeoutException te) {
                    getRoot().warning("Hive query timed out: " + execScript);
                    throw new UserError(null, 1019);
                }
			}
        } catch (StatementPool.ConnectionPoolTimeoutException poolTimeout) {
            throw new ConnectionException(hadoopContext, ConnectionException.ErrorType.NO_AVAILABLE_CONNECTION_TIMEOUT);
        } catch (SQLException e) {
            throw ObsavoTools.formattedOperatorException(e);
        }
    }

	private ResolvedResultSet executeQuery(FastStatementPool.FastStatement fastStatement, String query, Duration timeout) throws SQLException, TimeoutException {
		if (timeout.isZero() || timeout.isNegative()) {
			try (ResultSet queryResult = fastStatement.executeQuery(query)) {
				return new ResolvedResultSet(queryResult);
			}
		} else {
			Future<ResultSet> statementExecutor = EXECUTOR.submit(() -> fastStatement.executeQuery(query));

			try {
				try (ResultSet queryResult = statementExecutor.get(timeout.getSeconds(), TimeUnit.SECONDS)) {
					return new ResolvedResultSet(queryResult);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
                getRoot().warning("Query execution interrupted: " + e.toString() + " (" + query + ")");
                throw new OperationKilledException();
			} catch (ExecutionException e) {
				Throwable cause = e.getCause();

				if (cause instanceof SQLException) {
					SQLException sqle = (SQLException) e.getCause();
					throw sqle;
				} else {
					throw new RuntimeException(cause); // should never happen...
				}
			}
		}
	}


	/**
	 * Run killable script
	 *
	 * @param udfDependencies
	 * @param additionalHiveParams
	 * @param killableParentOperation
	 * @param script
	 * @param params
	 * @throws OperatorException
	 */
    public void runScriptKillable(UDFSet udfDependencies, Map<String, String> additionalHiveParams, KillableOperation killableParentOperation, String script, Object... params) throws OperatorException {
    	runScriptsKillable(null, udfDependencies, additionalHiveParams, killableParentOperation, Collections.singletonList(script), params);
    }

	/**
	 * Run killable query
	 *
	 * @param udfDependencies
	 * @param additionalHiveParams
	 * @param killableParentOperation
	 * @param script
	 * @param params
	 * @throws OperatorException
	 */
	public ResultSet runQueryKillable(UDFSet udfDependencies, Map<String, String> additionalHiveParams, KillableOperation killableParentOperation, String script, Object... params) throws OperatorException {
		return runScriptsOrQueriesKillable(null, udfDependencies, additionalHiveParams, killableParentOperation, false, 0, Collections.singletonList(script), true, createTableModifier, params);
	}

	/**
	 * Run killable query.
	 *
	 * @param udfDependencies
	 * @param additionalHiveParams
	 * @param killableParentOperation
	 * @param killImmediately
	 * @param killTimeoutMillis
	 * @param script
	 * @param params
	 * @throws OperatorException
	 */
	private ResultSet runQueryKillable(UDFSet udfDependencies, Map<String, String> additionalHiveParams, KillableOperation killableParentOperation, boolean killImmediately, int killTimeoutMillis, String script, Object... params) throws OperatorException {
		return runScriptsOrQueriesKillable(null, udfDependencies, additionalHiveParams, killableParentOperation, killImmediately, killTimeoutMillis, Collections.singletonList(script), true, StatementInterceptor::originalStatement, params);
	}

	/**
	 * Run killable scripts
	 *
	 * @param progressListener
	 * @param udfDependencies
	 * @param additionalHiveParams
	 * @param killableParentOperation
	 * @param scripts
	 * @param params Parameters are applied to the last query only.
	 * @throws OperatorException
	 */
	public void runScriptsKillable(HiveProgressListener progressListener, UDFSet udfDependencies, Map<String, String> additionalHiveParams, KillableOperation killableParentOperation, List<String> scripts, Object... params) throws OperatorException {
		runScriptsOrQueriesKillable(progressListener, udfDependencies, additionalHiveParams, killableParentOperation, false, 0, scripts, false, createTableModifier, params);
	}

	/**
	 * Run killable queries.
	 *
	 * @param progressListener
	 * @param udfDependencies
	 * @param additionalHiveParams
	 * @param killableParentOperation
	 * @param scripts
	 * @param params Parameters are applied to the last query only.
	 * @return ResultSet of the last query.
	 * @throws OperatorException
	 */
	public ResultSet runQueriesKillable(HiveProgressListener progressListener, UDFSet udfDependencies, Map<String, String> additionalHiveParams, KillableOperation killableParentOperation, List<String> scripts, Object... params) throws OperatorException {
		return runScriptsOrQueriesKillable(progressListener, udfDependencies, additionalHiveParams, killableParentOperation, false, 0, scripts, true, StatementInterceptor::originalStatement, params);
	}

	/**
	 * @param progressListener        a listener that fires events on statement progress, may be null
	 * @param udfDependencies
	 * @param additionalHiveParams    Key-value pairs to set as Hive parameters before running the script
	 * @param killableParentOperation Calling SolreVex operator. If null, the user will not be able to kill the job.
	 * @param killImmediately   Set to true, if you need to test cancelling backend executions.
	 * @param killTimeoutMillis       Number of milliseconds to wait for jobs to spring into life before terminating in case of a cancellation or error.
	 *                                Set to zero for default value.
	 * @param scripts
	 * @param isQuery
     * @param statementInterceptor    Interceptor that modifies scripts on running.
	 * @param params                  Parameters are applied to the last script only.
	 * @return
	 * @throws OperatorException
	 */
    private ResultSet runScriptsOrQueriesKillable(HiveProgressListener progressListener, UDFSet udfDependencies, final Map<String, String> additionalHiveParams, KillableOperation killableParentOperation, boolean killImmediately, int killTimeoutMillis, List<String> scripts, boolean isQuery, StatementInterceptor statementInterceptor, Object... params) throws OperatorException {
		secureLoginHighLevel();
        if (getConnectionEntry().isKerberosSecurityEnabledForHive() && secureUserGroupInformation != null) {
            try {
                return (ResultSet) secureUserGroupInformation.doAs((PrivilegedExceptionAction<ResultSet>) () -> {
                            ResultSet rs = runScriptsOrQueriesKillableAction(progressListener, udfDependencies, additionalHiveParams, killableParentOperation, killImmediately, killTimeoutMillis, scripts, isQuery, statementInterceptor, params);
							return rs == null ? null : (ResultSet) new SecureResultSet(secureUserGroupInformation, hadoopContext.getConnectionEntry().getCustomHiveClassLoaderOrNull(), rs);
                        }
                );
            } catch (UndeclaredThrowableException e) {
                throw ObsavoTools.unwrapUndeclaredThrowable(e);
            } catch (IOException e) {
                throw ObsavoTools.formattedOperatorException("I/O Exception occured.", e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new OperationKilledException();
            }
        } else {
            ResultSet rs = runScriptsOrQueriesKillableAction(progressListener, udfDependencies, additionalHiveParams, killableParentOperation, killImmediately, killTimeoutMillis, scripts, isQuery, statementInterceptor, params);
			// don't wrap the result set if no custom class loader is used
			if (hadoopContext.getConnectionEntry().getCustomHiveClassLoaderOrNull() == null) {
				return rs;
			} else {
				return rs == null ? null : (ResultSet) new SecureResultSet(null, hadoopContext.getConnectionEntry().getCustomHiveClassLoaderOrNull(), rs);
			}
        }
    }

    private ResultSet runScriptsOrQueriesKillableAction(HiveProgressListener progressListener, UDFSet udfDependencies, final Map<String, String> additionalHiveParams, KillableOperation killableParentOperation, boolean killImmediately, int killTimeoutMillis, List<String> scripts, boolean isQuery, StatementInterceptor statementInterceptor, Object... params) throws OperatorException {

        if (scripts == null || scripts.size() == 0) {
            throw new IllegalArgumentException("Scripts list cannot be empty");
        }

        List<String> scriptsToRun = new ArrayList<>(scripts);

        String currentScript = null;

        String logPrefixStatement = (killableParentOperation != null? "(" + killableParentOperation.getName() + ") " : "") + "Hive statement: ";
		String logPrefixQuery = (killableParentOperation != null? "(" + killableParentOperation.getName() + ") " : "") + "Hive query: ";
		String logPrefixFailed = (killableParentOperation != null? "(" + killableParentOperation.getName() + ") " : "") + "Hive query failed: ";

        ContainerStatementPool.ContainerStatement stmt = null;

        List<String> queryLogs = null;
        Level queryLogLevel = Level.FINER;
        long execStartTime = 0L;
        boolean finalStatementStarted = false;

		try {
			// CLASSLOADER HACK
			try (ClassLoaderSwapper sw = ClassLoaderSwapper.withContextClassLoader(hadoopContext.getConnectionEntry().getCustomHiveClassLoaderOrNull())
			) {

				if (killableParentOperation != null) {
					killableParentOperation.checkForOperationStop();
				}

				for (int index = 0; index < scriptsToRun.size(); index++) {
					scriptsToRun.set(index, replaceTemplateString(scriptsToRun.get(index)));
				}

				/*
				 * The last query should be modified with label values and table name, etc.
				 */
				int queryIndex = scriptsToRun.size() - 1;
				final String query = scriptsToRun.get(queryIndex);
				String queryWithParameters = replaceTemplateString(addParameters(query, params));
                final String execScript =  statementInterceptor.modifyStatement(queryWithParameters);

                try {
                    stmt = getStatement();
                } catch (StatementPool.HiveClusterReportException e) {
                    throw new ConnectionException(getHadoopContext(), ConnectionException.ErrorType.CLUSTER_REPORT, e);
                }

                // disable pooling - don't want to return the statement to the pool when operating on integration tests
                if (stmt.isInPool() && killableParentOperation instanceof KillableIntegrationTest) {
                    stmt.close(true);
                    stmt = new ContainerStatementPool.ContainerStatement(null, hadoopContext.getHiveConfiguration());
                }

                String randomID = killableParentOperation == null ? null : killableParentOperation.getName() + System.currentTimeMillis();

                if (killableParentOperation != null) {
                    startMonitoringThread(killableParentOperation, randomID, stmt, killTimeoutMillis == 0 ? KILLABLE_LOOP_WAIT_FOR_JOB : killTimeoutMillis, killImmediately);
				}

				// add hive params
				stmt.setHiveParams(logPrefixStatement, additionalHiveParams);

                if (killableParentOperation != null && !getConnectionEntry().getHiveVersion().isImpala()) {
                    // Set a random identifier for the job, to help us to find the actual hadoop job for cancelling
                    String setStatement = "SET obsavo.operation.id=" + randomID;
                    getRoot().finer(logPrefixStatement + setStatement);
                    stmt.execute(setStatement);

                    // pass the process name in test debug mode
					if (ObsavoTools.isTestDebugModeEnabled()) {
						Operator callerOp = null;
                        if (killableParentOperation instanceof Operator) {
                            callerOp = (Operator) killableParentOperation;
						} else if (killableParentOperation instanceof KillableOperationWrapper) {
                            callerOp = ((KillableOperationWrapper) killableParentOperation).getOperator();
						}
                        if (callerOp != null)  {
                            String processName = ObsavoTools.getProcessName(callerOp);
							if (processName != null) {
								String propertyKey = hadoopContext.getHiveExecutionEngine() == HiveExecutionEngine.SPARK ?
										"spark.obsavo.testing.process.name" :
										"obsavo.testing.process.name";
                                String setProcessNameStatement = "SET " + propertyKey + "=" + processName;
                                getRoot().finer(logPrefixStatement + setProcessNameStatement);
                                stmt.execute(setProcessNameStatement);
                            }
                        }
                    }

                    HiveExecutionEngine hiveEngine = hadoopContext.getHiveExecutionEngine();

                    if (hiveEngine != null) {
                    	String name;
                    	if (hadoopContext.usePool()) {
							name = "Obsavo " + hadoopContext.getMapReduceHDFSHandler().getUsername() + " (" + stmt.getId() + ")";
							if (hiveEngine == HiveExecutionEngine.TEZ) {
								name += " " + killableParentOperation.getName();
							}
						} else {
                    		name = killableParentOperation.getName();
						}

                        switch (hiveEngine) {
                            case SPARK:
                                setStatement = "SET spark.app.name=" + name;
                                break;
                            default:
                                setStatement = "SET mapred.job.name=" + name;
                        }

                        getRoot().finer(logPrefixStatement + setStatement);
                        stmt.execute(setStatement);
                    }
				}


				ensurePermanentUdfs(udfDependencies);

                // record this time to differentiate between Hive timeout problems and SolreVex timeouts
				execStartTime = System.currentTimeMillis();

				if (progressListener != null) {
					progressListener.setStatements(scriptsToRun);
				}
				if (scriptsToRun.size() > 1) {
					for (int i = 0; i < queryIndex; i++) {
						if (killableParentOperation != null) {
							try {
							    killableParentOperation.checkForOperationStop();
                            } catch (OperationKilledException e) {
                                stmt.close();
                                throw e;
                            }
						}

						currentScript = scriptsToRun.get(i);
						getRoot().fine(logPrefixStatement + currentScript);

						if (progressListener != null) {
						    progressListener.fireCurrentStatementChanged(i);
                        }

						stmt.execute(currentScript);
					}
				}

				finalStatementStarted = true;
				currentScript = execScript;
				getRoot().fine(logPrefixQuery + currentScript);

				if (progressListener != null) {
                    progressListener.fireCurrentStatementChanged(queryIndex);
                }

				if (isQuery) {
					// query
					try {
						if (killImmediately && killableParentOperation instanceof KillableIntegrationTest) {
							KillableIntegrationTest killable = (KillableIntegrationTest)killableParentOperation;
							killable.forceKill();
						}

						ResultSet res = null;
						try {
							res = stmt.executeQuery(currentScript);
						} catch (SQLException e) {
						    queryLogLevel = Level.FINE;
                            throw e;
                        } finally {
                            queryLogs = retrieveAndLogQueryLogs(stmt.getStatement(), queryLogLevel, killableParentOperation);
                            if (stmt.getState() == PooledStatement.State.ERROR) {
                                stmt.close(true);
                            }
                        }
						return res;
					} catch (SQLException ignored) {
						stmt.close();
						if (ignored.getMessage() != null && ignored.getMessage().contains("The query did not generate a result set")) {
                            // TBD Find out a better way to detect this situation:
                            getRoot().fine(ignored.getMessage());
							return null;
						}
						throw ignored;
					}
				} else {
					// statement
                    try {
                        stmt.execute(currentScript);
                    } catch (SQLException e) {
                        queryLogLevel = Level.FINE;
                        throw e;
                    } finally {
                        queryLogs = retrieveAndLogQueryLogs(stmt.getStatement(), queryLogLevel, killableParentOperation);
                        stmt.close();
					}
					return null;
				}
			}
        } catch (ObsavoProxyConfigurationSQLException e) {
            throw new ConnectionException(hadoopContext, ConnectionException.ErrorType.OBSAVO_PROXY, e);
        } catch (SQLException e) {
			getRoot().fine(logPrefixFailed + e.toString());
			if (stmt != null && !finalStatementStarted) {
				stmt.close(true);
			}

            if (killableParentOperation != null && killableParentOperation.isCancelled()) {
                if (killableParentOperation instanceof KillableIntegrationTest) {
                    stmt.close(true);
                }
				throw new OperationKilledException(killableParentOperation.getName());
			}

            boolean isTimeoutPossible = execStartTime > 0L && (System.currentTimeMillis() - execStartTime > TIMEOUT_DETECTION_TOLERANCE_MS)
				&& !getConnectionEntry().getHiveVersion().isImpala()
				&& HiveExecutionEngine.SPARK.equals(hadoopContext.getHiveExecutionEngine());

			if (isTimeoutPossible && e.getMessage().toLowerCase().contains(ERROR_MSG_FAILED_TO_CREATE_SPARK_CLIENT)) {
				throw new NoStackTraceOperatorException(ERROR_MSG_HIVE_ON_SPARK_TIMEOUT, e);
			}

			// for task failures, report the error line from the query logs
            if (queryLogs != null && !queryLogs.isEmpty()) {
				if (e.toString().toLowerCase().contains("task") && e.toString().toLowerCase().contains("code")) {
					for (String queryLog : queryLogs) {
						if (queryLog.trim().contains("ERROR") && queryLog.length() - queryLog.indexOf("ERROR") > 10) {
							if (isTimeoutPossible && queryLog.toLowerCase().contains(ERROR_MSG_FAILED_TO_CREATE_SPARK_CLIENT)) {
								throw new NoStackTraceOperatorException(ERROR_MSG_HIVE_ON_SPARK_TIMEOUT, e);
							}
                            throw ObsavoTools.formattedOperatorException(queryLog.substring(queryLog.indexOf("ERROR")).trim(), e);
						}
					}
				}
            }

			throw ObsavoTools.formattedOperatorException(e);
		}
	}

	private List<String> retrieveAndLogQueryLogs(Statement stmt, Level level, KillableOperation killableParentOperation) {
		List<String> queryLogs = null;
		if (!getConnectionEntry().getHiveVersion().isImpala() &&
                tryGettingQueryLogs &&
                ObsavoHiveContext.getHiveQueryLogMethod() != null &&
                supportsQueryLogs()
                ) {
            try {
                queryLogs = (List<String>) ObsavoHiveContext.getHiveQueryLogMethod().invoke(stmt, true, 1000);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                String errorMessage;
                if (e instanceof InvocationTargetException && e.getCause() != null) {
                    errorMessage = e.getCause().getMessage();
                    if (errorMessage == null || errorMessage.isEmpty()) {
                        errorMessage = e.getCause().toString();
                    }
                } else {
                    errorMessage = e.toString();
                    tryGettingQueryLogs = false;
                }
                getRoot().log(level, "Could not retrieve query logs: " + errorMessage);
            }
            if (queryLogs != null && !queryLogs.isEmpty()) {
				// determine application ID for test runs
				KillableIntegrationTest test = null;
				String logLineToParse = null;
				boolean jobIdUsed = false;
                if (killableParentOperation instanceof KillableIntegrationTest) {
                    test = (KillableIntegrationTest)killableParentOperation;
					HiveExecutionEngine engine = hadoopContext.getHiveExecutionEngine();
					if (engine != null) {
                        switch (engine) {
                            case SPARK:
                                logLineToParse = "Running with YARN Application =";
                                break;
                            case TEZ:
                                logLineToParse = "Executing on YARN cluster with App id";
                                break;
							case MR:
								jobIdUsed = true;
								logLineToParse = "Starting Job =";
								break;
                        }
                    }
                }

                getRoot().log(level, "----------------- Query logs -----------------");
                for (String queryLog : queryLogs) {
					// application id extraction for test (logLineToParse is null if not used)
                	if (test != null && logLineToParse != null && queryLog.contains(logLineToParse)) {
						String part = queryLog.substring(queryLog.indexOf(logLineToParse) + logLineToParse.length());
						Pattern appIdPattern = jobIdUsed ? PATTERN_JOB_ID : PATTERN_APPLICATION_ID;
						Matcher matcher = appIdPattern.matcher(part);
						if (matcher.find()) {
							String id = matcher.group(0);
							test.getContext().addApplicationId(jobIdUsed ? ObsavoTools.getAppIdByJobId(id) : id, test.getTestType());
						}
					}
					getRoot().log(level, queryLog);
                }
                getRoot().log(level, "----------------- Query logs -----------------");
            } else {
                getRoot().log(level, "Empty query logs, operation logging may be disabled on cluster side.");
            }
        }
		return queryLogs;
	}

    /**
     * Counts connection properties passed to Hive.
     *
     * @param connectionString JDBC connection String
     * @return the number of Hive connection properties
     */
    private int propertyCount(String connectionString) {
        String[] parts = connectionString.split("\\?");
        if (parts.length < 2)
            return 0;
        return parts[1].split(";").length;
    }

    /**
     * Start monitoring thread on parent operation without a statement.
     *
     * @param killableParentOperation
     * @param randomID
     */
    public void startMonitoringThread(KillableOperation killableParentOperation, String randomID) {
    	startMonitoringThread(killableParentOperation, randomID, null, KILLABLE_LOOP_WAIT_FOR_JOB, false);
	}

	/**
	 * Create monitoring thread for the statement, if there is a parent operation, otherwise create monitoring thread for waiting job.
	 *
	 * @param killableParentOperation
	 * @param randomID
	 * @param statement
	 * @param waitForJobTimeoutMillis
     * @param killImmediately Set to true, if you need to test cancelling backend executions.
     */
    private void startMonitoringThread(KillableOperation killableParentOperation, String randomID, ContainerStatementPool.ContainerStatement statement, int waitForJobTimeoutMillis, boolean killImmediately) {
        if (killableParentOperation.getMapReduceHDFSHandler().isImpala()) {
            return;
        }

        String threadName = "monitor" + (statement != null ? "_" + statement.hashCode() : "") + "_" + killableParentOperation.getName();
        new Thread(threadName) {
			@Override
            public void run() {
                int sleepTime = 0;
				int updateProgressTime = UPDATE_PROGRESS_TIME;
                String jobID = null;
                while (!killableParentOperation.isFinished()) {
                    if (!killableParentOperation.isCancelled()) {
						if (killableParentOperation.shouldPublishProgress()) {
							if (sleepTime >= UPDATE_PROGRESS_AFTER && updateProgressTime <= 0) {
								// check if job id already supplied, otherwise try to find job id
								if (jobID == null) {
									try {
										jobID = findHiveJobByObsavoID(killableParentOperation.getMapReduceHDFSHandler(), randomID);
									} catch (IOException e) {
										getRoot().info("Could not find remote job: " + e.getMessage());
										break;
									}
								}
								updateProgressTime = UPDATE_PROGRESS_TIME;
							}
						}
                        try {
                            sleep(KILLABLE_LOOP_SLEEP_TIME);
                            if (sleepTime < UPDATE_PROGRESS_AFTER) {
								sleepTime += KILLABLE_LOOP_SLEEP_TIME;
							} else if (killableParentOperation.shouldPublishProgress() && updateProgressTime > 0) {
								updateProgressTime -= KILLABLE_LOOP_SLEEP_TIME;
							}
                        } catch (InterruptedException ignored) {
                            return;
                        }
                        continue;
                    }
                    if (killImmediately) {
                        try {
                            if (HiveExecutionEngine.SPARK.equals(hadoopContext.getHiveExecutionEngine())) {
                                sleep(30000L);
                            } else if (HiveExecutionEngine.TEZ.equals(hadoopContext.getHiveExecutionEngine())) {
                                sleep(15000L);
                            } else {
                                sleep(5000L);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (statement != null) {
						/*
						 * Try to cancel the statement before killing the job.
						 */
						try {
							if (statement.isClosed()) {
								getRoot().info("Could not find statement, may have been completed/failed already.");
								// TODO: should we store the jobID and try to kill the job directly?
								break;
							} else {
                                try {
                                    statement.cancel();
                                    getRoot().info("Successfully killed (cancelled) remote job.");
                                    // TODO: is it safe to break the whole monitoring thread here? (if e.g. the driver did not cancel the job but close the connection, its status will still be RUNNING)
                                    break;
                                } catch (SQLFeatureNotSupportedException sqlFeatureNotSupportedException) {
                                    // cancel not supported, try to kill the job directly
                                    getRoot().fine("Cancelling the statement is not supported, trying to kill the job directly.");
                                }
                            }
						} catch (SQLException sqlException) {
                            getRoot().info("Could not kill (cancel) remote job, may have been completed/failed already.");
						}
					}

					/*
					 * Try to find and kill specific job on server.
					 */
					boolean cancel = false;
					if (jobID == null || jobID.equals(COULD_NOT_FIND_JOB)) {
						long jobKillingLoopStartTime = System.currentTimeMillis();
						while ((jobID == null || jobID.equals(COULD_NOT_FIND_JOB)) &&
								(System.currentTimeMillis() - jobKillingLoopStartTime) < waitForJobTimeoutMillis) {
							try {
								jobID = findHiveJobByObsavoID(killableParentOperation.getMapReduceHDFSHandler(), randomID);
							} catch (IOException e) {
								getRoot().warning("Failed to kill remote job: " + e.getMessage());
								cancel = true;
								break;
							}
							if (jobID == null || jobID.equals(COULD_NOT_FIND_JOB)) {
								try {
									sleep(KILLABLE_LOOP_SLEEP_TIME);
								} catch (InterruptedException ignored) {}
							}
						}
					}
					if (!cancel) {
						try {
							if (jobID == null || jobID.equals(COULD_NOT_FIND_JOB)) {
								getRoot().info("Could not find remote job, may have been completed/failed already.");
							} else {
								String res = killableParentOperation.getMapReduceHDFSHandler().killJob(jobID);
								if (!res.isEmpty()) {
									getRoot().info(res);
								} else {
									getRoot().info("Successfully killed remote job: " + jobID);
								}
							}
						} catch (IOException e) {
							getRoot().info("Failed to kill remote job: " + e.getMessage());
						}
					}
                    break;
                }

				killableParentOperation.finishedRemote();
            }
        }.start();
    }


// UTILITY METHODS

    private static String addParameters(String script, Object... params) {
        StringBuilder execScript = new StringBuilder(script.length());
        int paramCount = 0;
        for (int i = 0; i < script.length(); i++) {
            if (script.charAt(i) == '?') {
                execScript.append(params[paramCount++].toString());
            } else {
                execScript.append(script.charAt(i));
            }
        }
        return execScript.toString();
    }

    /**
     * For cancelling scripts executions. Tries to find the hive job started by the given statement.
     * It works by reading the Obsavo ID from the job's property files, which should be set by a "SET ..."
     * statement.
     *
     * @param mr      MapReduceHDFSHandler for accessing MapReduce.
     * @param obsavoID The ID by which it should identify the hive job.
     * @return
     * @throws IOException
     */
    private String findHiveJobByObsavoID(MapReduceHDFSHandler mr, String obsavoID) throws IOException {
        String[] jobs = mr.getRunningJobFiles();

        for (int i = 0; i < jobs.length / 2; i++) {
            String jobObsavoID = null;
            try {
                jobObsavoID = mr.getJobProperty(jobs[i * 2 + 1], "obsavo.operation.id");
            } catch (IOException e) {
                getRoot().finer("Could not read job file: " + e.getMessage());
            }
            if (jobObsavoID != null && jobObsavoID.equals(obsavoID)) {
                return jobs[i * 2 + 0];
            }
        }

        return COULD_NOT_FIND_JOB;
    }

// CRUD OPERATIONS

    private String getSerdeClause(HiveOutputParameters hiveParams) {
        String serdeClause = "";
        Map<String, String> serdeProperties = hiveParams.getSerdeProperties();
        if (serdeProperties != null && !serdeProperties.isEmpty()) {
            List<String> keyValues = new ArrayList<>();
            for (Map.Entry<String, String> property : serdeProperties.entrySet()) {
                keyValues.add("'" + property.getKey() + "'='" + property.getValue() + "'");
            }
            serdeClause = " WITH SERDEPROPERTIES (" + Joiner.on(",").join(keyValues) + ")";
        }

        return serdeClause;
    }

    /**
     * Creates a new table (external if a location is given) and fills it with the data of the source table.
     *
     * @param op
     * @param udfDependencies
     * @param attributesWithRole
     * @param location the directory of the external table, or null.
     * @param hiveParams
     * @throws OperatorException
     */
    public void storeHesAs(KillableOperation op, UDFSet udfDependencies, Map<Attribute, String> attributesWithRole,
                           String location, String sourceTableName, Annotations annotations, HiveOutputParameters hiveParams) throws OperatorException {
        StringBuilder attrNameTypeList = new StringBuilder();
        StringBuilder attrNameList = new StringBuilder();
        StringBuilder partAttrNameTypeList = new StringBuilder();
        StringBuilder partAttrNameList = new StringBuilder();
        boolean partitioned = hiveParams.isPartitioned() && hiveParams.getPartitioningAttributeNames() != null
                && !hiveParams.getPartitioningAttributeNames().isEmpty();

        Map<Attribute, String[]> attributeNameToHiveTypeAndRole = new LinkedHashMap<>();
        Set<Attribute> binominalAttributes = new HashSet<>();
        for (Map.Entry<Attribute, String> entry: attributesWithRole.entrySet()) {
            int valueType = entry.getKey().getValueType();
            if (entry.getKey().getValueType() == Ontology.BINOMINAL) {
                binominalAttributes.add(entry.getKey());
            }
            String type = convertSolreVexAttributeToHiveAttribute(valueType);
            attributeNameToHiveTypeAndRole.put(entry.getKey(), new String[] {type, entry.getValue()});
        }

        if (!binominalAttributes.isEmpty()) {
            try {
                Map<String, String> attributeNameToColumnType = getColumnTypes(sourceTableName);
                for (Attribute binominalAttribute: binominalAttributes) {
                    if (attributeNameToColumnType.get(binominalAttribute.getName()).equalsIgnoreCase("boolean")) {
                        attributeNameToHiveTypeAndRole.put(binominalAttribute,
                                new String[] {"BOOLEAN", attributeNameToHiveTypeAndRole.get(binominalAttribute)[1]});
                    }
                }
            } catch (HiveTableException e) {
                throw new OperatorException("Could not describe table " + sourceTableName, e);
            }
        }

        for (Map.Entry<Attribute, String[]> entry: attributeNameToHiveTypeAndRole.entrySet()) {
            String role = entry.getValue()[1];
            String attrName = entry.getKey().getName();
            String hiveType = entry.getValue()[0];

            StringBuilder attrNameType = new StringBuilder(attrName).append(" ").append(hiveType)
                    .append(HiveUtils.createHiveComment(entry.getKey(), role));
            if (partitioned && hiveParams.getPartitioningAttributeNames().contains(attrName)) {
                if (partAttrNameTypeList.length() > 0) {
                    partAttrNameTypeList.append(",");
                    partAttrNameList.append(",");
                }
                partAttrNameTypeList.append(attrNameType.toString());
                partAttrNameList.append(attrName);
            } else {
                if (attrNameTypeList.length() > 0) {
                    attrNameTypeList.append(",");
                    attrNameList.append(",");
                }
                attrNameTypeList.append(attrNameType.toString());
                attrNameList.append(attrName);
            }
        }

        // table creation query
        String annotationsComment = "";
        if (annotations != null && !annotations.isEmpty()) {
            annotationsComment = "COMMENT " + HiveUtils.getAnnotationsComment(annotations);
        }

        String customStorageClause = null;
        if (hiveParams.isCustomStorage()) {
            customStorageClause = "";

            if (!hiveParams.isCustomStorageHandler()) {
                if (hiveParams.getRowFormat() == 1) { // delimited
                    String fieldDelimiter = hiveParams.getFieldsDelimiter();
                    String fieldEscape = hiveParams.getFieldsEscapeChar();
                    String collectionDelimiter = hiveParams.getCollectionDelimiter();
                    String mapKeysDelimiter = hiveParams.getMapKeysDelimiter();
                    String linesDelimiter = hiveParams.getLinesDelimiter();
                    String nullChar = hiveParams.getNullCharacter();

                    boolean defineRowFormat =
                            !fieldDelimiter.equals("\\001") && !fieldDelimiter.isEmpty() ||
                                    !fieldEscape.equals(DEFAULT_ESCAPE_DELIMITER) && !fieldEscape.isEmpty() ||
                                    !collectionDelimiter.equals("\\002") && !collectionDelimiter.isEmpty() ||
                                    !mapKeysDelimiter.equals("\\003") && !mapKeysDelimiter.isEmpty() ||
                                    !linesDelimiter.equals("\\n") && !linesDelimiter.isEmpty() ||
                                    !nullChar.equals("\\\\N") && !nullChar.isEmpty();
                    if (defineRowFormat) {
                        customStorageClause += " ROW FORMAT DELIMITED" +
                                (!fieldDelimiter.equals("\\001") && !fieldDelimiter.isEmpty() || !fieldEscape.equals(DEFAULT_ESCAPE_DELIMITER) && !fieldEscape.isEmpty() ? " FIELDS TERMINATED BY '" + (fieldDelimiter.isEmpty()? "\\001" : fieldDelimiter) + "'" : "") +
                                (!fieldEscape.equals(DEFAULT_ESCAPE_DELIMITER) && !fieldEscape.isEmpty() ? " ESCAPED BY '" + fieldEscape + "'" : "") +
                                (!collectionDelimiter.equals("\\002") && !collectionDelimiter.isEmpty() ? " COLLECTION ITEMS TERMINATED BY '" + collectionDelimiter + "'" : "") +
                                (!mapKeysDelimiter.equals("\\003") && !mapKeysDelimiter.isEmpty() ? " MAP KEYS TERMINATED BY '" + mapKeysDelimiter + "'" : "") +
                                (!linesDelimiter.equals("\\n") && !linesDelimiter.isEmpty() ? " LINES TERMINATED BY '" + linesDelimiter + "'" : "") +
                                (!nullChar.equals("\\\\N") && !nullChar.isEmpty() ? " NULL DEFINED AS '" + nullChar + "'" : "");
                    }
                } else if (hiveParams.getRowFormat() == 2) { // serde
                    String serdeName = hiveParams.getSerdeClassName();
                    customStorageClause += " ROW FORMAT SERDE '" + serdeName + "'";
                    customStorageClause += getSerdeClause(hiveParams);
                }

                ObsavoFileFormat rff = hiveParams.getFileFormat();
                if (op.getMapReduceHDFSHandler().isImpala()) {
                    if (rff != FileFormatImpala.DEFAULT) {
                        FileFormatImpala ffi = (FileFormatImpala) rff;
                        customStorageClause += " STORED AS " + ffi.name();
                    }
                } else {
                    if (rff == FileFormatHive.DEFAULT || rff == FileFormatHive.CUSTOM) {
                        if (rff == FileFormatHive.CUSTOM) {
                            String inputFormat = hiveParams.getFileInputFormat();
                            String outputFormat = hiveParams.getFileOutputFormat();
                            customStorageClause += " STORED AS INPUTFORMAT '" + inputFormat + "' OUTPUTFORMAT '" + outputFormat + "'";
                        }
                    } else {
                        FileFormatHive ffh = (FileFormatHive) rff;
                        customStorageClause += " STORED AS " + ffh.name();
                    }
                }
            } else {
                String storageHandler = hiveParams.getStorageHandlerClassName();
                customStorageClause = " STORED BY '" + storageHandler + "'";
                customStorageClause += getSerdeClause(hiveParams);
            }
        } else {
            ObsavoNest nest = null;
            if (op instanceof Operator) {
                // nest is used instead of "generally set" values
                nest = ObsavoOperator.checkObsavoNest((Operator)op);
                if (nest != null) {
                    customStorageClause = ObsavoTools.getStoredAs(ObsavoOperator.getHadoopContext((Operator)op).getConnectionEntry());
                }
            }
            if (nest == null) {
                customStorageClause = ObsavoTools.getStoredAs(op.getMapReduceHDFSHandler().getConnectionEntry());
            }
        }

        String script = "CREATE <table_type> TABLE <table_name> ( <attr_type_list> ) <table_comment> <partition_by> <storage_params> <location>";
        script = script.replace("<table_type>", location == null ? "" : "EXTERNAL");
        script = script.replace("<table_name>", hiveParams.getTableName());
        script = script.replace("<attr_type_list>", attrNameTypeList.toString());
        script = script.replace("<table_comment>", annotationsComment);
        script = script.replace("<partition_by>", partAttrNameTypeList.length() > 0 ? "PARTITIONED BY (" + partAttrNameTypeList.toString() + ")" : "");
        script = script.replace("<storage_params>", customStorageClause == null ? "" : customStorageClause);
        script = script.replace("<location>", location == null ? "" : "LOCATION '" + location + "'");
		runFastScript(null, false, script);

		// insert query
		script = "INSERT OVERWRITE TABLE <table_name> <partition_by> SELECT <attr_list><sep> <part_attr_list> FROM <source>";
        script = script.replace("<table_name>", hiveParams.getTableName());
        script = script.replace("<partition_by>", partAttrNameList.length() > 0 ? "PARTITION (" + partAttrNameList.toString() + ")" : "");
        script = script.replace("<attr_list>", attrNameList.toString());
        script = script.replace("<sep>", attrNameList.length() > 0 && partAttrNameList.length() > 0 ? "," : "");
        script = script.replace("<part_attr_list>", partAttrNameList.toString());
        script = script.replace("<source>", sourceTableName);
        Map<String, String> additionalHiveParams = new HashMap<>();
        if (partitioned && !op.getMapReduceHDFSHandler().isImpala()) {
            additionalHiveParams.put("hive.exec.dynamic.partition.mode", "nonstrict");
            int maxPartitions = hiveParams.getMaxPartitions();
            if (maxPartitions > -1) {
                additionalHiveParams.put("hive.exec.max.dynamic.partitions", String.valueOf(maxPartitions));
                additionalHiveParams.put("hive.exec.max.dynamic.partitions.pernode", String.valueOf(maxPartitions));
            }
        }
		runScriptKillable(udfDependencies, additionalHiveParams, op, script);
    }

    /**
     * Gets all Hive attributes from a table including their role and comment.
     *
     * @param tableName
     * @return Attributes with roles.
     * @throws OperatorException
     * @throws HiveTableException
     */
    public final Attributes getTableHiveAttributes(String tableName) throws OperatorException, HiveTableException {
        Map<Attribute, String> attributesWithRole = getTableAttributesWithRole(tableName);
        Attributes attributes = new SimpleAttributes();
        int attributeCounter = 1;
        for (Map.Entry<Attribute, String> attr : attributesWithRole.entrySet()) {
            HiveAttribute attrHive = new HiveAttribute(attr.getKey(), attributeCounter++);
            AttributeRole attributeRole = new AttributeRole(attrHive);
            attributes.add(attributeRole);
            if (attr.getValue() != null) {
                attributeRole.setSpecial(attr.getValue());
            }
        }
        return attributes;
    }

    /**
     * Gets all the attribute names of a table.
     *
     * @param tableName
     * @return
     * @throws OperatorException
     * @throws HiveTableException
     */
    public final List<Attribute> getTableAttributes(String tableName) throws OperatorException, HiveTableException {
        return new ArrayList<>(getTableAttributesWithRole(tableName).keySet());
    }

    /**
     * Gets all the attribute names of a table.
     *
     * @param metaData
     * @return
     * @throws OperatorException
     * @throws HiveTableException
     */
    public final List<Attribute> getTableAttributes(HiveTableExtendedMetaData metaData) throws OperatorException, HiveTableException {
        return new ArrayList<>(getTableAttributesWithRole(metaData).keySet());
    }

    /**
     * Gets all the attribute names of a table.
     *
     * @param tableName
     * @return
     * @throws OperatorException
     * @throws HiveTableException
     */
    public final Map<Attribute, String> getTableAttributesWithRole(String tableName) throws OperatorException, HiveTableException {
        if (tableName.trim().isEmpty()) {
            throw new OperatorException("Table name empty");
        }
        HiveTableExtendedMetaData metaData = getTableExtendedMetaData(tableName, false);
        return getTableAttributesWithRole(metaData);
    }

    /**
     * Gets all the attribute names of a table.
     *
     * @param metaData
     * @return
     * @throws OperatorException
     * @throws HiveTableException
     */
    public final Map<Attribute, String> getTableAttributesWithRole(HiveTableExtendedMetaData metaData) throws OperatorException, HiveTableException {
        Map<Attribute, String> specialMap = new LinkedHashMap<>();
        String tableName = metaData.getName();
        for (HiveTableExtendedMetaData.StorageDescriptor.Columns.Column column : metaData.getColumnList()) {
            String nameStr = column.getName();
            String typeStr = column.getType();
            String comment = column.getComment();

            if (nameStr.contains("does not exist") && typeStr.length() == 0) {
                throw new HiveTableException(tableName, new Exception(tableName + " does not exists"));
            }
            int type = convertHiveAttributeToSolreVexAttribute(typeStr, comment);

            Attribute attr = AttributeFactory.createAttribute(nameStr, type);
            if (attr.getValueType() == Ontology.BINOMINAL) {
                String[] binominalValues = HiveUtils.getBinominalValuesFromComment(comment);
                if (binominalValues != null) {
                    BinominalMapping mapping = new BinominalMapping();
                    mapping.setMapping(binominalValues[0], 0);
                    mapping.setMapping(binominalValues[1], 1);
                    attr.setMapping(mapping);
                }
            }
            String role = HiveUtils.getRoleFromComment(comment);
            specialMap.put(attr, role);
        }
        return specialMap;
    }

    /**
     * Retrieves the table's comment from Hive and converts it to Annotations.
     * @param tableName
     * @return
     */
    public Annotations getAnnotations(String tableName) {
        try {
            HiveTableExtendedMetaData md = getTableExtendedMetaData(tableName, true);
            return getAnnotations(md);
        } catch (OperatorException | HiveTableException e) {
            // no annotation if error occurred
            getRoot().info("Could not get Hive table metadata: " + e.toString());
        }

        return null;
    }

    /**
     * Retrieves the table's comment from Hive and converts it to Annotations.
     * @param metaData
     * @return
     */
    public Annotations getAnnotations(HiveTableExtendedMetaData metaData) {
        String comment = metaData.getTableComment();
        return HiveUtils.getAnnotationsFromComment(comment);
    }

    /**
     * Gets all MetaData of the nominal attribute values of a table.
     *
     * @param tableName
     * @return
     * @throws OperatorException
     */
    public final HadoopExampleSetMetaData getTableAttributeMetaDatas(String tableName) throws OperatorException, HiveTableException {
        Map<Attribute, String> attributesWithRole = getTableAttributesWithRole(tableName);
        return HadoopExampleSet.buildHadoopExampleSetMetaData(attributesWithRole);
    }

    /**
     * Gets all MetaData of the nominal attribute values of a table.
     *
     * @param metaData
     * @return
     * @throws OperatorException
     */
    public final HadoopExampleSetMetaData getTableAttributeMetaDatas(HiveTableExtendedMetaData metaData) throws OperatorException, HiveTableException {
        Map<Attribute, String> attributesWithRole = getTableAttributesWithRole(metaData);
        return HadoopExampleSet.buildHadoopExampleSetMetaData(attributesWithRole);
    }

    /**
     * Drops the table or view with given name.
     *
     * @param tableOrViewName
     * @throws OperatorException
     */
    public void dropIfExists(String tableOrViewName) throws OperatorException {
        dropIfExists(tableOrViewName, false);
    }

    /**
     * Drops the table or view with given name. The table is purged if purging is forced or the table is
     * temporary, and purging is supported.
     *
     * @param tableOrViewName
     * @param forcePurge
     * @throws OperatorException
     *
     * @see HiveHandler#dropIfExists(String)
     */
    public void dropIfExists(String tableOrViewName, boolean forcePurge) throws OperatorException {
        if (tableOrViewName != null) {
            runFastScript(new UDFSet(), false, "DROP VIEW IF EXISTS ?", tableOrViewName);
            if (tryPurging && (forcePurge || ObsavoTools.isTemporaryTableByName(tableOrViewName))) {
                try {
                    runFastScript(new UDFSet(), false, "DROP TABLE IF EXISTS ? PURGE", tableOrViewName);
                    return;
                } catch (OperatorException e) {
                    // fall back to dropping without purge
                }
            }
            runFastScript(new UDFSet(), false, "DROP TABLE IF EXISTS ?", tableOrViewName);
        }
    }

    /**
     * Drop the given list of tables in a different thread
     *
     * @param objectList list of the names of the tables to be dropped.
     */
    public void dropLater(final List<String> objectList) {
        if (objectList == null || objectList.size() <= 0) {
        	return;
		}
        Thread cleaningThread = new Thread(() -> dropTables(objectList));
        cleaningThread.setName("CleaningThread-HiveTempTables");
        cleaningThread.start();
    }

    public void dropTables(Collection<String> objectList) {
        for (String object : objectList) {
            try {
            	dropIfExists(object);
            } catch (OperatorException e) {
            	getRoot().warning(e.getMessage());
                continue;
            }
        }
    }

    /**
     * Rename operator. Tries to do the renaming by using RENAME if it succeeds.
     * Otherwise uses the alternative strategy.
     *
     * @param op
     * @param sourceName
     * @param targetName
     * @return
     * @throws OperatorException
     */
    public String rename(ObsavoOperator op, String sourceName, String targetName) throws OperatorException {
        try {
            runFastScript(null, false,"ALTER TABLE ? RENAME TO ?", sourceName, targetName);
        } catch (OperatorException e) {
            if (e.getCause() instanceof SQLException && op != null) {
                runAlterTableSubstitutingScript(op, sourceName, targetName, (SQLException) e.getCause());
                dropIfExists(sourceName, true);
            } else {
                throw e;
            }
        }
        return targetName;
    }

    /**
     * Gets a map with the column names and their types in hive.
     *
     * @param tableName
     * @return A map with the column names and their types in hive.
     * @throws HiveTableException
     * @throws OperatorException
     */
    public Map<String, String> getColumnTypes(String tableName) throws HiveTableException, OperatorException {
        return getColumnTypes(getTableExtendedMetaData(tableName, false));
    }

    /**
     * Gets map of types in hive.
     *
     * @param metaData
     * @return map of types in hive.
     * @throws HiveTableException
     * @throws OperatorException
     */
    public Map<String, String> getColumnTypes(HiveTableExtendedMetaData metaData) throws HiveTableException, OperatorException {
        return metaData.getColumnList().stream()
                .collect(Collectors.toMap(HiveTableExtendedMetaData.StorageDescriptor.Columns.Column::getName,
                        HiveTableExtendedMetaData.StorageDescriptor.Columns.Column::getType,
                        (e1, e2) -> { throw new IllegalStateException(String.format("Duplicate key %s", e1)); },
                        LinkedHashMap::new));
    }

    /**
     * Rename a column. Automatically get types from source column.
     *
     * @param sourceTable
     * @param sourceColumnName
     * @param targetColumnName
     * @return
     * @throws OperatorException
     * @throws HiveTableException
     */
    public String renameColumn(String sourceTable, String sourceColumnName, String targetColumnName) throws OperatorException, HiveTableException {
        String targetColumnType = getColumnTypes(sourceTable).get(sourceColumnName);
        if (targetColumnType == null) {
            throw new OperatorException("Hive object '" + sourceTable + "' does not contain a column named '" + sourceColumnName + "'");
        }
        return renameColumn(sourceTable, sourceColumnName, targetColumnName, targetColumnType);
    }

    /**
     * Rename a column. Types for source and target columns have to be the same.
     *
     * @param sourceTable
     * @param sourceColumnName
     * @param targetColumnName
     * @param targetColumnType
     * @return
     * @throws OperatorException
     */
    public String renameColumn(String sourceTable, String sourceColumnName, String targetColumnName, String targetColumnType) throws OperatorException {
        String newTargetColumnName = HiveStaticUtils.getCanonicalAttributeName(targetColumnName);
        runFastScript(null, false,"ALTER TABLE ? CHANGE ? ? ?",
                sourceTable, sourceColumnName, newTargetColumnName, targetColumnType);
        return newTargetColumnName;
    }

    /**
     * Checks if hive object exists. Hive object can be a table or a view.
     *
     * @param tableOrViewName
     * @param force
     * @return
     * @throws OperatorException
     */
    public boolean hiveObjectExists(String tableOrViewName, boolean force) throws OperatorException {
    	return getTableList(true, force).contains(tableOrViewName.toLowerCase());
    }

    /**
     * Checks if hive object exists in the given database. Hive object can be a table or a view.
     *
     * @param tableOrViewName
     * @param force
     * @param dbName
     * @return
     * @throws OperatorException
     */
    public boolean hiveObjectExists(String tableOrViewName, boolean force, String dbName) throws OperatorException {
        return getTableList(true, force, dbName).contains(tableOrViewName.toLowerCase());
    }

    /**
     * Checks if the database exists.
     *
     * @param dbName
     * @param force
     * @return
     * @throws OperatorException
     */
    public boolean databaseExists(String dbName, boolean force) throws OperatorException {
        return getDatabaseList(true, force).contains(dbName);
    }

    /**
     * Gets a list of all the hive objects. Hive object can be a table or a view.
     *
     * @param timeout
     *                If true the default query timeout is used.
     *                If false no query timeout is used for the query. Use carefully as queries might hang.
     * @param force
     *                If true forces the list update.
     *
     * @return A list of all the hive objects.
     * @throws OperatorException
     */
    public List<String> getTableList(boolean timeout, boolean force) throws OperatorException {
        return getSimpleListFast(hiveObjectList, force, "SHOW TABLES", timeout);
    }

    /**
     * Gets a list of all the hive objects in a specified database. Hive object can be a table or a view.
     *
     * @param timeout
     *                If true the default query timeout is used.
     *                If false no query timeout is used for the query. Use carefully as queries might hang.
     * @param force
     *                If true forces the list update.
     * @param database the name of the database
     *
     * @return A list of all the hive objects.
     * @throws OperatorException
     */
    public List<String> getTableList(boolean timeout, boolean force, String database) throws OperatorException {
        Objects.requireNonNull(database);
        AtomicReference<List<String>> dbCacheRef = hiveObjectListForDb.computeIfAbsent(database, k -> new AtomicReference<>());
        return getSimpleListFast(dbCacheRef, force, "SHOW TABLES IN ?", timeout, database);
    }

    /**
     * Gets a list of all the databases.
     *
     * @param timeout
     *                If true the default query timeout is used.
     *                If false no query timeout is used for the query. Use carefully as queries might hang.
     * @param force
     *                If true forces the list update.
     *
     * @return A list of all the databases.
     * @throws OperatorException
     */
    public List<String> getDatabaseList(boolean timeout, boolean force) throws OperatorException {
        return getSimpleListFast(hiveDatabaseList, force, "SHOW DATABASES", timeout);
    }

    /**
     * Gets lists like database list, table list or view list using the fast job pool (HiveServer2).
     *  @param cacheRef
     *            Cache that stores the list.
     * @param force
     *            If true forces the list update.
     * @param query
     * @param timeout Timeout for the query.
     * @param params
     */
    private List<String> getSimpleListFast(AtomicReference<List<String>> cacheRef, boolean force, String query, boolean timeout, Object ... params) throws OperatorException {
        Objects.requireNonNull(cacheRef);
        List<String> cache = cacheRef.get();
        if (cacheRef.get() != null && !force) {
            return cache;
        }
        synchronized (this) {
            cache = cacheRef.get();
            if (cache != null && !force) {
                return cache;
            }

            List<String> result = new ArrayList<>();
	        ResolvedResultSet rs = null;
            try {
            	if (timeout) {
                    rs = runFastQueryTimeout(query, params);
				} else {
					rs = runFastQuery(query, Duration.ZERO, params);
				}

                while (rs.next()) {
                    result.add(rs.getString(1));
                }
                cacheRef.set(result);
                return result;
            } catch (UserError e) {
                throw e;
            } catch (OperatorException e) {
                throw new OperatorException("Error retrieving Hive object list. Please check your " + getConnectionEntry().getHiveVersion().toString() + " connection settings.", e);
            } catch (SQLException e) {
                throw new OperatorException("Error retrieving Hive object list. Please check your " + getConnectionEntry().getHiveVersion().toString() + " connection settings.", e);
            }
        }
    }

    /**
     * Clears the object list cache.
     */
    public void clearObjectListCache() {
        hiveObjectList.set(null);
        hiveObjectListForDb = new ConcurrentHashMap<>();
    }

    /**
     * Returns meta data, with the columns, for a given Hive table or view.
     */
    public HiveTableExtendedMetaData getTableExtendedMetaData(String tableOrViewName) throws OperatorException, HiveTableException {
        return getTableExtendedMetaData(tableOrViewName, false);
    }

    /**
     * Returns meta data for a given Hive table or view. The cached meta data is regenerated if the
     * modification timestamp is newer or unknown.
     *
     * @param tableOrViewName
     * @param skipColumns
     * @return
     */
    public HiveTableExtendedMetaData getTableExtendedMetaData(String tableOrViewName, boolean skipColumns) throws OperatorException, HiveTableException {
        List<String[]> descriptionStr = new ArrayList<>();
	    ResolvedResultSet rs;

        // issue "DESCRIBE FORMATTED" query and extract modification timestamp
        long timeStamp;

        try {
            rs = runFastQueryTimeout("DESCRIBE FORMATTED ?", tableOrViewName);
            timeStamp = -1L;
        } catch (UserError e) {
            throw e;
        } catch (OperatorException e) {
            throw new HiveTableException(tableOrViewName, e.getCause());
        }

        try {
            while (rs.next()) {
                String[] str = new String[]{rs.getString(1), rs.getString(2), rs.getString(3)};
                for (int i = 0; i < str.length; i++) {
                    str[i] = str[i] == null ? "": str[i].trim();
                }
                if ("last_modified_time".equals(str[1]) || "transient_lastDdlTime".equals(str[1])) {
                    try {
                        timeStamp = Math.max(timeStamp, Long.parseLong(str[2]));
                    } catch (NumberFormatException ignored) {}
                }
                descriptionStr.add(str);
            }
        } catch (SQLException e) {
            throw new OperatorException("Error describing table " + tableOrViewName + " (formatted) : " + e.toString(), e);
        }

        // retrieve meta data from cache, or generate new
        MetaDataCacheKey key = MetaDataCacheKey.get(tableOrViewName, skipColumns);
        if (!metaDataCache.containsKey(key)) {
            synchronized (metaDataCache) {
                if (!metaDataCache.containsKey(key)) {
                    createAndCacheMetaData(tableOrViewName, descriptionStr, skipColumns);
                }
            }
        }

        HiveTableExtendedMetaData cached = metaDataCache.get(key);
        if (cached.getLastModifiedTime() < timeStamp || timeStamp == -1) {
            // check again under the lock
            synchronized (metaDataCache) {
                cached = metaDataCache.get(key);
                if (cached.getLastModifiedTime() < timeStamp || timeStamp == -1) {
                    createAndCacheMetaData(tableOrViewName, descriptionStr, skipColumns);
                }
            }
        }

        return metaDataCache.get(key);
    }

    private void createAndCacheMetaData(String tableOrViewName, List<String[]> extendedDescription, boolean skipColumns) {
        MetaDataCacheKey key = MetaDataCacheKey.get(tableOrViewName, skipColumns);
        HiveTableExtendedMetaData metaData = HiveTableExtendedMetaData.createHiveTableExtendedMetaData(tableOrViewName, extendedDescription, skipColumns);
        metaDataCache.put(key, metaData);
        if (!skipColumns) {
            metaDataCache.put(MetaDataCacheKey.get(tableOrViewName, true), metaData);
        }
    }

    /**
     * Adds annotations text to table comment
     */
    public void addAnnotations(String newTableName, Annotations annotations) throws OperatorException {
        if (annotations != null && !annotations.isEmpty()) {
        	String script = "ALTER TABLE ? SET TBLPROPERTIES ('comment' = ?)";
			runFastScript(null, false, script, newTableName, HiveUtils.getAnnotationsComment(annotations));
        }
    }

    public void addRolesAndBinominals(String tableName, Attributes attrs) throws OperatorException, HiveTableException {
        if (attrs.specialSize() == 0) {
            boolean containsBinominal = false;
            for (Attribute attr: attrs) {
                if (attr.getValueType() == Ontology.BINOMINAL) {
                    containsBinominal = true;
                    break;
                }
            }
            if (!containsBinominal) {
                // no roles or binominals
                return;
            }
        }

        List<String> params = new ArrayList<>();
        String script = "ALTER TABLE ? CHANGE ? ? ? COMMENT '? ?'";

        Map<String, String> columns = getColumnTypes(tableName);
        try {
            for (Map.Entry<String, String> column: columns.entrySet()) {
                String attributeName = column.getKey();
                if (attributeName == null || attributeName.length() == 0) {
                    break;
                }
                AttributeRole attributeRole = attrs.findRoleByName(attributeName);
                if (attributeRole != null && (attributeRole.isSpecial() || attributeRole.getAttribute().getValueType() == Ontology.BINOMINAL)) {
                    params.clear();
                    params.add(tableName);
                    params.add(attributeName);
                    params.add(attributeName);
                    params.add(column.getValue());

                    if (attributeRole.isSpecial()) {
                        params.add("role:\"" + attributeRole.getSpecialName() + "\"");
                    } else {
                        params.add("");
                    }

                    if (attributeRole.getAttribute().getValueType() == Ontology.BINOMINAL) {
                        params.add(HiveUtils.getBinominalComment(attributeRole.getAttribute().getMapping()));
                    } else {
                        params.add("");
                    }
                    runFastScript(null, false, script, params.toArray());
                }
            }
        } catch (OperatorException e) {
            throw new OperatorException("Cannot add comments to Hive table", e);
        }
    }

    public void clearBinominal(String tableName, String column, String type, String originalComment) throws OperatorException {
		if (HiveUtils.isBinominalInComment(originalComment)) {
			String script = "ALTER TABLE ? CHANGE ? ? ? COMMENT '?'";
			try {
				runFastScript(null, false, script, tableName, column, column, type, originalComment.substring(0, originalComment.lastIndexOf("binominal:")));
			} catch (OperatorException e) {
				throw new OperatorException("Cannot add comments to Hive table", e);
			}
		}
	}

    public static String getMainType (String type) {
        int i = 0;
        String t = type.toLowerCase().trim();
        while (i < t.length() && t.charAt(i) >= 'a' && t.charAt(i) <= 'z') {
            i++;
        }
        return type.substring(0, i);
    }

    /**
     * Determines the bounds of the script under the caret in a semicolon-separated expression.
     *
     * @param expression
     * @param caretPos
     * @return
     */
    public static int[] getExpressionAutoSelectPos(String expression, int caretPos) {
        int caretPosition = caretPos;

        if (!expression.contains(";")) {
            return new int[] {0, expression.length()};
        }

        // make sure caret is not at the end of expression
        if (caretPosition > 0) {
            int lastSemicolon = expression.lastIndexOf(';');
            if (caretPosition > lastSemicolon && (lastSemicolon == expression.length() - 1 ||
                    expression.substring(lastSemicolon + 1, expression.length()).trim().replaceAll("\n", "").equals(""))) {
                caretPosition = lastSemicolon;
            }
        }

        boolean openQuote = false;
        boolean openDoubleQuote = false;
        boolean openEscape = false;
        int lastIndex = -1;

        for (int i = 0; i < expression.length(); i++) {
            char c = expression.charAt(i);
            if (c == '\'') {
                if (!openDoubleQuote && !openEscape) {
                    openQuote = !openQuote;
                }
            } else if (c == '"') {
                if (!openQuote && !openEscape) {
                    openDoubleQuote = !openDoubleQuote;
                }
            } else if (c == '\\') {
                openEscape = !openEscape;
            } else if (c == ';' && !openQuote && !openDoubleQuote) {
                if (lastIndex < caretPosition && caretPosition <= i) {
                    return new int[] {lastIndex + 1, i}; // found the expression
                }
                lastIndex = i;
            }
            if (c != '\\') {
                openEscape = false;
            }
        }

        return new int[] {lastIndex + 1, expression.length()}; // found the expression
    }

    /**
     * Retrieves the value of the property from the cached list (set -v results)
     *
     * @param property property name
     * @return property value or null if not set
     */
    public String retrievePropertyValue(String property) throws OperatorException {
        if (propertyListCache == null) {
            synchronized (propertyListCacheLock) {
                if (propertyListCache == null) {
                    Map<String, String> map = new TreeMap<>(); // to modify before assigning to the actual cache
                    ResolvedResultSet res = null;
                    try {
                        res = runFastQuery("set -v", hadoopContext.getHiveConfiguration().getConnectionTimeout());
                        String key = null;
                        String value = "";
                        while (res.next()) {
                            String propertyLine = res.getString(1);
                            if (propertyLine.contains("=")) {
                                int separatorPos = propertyLine.indexOf('=');
                                key = propertyLine.substring(0, separatorPos);
                                value = propertyLine.substring(separatorPos + 1);
                            } else {
                                value += propertyLine;
                            }
                            map.put(key, value);
                        }
                    } catch(SQLException e) {
                        throw new OperatorException("Could not retrieve property: " + e.getMessage(), e);
                    }
                    propertyListCache = map;
                }
            }
        }

        String value = propertyListCache.get(property);
        if (value == null || value.isEmpty()) {
            return null;
        } else {
            return value;
        }
    }

    /**
     * Checks if the String is supported as a Hive function.
     *
     * @param functionName Function name to check.
     * @return True if the given functionName is supported by Hive, false otherwise.
     */
    public boolean supportsFunction(String functionName) throws OperatorException, SQLException {
        String res = null;
	    ResolvedResultSet rs = runFastQueryTimeout("SHOW FUNCTIONS ?", functionName);
        while (rs.next()) {
            res = rs.getString(1);
        }
        return res != null && res.equals(functionName);
    }

// INTEGRATION TEST METHODS

    /**
     * Runs a test query and compares result values.
     *
     *
     * @param op
     * @param tempTableName
     * @return null if test was successful, otherwise an error message
     * @throws OperatorException
     */
    public String runSimpleIntegrationTest(KillableOperation op, String tempTableName) throws OperatorException {
        ResultSet rs = null;

        Object[][] expectedResultRow = new Object[][] {
                {"Iris-setosa", 5.006, 50},
                {"Iris-versicolor", 5.936, 50},
                {"Iris-virginica", 6.588, 50} };
        double eps = 0.001;

        try {
            int row = 0;
            rs = runQueryKillable(null, null, op,
                    "SELECT label0, AVG(a1) avg_a1, COUNT(id0) cnt_id FROM ? " +
                            "GROUP BY label0 ORDER BY label0 LIMIT 5", tempTableName);

            while (rs.next()) {
                String label0 = rs.getString(1);
                if (rs.wasNull()) {
                    return "Query returned null as the label value";
                }
                double avga1 = rs.getDouble(2);
                if (rs.wasNull()) {
                    return "Query returned null as the avga1 value";
                }
                int cntid = rs.getInt(3);
                if (rs.wasNull()) {
                    return "Query returned null as the cnt value";
                }
                if (row >= expectedResultRow.length) {
                    return "Query returned larger ResultSet than expected";
                }
                if (!label0.equals(expectedResultRow[row][0])) {
                    return "Query returned different value (" + label0 + ") than expected: " + expectedResultRow[row][0] + " (row: " + (row + 1) + ")";
                }
                if (Math.abs(avga1 - (Double) expectedResultRow[row][1]) > eps) {
                    return "Query returned different value (" + avga1 + ") than expected: " + expectedResultRow[row][1] + " (row: " + (row + 1) + ")";
                }
                if (cntid != (Integer) expectedResultRow[row][2]) {
                    return "Query returned different value (" + cntid + ") than expected: " + expectedResultRow[row][2] + " (row: " + (row + 1) + ")";
                }
                row++;
            }
            if (row < expectedResultRow.length) {
                return "Query returned only " + row + " rows, but " + expectedResultRow.length + " was expected";
            }

            return null;

        } catch (SQLException e) {
            JdbcConnectionTools.forceCloseResAndConnection(rs);
            throw ObsavoTools.formattedOperatorException(e);
        } finally {
            JdbcConnectionTools.closeRes(rs);
        }
    }

	/**
	 * Runs a test query and kills it.
	 *
	 * @param op
	 * @param tempTableName
	 * @throws OperatorException
	 */
	public void runJobKillTest(KillableOperation op, String tempTableName, int killTimeoutMillis) throws OperatorException {
		ResultSet rs = null;

		try {
			String queryToKill =
					"select count(" +
							ObsavoUDFRepository.getTemplateString(GenericUDFSleep.class, "cast(" + String.valueOf(400) + "*(0.5+rand()) as int)") +
							") from ?";
			rs = runQueryKillable(new UDFSet(GenericUDFSleep.class), null, op, true, killTimeoutMillis, queryToKill, tempTableName);

		} catch (OperatorException e) {
			JdbcConnectionTools.forceCloseResAndConnection(rs);
			throw e;
		} finally {
			JdbcConnectionTools.closeRes(rs);
		}
	}


    /**
     * Runs a test for UDF functions.
     *
     * @param op
     * @param tempTableName
     * @return null if test was successful, otherwise an error message
     * @throws OperatorException
     */
    public String runUDFIntegrationTest(KillableOperation op, String tempTableName) throws OperatorException {
        ResultSet rs = null;
        String query = "SELECT t.c0 FROM (SELECT DISTINCT " +
                ObsavoUDFRepository.getTemplateString(GenericUDFNth.class, "1,'n0'," +
                        ObsavoUDFRepository.getTemplateString(GenericUDFEscapeChars.class, "regexp_replace(label0,'ris-v','a, b')"), "label0") +
                "c0 FROM ?) t ORDER BY c0 LIMIT 5";
        Object[] expectedResultRow = new Object[] { "Ia|, bersicolor", "Ia|, birginica", "Iris-setosa" };

        try {
            rs = runQueryKillable(new UDFSet(GenericUDFEscapeChars.class, GenericUDFNth.class), null, op,
                    query, tempTableName);
            int row = 0;
            while (rs.next()) {
                String c0 = rs.getString(1);
                if (row >= expectedResultRow.length) {
                    return "Query returned larger ResultSet than expected";
                }
                if (c0 == null) {
                    return "Query returned null as the c0 value";
                }
                if (!c0.equals(expectedResultRow[row])) {
                    return "Query returned different value (" + c0 + " than expected: " + expectedResultRow[row];
                }
                row++;
            }
            if (row < expectedResultRow.length) {
                return "Query returned only " + row + " rows, but " + expectedResultRow.length + " was expected";
            }
            return null;
        } catch (SQLException e) {
            JdbcConnectionTools.forceCloseResAndConnection(rs);
            throw ObsavoTools.formattedOperatorException(e);
        } finally {
            JdbcConnectionTools.closeRes(rs);
        }
    }

    /**
     * Runs a test query and compares result values for MultiSumCollect UDAF.
     *
     * @param op
     * @param tempTableName
     * @return null if test was successful, otherwise an error message
     * @throws OperatorException
     */
    public String runUDAFIntegrationTest(KillableOperation op, String tempTableName) throws OperatorException {
        ResultSet rs = null;
        String sumCollectUDAFCall = ObsavoUDFRepository.getTemplateString(GenericUDAFSumCollect.class, "t.label0", "t.a3");
        String query = "SELECT x, map_keys(t.s) k, map_values(t.s) v FROM " +
                "(SELECT x, " + sumCollectUDAFCall + " s " +
                "FROM (SELECT id0, label0, a3, 'x' x FROM ? WHERE label0 != 'Iris-setosa' " +
                "UNION ALL SELECT id0, label0, a3, 'y' x FROM ? WHERE label0 != 'Iris-versicolor') t " +
                "GROUP BY x) t";
        Set<Object[]> expectedResultRows = new HashSet<>();
        expectedResultRows.add(new Object[] {"x", "Iris-versicolor", 213});
        expectedResultRows.add(new Object[] {"x", "Iris-virginica", 278});
        expectedResultRows.add(new Object[] {"y", "Iris-setosa", 73});
        expectedResultRows.add(new Object[] {"y", "Iris-virginica", 278});

        try {
            rs = runQueryKillable(new UDFSet(GenericUDAFSumCollect.class), null, op, query, tempTableName, tempTableName);
            int row = 0;
            String[] x = new String[2];
            String[][] key = new String[2][];
            String[][] value = new String[2][];
            while (rs.next()) {
                if (row >= 2) {
                    return "Query returned larger ResultSet than expected";
                }
                String xStr = rs.getString(1);
                String keysList = rs.getString(2);
                String valuesList = rs.getString(3);
                if (xStr == null) {
                    return "Query returned null for column x";
                }
                if (keysList == null) {
                    return "Query returned null for keys list column";
                }
                if (valuesList == null) {
                    return "Query returned null for values list column";
                }
                x[row] = xStr;
                key[row] = ObsavoTools.splitEscapedStringArray(keysList.substring(1, keysList.length() - 1));
                value[row] = valuesList.substring(1, valuesList.length() - 1).split(",", -1);
                row++;
            }
            if (row < 2) {
                return "Query returned only " + row + " rows, but 2 was expected";
            }

            if (key[0].length != 2 || key[1].length != 2 || value[0].length != 2 || value[1].length != 2) {
                return "Keys and values could not be read properly through JDBC:" + Tools.getLineSeparator() +
                        "key1=" + StringUtils.join(key[0], ',') + "; value1=" + StringUtils.join(value[0], ',') +
                        "key2=" + StringUtils.join(key[1], ',') + "; value2=" + StringUtils.join(value[1], ',');
            }

            Set<Object[]> result = new HashSet<>();
            result.add(new Object[] {x[0], key[0][0], (int)Math.round(Double.valueOf(value[0][0]))});
            result.add(new Object[] {x[0], key[0][1], (int)Math.round(Double.valueOf(value[0][1]))});
            result.add(new Object[] {x[1], key[1][0], (int)Math.round(Double.valueOf(value[1][0]))});
            result.add(new Object[] {x[1], key[1][1], (int)Math.round(Double.valueOf(value[1][1]))});

            for (Object[] res : result) {
                boolean contains = false;
                for (Object[] expectedRow : expectedResultRows) {
                    if (expectedRow[0].equals(res[0]) && expectedRow[1].equals(res[1]) && expectedRow[2].equals(res[2])) {
                        contains = expectedResultRows.remove(expectedRow);
                        break;
                    }
                }
                if (contains) {
                    expectedResultRows.remove(res);
                } else {
                    return "Query result contains invalid row: " + StringUtils.join(res, ',');
                }
            }

            return null;

        } catch (SQLException e) {
            JdbcConnectionTools.forceCloseResAndConnection(rs);
            throw ObsavoTools.formattedOperatorException(e);
        } finally {
            JdbcConnectionTools.closeRes(rs);
        }
    }

// DISTINCT ROWS METHODS

    /**
     * Retrieves distinct row values of the given column in the table by running a SELECT DISTINCT query.
     *
     * @param udfDependencies
     * @param op
     * @param tableName
     * @param columnName
     * @return
     * @throws OperatorException
     */
    public List<String> getDistinctRows(UDFSet udfDependencies, KillableOperation op, String tableName, String columnName) throws OperatorException {
        String script = "SELECT DISTINCT ? FROM ?";
        ResultSet rs = null;
        List<String> distinctValuesList = new ArrayList<>();
        try {
            rs = runQueryKillable(udfDependencies, null, op, script, columnName, tableName);
            while (rs.next()) {
                distinctValuesList.add(rs.getString(1));
            }

        } catch (SQLException e) {
            JdbcConnectionTools.forceCloseResAndConnection(rs);
            throw ObsavoTools.formattedOperatorException(e);
        } finally {
            JdbcConnectionTools.closeRes(rs);
        }

        boolean removedNull = distinctValuesList.remove(null);
        Collections.sort(distinctValuesList);
        if (removedNull) {
            // nulls last
            distinctValuesList.add(null);
        }

        return distinctValuesList;
    }

    /**
     * Retrieves distinct row values of the given columns in the table, querying the columns in batches.
     *
     * @param udfDependencies
     * @param op
     * @param tableName
     * @param attrs
     * @param batchSize
     * @return
     * @throws OperatorException
     */
    public Map<String, List<String>> getDistinctRows(UDFSet udfDependencies, KillableOperation op, String tableName, List<String> attrs, int batchSize) throws OperatorException {
        String script = "SELECT DISTINCT ? FROM ?";

        int batches = attrs.size() % batchSize == 0 ? attrs.size() / batchSize : attrs.size() / batchSize + 1;

        if (batches > 1 && (op instanceof HiveNominalToNumerical || op instanceof HiveRemapBinominals)) {
            ((ObsavoOperator) op).getProgress().setTotal(5 * batches + 2);
            ((ObsavoOperator) op).getProgress().step();
        }

        Map<String, Set<String>> distinctValuesSetMap = new HashMap<>();
        for (String attr : attrs) {
            distinctValuesSetMap.put(attr, new LinkedHashSet<>());
        }

        for (int i = 0; i < batches; i++) {
            int currentBatchSize = batchSize;
            if (i == batches - 1) {
                currentBatchSize = attrs.size() - i * batchSize;
            }
            List<String> attrsTmp = new ArrayList<>(attrs).subList(i * batchSize, i * batchSize + currentBatchSize);
            StringBuffer cols = new StringBuffer();
            boolean first = true;
            for (String attrTmp : attrsTmp) {
                if (!first) {
                    cols.append(", ");
                }
                first = false;
                cols.append(attrTmp);
            }

            ResultSet rs = null;
            try {
                rs = runQueryKillable(udfDependencies, null, op, script, cols, tableName);
                while (rs.next()) {
                    for (int j = 0; j < currentBatchSize; j++) {
                        Set<String> distinctValuesForCol = distinctValuesSetMap.get(attrsTmp.get(j));
                        String s = rs.getString(j + 1);
                        distinctValuesForCol.add(s);
                    }
                }

            } catch (SQLException e) {
                JdbcConnectionTools.forceCloseResAndConnection(rs);
                throw ObsavoTools.formattedOperatorException(e);
            } finally {
                JdbcConnectionTools.closeRes(rs);
            }

            if (batches > 1 && (op instanceof HiveNominalToNumerical || op instanceof HiveRemapBinominals)) {
                ((ObsavoOperator) op).getProgress().step(5);
            }
        }

        Map<String, List<String>> distinctValuesListMap = new HashMap<>();
        for (Map.Entry<String, Set<String>> entry : distinctValuesSetMap.entrySet()) {
            List<String> values = new ArrayList<>();
            values.addAll(entry.getValue());
            boolean removedNull = values.remove(null);
            Collections.sort(values);
            if (removedNull) {
                // nulls last
                values.add(null);
            }
            distinctValuesListMap.put(entry.getKey(), values);
        }

        return distinctValuesListMap;
    }

// STATISTICS METHODS

    /**
     * Calculates Nominal Statistics on a table, and returns them in a map assigning the asked ObsavoStatistic to
     * an array of the values.
     *
     * @param op
     * @param hes
     * @param statsArray The list of statistics that should be calculated
     * @return The map with the maps assigned
     * @throws OperatorException
     */
    public Map<ObsavoStatistics, String[]> getNominalStatistics(KillableOperation op, HadoopExampleSet hes,
                                                                ObsavoStatistics[] statsArray) throws OperatorException {
        List<Attribute> attrs = new ArrayList<>();
        Iterator<Attribute> attrIter = hes.getAttributes().allAttributes();
        while (attrIter.hasNext()) {
            attrs.add(attrIter.next());
        }

        return getNominalStatistics(hes.getUdfDependencies(), op, attrs, HadoopExampleSet.getTableName(hes), statsArray);
    }

    /**
     * Calculates Numerical Statistics on a table, and returns it in a map (assigning the asked ObsavoStatistic to
     * an array of the values).
     *
     * @param op
     * @param hes
     * @param statsArray The represented list of statistics
     * @return The map with the maps assigned
     * @throws OperatorException
     */
    public Map<ObsavoStatistics, double[]> getNumericalStatistics(KillableOperation op, HadoopExampleSet hes,
                                                                  ObsavoStatistics[] statsArray) throws OperatorException {
        List<Attribute> attrs = new ArrayList<>();
        Iterator<Attribute> attrIter = hes.getAttributes().allAttributes();
        while (attrIter.hasNext()) {
            attrs.add(attrIter.next());
        }

        return getNumericalStatistics(hes.getUdfDependencies(), op, attrs, HadoopExampleSet.getTableName(hes), statsArray);
    }

    /**
     * Calculates Nominal Statistics on a table, and returns it in a map (assigning the asked ObsavoStatistic to
     * an array of the values).
     *
     * @param op
     * @param attrs
     * @param tableName
     * @param statsArray The represented list of statistics
     * @return The map with the maps assigned
     * @throws OperatorException
     */
    public Map<ObsavoStatistics, String[]> getNominalStatistics(UDFSet udfDependencies, KillableOperation op, List<Attribute> attrs, String tableName,
                                                                ObsavoStatistics[] statsArray) throws OperatorException {
        Map<ObsavoStatistics, Object[]> statsMapObj = getStatistics(udfDependencies, op, attrs, tableName, statsArray, true);
        Map<ObsavoStatistics, String[]> statsMap = new HashMap<>();
        for (Map.Entry<ObsavoStatistics, Object[]> entry : statsMapObj.entrySet()) {
            String[] values = new String[entry.getValue().length];
            int i = 0;
            for (Object o : entry.getValue()) {
                values[i++] = o == null ? null : o.toString();
            }
            statsMap.put(entry.getKey(), values);
        }
        return statsMap;
    }

    /**
     * Calculates Numerical Statistics on a table, and returns it in a map (assigning the asked ObsavoStatistic to
     * an array of the values).
     *
     * @param op
     * @param attrs
     * @param tableName
     * @param statsArray The represented list of statistics
     * @return The map with the maps assigned
     * @throws OperatorException
     */
    public Map<ObsavoStatistics, double[]> getNumericalStatistics(UDFSet udfDependencies, KillableOperation op, List<Attribute> attrs, String tableName,
                                                                  ObsavoStatistics[] statsArray) throws OperatorException {
        Map<ObsavoStatistics, Object[]> statsMapObj = getStatistics(udfDependencies, op, attrs, tableName, statsArray, false);
        Map<ObsavoStatistics, double[]> statsMap = new HashMap<>();
        for (Map.Entry<ObsavoStatistics, Object[]> entry : statsMapObj.entrySet()) {
            double[] values = new double[entry.getValue().length];
            int i = 0;
            for (Object o : entry.getValue()) {
                values[i++] = (Double) o;
            }
            statsMap.put(entry.getKey(), values);
        }
        return statsMap;
    }

    /**
     * Calculates statistics for a table, and returns it in a map.
     * The map assigns the asked ObsavoStatistic to an array of the values.
     * @param op
     * @param attrs
     * @param tableName
     * @param statsArray The represented list of statistics
     * @param isNominal true for nominal statistics, false for numerical statistics
     * @return The map with the maps assigned
     * @throws OperatorException
     */
    public Map<ObsavoStatistics, Object[]> getStatistics(UDFSet udfDependencies, KillableOperation op, List<Attribute> attrs, String tableName,
                                                         ObsavoStatistics[] statsArray, boolean isNominal) throws OperatorException {
        List<ObsavoStatistics> stats = new ArrayList<>(Arrays.asList(statsArray));
        List<String> attributeNames = new ArrayList<>();
        for (Attribute attribute : attrs) {
            attributeNames.add(attribute.getName());
        }

        if (isNominal) {
            stats.removeAll(NUMERICAL_ONLY);
        }

        StringBuilder collectedStatString = new StringBuilder();

        if (stats.contains(AVERAGE)) {
            for (String attributeName : attributeNames) {
                collectedStatString.append(", avg(" + attributeName + ")");
            }
        }
        if (stats.contains(COUNT)) {
            for (String attributeName : attributeNames) {
                collectedStatString.append(", count(" + attributeName + ")");
            }
        }
        if (stats.contains(MAXIMUM)) {
            for (String attributeName : attributeNames) {
                collectedStatString.append(", max(" + attributeName + ")");
            }
        }
        if (stats.contains(MINIMUM)) {
            for (String attributeName : attributeNames) {
                collectedStatString.append(", ");
                collectedStatString.append("min(" + attributeName + ")");
            }
        }
        if (stats.contains(SUM)) {
            for (String attributeName : attributeNames) {
                collectedStatString.append(", sum(" + attributeName + ")");
            }
        }
        if (stats.contains(VARIANCE)) {
            for (String attributeName : attributeNames) {
                collectedStatString.append(", variance(" + attributeName + ")");
            }
        }
        if (stats.contains(STDDEV)) {
            for (String attributeName : attributeNames) {
                collectedStatString.append(", stddev_samp(" + attributeName + ")");
            }
        }
        if (stats.contains(UNKNOWN)) {
            for (String attributeName : attributeNames) {
                collectedStatString.append(", sum(case when " + attributeName + " is null then 1 else 0 end)");
            }
        }

        if (collectedStatString.length() <= 2) {
            return new HashMap<>();
        }

        ResultSet rs = null;
        Map<ObsavoStatistics, Object[]> res;
        try {
            rs = runQueryKillable(
                    udfDependencies, null, op,
                    "SELECT ? FROM ?",
                    collectedStatString.substring(2), tableName);

            res = isNominal ?
                    getNominalStats(stats, attributeNames, rs)
                    : getNumericalStats(stats, attributeNames, rs);

        } catch (SQLException e) {
            JdbcConnectionTools.forceCloseResAndConnection(rs);
            throw ObsavoTools.formattedOperatorException(e);
        } finally {
            JdbcConnectionTools.closeRes(rs);
        }

        return res;
    }

    /**
     * Retrieves the numerical statistics from the ResultSet and assigns an array of the asked values to the asked statistics
     *
     * @param stats          the ordered list of the wanted statistics
     * @param attributeNames the names of the attributes those were the statistics calculated on
     * @param rs
     * @return a map of the statistics and the array of their values
     * @throws SQLException
     */
    public Map<ObsavoStatistics, Object[]> getNumericalStats(List<ObsavoStatistics> stats,
                                                             List<String> attributeNames, ResultSet rs) throws SQLException {

        Map<ObsavoStatistics, Object[]> statMap = new HashMap<>();
        rs.next();

        int i = 1;
        for (ObsavoStatistics statistic : ObsavoStatistics.getValues()) {

            if (stats.contains(statistic)) {
                Double[] doubles = new Double[attributeNames.size()];
                for (int j = 0; j < attributeNames.size(); j++, i++) {
                    doubles[j] = HiveUtils.getDoubleOrNaN(rs, i);
                }
                statMap.put(statistic, doubles);
            }
        }
        return statMap;
    }

    /**
     * Retrieves the statistics from the ResultSet and assigns an array of the asked values to the asked statistics
     *
     * @param stats          the ordered list of the wanted statistics
     * @param attributeNames the names of the attributes those were the statistics calculated on
     * @param rs
     * @return a map of the statistics and the array of their values
     * @throws SQLException
     */
    public Map<ObsavoStatistics, Object[]> getNominalStats(List<ObsavoStatistics> stats,
                                                           List<String> attributeNames, ResultSet rs) throws SQLException {

        Map<ObsavoStatistics, Object[]> statMap = new HashMap<>();
        rs.next();

        List<ObsavoStatistics> usedStats = ObsavoStatistics.getValues();
        usedStats.removeAll(NUMERICAL_ONLY);

        int i = 1;
        for (ObsavoStatistics statistic : usedStats) {

            if (stats.contains(statistic)) {
                String[] strings = new String[attributeNames.size()];
                for (int j = 0; j < attributeNames.size(); j++, i++) {
                    strings[j] = rs.getString(i);
                }
                statMap.put(statistic, strings);
            }
        }
        return statMap;
    }

    /**
     * Replaces temporary UDF names in a template expression to real UDF names.
     *
     * @param template
     * @return
     */
    private String replaceTemplateString(String template) {
        return ObsavoUDFRepository.replaceTemplateString(template, udfPrefix, udfPostfix, udfRmVersion);
    }

    /**
     * Override this with adding default hive params for this handler type
     *
     * @return a set of key-value pairs
     */
    public Map<String, String> getAdditionalHiveSettingsForScripts() {
        return new HashMap<>();
    }

    @Override
    public void close() {
    }

    /**
     * Returns the UDF name for the given Class.
     *
     * @return UDF name
     */
    public String getUDFName(Class<? extends ObsavoUDF> udf) {
        return ObsavoUDFRepository.getUDFName(udf, udfPrefix, udfPostfix, udfRmVersion);
    }

	private static final CreateTableStatementInterceptor createTableModifier = new CreateTableStatementInterceptor();

	public Map<String, String> getPropertyListCache() {
        return propertyListCache;
    }

	private volatile Map<String, String> propertyListCache = null;
	private final Object propertyListCacheLock = new Object();

	/**
	 * Checks if current version supports query logs. It uses properties that were introduced with query logs
	 * support as heuristics.
	 *
	 * @return
	 */
	public boolean supportsQueryLogs() {
    	try {
	        String queryLogEvidence1 = retrievePropertyValue("hive.hashtable.key.count.adjustment");
	        String queryLogEvidence2 = retrievePropertyValue("hive.mapjoin.optimized.hashtable");
	        if (queryLogEvidence1 == null || queryLogEvidence2 == null) {
	        	return false;
			}
		} catch (OperatorException ex) {
    		getRoot().fine("Failed to check if Hive supports query logging. Query logs disabled for the current query.");
    		return false;
		}
		return true;
	}

	public static void closeStatementPools() {
		fastStatementPool.close();
		containerPool.close();
	}

	public final static String DEFAULT_FIELD_SEPARATOR_HIVEQL_ESCAPED = "'\\001'";
	public final static String DEFAULT_FIELD_SEPARATOR = "\u0001";
	public final static String DEFAULT_NULL_STRING = "\\N";
	public final static String DEFAULT_ESCAPE_DELIMITER = ""; // There is none.

	public final static Pattern IDENTIFIER_PATTERN = Pattern.compile("([a-zA-Z0-9_]+)");

	public final static String NON_QUERY_EXCEPTION_MESSAGE = "The query did not generate a result set";

	public static final Map<String, String> HIVE_INHERIT_PERMISSIONS_PARAMS =
			ImmutableMap.of("hive.warehouse.subdir.inherit.perms", "true");

	private final static Pattern PATTERN_APPLICATION_ID = Pattern.compile("application_[0-9]{13}_[0-9]{4,}");

	private final static Pattern PATTERN_JOB_ID = Pattern.compile("job_[0-9]{13}_[0-9]{4,}");

	/**
	 * Get a {@link PooledStatement} from container pool.
	 *
	 * @return {@link PooledStatement}
	 * @throws SQLException
	 * @throws StatementPool.HiveClusterReportException
	 */
    private ContainerStatementPool.ContainerStatement getStatement() throws StatementPool.HiveClusterReportException, SQLException {
    	if (hadoopContext.usePool()) {
    		// estimate the container pool size if it is not set
			if (hadoopContext.getHiveConfiguration().getContainerPoolSize() == 0) {
				try {
					int estimate = hadoopContext.estimatePoolSize();
					hadoopContext.getHiveConfiguration().setContainerPoolSize(estimate);
				} catch (ConnectionException | IOException e) {
					throw new StatementPool.HiveClusterReportException(e);
				}
				containerPool.resize(hadoopContext.getHiveConfiguration());
			}

			return containerPool.getStatement(hadoopContext.getHiveConfiguration());
		}

		ContainerStatementPool.ContainerStatement containerStatement = new ContainerStatementPool.ContainerStatement(null, hadoopContext.getHiveConfiguration());
		containerStatement.connect();
		return containerStatement;
	}

	/**
	 * Register Obsavo proxy if it is needed.
	 */
	private void registerObsavoProxySearchService() {
		ObsavoConnectionEntry obsavoConnectionEntry = hadoopContext.getConnectionEntry();
		if (obsavoConnectionEntry.shouldUseObsavoProxyCheckServer()) {
			// ignore custom drivers
			if (!"custom_driver".equals(obsavoConnectionEntry.getHiveJDBC().getId())) {
				ObsavoProxyUtils.assignProxyConnectionSearcherService("org.apache.hive.jdbc.HiveConnection", HiveJDBC.getFromId(obsavoConnectionEntry.getHiveJDBC().getId()).getClassLoader(obsavoConnectionEntry.getHadoopVersion()));
			}
		}
	}

}
