/*
 * Gives the rest of the program HDFS, MapReduce and YARN operations, and it never links Hadoop
 * classes directly. The constructor resolves the low-level handler classes and the
 * FSDataInputStream and FSDataOutputStream methods through the connection's Hadoop class loader.
 * Most public methods then go through the invoke/invokeAs chain, which finds a method by name and
 * argument classes, runs it through the low-level object's own invokeAs with a username, and turns
 * the Hadoop-side exceptions into this side's exceptions. The low-level MR/HDFS object, the YARN
 * object and the import job are built lazily under one shared lock, and the username, user
 * directory, node count and node resources are cached. Jars and Spark script dependencies are
 * uploaded only when a size or hash check says the remote copy is stale.
 */
package eu.obsavo.datahandler.mapreducehdfs;

import com.google.common.base.Strings;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.tools.LogService;

import eu.obsavo.KillableOperation;
import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoProxyConfigurationIOException;
import eu.obsavo.ObsavoTools;
import eu.obsavo.ObsavoVersion;
import eu.obsavo.TempDir;
import eu.obsavo.classloader.ClassLoaderSwapper;
import eu.obsavo.classloader.ObsavoLibFile;
import eu.obsavo.classloader.ObsavoLibService;
import eu.obsavo.connections.ConfigurationMapBuilder;
import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.connections.proxy.ObsavoProxyUtils;
import eu.obsavo.connections.service.ObsavoConnectionService;
import eu.obsavo.connections.service.test.KillableIntegrationTest;
import eu.obsavo.datahandler.FileSystemSpec;
import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.datahandler.HdfsUploadService;
import eu.obsavo.datahandler.hdfs.TempHDFSDirectory;
import eu.obsavo.datahandler.hdfs.TempHDFSFile;
import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.exception.ConnectionException;
import eu.obsavo.exception.LowLevelExceptionWrapper;
import eu.obsavo.exception.OperationKilledException;
import eu.obsavo.operator.spark.SparkTools;
import eu.obsavo.security.exception.KerberosNameException;
import eu.obsavo.spark.SparkJobResult;
import eu.obsavo.spark.script.SparkScriptLanguage;
import eu.obsavo.spark.script.SparkScriptLibService;
import eu.obsavo.tools.ExceptionTools;
import eu.obsavo.tools.JarUtils;
import eu.obsavo.tools.Log4jPropertiesProvider;
import eu.obsavo.tools.LogCollectionMethod;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.reflect.MethodUtils;

/**
 * One instance serves one HadoopContext and its connection entry. Its fields are written lazily
 * from several threads, so each cached value is a volatile field behind double-checked locking on
 * its own lock object.
 */
public class MapReduceHDFSHandler {
    /**
     * These Class fields come from the Hadoop class loader, not from this class's loader. Casting
     * their instances to a type known here could therefore fail, which is why all access goes
     * through reflection.
     */
    private Class<?> MRHDFSHandlerClass;
    private Class<?> YARNHandlerClass;
    private Class<?> ObsavoImportJobClass;
    /**
     * The gateway for every reflective call: the low-level invokeAs(Method, Object, String,
     * Object[]) runs the given method on the given target for the given username. It is resolved
     * once in the constructor and reused for each call.
     */
    private final Method MRHDFSInvokeAsMethod;
    /**
     * This method is resolved ahead of time because its only argument is a String[]. Passed
     * through the Object... varargs of invoke(String, ...), a String[] would be spread into
     * separate arguments, so deleteDirectories calls it by Method and wraps the array in an
     * Object[] itself.
     */
    private final Method MRHDFSDeleteDirectoriesMethod;
    /**
     * These Method handles are looked up once with getMethod. The HDFSInputStream and
     * HDFSOutputStream wrappers reuse them on each read or write, so no name lookup happens per
     * byte.
     */
    private final Method FSDataInputStreamMethodAvailable;
    private final Method FSDataInputStreamMethodClose;
    private final Method FSDataInputStreamMethodMark;
    private final Method FSDataInputStreamMethodMarkSupported;
    private final Method FSDataInputStreamMethodRead;
    private final Method FSDataInputStreamMethodReadByteArray;
    private final Method FSDataInputStreamMethodReadByteArrayIntInt;
    private final Method FSDataInputStreamMethodReset;
    private final Method FSDataInputStreamMethodSkip;
    private final Method FSDataOutputStreamMethodWriteInt;
    private final Method FSDataOutputStreamMethodWriteByteArray;
    private final Method FSDataOutputStreamMethodWriteByteArrayIntInt;
    private final Method FSDataOutputStreamMethodFlush;
    private final Method FSDataOutputStreamMethodClose;
    /**
     * These three are null until first use. They are created under lowlevelLock and then never
     * replaced, so a non-null value read outside the lock can be used directly.
     */
    private volatile Object mrHDFSHandlerLowLevel;
    private volatile Object yarnHandlerLowLevel;
    private volatile Object obsavoImportJob;
    /**
     * One lock shared by the MR/HDFS, YARN and import-job lazy fields. The YARN and import-job
     * builders call getMrhdfsLowLevel while holding it, and this works only because Java monitors
     * are reentrant.
     */
    private final Object lowlevelLock = new Object();
    private final HadoopContext hadoopContext;
    private final ObsavoConnectionEntry obsavoConnection;
    /**
     * Computed once from getUsername. If getUsername returned null, the cached value is a
     * directory built from the string "null".
     */
    private volatile String userDirectory = null;
    private final Object userDirectoryLock = new Object();
    private volatile String userName = null;
    private final Object userNameLock = new Object();
    /**
     * Null means no usable count is known. getNumberOfNodes clears it back to null when YARN
     * reports zero or an unexpected negative number.
     */
    private volatile Integer cachedNumberOfNodes = null;
    private final Object cachedNumberOfNodesLock = new Object();
    private volatile Map<String, Object> cachedNodeResources = null;
    private final Object cachedNodeResourcesLock = new Object();
    /**
     * Drives the random refresh of the node count and node resources. With
     * NODE_NUMBER_CHECK_PROBABILITY at 0.1, about one call in ten queries YARN even when a cached
     * value exists.
     */
    private final Random cacheRandom = new Random();
    // Probability of not using the cached value is 10%.
    private static double NODE_NUMBER_CHECK_PROBABILITY = 0.1;
    // Buffer size for uploads.
    private static final int UPLOAD_BYTE_BUFFER_SIZE = 100000;
    /**
     * Group 1 captures the quoted inode path and group 2 the owner, which is the text after the
     * closing quote up to the next colon. Example: 'Permission denied: user=u1, access=WRITE,
     * inode="/tmp/obsavo":o1:grp:drwxr-xr-x' gives group 1 "/tmp/obsavo" and group 2 "o1".
     */
    private static final String PATTERN_ACCESS_CONTROL_EXCEPTION = "Permission denied: user=\\S*, access=\\S*, inode=\"(\\S*)\":(\\S*?):";
    private static final Pattern accessControlExceptionPattern = Pattern.compile(PATTERN_ACCESS_CONTROL_EXCEPTION);

    // Files
    public static final String FILENAME_LOCAL_OBSAVO_JAR = "obsavo.jar";
    /**
     * These names carry the Obsavo version, so each version keeps its own file on HDFS. They are
     * computed once, when the class is initialised.
     */
    public static final String FILENAME_HDFS_OBSAVO_JAR = getObsavoVersionedFileName("obsavo-mr.jar");
    public static final String FILENAME_HDFS_OBSAVO_COMMON_JAR = getObsavoVersionedFileName("obsavo-common.jar");
    public static final String FILENAME_HDFS_OBSAVO_SPARK_3_JAR = getObsavoVersionedFileName("obsavo-spark3.jar");
    /**
     * A text file in the user directory. Its first lines are a header and a date, and each
     * following line reads "<dependency>_<md5 hex>". checkSparkScriptDependenciesOnHDFS reads it
     * to skip uploads and rewrites it after uploading.
     */
    public static final String FILENAME_OBSAVO_SPARK_DEP_TXT = "spark_script_deps.txt";
    public static final String FILENAME_OBSAVO_CLEAN_TXT = "obsavo_cleaning_info.txt";

    // Dirs
    public static final String SHARED_DIRNAME = "_shared";
    /**
     * Permission string used by testTempPermission when it creates the temp directory or /tmp as
     * the owner named in a permission error.
     */
    public static final String SHARED_DIR_PERMISSIONS = "drwxrwxrwx";
    /**
     * Joined with SHARED_DIRNAME and the UDF storage database name, it gives the relative path
     * "_shared/db_<db>" that testTempPermission hands to the low-level check.
     */
    public static final String SHARED_DB_PREFIX = "db_";
    /**
     * Prefix of the resource paths for Spark script dependencies: dependency "x.zip" is read
     * locally from "lib/x.zip" and uploaded to "<user directory>x.zip".
     */
    public static final String SHARED_LIB_DIR = "lib";

    public String getHadoopUsername() {
        return obsavoConnection.getHadoopUsername();
    }

    public boolean isImpala() {
        return obsavoConnection.getHiveVersion().isImpala();
    }

    public ObsavoConnectionEntry getConnectionEntry() {
        return this.obsavoConnection;
    }

    /**
     * With security enabled, the impersonated user wins when non-empty, and otherwise the Kerberos
     * name is fetched from the cluster only when Kerberos is on. If security is enabled and
     * neither applies, userName stays null, and each call tries again and returns null. Without
     * security the name comes from ObsavoTools.getNonEmptyUsername.
     */
    public String getUsername() {
        if (userName == null) {
            synchronized (userNameLock) {
                if (userName == null) {
                    if (this.obsavoConnection.isSecurityEnabled()) {
                        if (!Strings.isNullOrEmpty(hadoopContext.getImpersonatedUser())) {
                            userName = hadoopContext.getImpersonatedUser();
                        } else if(this.obsavoConnection.isKerberosSecurityEnabled()) {
                            try {
                                // This path builds the MR/HDFS low-level object and so takes
                                // lowlevelLock while userNameLock is held. The non-secure
                                // constructor path of getMrhdfsLowLevel takes them in the opposite
                                // order, but it never reaches this Kerberos branch.
                                userName = getKerberosHadoopUsername();
                            } catch (IOException e) {
                                // The checked IOException from the Kerberos lookup is rethrown as
                                // KerberosNameException, so getUsername can keep its signature
                                // free of checked exceptions.
                                throw new KerberosNameException(e);
                            }
                        }
                    } else {
                        userName = ObsavoTools.getNonEmptyUsername(this.obsavoConnection);
                    }
                }
            }
        }
        return userName;
    }

    /**
     * The cached user directory is derived from getUsername. The first call can therefore trigger
     * the Kerberos lookup and with it the creation of the low-level handler.
     */
    public String getUserDirectory() {
        if (userDirectory == null) {
            synchronized (userDirectoryLock) {
                if (userDirectory == null) {
                    userDirectory = getUserDirectory(getUsername());
                }
            }
        }
        return userDirectory;
    }

    /**
     * The username comes from the given entry, but the HDFS base directory still comes from this
     * handler's own connection. The result thus mixes the two entries. Secure entries are refused,
     * because their username cannot be taken from the entry alone.
     */
    public String getUserDirectoryForNonSecureConnection(ObsavoConnectionEntry obsavoConnectionEntry) {
        if (obsavoConnectionEntry.isSecurityEnabled()) {
            throw new IllegalArgumentException("This method should not be called with a secure connection entry.");
        }
        String username = ObsavoTools.getNonEmptyUsername(obsavoConnectionEntry);
        return getUserDirectory(username);
    }

    /**
     * Example: HDFS directory "/tmp/obsavo/" and user "u1" give "/tmp/obsavo/u1/". The slash is
     * appended only when missing, so the result always ends with exactly the slash it needs.
     */
    private String getUserDirectory(String username) {
        // getHdfsDirectoryWithTrailSlash is relied on to end with "/", so plain concatenation with
        // the username is enough.
        String userDirectory = this.obsavoConnection.getHdfsDirectoryWithTrailSlash();
        userDirectory += username;
        if (!userDirectory.endsWith("/")) {
            userDirectory += "/";
        }
        return userDirectory;
    }

    /**
     * Resolves every reflective target up front, so a class path missing Hadoop classes fails here
     * and not on the first operation. Each checked failure is wrapped in a RuntimeException, so a
     * handler is either fully wired or not created at all.
     */
    public MapReduceHDFSHandler(HadoopContext hadoopContext) {
        this.hadoopContext = hadoopContext;
        this.obsavoConnection = hadoopContext.getConnectionEntry();
        try {
            // The Hadoop class loader is the context loader only inside this try-with-resources
            // block. Classes are loaded explicitly through sw.getNewClassLoader(), and their
            // static initialisers run because initialize is true.
            try (ClassLoaderSwapper sw = ClassLoaderSwapper.withContextClassLoader(this.obsavoConnection.getHadoopClassLoader())) {
                MRHDFSHandlerClass = Class.forName("eu.obsavo.datahandler.mapreducehdfs.MRHDFSHandlerLowLevel", true, sw.getNewClassLoader());
                YARNHandlerClass = Class.forName("eu.obsavo.datahandler.mapreducehdfs.YarnHandlerLowLevel", true, sw.getNewClassLoader());
                // The last parameter is an Object[]. Callers therefore pass the target method's
                // arguments as one array and not as separate varargs.
                MRHDFSInvokeAsMethod = MRHDFSHandlerClass.getDeclaredMethod("invokeAs", Method.class, Object.class, String.class, Object[].class);
                MRHDFSDeleteDirectoriesMethod = MRHDFSHandlerClass.getDeclaredMethod("deleteDirectories_invoke", String[].class);
                // The stream classes are taken from the same loader as the low-level handler. The
                // objects returned by getInputStream_invoke and getOutputStream_invoke are
                // instances of these classes, so the cached Methods apply to them.
                Class<?> FSDataInputStreamClass = Class.forName("org.apache.hadoop.fs.FSDataInputStream", true, sw.getNewClassLoader());

                FSDataInputStreamMethodAvailable = FSDataInputStreamClass.getMethod("available");
                FSDataInputStreamMethodClose = FSDataInputStreamClass.getMethod("close");
                FSDataInputStreamMethodMark = FSDataInputStreamClass.getMethod("mark", int.class);
                FSDataInputStreamMethodMarkSupported = FSDataInputStreamClass.getMethod("markSupported");
                FSDataInputStreamMethodRead = FSDataInputStreamClass.getMethod("read");
                FSDataInputStreamMethodReadByteArray = FSDataInputStreamClass.getMethod("read", byte[].class);
                FSDataInputStreamMethodReadByteArrayIntInt = FSDataInputStreamClass.getMethod("read", byte[].class, int.class, int.class);
                FSDataInputStreamMethodReset = FSDataInputStreamClass.getMethod("reset");
                FSDataInputStreamMethodSkip = FSDataInputStreamClass.getMethod("skip", long.class);

                Class<?> FSDataOutputStreamClass = Class.forName("org.apache.hadoop.fs.FSDataOutputStream", true, sw.getNewClassLoader());
                FSDataOutputStreamMethodFlush = FSDataOutputStreamClass.getMethod("flush");
                FSDataOutputStreamMethodWriteInt = FSDataOutputStreamClass.getMethod("write", int.class);
                FSDataOutputStreamMethodWriteByteArray = FSDataOutputStreamClass.getMethod("write", byte[].class);
                FSDataOutputStreamMethodWriteByteArrayIntInt= FSDataOutputStreamClass.getMethod("write", byte[].class, int.class, int.class);
                FSDataOutputStreamMethodClose = FSDataOutputStreamClass.getMethod("close");

                // Register Proxy Service For Socket Creation
                registerObsavoProxySearchService();
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IOException | URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    private final Logger logger = LogService.getRoot();

    private static volatile Properties log4jPropsMemento = new Properties();

    /**
     * Built from the MR/HDFS low-level object, which is created first if needed. The YARN side
     * therefore always shares that object's configuration and credentials.
     */
    private Object getYarnHandlerLowLevel() throws ConnectionException {
        if (this.yarnHandlerLowLevel == null) {
            synchronized (this.lowlevelLock) {
                if (this.yarnHandlerLowLevel == null) {
                    Object mrLowLevel = getMrhdfsLowLevel();
                    try (ClassLoaderSwapper sw = ClassLoaderSwapper.withContextClassLoader(this.obsavoConnection.getHadoopClassLoader())) {
                        Constructor<?> yarnHandlerConstructor = YARNHandlerClass.getConstructor(Object.class);
                        yarnHandlerLowLevel = yarnHandlerConstructor.newInstance(mrLowLevel);
                    } catch (InvocationTargetException | InstantiationException | IllegalAccessException | NoSuchMethodException | URISyntaxException | IOException e) {
                        // An InvocationTargetException wraps whatever the Hadoop-side constructor
                        // threw. Its cause is passed on so the RuntimeException carries the real
                        // error, and other reflection failures are wrapped whole.
                        if (e instanceof InvocationTargetException) {
                            throw new RuntimeException(e.getCause());
                        } else {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        }
        return this.yarnHandlerLowLevel;
    }

    /**
     * Picks one of two low-level constructors. The non-secure one takes nine arguments, including
     * the user directory. The secure one takes fifteen and gets the principal, keytab, realm, KDC,
     * krb5 config, impersonated user and Kerberos flag in place of the user directory. The Hadoop
     * configuration is fetched before the class loader is swapped, so a ConnectionException from
     * it leaves both the field and the context loader as they were.
     */
    private Object getMrhdfsLowLevel() throws ConnectionException {
        if (this.mrHDFSHandlerLowLevel == null) {
            synchronized (this.lowlevelLock) {
                if (this.mrHDFSHandlerLowLevel == null) {
                    ConfigurationMapBuilder.ConfigurationMap hadoopConfigurationAsMap = hadoopContext.getHadoopConfiguration();
                    try (ClassLoaderSwapper sw = ClassLoaderSwapper.withContextClassLoader(this.obsavoConnection.getHadoopClassLoader())) {
                        // The field is assigned again with the class resolved through the swapped
                        // loader. The instance created below is therefore of exactly the class
                        // that later Method lookups on MRHDFSHandlerClass use.
                        MRHDFSHandlerClass = Class.forName("eu.obsavo.datahandler.mapreducehdfs.MRHDFSHandlerLowLevel", true, sw.getNewClassLoader());

                        String hadoopClassPath = getHadoopClassPath();


                        if (!this.obsavoConnection.isSecurityEnabled()) {
                            // The constructor is found by its exact parameter list, so its order
                            // and types must match the low-level class. A change on either side
                            // fails here with NoSuchMethodException, which becomes a
                            // RuntimeException.
                            Constructor<?> mrHDFSHandlerConstructor = MRHDFSHandlerClass.getConstructor(String.class, String.class, String.class, String.class, String.class, String.class, Map.class, String.class, AtomicInteger.class);
                            mrHDFSHandlerLowLevel = mrHDFSHandlerConstructor.newInstance(
                                    FILENAME_HDFS_OBSAVO_JAR,
                                    FILENAME_HDFS_OBSAVO_SPARK_3_JAR,
                                    FILENAME_HDFS_OBSAVO_COMMON_JAR,
                                    this.obsavoConnection.getHdfsDirectoryWithTrailSlash(),
                                    getUserDirectory(),
                                    TempDir.INSTANCE.getPath().toString(),
                                    hadoopConfigurationAsMap,
                                    hadoopClassPath,
                                    new AtomicInteger((int) getConnectionEntry().getConnectionTimeout().getSeconds()));
                        } else {
                            Constructor<?> mrHDFSHandlerConstructor = MRHDFSHandlerClass.getConstructor(String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, Map.class, String.class, AtomicInteger.class, boolean.class);
                            mrHDFSHandlerLowLevel = mrHDFSHandlerConstructor.newInstance(
                                    FILENAME_HDFS_OBSAVO_JAR,
                                    FILENAME_HDFS_OBSAVO_SPARK_3_JAR,
                                    FILENAME_HDFS_OBSAVO_COMMON_JAR,
                                    this.obsavoConnection.getHdfsDirectoryWithTrailSlash(),
                                    TempDir.INSTANCE.getPath().toString(),
                                    this.obsavoConnection.getClientPrincipal(),
                                    this.obsavoConnection.getKeytabFile(),
                                    this.obsavoConnection.getRealm(),
                                    this.obsavoConnection.getKdc(),
                                    this.obsavoConnection.getKrbConfFile(),
                                    hadoopContext.getImpersonatedUser(),
                                    hadoopConfigurationAsMap,
                                    hadoopClassPath,
                                    new AtomicInteger((int) getConnectionEntry().getConnectionTimeout().getSeconds()),
                                    this.obsavoConnection.isKerberosSecurityEnabled());
                        }
                    } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException | IOException | URISyntaxException e) {
                        if (e instanceof InvocationTargetException) {
                            throw new RuntimeException(e.getCause());
                        } else {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        }
        return this.mrHDFSHandlerLowLevel;
    }

    /**
     * Returns HADOOP_CLASSPATH with every occurrence of HIVE_CONF_DIR removed as plain text, or
     * null when HADOOP_CLASSPATH is unknown. Example: "/a:/etc/hive/conf:/b" with HIVE_CONF_DIR
     * "/etc/hive/conf" gives "/a::/b", so the separators stay and an empty entry remains.
     */
    private String getHadoopClassPath() {
        String hadoopClassPath = hadoopContext.getAdditionalHadoopInfo("env:HADOOP_CLASSPATH");
        if (hadoopClassPath != null) {
            String hiveConfDir = hadoopContext.getAdditionalHadoopInfo("env:HIVE_CONF_DIR");
            if (hiveConfDir == null) {
                return hadoopClassPath;
            }
            return hadoopClassPath.replace(hiveConfDir, "");
        }
        return null;
    }

    /**
     * For HDInsight the scheme comes from fs.defaultFS. When the configuration cannot be read or
     * the address has no known HDInsight scheme, a warning is logged and the default HDInsight
     * scheme is used. Every other Hadoop version gets the plain HDFS scheme.
     */
    public String getFileSystemSpec() {
        if (obsavoConnection.getHadoopVersion().isHDInsight()) {
            String defaultFSAddress = null;
            try {
                defaultFSAddress = hadoopContext.getHadoopConfiguration().get("fs.defaultFS");
            } catch (ConnectionException ignored) {
            }

            if (defaultFSAddress != null) {
                String hdinsightStoragePrefix = FileSystemSpec.getHDInsightSchemeOrNull(defaultFSAddress);
                if (hdinsightStoragePrefix != null) {
                    return hdinsightStoragePrefix;
                }
            }

            LogService.getRoot().warning("Could not infer the default HDInsight storage system based on 'fs.defaultFS' property. Assuming " + FileSystemSpec.getDefaultHDInsightSpec().getLongName() + " as default filesystem.");
            return FileSystemSpec.getDefaultHDInsightSpec().urlScheme();

        } else {
            return FileSystemSpec.HDFS.urlScheme();
        }
    }

    /**
     * Asks the Hadoop side to map the configured client principal to its Hadoop short name. This
     * can create the low-level object, and getUsername relies on that.
     */
    public String getKerberosHadoopUsername() throws IOException {
        return ExceptionTools.checkOnly(IOException.class, () -> (String)invoke("getKerberosHadoopUsername_invoke", getMrhdfsLowLevel(), this.obsavoConnection.getClientPrincipal()));
    }

    public boolean testBinaryFileReadPermission(String fullPathToFile) throws IOException {
        // The call may throw any Throwable; ExceptionTools.checkOnly filters it so that
        // IOException is the only checked type that reaches the caller. Most wrappers below follow
        // this same pattern.
        return ExceptionTools.checkOnly(IOException.class, () -> (Boolean)invoke("testBinaryFileReadPermission_invoke", getMrhdfsLowLevel(), fullPathToFile));
    }

    public boolean testReadPermission(String fullDirName) throws IOException {
        return ExceptionTools.checkOnly(IOException.class, () -> (Boolean)invoke("testReadPermission_invoke", getMrhdfsLowLevel(), fullDirName));
    }

    /**
     * If the read is denied, the owner is parsed from the denial message and the read is retried
     * once as that owner. A null message, a message that does not match, or a failed retry all end
     * in the first IOException being rethrown unchanged.
     */
    public String getJobProperty(String jobFile, String property) throws IOException {
        try {
            return ExceptionTools.checkOnly(IOException.class, () -> (String)invoke("getJobProperty_invoke", getMrhdfsLowLevel(), jobFile, property));
        } catch (IOException e) {
            String errorMessage = e.getMessage();
            try {
                Matcher m = accessControlExceptionPattern.matcher(errorMessage);
                if (m.find()) {
                    String owner = m.group(2);
                    return (String) invokeAs("getJobProperty_invoke", owner, getMrhdfsLowLevel(), jobFile, property);
                }
            } catch (Throwable e1) {

            }
            throw e;
        }
    }

    public String[] moveFiles(String sourceDir, String targetDir) throws IOException {
        // Returns whatever array the Hadoop side reports for the move. The meaning of its elements
        // is defined by moveFiles_invoke.
        return ExceptionTools.checkOnly(IOException.class, () -> (String[])invoke("moveFiles_invoke", getMrhdfsLowLevel(), sourceDir, targetDir));
    }

    public Boolean renameFile(String sourcePath, String targetPath) throws IOException {
        return ExceptionTools.checkOnly(IOException.class, () -> (Boolean)invoke("renameFile_invoke", getMrhdfsLowLevel(), sourcePath, targetPath));
    }

    public void mkdirs(String directory) throws IOException {
        // An empty permission string is passed as is, and mkdirs_invoke decides what an empty
        // permission means.
        mkdirs(directory, "");
    }

    public void mkdirs(String directory, String permission) throws IOException {
        ExceptionTools.checkOnly(IOException.class, () -> invoke("mkdirs_invoke", getMrhdfsLowLevel(), directory, permission));
    }

    public String[] getRunningJobFiles() throws IOException {
        return ExceptionTools.checkOnly(IOException.class, () -> (String[]) invoke("getRunningJobFiles_invoke", getMrhdfsLowLevel()));
    }

    public String killJob(String jobIDStr) throws IOException {
        return ExceptionTools.checkOnly(IOException.class, () -> (String)invoke("killJob_invoke", getMrhdfsLowLevel(), jobIDStr));
    }

    public void setPermission(String fileName, String permissionCode) throws IOException {
        // setPermission and setPermissionAll share one low-level method and differ only in the
        // boolean flag, false here and true in setPermissionAll. The Boolean object matches a
        // boolean parameter through the widening rules of MethodUtils.
        ExceptionTools.checkOnly(IOException.class, () -> invoke("setPermission_invoke", getMrhdfsLowLevel(), fileName, permissionCode, Boolean.valueOf(false)));
    }

    public void setPermissionAll(String dirName, String permissionCode) throws IOException {
        ExceptionTools.checkOnly(IOException.class, () -> invoke("setPermission_invoke", getMrhdfsLowLevel(), dirName, permissionCode, Boolean.valueOf(true)));
    }

    public void cleanNonDataFiles(String tempDir) {
        // Passes the fixed permission string "-rwxrwxrwx" to cleanDir_invoke. No checked exception
        // is declared, so any failure reaches the caller unchecked.
        ExceptionTools.checkOnly(() -> invoke("cleanDir_invoke", getMrhdfsLowLevel(), tempDir, "-rwxrwxrwx"));
    }

    public void deleteFile(String fileName) throws IOException {
        ExceptionTools.checkOnly(IOException.class, () -> invoke("deleteFile_invoke", getMrhdfsLowLevel(), fileName));
    }

    public boolean deleteExternalDirectory(String directory) throws IOException {
        return ExceptionTools.checkOnly(IOException.class, () -> (Boolean) invoke("deleteExternalDirectory_invoke", getMrhdfsLowLevel(), directory));
    }

    /**
     * Returns at once and runs the deletion on a new thread named "CleaningThread-TempDirs", which
     * is not joined. A null or empty list starts no thread. The list is copied to an array first,
     * so later changes to the list do not affect the deletion.
     */
    public void deleteDirectoriesLater(List<String> directoryList) {
        if (directoryList != null && directoryList.size() > 0) {
            String[] directories = directoryList.toArray(new String[0]);
            Thread cleaningThread = new Thread(() -> deleteDirectories(directories));
            cleaningThread.setName("CleaningThread-TempDirs");
            cleaningThread.start();
        }
    }

    /**
     * Each path is logged first. A failure that arrives as an InvocationTargetException is only
     * logged as a warning with the target's message, so callers never see deletion errors of that
     * kind.
     */
    public void deleteDirectories(String[] directories) {
        for (String dir : directories) LogService.getRoot().fine("Deleting temporary directory or file: " + dir);
        try {
            // new Object[]{directories} makes the whole String[] a single argument. Without the
            // wrapper, varargs would spread the array into one argument per directory.
            ExceptionTools.checkOnly(InvocationTargetException.class, () -> invoke(MRHDFSDeleteDirectoriesMethod, getMrhdfsLowLevel(), new Object[]{directories}));
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t != null) {
                LogService.getRoot().warning(t.getMessage());
            }
        }
    }

    public String[] getFileListAsStringArray(String dirName) throws IOException {
        return ExceptionTools.checkOnly(IOException.class, () -> (String[])invoke("getFileListAsStringArray_invoke", getMrhdfsLowLevel(), dirName));
    }

    public boolean isFile(String fileName) {
        // An empty name is answered false without a cluster call. A null name throws a
        // NullPointerException here. An IOException from the cluster also counts as "not a file".
        if (fileName.equals("")) return false;
        try {
            return ExceptionTools.checkOnly(IOException.class, () -> (Boolean)invoke("isFile_invoke", getMrhdfsLowLevel(), fileName));
        } catch (IOException e) {
            return false;
        }
    }

    public boolean exists(String fileName) {
        // The same contract as isFile: an empty name or an IOException gives false, so a caller
        // cannot tell "absent" from "unreachable".
        if (fileName.equals("")) return false;
        try {
            return ExceptionTools.checkOnly(IOException.class, () -> (Boolean)invoke("exists_invoke", getMrhdfsLowLevel(), fileName));
        } catch (IOException e) {
            return false;
        }
    }

    public String[] getRootFileListAsStringArray(String dirName) throws IOException {
        return ExceptionTools.checkOnly(IOException.class, () -> (String[]) invoke("getRootFileListAsStringArray_invoke", getMrhdfsLowLevel(), dirName));
    }

    public String[] getRootFileAndDirListAsStringArray(String dirName) throws IOException {
        return ExceptionTools.checkOnly(IOException.class, () -> (String[]) invoke("getRootFileAndDirListAsStringArray_invoke", getMrhdfsLowLevel(), dirName));
    }

    public boolean isDirectoryEmpty(String directory) throws IOException {
        return ExceptionTools.checkOnly(IOException.class, () -> (Boolean) invoke("isDirectoryEmpty_invoke", getMrhdfsLowLevel(), directory));
    }

    public long getLength(String file) throws IOException {
        return ExceptionTools.checkOnly(IOException.class, () -> (Long) invoke("getLength_invoke", getMrhdfsLowLevel(), file));
    }

    public long getLastModified(String file) throws IOException {
        return ExceptionTools.checkOnly(IOException.class, () -> (Long) invoke("getLastModified_invoke", getMrhdfsLowLevel(), file));
    }

    /**
     * The status of a file or directory given by its full path.
     *
     * @throws FileNotFoundException if there is nothing at the path
     */
    public HdfsFileStatus getFileStatus(String path) throws IOException {
        // Four separate cluster calls at most: exists, isFile, getLength (only for files) and
        // getLastModified. The fields are therefore not read atomically. A directory gets length 0
        // and is marked as a directory.
        if (!exists(path)) {
            throw new FileNotFoundException(path);
        }
        boolean file = isFile(path);
        return new HdfsFileStatus(path, file ? getLength(path) : 0L, getLastModified(path), !file);
    }

    /**
     * The files the parameters select (only files, no directories), listed by the Hadoop side's
     * HdfsTargetFilesProvider as the connection's user.
     */
    public HdfsFileStatus[] listHdfsFilesStatus(HdfsListFilesParameters listParams) throws IOException {
        // Everything runs inside one lambda, so any reflection error or Hadoop failure reaches the
        // caller through checkOnly with IOException as the only checked type.
        return ExceptionTools.checkOnly(IOException.class, () -> {
            // the parameters, the provider and the file system are classes of the Hadoop class loader
            ClassLoader hadoopClassLoader = MRHDFSHandlerClass.getClassLoader();
            // The parameter object is rebuilt in the Hadoop loader under the same class name,
            // because the provider's method takes that loader's version of the class, not this
            // side's. Its constructor must take (String, String, Instant, boolean) in this order.
            Class<?> paramsClass = Class.forName(HdfsListFilesParameters.class.getName(), true, hadoopClassLoader);
            Object params = paramsClass.getConstructor(String.class, String.class, java.time.Instant.class, boolean.class)
                    .newInstance(listParams.getPath(), listParams.getFilterName(), listParams.getFilterModificationTimeFrom(), listParams.isRecursive());
            Class<?> providerClass = Class.forName("eu.obsavo.datahandler.mapreducehdfs.HdfsTargetFilesProvider", true, hadoopClassLoader);
            Class<?> fileSystemClass = Class.forName("org.apache.hadoop.fs.FileSystem", true, hadoopClassLoader);
            Class<?> configurationClass = Class.forName("org.apache.hadoop.conf.Configuration", true, hadoopClassLoader);
            // The configuration is read straight from the low-level object with Method.invoke, not
            // through invokeAs. So no user switch happens for this step.
            Object configuration = MRHDFSHandlerClass.getMethod("getHadoopConfiguration").invoke(getMrhdfsLowLevel());
            // FileSystem.get is static, so the target passed is null. The matching Method is given
            // explicitly, which avoids the name-based lookup and so also its refusal of null
            // arguments.
            Object fileSystem = invoke(fileSystemClass.getMethod("get", configurationClass), null, configuration);
            List<?> files = (List<?>) invoke(providerClass.getMethod("getTargetHdfsFiles", paramsClass, fileSystemClass),
                    providerClass.getConstructor().newInstance(), params, fileSystem);
            // Each Hadoop status object is read through reflection: getPath is turned to a string
            // and getLen, getModificationTime and isDirectory are unboxed. The result keeps the
            // provider's order.
            HdfsFileStatus[] result = new HdfsFileStatus[files.size()];
            for (int i = 0; i < result.length; i++) {
                Object status = files.get(i);
                Class<?> statusClass = status.getClass();
                result[i] = new HdfsFileStatus(statusClass.getMethod("getPath").invoke(status).toString(),
                        (Long) statusClass.getMethod("getLen").invoke(status),
                        (Long) statusClass.getMethod("getModificationTime").invoke(status),
                        (Boolean) statusClass.getMethod("isDirectory").invoke(status));
            }
            return result;
        });
    }

    public String[] getDirectoryListAsStringArray(String dirName) throws IOException {
        return ExceptionTools.checkOnly(IOException.class, () -> (String[])invoke("getDirectoryListAsStringArray_invoke", getMrhdfsLowLevel(), dirName));
    }

    public String[] runPig(String[] propertyNameValuePairs, String[] pigLines, String[] outputAliases) throws IOException {
        // Without a test the job IDs returned by the cluster are discarded.
        return runPig(propertyNameValuePairs, pigLines, outputAliases, null);
    }

    /**
     * runPig_invoke returns a two-element array: element 0 holds the output lines and element 1
     * the job IDs. With a test each job ID is turned into an application ID and registered with
     * the test context, so that the test can track or kill it.
     */
    public String[] runPig(String[] propertyNameValuePairs, String[] pigLines, String[] outputAliases, KillableIntegrationTest test) throws IOException {
        Object[] result = ExceptionTools.checkOnly(IOException.class, () -> (Object[])invoke("runPig_invoke", getMrhdfsLowLevel(), propertyNameValuePairs, pigLines, outputAliases));
        if (test != null) {
            String[] jobIds = (String[])result[1];
            for (String id : jobIds) {
                test.getContext().addApplicationId(ObsavoTools.getAppIdByJobId(id), test.getTestType());
            }
        }
        return (String[])result[0];
    }

    /**
     * Creates one temp HDFS directory and uploads each existing local path into it. A directory
     * contributes only its direct children, and paths that do not exist are skipped. Only uploads
     * that report success are returned, as full HDFS paths. Any IOException becomes UserError 1013
     * naming the temp directory.
     */
    public String[] pushAdditionalSparkScriptFiles(ObsavoOperator op, Set<String> additionalFilesPath) throws OperatorException {
        Set<String> hdfsPaths = new HashSet<>();
        TempHDFSDirectory dir = new TempHDFSDirectory(op.getObsavoNest(), op.getHadoopContext());
        try {
            dir.mkdir();
            dir.setPermission();
            for (String fileString : additionalFilesPath) {
                File file = new File(fileString);
                if (file.exists()) {
                    if (file.isDirectory()) {
                        // listFiles returns null when the directory cannot be listed, and such a
                        // directory then adds nothing.
                        File[] files = file.listFiles();
                        if (files != null) {
                            for (File child : files) {
                                if (hadoopContext.getUploadService().upload(child.getAbsolutePath(), dir.getSubDir() + child.getName(), op)) {
                                    hdfsPaths.add(dir.getFullPath() + child.getName());
                                }
                            }
                        }
                    } else {
                        if (hadoopContext.getUploadService().upload(file.getAbsolutePath(), dir.getSubDir() + file.getName(), op, LogService.getRoot())) {
                            hdfsPaths.add(dir.getFullPath() + file.getName());
                        }
                    }
                }
            }
        } catch (IOException e) {
            LogService.getRoot().warning(e.getMessage());
            throw new UserError(null, 1013, this.getUserDirectory() + dir.getSubDir());
        }
        return hdfsPaths.toArray(new String[0]);
    }

    /**
     * Runs in three steps. It computes an MD5 hex hash of each local dependency resource, drops
     * the names whose line in the remote dependency file carries the same hash, and uploads the
     * rest. After any upload it rewrites the dependency file with every dependency and its hash,
     * so the next call can skip them.
     */
    public void checkSparkScriptDependenciesOnHDFS(SparkScriptLanguage language, ObsavoOperator op) throws IOException, UserError {
        // get used jars for the spec
        Set<String> pythonLibs = getSparkScriptDependencies(false, language);

        Set<String> deps = new HashSet<>();
        for (String path: pythonLibs) {
            if (!path.startsWith("local://") && !path.startsWith(this.getFileSystemSpec())) {  // filter remote uris
                deps.add(path);
            }
        }

        // localHashes[i] belongs to the i-th element of deps in iteration order. The invariant
        // holds because deps is not changed after this point and each later loop walks it again
        // from the start with i reset.
        String[] localHashes = new String[deps.size()];

        int i = 0;
        for (String dep : deps) {
            String filePath = SHARED_LIB_DIR + "/" + dep;
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                try (InputStream is = new BufferedInputStream(ObsavoTools.getResourceInputStream(filePath));
                     DigestInputStream dis = new DigestInputStream(is, md)) {

                    // consume all bytes from the stream
                    final int data_buf_size = 8192;
                    byte[] buffer = new byte[data_buf_size];
                    // The loop only drains the stream. DigestInputStream updates the digest as a
                    // side effect, so the hash covers the whole resource.
                    while (dis.read(buffer) != -1) {
                    }
                    byte[] resultByte = md.digest();

                    localHashes[i] = new String(Hex.encodeHex(resultByte));
                    i++;
                } catch (IOException e) {
                    // The first resource that cannot be read ends the method with an IOException.
                    // Nothing is uploaded and the dependency file stays as it was.
                    throw new IOException(String.format("Local hash calculation failed for %s", filePath), e);
                }
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException("Local hash calculation failed (NoSuchAlgorithm) ", e);
            }
        }

        // read libs file and remove existing files
        Set<String> uploadNeeded = new LinkedHashSet<>(deps);

        LogService.getRoot().info("Checking remote Spark script dependencies...");
        // A missing dependency file means nothing is known to be on the cluster, and any other
        // read error is treated the same way. In both cases every dependency stays in
        // uploadNeeded.
        try(BufferedReader inputStream = new BufferedReader(new InputStreamReader(this.getInputStream(this.getUserDirectory() + FILENAME_OBSAVO_SPARK_DEP_TXT), StandardCharsets.UTF_8))) {
            String line = inputStream.readLine();
            while (line != null) {
                i = 0;
                for (String dependency : deps) {
                    // A line counts for a dependency if it starts with the name, and the hash is
                    // the text after the last '_'. Example: line "deps.zip_abc" gives hash "abc"
                    // for dependency "deps.zip".
                    if (line.startsWith(dependency)) {
                        String hashFromHDFS = line.substring(line.lastIndexOf("_")+1, line.length());
                        if (hashFromHDFS.compareTo(localHashes[i]) != 0) {
                            LogService.getRoot().fine("Hash check failed: hdfs(" + hashFromHDFS + "), local(" + localHashes[i] + ")");
                        } else {
                            LogService.getRoot().fine("Hash check OK: hdfs(" + hashFromHDFS + "), local(" + localHashes[i] + ")");
                            uploadNeeded.remove(dependency);
                        }
                    }
                    i++;
                }
                line = inputStream.readLine();
            }
        } catch (FileNotFoundException e) {
            LogService.getRoot().fine("Cluster file " + this.getUserDirectory() + FILENAME_OBSAVO_SPARK_DEP_TXT + " not found.");
        } catch (IOException e) {
            LogService.getRoot().fine("Could not read " + this.getUserDirectory() + FILENAME_OBSAVO_SPARK_DEP_TXT + ": " + e.getMessage());
        }

        if (!uploadNeeded.isEmpty()) {
            try {
                LogService.getRoot().info("Uploading Spark dependencies...");
                for (String dep : uploadNeeded) {
                    LogService.getRoot().info("Uploading " + dep + "...");
                    String filePath = SHARED_LIB_DIR + "/" + dep;
                    try (InputStream is = new BufferedInputStream(ObsavoTools.getResourceInputStream(filePath));
                         OutputStream outputStream = this.getOutputStream(this.getUserDirectory() + dep, true)) {
                        long startTime = System.currentTimeMillis();
                        byte[] buffer = new byte[UPLOAD_BYTE_BUFFER_SIZE];
                        int bytesRead = -1;
                        while ((bytesRead = is.read(buffer)) > -1) {
                            outputStream.write(buffer, 0, bytesRead);

                            // The stop check is skipped for the first second of each 30-second
                            // window and runs on every buffer after that. Example: at 0.5 s no
                            // check, at 1.5 s and 29 s a check on each buffer, and past 30 s the
                            // window restarts and checks pause again for a second.
                            long timeDiffMs = System.currentTimeMillis() - startTime;
                            if (timeDiffMs > 30000) {
                                timeDiffMs = 0;
                                startTime = System.currentTimeMillis();
                            }
                            try {
                                // Do not check too often.
                                if (timeDiffMs > 1000 && op != null) {
                                    // op may be null, and then the upload cannot be interrupted.
                                    op.checkForOperationStop();
                                }
                            } catch (OperationKilledException e) {
                                // Both streams are closed before the rethrow. An attempt is made
                                // to delete the dependency by name, and any IOException from that
                                // is ignored.
                                is.close();
                                outputStream.close();
                                // Try to delete the unfinished file.
                                try {
                                    this.deleteFile(dep);
                                } catch (IOException ie) {
                                    // Ignore.
                                }
                                throw e;
                            }
                        }
                    }
                }

                // The file lists every dependency, not only the ones just uploaded, and keeps the
                // order of deps and localHashes.
                try (OutputStream outputStream = this.getOutputStream(this.getUserDirectory() + FILENAME_OBSAVO_SPARK_DEP_TXT, true)) {
                    StringBuilder toWrite = new StringBuilder("Spark dependency files\ndate: " + ZonedDateTime.now() + "\n");
                    i = 0;
                    for (String dep : deps) {
                        toWrite.append(dep + "_" + localHashes[i] + "\n");
                        i++;
                    }
                    byte[] bytes = toWrite.toString().getBytes(StandardCharsets.UTF_8);
                    outputStream.write(bytes, 0, bytes.length);
                }

                LogService.getRoot().info("Uploaded " + FILENAME_OBSAVO_SPARK_DEP_TXT);
            } catch (IOException e) {
                LogService.getRoot().warning(e.getMessage());
                // A failed upload or write is logged and reported as UserError 1013 for the user
                // directory. Dependencies uploaded before the failure stay on HDFS.
                throw new UserError(null, 1013, this.getUserDirectory());
            }
        } else {
            LogService.getRoot().info("Remote Spark dependencies are up to date.");
        }
    }

    /**
     * The connection entry comes from the operation's Hive handler, not from this handler. Because
     * && binds tighter than ||, the result is true for PYTHON with a custom PySpark location or
     * for R with a custom SparkR location.
     */
    private boolean customScriptDependenciesSpecified(KillableOperation op, SparkScriptLanguage language) {
        ObsavoConnectionEntry connectionEntry = op.getHiveHandler().getConnectionEntry();
        boolean userProvidedScriptDependencies = ((language == SparkScriptLanguage.PYTHON) && connectionEntry.isUseCustomPySparkLocation()) || (language == SparkScriptLanguage.R) && connectionEntry.isUseCustomSparkRLocation();
        return userProvidedScriptDependencies;
    }

    /**
     * With fullPath set, each entry is prefixed with the file system scheme and the user
     * directory, and without it the prefix is empty. Custom comma-separated locations override the
     * version lookup for their language only. The final collect to a Set drops the insertion order
     * of the LinkedHashSet.
     */
    public Set<String> getSparkScriptDependencies(boolean fullPath, SparkScriptLanguage language) {
        Set<String> deps = new LinkedHashSet<>();
        String appendPath = fullPath ? this.getFileSystemSpec() + this.getUserDirectory(): "";
        if(obsavoConnection.isUseCustomPySparkLocation() && language == SparkScriptLanguage.PYTHON) {
            deps.addAll(fileListSplits(obsavoConnection.getCustomPySparkLocation()));
        } else if (obsavoConnection.isUseCustomSparkRLocation() && language == SparkScriptLanguage.R) {
            deps.addAll(fileListSplits(obsavoConnection.getCustomSparkRLocation()));
        } else {
            deps = obsavoConnection.getSparkVersion().findScriptDependencies(obsavoConnection.getHadoopVersion().getId(), language, appendPath);
        }
        return deps.stream().map(s -> SparkScriptLibService.replaceObsavoPath(s, appendPath)).collect(Collectors.toSet());
    }

    /**
     * Splits on commas without trimming. Example: "a.zip, b.zip" gives "a.zip" and " b.zip". A
     * null string gives an empty list.
     */
    private Collection<String> fileListSplits(String str) {
        if (str != null) {
            return Arrays.asList(str.split(","));
        }
        else return new LinkedList<>();
    }

    /**
     * The random number is drawn once before the lock, so the refresh decision made outside holds
     * inside too. A count above zero is cached. A timeout (-1 or null) returns the old cache if
     * there is one and otherwise throws MR_TIMEOUT. Zero clears the cache and throws
     * NO_ACTIVE_NODES. Any other negative number clears the cache and throws MR_TIMEOUT.
     */
    public int getNumberOfNodes() throws IOException, ConnectionException {
        double rnd = this.cacheRandom.nextDouble();
        if (this.cachedNumberOfNodes == null || rnd <= MapReduceHDFSHandler.NODE_NUMBER_CHECK_PROBABILITY) {
            synchronized (this.cachedNumberOfNodesLock) {
                if (this.cachedNumberOfNodes == null || rnd <= MapReduceHDFSHandler.NODE_NUMBER_CHECK_PROBABILITY) {
                    // Runs on the YARN low-level object as the connection's Hadoop username, not
                    // as the name from getUsername.
                    Integer numberOfNodes = ExceptionTools.checkOnly(IOException.class, ConnectionException.class, () -> (Integer)invokeAs(this.YARNHandlerClass, "getNumberOfNodeManagers_invoke", this.getHadoopUsername(), getYarnHandlerLowLevel()));
                    if (numberOfNodes == null || numberOfNodes.intValue() == -1) {
                        if (this.cachedNumberOfNodes == null) {
                            throw new ConnectionException(this.hadoopContext, ConnectionException.ErrorType.MR_TIMEOUT);
                        } else {
                            return this.cachedNumberOfNodes;
                        }
                    } else if (numberOfNodes.intValue() > 0) {
                        this.cachedNumberOfNodes = numberOfNodes;
                    } else {
                        if (numberOfNodes.intValue() == 0) {
                            this.cachedNumberOfNodes = null;
                            throw new ConnectionException(this.hadoopContext, ConnectionException.ErrorType.NO_ACTIVE_NODES);
                        } else {
                            this.cachedNumberOfNodes = null;
                            throw new ConnectionException(this.hadoopContext, ConnectionException.ErrorType.MR_TIMEOUT);
                        }
                    }
                }
            }
        }
        return this.cachedNumberOfNodes;
    }

    public String getBaseDirectory() {
        // The low-level method is named without the "_invoke" suffix and takes no arguments.
        // Failures reach the caller unchecked.
        return ExceptionTools.checkOnly(() -> (String)invoke("getBaseDirectory", getMrhdfsLowLevel()));
    }

    public SparkJobResult monitorSparkApplication(String appId, Queue<String> messageQueue, Queue<String> commandQueue) throws ConnectionException {
        String finalState = ExceptionTools.checkOnly(ConnectionException.class, LowLevelExceptionWrapper.class, () -> (String) invokeAs(
                this.YARNHandlerClass, "monitorSparkApplication_invoke", getHadoopUsername(), getYarnHandlerLowLevel(),
                appId, messageQueue, commandQueue));
        // The final state name must equal a SparkFinalState constant. Any other string makes
        // valueOf throw IllegalArgumentException.
        return new SparkJobResult(SparkTools.SparkFinalState.valueOf(finalState), appId);
    }

    /**
     * Uses the same ten-percent random refresh as getNumberOfNodes. A null answer leaves the cache
     * null and throws MR_TIMEOUT. A copy is returned, so callers cannot change the cached map.
     */
    public Map<String, Object> getNodeResources() throws IOException, ConnectionException {
        double rnd = this.cacheRandom.nextDouble();
        if (cachedNodeResources == null || rnd <= MapReduceHDFSHandler.NODE_NUMBER_CHECK_PROBABILITY) {
            synchronized (this.cachedNodeResourcesLock) {
                if (cachedNodeResources == null || rnd <= MapReduceHDFSHandler.NODE_NUMBER_CHECK_PROBABILITY) {
                    cachedNodeResources = ExceptionTools.checkOnly(IOException.class, () -> (Map<String,
                            Object>) invokeAs(this.YARNHandlerClass, "getNodeResources_invoke", this.getHadoopUsername(), getYarnHandlerLowLevel()));
                    if (cachedNodeResources == null) {
                        throw new ConnectionException(this.hadoopContext, ConnectionException.ErrorType.MR_TIMEOUT);
                    }
                }
            }
        }
        return new HashMap<>(cachedNodeResources);
    }

    public void testMrHdfsStagingPermission(boolean log) throws ConnectionException {
        // A random name is passed so that each test works on a fresh staging path.
        testStagingDirPermission(log, ConnectionException.ErrorType.HDFS_STAGING_PERMISSION, "cluster's MapReduce staging directory", "testMrHdfsStagingPermission_invoke", ObsavoTools.getRandomString());
    }

    public void testSparkStagingPermission(boolean log) throws ConnectionException {
        // The Spark variant also passes the username, which decides which home directory is
        // tested.
        testStagingDirPermission(log, ConnectionException.ErrorType.SPARK_STAGING_PERMISSION, "HDFS home directory", "testSparkStagingPermission_invoke", ObsavoTools.getRandomString(), this.getUsername());
    }

    /**
     * The low-level test returns {Boolean success, String directory, String message}. On failure
     * the owner is parsed from the message, and the staging directory is created as that owner
     * with drwx------ and handed to the connection's username. The test then runs once more, and
     * only this second result decides the outcome.
     */
    private void testStagingDirPermission(boolean log, ConnectionException.ErrorType errorType, String errorMessageTargetName, String methodName, Object... methodArgs) throws ConnectionException {
        try {
            ExceptionTools.checkOnly(IOException.class, ConnectionException.class, () -> {
                // First try as hadoop user; on failure create the staging directory as the owner named in the error, then retry
                Object[] returnValue = (Object[]) invoke(methodName, getMrhdfsLowLevel(), methodArgs);
                if (!(boolean)returnValue[0]) {
                    String stagingDir = (String)returnValue[1];
                    String errorMessage = (String)returnValue[2];
                    try {
                        // get user of the files
                        Matcher m = accessControlExceptionPattern.matcher(errorMessage);
                        if (m.find()) {
                            String owner = m.group(2);
                            ObsavoConnectionService.log(log, 2, "Trying to create staging directory as '" + owner + "'...");
                            invokeAs("mkdirsExternal_invoke", owner, getMrhdfsLowLevel(), stagingDir, "drwx------");
                            // The empty string is passed as the group argument of
                            // setOwnerExternal_invoke, and any failure in this repair step is
                            // swallowed.
                            invokeAs("setOwnerExternal_invoke", owner, getMrhdfsLowLevel(), stagingDir, ObsavoTools.getNonEmptyUsername(obsavoConnection), "");
                        }
                    } catch (Throwable e1) {

                    }
                    // Try again as hadoop user
                    returnValue = (Object[]) invoke(methodName, getMrhdfsLowLevel(), methodArgs);
                    if (!(boolean)returnValue[0]) {
                        stagingDir = (String)returnValue[1];
                        errorMessage = (String)returnValue[2];
                        String  message = "Your user cannot write the " + errorMessageTargetName + " (" + stagingDir + "). Please check the availability of this directory for this user! Error message: " + errorMessage;
                        throw new ConnectionException(hadoopContext, errorType, message);
                    }
                }
            });
        } catch (IOException | IllegalArgumentException e) {
            throw new ConnectionException(this.hadoopContext, errorType, e);
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            throw new RuntimeException("Problem with Obsavo HDFS NoDef classloading system: " + e.toString(), e);
        }
    }

    /**
     * Checks that the user can work in the configured HDFS temp directory and its shared database
     * subdirectory. On a permission denial it tries to repair the directory as the owner named in
     * the error and tests again. If every attempt fails, the first IOException is rethrown and
     * becomes an HDFS_TEMP_PERMISSION ConnectionException.
     */
    public void testTempPermission(boolean log) throws ConnectionException {
        String tmpDirectory = this.getConnectionEntry().getHdfsDirectoryWithTrailSlash();
        try {
            ExceptionTools.checkOnly(IOException.class, ConnectionException.class, () -> {
                try {
                    invoke("testTempPermission_invoke", getMrhdfsLowLevel(), tmpDirectory, getUsername(), SHARED_DIRNAME,
                    SHARED_DIRNAME + "/" + SHARED_DB_PREFIX + getConnectionEntry().getUdfStorageDB());
                } catch (IOException e1) {
                    boolean throwException = true;
                    String originalParameter = hadoopContext.getConnectionEntry().getHdfsDirectoryWithTrailSlash();
                    String tmpRoot = "/tmp/obsavo";
                    String errorMessage = e1.getMessage();
                    Matcher m = accessControlExceptionPattern.matcher(errorMessage);
                    if (m.find()) {
                        boolean tryTmpDir = false;
                        // inode and owner come from the first denial. They are replaced below when
                        // the repair attempt is denied again.
                        String inode = m.group(1);
                        String owner = m.group(2);

                        // When the configured temp directory lies under /tmp/obsavo, it is first
                        // created as the owner named in the error, with SHARED_DIR_PERMISSIONS,
                        // and the test is repeated.
                        if (originalParameter.startsWith("/tmp/obsavo")) {
                            ObsavoConnectionService.log(log, 2, "Trying to create temp directory as '" + owner + "'...");
                            try {
                                // The trailing Boolean true is passed as a third argument to
                                // mkdirsExternal_invoke, so this matches a different low-level
                                // signature than the two-argument call in
                                // testStagingDirPermission.
                                invokeAs("mkdirsExternal_invoke", owner, getMrhdfsLowLevel(), tmpDirectory,
                                        SHARED_DIR_PERMISSIONS, Boolean.valueOf(true));
                                invoke("testTempPermission_invoke", getMrhdfsLowLevel(), tmpDirectory, getUsername(), SHARED_DIRNAME, SHARED_DIRNAME + "/" + SHARED_DB_PREFIX + getConnectionEntry().getUdfStorageDB());
                                // Reached only if both the directory creation and the repeated
                                // test succeeded.
                                throwException = false;
                            } catch (Throwable e11) {
                                m = accessControlExceptionPattern.matcher(e11.getMessage());
                                if (m.find()) {
                                    inode = m.group(1);
                                    owner = m.group(2);
                                    // The second denial triggers the /tmp attempt only if it names
                                    // /tmp/obsavo itself. Slashes are ignored in the comparison,
                                    // so "/tmp/obsavo/" or "tmp/obsavo" also match.
                                    if (originalParameter.startsWith(tmpRoot) &&
                                            (inode.equals(tmpRoot) || inode.replace("/", "").equals(tmpRoot.replace("/", "")))) {
                                        tryTmpDir = true;
                                    }
                                }
                            }
                        } else if (originalParameter.startsWith(tmpRoot) &&
                                (inode.equals(tmpRoot) || inode.replace("/", "").equals(tmpRoot.replace("/", "")))) {
                            tryTmpDir = true;
                        }

                        // Creates /tmp as the named owner with SHARED_DIR_PERMISSIONS and runs the
                        // test again. A failure here is swallowed, and the first exception is
                        // thrown later.
                        if (tryTmpDir) {
                            ObsavoConnectionService.log(log, 2, "Trying to create temp directory as '" + owner + "'...");
                            try {
                                invokeAs("mkdirsExternal_invoke", owner, getMrhdfsLowLevel(), "/tmp",
                                        SHARED_DIR_PERMISSIONS, Boolean.valueOf(true));
                                invoke("testTempPermission_invoke", getMrhdfsLowLevel(), tmpDirectory, getUsername(), SHARED_DIRNAME, SHARED_DIRNAME + "/" + SHARED_DB_PREFIX + getConnectionEntry().getUdfStorageDB());
                                throwException = false;
                            } catch (Throwable e2) {

                            }
                        }
                    }
                    // The exception thrown is always the first denial, never one from the repair
                    // attempts, so the reported message names the original problem.
                    if (throwException) {
                        throw e1;
                    }
                }
            });
        } catch (IOException | IllegalArgumentException e) {
            throw new ConnectionException(this.hadoopContext, ConnectionException.ErrorType.HDFS_TEMP_PERMISSION, e);
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            throw new RuntimeException("Problem with Obsavo HDFS NoDef classloading system: " + e.toString(), e);
        }
    }

    public void testHDFS() throws ConnectionException {
        try {
            // Any IOException, or an IllegalArgumentException from the reflective call, is
            // reported as an HDFS ConnectionException.
            ExceptionTools.checkOnly(IOException.class, ConnectionException.class, () -> invoke("testHDFS_invoke", getMrhdfsLowLevel()));
        } catch (IOException | IllegalArgumentException e) {
            throw new ConnectionException(this.hadoopContext, ConnectionException.ErrorType.HDFS, e);
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            throw new RuntimeException("Problem with Obsavo HDFS NoDef classloading system: " + e.toString(), e);
        }
    }

    public void testMR() throws ConnectionException {
        try {
            // The same mapping as testHDFS but with the MAPREDUCE error type.
            ExceptionTools.checkOnly(IOException.class, ConnectionException.class, () -> invoke("testMapReduce_invoke", getMrhdfsLowLevel()));
        } catch (IOException | IllegalArgumentException e) {
            throw new ConnectionException(this.hadoopContext, ConnectionException.ErrorType.MAPREDUCE, e);
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            throw new RuntimeException("Problem with Obsavo MapReduce NoDef classloading system: " + e.toString(), e);
        }
    }

    public Boolean testSparkJars(boolean log, String assemblyPath) throws ConnectionException {
        try {
            // A Spark jars directory is checked with exists_invoke and a single assembly file with
            // isFileExists_invoke. The Spark handler decides which applies.
            return ExceptionTools.checkOnly(IOException.class, ConnectionException.class, () -> (Boolean)invoke(hadoopContext.getSparkHandler().useSparkJarsDirectory() ?
                    "exists_invoke": "isFileExists_invoke", getMrhdfsLowLevel(), assemblyPath));
        } catch (IOException | IllegalArgumentException e) {
            throw new ConnectionException(this.hadoopContext, ConnectionException.ErrorType.SPARK_ASSEMBLY_NOT_FOUND, e);
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            throw new RuntimeException("Problem with Obsavo HDFS NoDef classloading system: " + e.toString(), e);
        }
    }

    /**
     * One ObsavoImportJob per handler is built lazily from the low-level configuration under the
     * shared lowlevelLock. Every call then goes to that cached job as the Hadoop username.
     */
    public Object importInvoke(String functionName, Object object, Object... parameters) throws Throwable {
        if (this.obsavoImportJob == null) {
            synchronized (this.lowlevelLock) {
                if (obsavoImportJob == null) {
                    Object mrLowLevel = getMrhdfsLowLevel();
                    // The configuration is read directly through the low-level object's own class,
                    // outside the swapped loader and without a user switch. The import job is then
                    // built from it inside the swap.
                    Object configuration = mrLowLevel.getClass().getDeclaredMethod("getHadoopConfigurationWithObsavoClasspath").invoke(mrLowLevel);
                    try (ClassLoaderSwapper sw = ClassLoaderSwapper.withContextClassLoader(this.obsavoConnection.getHadoopClassLoader())) {
                        ObsavoImportJobClass = Class.forName("eu.obsavo.io.mr.ObsavoImportJob", true, sw.getNewClassLoader());
                        obsavoImportJob = ObsavoImportJobClass.getConstructor(Object.class).newInstance(configuration);
                    }
                }
            }
        }
        // The Hive container pool is released for this handler's Hive configuration before every
        // import call, not only on the first one.
        HiveHandler.getContainerPool().release(hadoopContext.getHiveConfiguration());
        // Calls go to the cached import job as the connection's Hadoop username, with the method
        // looked up on ObsavoImportJobClass.
        return invokeAs(ObsavoImportJobClass, functionName, getHadoopUsername(), this.obsavoImportJob, parameters);
    }

    private Object invoke(String functionName, Object object, Object... parameters) throws Throwable {
        // The default user for low-level calls is the connection's Hadoop username, not the name
        // from getUsername.
        return invokeAs(functionName, getHadoopUsername(), object, parameters);
    }

    private Object invoke(Method method, Object object, Object... parameters) throws Throwable {
        return invokeAs(method, getHadoopUsername(), object, parameters);
    }

    private Object invokeAs(String functionName, String username, Object object, Object... parameters) throws Throwable {
        return invokeAs(MRHDFSHandlerClass, functionName, username, object, parameters);
    }

    /**
     * The target method is found by name and by the runtime classes of the arguments. Null
     * arguments are refused with a RuntimeException, because they carry no class.
     * MethodUtils.getMatchingAccessibleMethod also accepts widening and boxing. Example:
     * Boolean.valueOf(false) matches a boolean parameter.
     */
    private Object invokeAs(Class<?> parentClass, String functionName, String username, Object object, Object... parameters) throws Throwable {
        Class<?>[] paramsClasses = new Class[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            if (parameters[i] == null) {
                throw new RuntimeException("Internal error: " + parentClass + "." + functionName + " called with null input in arg" + (i + 1));
            }
            paramsClasses[i] = parameters[i].getClass();
        }
        Method applicableMethod = MethodUtils.getMatchingAccessibleMethod(parentClass, functionName, paramsClasses);
        if (applicableMethod == null) {
            // A name or argument mismatch shows up only at call time, as this RuntimeException
            // listing the runtime argument classes.
            throw new RuntimeException("No applicable method found with name " + functionName + ", parameterTypes: " + Arrays.stream(paramsClasses).map(Object::toString).collect(Collectors.joining(", ")));
        }

        return invokeAs(applicableMethod, username, object, parameters);
    }

    /**
     * Every reflective call passes through here. The Hadoop class loader becomes the context
     * loader. If the log4j settings changed since the last push, they are sent to the low-level
     * side first. Then the method runs through the low-level invokeAs for the given username.
     */
    private Object invokeAs(Method method, String username, Object object, Object... parameters) throws Throwable {
        Object returnObject = null;
        Throwable throwable = null;
        try (ClassLoaderSwapper sw = ClassLoaderSwapper.withContextClassLoader(this.obsavoConnection.getHadoopClassLoader())) {
            Properties log4jProperties = Log4jPropertiesProvider.getInstance().getLog4jProperties();
            // log4jPropsMemento is static, so one comparison covers every handler instance. It is
            // updated only after a successful push, because a failed push throws before the
            // assignment.
            if (!log4jProperties.equals(log4jPropsMemento)) {
                MRHDFSInvokeAsMethod.invoke(getMrhdfsLowLevel(), MRHDFSHandlerClass.getDeclaredMethod("setupLog4jLogger_invoke", Properties.class), getMrhdfsLowLevel(), username, new Object[]{log4jProperties});
            }
            log4jPropsMemento = log4jProperties;

            if (parameters.length != 0) {
                // The argument array is handed over as one Object[] element, so the low-level
                // invokeAs receives it whole and applies it to the target method.
                returnObject = MRHDFSInvokeAsMethod.invoke(getMrhdfsLowLevel(), method, object, username, parameters);
            } else {
                returnObject = MRHDFSInvokeAsMethod.invoke(getMrhdfsLowLevel(), method, object, username, new Object[0]);
            }
        } catch (InvocationTargetException e) {
            // The real error is the cause of the InvocationTargetException. It is rethrown as it
            // is unless it is one of the two cases below.
            throwable = e.getCause();
            Throwable t;
            // An IOException whose cause chain holds a ObsavoProxyConfigurationIOException becomes
            // a OBSAVO_PROXY ConnectionException. This check runs before the authentication check
            // below, so a proxy problem is never reported as an authentication error.
            if (throwable instanceof IOException && throwable.getCause() != null && (t = ExceptionTools.restore(throwable.getCause(), ObsavoProxyConfigurationIOException.class, false)) != null) {
                throwable = new ConnectionException(this.hadoopContext, ConnectionException.ErrorType.OBSAVO_PROXY, t);
            } else {
                // The AuthenticationException is found by class name, because that class lives in
                // the Hadoop class loader and cannot be named here. The whole cause chain is
                // walked, so a wrapped authentication failure is also found.
                for (t = throwable; t != null && !t.getClass().getName().equals("org.apache.hadoop.security.authentication.client.AuthenticationException"); t = t.getCause());
                if (t != null) {
                    throwable = new ConnectionException(this.hadoopContext, ConnectionException.ErrorType.AUTHENTICATION, t);
                }
            }
        } catch (Throwable t) {
            // Reflection errors such as IllegalAccessException, and failures during the log4j
            // push, are rethrown unchanged.
            throwable = t;
        }

        if (throwable != null) {
            throw throwable;
        } else {
            return returnObject;
        }
    }

    public HDFSInputStream getInputStream(String file) throws IOException {
        // The stream returned is the Hadoop-side object. It is wrapped so that each read goes
        // through invoke, with the Hadoop class loader and the Hadoop username.
        InputStream is = ExceptionTools.checkOnly(IOException.class, () -> (InputStream) invoke("getInputStream_invoke", getMrhdfsLowLevel(), file));
        return new HDFSInputStream(is);
    }

    public Long getFileSize(String file) throws IOException {
        return ExceptionTools.checkOnly(IOException.class, () -> (Long) invoke("getFileSize_invoke", getMrhdfsLowLevel(), file));
    }

    public OutputStream getOutputStream(String file, boolean overwrite) throws IOException {
        // overwrite is boxed to Boolean, and the method lookup matches it to the low-level boolean
        // parameter.
        OutputStream os = ExceptionTools.checkOnly(IOException.class, () -> (OutputStream)invoke("getOutputStream_invoke", getMrhdfsLowLevel(), file, overwrite));
        return new HDFSOutputStream(os);
    }

    /**
     * Classes from obsavo-mr.jar are added first, then those from each MapReduce jar listed for
     * the connection's Hadoop version, into a uniquely named temp file.
     */
    private File createObsavoFileForUpload() throws IOException {
        // -------------------------------------------------------------------------
        // Creating obsavo.jar temporary file for upload
        // -------------------------------------------------------------------------
        LogService.getRoot().info("Creating " + FILENAME_LOCAL_OBSAVO_JAR + " file for the cluster...");
        // A unique temp file name keeps concurrent builds from writing into the same jar.
        File tempObsavoJarFile = new File(TempDir.getUniqueFileName("obsavo_obsavo.jar"));
        LogService.getRoot().fine("Temp filename: " + tempObsavoJarFile.getAbsolutePath());
        // The jar is written through a zip FileSystem. It is complete only after this block closes
        // that FileSystem, before the file is returned.
        try(FileSystem zipfs = JarUtils.getZipFileSystem(tempObsavoJarFile)) {
            // -------------------------------------------------------------------------
            // Importing classes from local obsavo-mr.jar
            // -------------------------------------------------------------------------
            LogService.getRoot().fine("Adding classes from obsavo-hadoop.jar");
            File obsavoMrJar = ObsavoLibService.INSTANCE.getLib("obsavo-mr.jar").asFile();
            JarUtils.putClassesFromJarToZip(zipfs, obsavoMrJar);
            // -------------------------------------------------------------------------
            // Importing Mapreduce libs themselves
            // -------------------------------------------------------------------------
            LogService.getRoot().fine("Unpacking Mapreduce libs and add classes to the " + FILENAME_LOCAL_OBSAVO_JAR + "...");
            for (String file: obsavoConnection.getHadoopVersion().getMapreduceJarList()) {
                LogService.getRoot().fine("Adding classes from " + file + "...");
                File libFile = ObsavoLibService.INSTANCE.getLib(file).asFile();
                JarUtils.putClassesFromJarToZip(zipfs, libFile);
            }
        }
        LogService.getRoot().info("Local " + FILENAME_LOCAL_OBSAVO_JAR + " created.");
        return tempObsavoJarFile;
    }

    /**
     * Progress messages go to the root logger.
     */
    public void checkObsavoJarOnHDFS(KillableOperation op) throws OperatorException {
        checkObsavoJarOnHDFS(op, LogService.getRoot());
    }

    public void checkObsavoJarOnHDFS(KillableOperation op, Logger progressLogger) throws OperatorException {
        // ------------------------
        // check if remote obsavo.jar is up to date
        // ------------------------
        String hdfsFileName = FILENAME_HDFS_OBSAVO_JAR;
        File tempObsavoJarFile = null;
        try {
            hadoopContext.getUploadService();
            HdfsUploadService.HdfsFileCheckOption[] checkOptions = HdfsUploadService.defaultCheckOptions();
            // The jar is assembled locally on every call, even when the remote copy turns out to
            // be current. The check compares the fresh local file with HDFS using the default
            // check options.
            tempObsavoJarFile = createObsavoFileForUpload();
            if (!hadoopContext.getUploadService().checkHdfsFile(tempObsavoJarFile.getAbsolutePath(), hdfsFileName, checkOptions)) {
                uploadFileToHdfs(tempObsavoJarFile, hdfsFileName,  logger, op);
            } else {
                ObsavoTools.logProgress(progressLogger, "Remote " + hdfsFileName + " is up to date.");
            }
        } catch (IOException e) {
            // An IOException while building or checking the jar is logged to the progress logger
            // and reported as UserError 1013 for the user directory.
            ObsavoTools.logProgress(progressLogger, Level.WARNING, e.toString());
            throw new UserError(null, 1013, getUserDirectory());
        } finally {
            // delete temp obsavo.jar
            if(tempObsavoJarFile != null) {
                try {
                    Files.delete(tempObsavoJarFile.toPath());
                } catch (IOException e) {
                    // cannot do anything at least this is a temp location try to inform the user about this
                    logger.info("Could not delete " + tempObsavoJarFile.getAbsolutePath() + " after upload.");
                }
            }
        }
    }

    // uploads libFileName from the Obsavo libs to HDFS with the Obsavo version in its name, unless the remote file is up to date
    public void checkObsavoLibOnHDFS(String libFileName, KillableOperation op, Logger logger) throws UserError {
        // The remote name is the library name with the Obsavo version added, for example "x.jar"
        // becomes "x-<version>.jar".
        checkObsavoLibOnHDFS(libFileName, getObsavoVersionedFileName(libFileName), op, logger);
    }

    private void checkObsavoLibOnHDFS(String libFileName, String hdfsFileName, KillableOperation op, Logger progressLogger) throws UserError {
        // ------------------------
        // get local file
        // ------------------------
        logger.info("Getting " + libFileName + " file from plugin jar...");
        // A library not found among the Obsavo libs is reported as UserError 1013 without any
        // cluster call.
        ObsavoLibFile lib = ObsavoLibService.INSTANCE.getLib(libFileName);
        if (lib == null) {
            throw new UserError(null, 1013, getUserDirectory());
        }

        // ------------------------
        // check if remote file is up to date
        // ------------------------
        if (!hadoopContext.getUploadService().checkHdfsFile(lib.asFile().getAbsolutePath(), hdfsFileName)) {
            uploadFileToHdfs(lib.asFile(), hdfsFileName, null, op);
        } else {
            ObsavoTools.logProgress(progressLogger, "Remote " + hdfsFileName + " is up to date.");
        }
    }

    /**
     * An upload that reports false and an upload that throws IOException both end as UserError
     * 1013 naming the user directory.
     */
    private void uploadFileToHdfs(File localFile, String hdfsFileName, Logger progressLogger, KillableOperation op) throws UserError {
        try {
            LogService.getRoot().info(localFile + " created, uploading as " + hdfsFileName +"...");
            if (!hadoopContext.getUploadService().upload(localFile.getAbsolutePath(), hdfsFileName, op, logger)) {
                throw new UserError(null, 1013, getUserDirectory());
            }
        } catch (IOException e) {
            ObsavoTools.logProgress(progressLogger, Level.SEVERE, e.getMessage());
            throw new UserError(null, 1013, getUserDirectory());
        }
    }

    /**
     * Turns a Hadoop-side FSDataInputStream into a plain InputStream. Each method calls the
     * matching cached Method through invoke, so every call runs with the Hadoop class loader and
     * as the Hadoop username. The handler reference is taken from the enclosing instance.
     */
    public class HDFSInputStream extends InputStream {
        MapReduceHDFSHandler mrhdfsHandler = null;
        InputStream delegatedInputStream = null;

        public HDFSInputStream(InputStream inputStream) {
            this.mrhdfsHandler = MapReduceHDFSHandler.this;
            this.delegatedInputStream = inputStream;
        }

        @Override
        public int read() throws IOException {
            // The boxed Integer result is unboxed here. The -1 that marks end of stream comes
            // straight from the Hadoop stream.
            return ExceptionTools.checkOnly(IOException.class, () -> (Integer)this.mrhdfsHandler.invoke(this.mrhdfsHandler.FSDataInputStreamMethodRead, this.delegatedInputStream));
        }

        @Override
        public int available() throws IOException {
            return ExceptionTools.checkOnly(IOException.class, () -> (Integer)this.mrhdfsHandler.invoke(this.mrhdfsHandler.FSDataInputStreamMethodAvailable, this.delegatedInputStream));
        }

        @Override
        public void close() throws IOException {
            ExceptionTools.checkOnly(IOException.class, () -> this.mrhdfsHandler.invoke(this.mrhdfsHandler.FSDataInputStreamMethodClose, this.delegatedInputStream));
        }

        @Override
        public synchronized void mark(int readlimit) {
            // mark and markSupported cannot declare IOException, so checkOnly is used without an
            // exception type. The int argument is boxed and Method.invoke unboxes it again.
            ExceptionTools.checkOnly(() -> this.mrhdfsHandler.invoke(this.mrhdfsHandler.FSDataInputStreamMethodMark, this.delegatedInputStream, readlimit));
        }

        @Override
        public boolean markSupported() {
            return ExceptionTools.checkOnly(() -> (boolean)this.mrhdfsHandler.invoke(this.mrhdfsHandler.FSDataInputStreamMethodMarkSupported, this.delegatedInputStream));
        }

        @Override
        public int read(byte[] b) throws IOException {
            return ExceptionTools.checkOnly(IOException.class, () -> (Integer)this.mrhdfsHandler.invoke(this.mrhdfsHandler.FSDataInputStreamMethodReadByteArray, this.delegatedInputStream, b));
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // b, off and len are passed to the delegate unchanged, so bounds are checked by the
            // Hadoop stream.
            return ExceptionTools.checkOnly(IOException.class, () -> (Integer)this.mrhdfsHandler.invoke(this.mrhdfsHandler.FSDataInputStreamMethodReadByteArrayIntInt, this.delegatedInputStream, b, off, len));
        }

        @Override
        public synchronized void reset() throws IOException {
            ExceptionTools.checkOnly(IOException.class, () -> this.mrhdfsHandler.invoke(this.mrhdfsHandler.FSDataInputStreamMethodReset, this.delegatedInputStream));
        }

        @Override
        public long skip(long n) throws IOException {
            return ExceptionTools.checkOnly(IOException.class, () -> (Long)this.mrhdfsHandler.invoke(this.mrhdfsHandler.FSDataInputStreamMethodSkip, this.delegatedInputStream, n));
        }
    }

    /**
     * The output counterpart of HDFSInputStream: each write, flush and close is a reflective call
     * on the Hadoop-side FSDataOutputStream.
     */
    public class HDFSOutputStream extends OutputStream {
        MapReduceHDFSHandler mrhdfsHandler = null;
        OutputStream delegatedOutputStream = null;

        public HDFSOutputStream(OutputStream outputStream) {
            this.mrhdfsHandler = MapReduceHDFSHandler.this;
            this.delegatedOutputStream = outputStream;
        }

        @Override
        public void close() throws IOException {
            ExceptionTools.checkOnly(IOException.class, () -> {
                try {
                    this.mrhdfsHandler.invoke(this.mrhdfsHandler.FSDataOutputStreamMethodClose, this.delegatedOutputStream);
                } catch (InterruptedIOException e) {
                    // An interrupted close becomes OperationKilledException, so a stopped
                    // operation is reported as killed and not as an I/O failure.
                    throw new OperationKilledException(e.getMessage());
                }
            });
        }

        @Override
        public void write(int b) throws IOException {
            ExceptionTools.checkOnly(IOException.class, () -> this.mrhdfsHandler.invoke(this.mrhdfsHandler.FSDataOutputStreamMethodWriteInt, this.delegatedOutputStream, b));
        }

        @Override
        public void write(byte[] b) throws IOException {
            ExceptionTools.checkOnly(IOException.class, () -> this.mrhdfsHandler.invoke(this.mrhdfsHandler.FSDataOutputStreamMethodWriteByteArray, this.delegatedOutputStream, b));
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            ExceptionTools.checkOnly(IOException.class, () -> this.mrhdfsHandler.invoke(this.mrhdfsHandler.FSDataOutputStreamMethodWriteByteArrayIntInt, this.delegatedOutputStream, b, off, len));
        }

        @Override
        public void flush() throws IOException {
            ExceptionTools.checkOnly(IOException.class, () -> this.mrhdfsHandler.invoke(this.mrhdfsHandler.FSDataOutputStreamMethodFlush, this.delegatedOutputStream));
        }
    }

    /**
     * Reads all files of a directory, relative to the user directory, as one stream of lines in
     * the listing order. Only one file is open at a time, and the next is opened when the current
     * one is used up.
     */
    public class HDFSDirectoryReader {
        private String[] fileList;
        private boolean initialized;
        private int index;

        private BufferedReader inputStream = null;

        public HDFSDirectoryReader(String dir) throws IOException {
            String[] fileListTmp = getFileListAsStringArray(dir);
            this.initialized = false;
            this.index = 0;
            this.fileList = new String[fileListTmp.length];
            int i = 0;
            for (String s : fileListTmp) {
                this.fileList[i++] = s.substring(s.indexOf(dir));
            }
        }

        public String readLineFromDirectory() throws IOException {
            String row;
            if (!this.initialized) {
                // Returns null once every file has been read. An empty directory returns null on
                // the first call.
                if (this.fileList.length == this.index) return null;
                this.inputStream = new BufferedReader(new InputStreamReader(getInputStream(getUserDirectory() + this.fileList[this.index]), StandardCharsets.UTF_8));
                this.initialized = true;
            }
            // At the end of a file the reader closes it, moves to the next index and recurses.
            // Empty files are skipped this way, with one recursion level per file finished in a
            // single call.
            if ((row = this.inputStream.readLine()) == null) {
                this.index++;
                this.inputStream.close();
                this.initialized = false;
                return readLineFromDirectory();
            }
            return row;
        }
    }

    public Set<String> getTempDirsAndFiles() throws IOException {
        Set<String> tmpFiles = new HashSet<>();
        String[] filesInUserDir = null;

        // Lists the top level of the user directory for the name from getUsername. Only paths
        // whose last segment matches a temp-directory or copying-file pattern are kept.
        filesInUserDir = this.getRootFileAndDirListAsStringArray(getUserDirectory(getUsername()));

        for (String fileWithPath : filesInUserDir) {
            // For a path without "/", lastIndexOf returns -1 and the whole string is used as the
            // name.
            String fileName = fileWithPath.substring(fileWithPath.lastIndexOf("/")+1);
            if (TempHDFSDirectory.USER_DIRECTORY_PATTERN.matcher(fileName).matches() ||
                TempHDFSDirectory.COPYING_FILE_PATTERN.matcher(fileName).matches()) {
                tmpFiles.add(fileWithPath);
            }
        }

        return tmpFiles;
    }

    public void copyFile(String tempImportSourceFile, String targetFile) throws IOException {
        ExceptionTools.checkOnly(IOException.class, () -> invoke("copyFile_invoke", getMrhdfsLowLevel(), tempImportSourceFile, targetFile));
    }

    public FileReport getFileReport(String file) throws IOException, ConnectionException{
        // The returned object is passed through ExceptionTools.restore with FileReport.class
        // before it is handed back.
        return ExceptionTools.checkOnly(IOException.class, ConnectionException.class, () -> ExceptionTools.restore(invoke("getFileReport_invoke", getMrhdfsLowLevel(), file), FileReport.class));
    }

    public ClusterResources getClusterResources() throws IOException, ConnectionException {
        // Queried on the YARN low-level object as the connection's Hadoop username, and converted
        // with ExceptionTools.restore like getFileReport.
        return ExceptionTools.checkOnly(IOException.class, ConnectionException.class, () -> ExceptionTools.restore(invokeAs(this.YARNHandlerClass, "getClusterResources_invoke", getHadoopUsername(), getYarnHandlerLowLevel()), ClusterResources.class));
    }


    /**
     * Get the given type of logs from the given yarn logdir.
     * @param logType log type, e.g. "stdout" or "stderr"
     */
    public String getStdLog(String hdfsPath, Integer attempt, LogCollectionMethod logCollectionMethod, String logType, HashSet<Boolean> wrapper) throws IOException {
        // The single type is wrapped in an immutable singleton set and then handled by the set
        // overload.
        return getStdLog(hdfsPath, attempt, logCollectionMethod, Collections.singleton(logType), wrapper);
    }

    /**
     * Get the given types of logs from the given yarn logdir.
     * @param logTypes log types, e.g. "stdout" or "stderr"
     */
    public String getStdLog(String hdfsPath, Integer attempt, LogCollectionMethod logCollectionMethod, Set<String> logTypes, HashSet<Boolean> wrapper) throws IOException {
        // The set is copied into a HashSet so the reflective lookup always sees the same runtime
        // class, whatever Set the caller passed. A null attempt is refused by the null check in
        // invokeAs with a RuntimeException.
        HashSet<String> logTypesHashSet = new HashSet<>(logTypes);
        return ExceptionTools.checkOnly(IOException.class, () -> (String)invokeAs(this.YARNHandlerClass, "getJobLogs_invoke", getHadoopUsername(), getYarnHandlerLowLevel(), this.getFileSystemSpec() + hdfsPath, attempt, logCollectionMethod.name(), logTypesHashSet, wrapper));
    }

    /**
     * The container log files collected by getLogs(String) when no list is given.
     */
    private final static List<String> DEFAULT_LOG_TYPES = Arrays.asList("container-localizer-syslog", "directory.info", "launch_container.sh",  "prelaunch.err", "prelaunch.out", "stderr", "stdout");

    public String getLogs(String appId) throws IOException {
        return getLogs(appId, DEFAULT_LOG_TYPES);
    }

    public String getLogs(String appId, List<String> logTypes) throws IOException {
        return ExceptionTools.checkOnly(IOException.class, () -> (String)invokeAs(this.YARNHandlerClass, "getLogs_invoke", getHadoopUsername(), getYarnHandlerLowLevel(), appId, logTypes));
    }

    public TempHDFSFile pushParameterTempFile(ObsavoOperator op, String content) throws OperatorException {
        // The temp file is placed using the operation's Hadoop context and nest. The string is
        // written as UTF-8 bytes.
        return this.pushContentOrObjectToTempFile(new TempHDFSFile(op.getHadoopContext(), op.getObsavoNest()), true, content);
    }

    public TempHDFSFile pushParameterTempFile(TempHDFSFile tempFile, String content) throws OperatorException {
        return this.pushContentOrObjectToTempFile(tempFile, true, content);
    }

    public TempHDFSFile pushObjectToTempFile(ObsavoOperator op, Object object) throws OperatorException {
        return this.pushContentOrObjectToTempFile(new TempHDFSFile(op.getHadoopContext(), op.getObsavoNest()), false, object);
    }

    /**
     * Opens the target with overwrite, sets the temp file's permission while the stream is open,
     * and then writes either UTF-8 text or a Java-serialized object. An object that cannot be
     * serialized fails with an IOException, which is turned into an operator exception like every
     * other IOException here.
     */
    private TempHDFSFile pushContentOrObjectToTempFile(TempHDFSFile tempFile, boolean stringContent, Object objectOrStringContent) throws OperatorException {
        try {
            try (OutputStream outputStream = this.getOutputStream(tempFile.getFullPath(), true)) {
                tempFile.setPermission();
                if (stringContent) {
                    byte[] bytes = ((String)objectOrStringContent).getBytes(StandardCharsets.UTF_8);
                    outputStream.write(bytes, 0, bytes.length);
                } else {
                    // Closing the ObjectOutputStream also closes the HDFS stream beneath it,
                    // before the outer try closes it again.
                    try (ObjectOutputStream stream = new ObjectOutputStream(outputStream)) {
                        stream.writeObject(objectOrStringContent);
                    }
                }
            }
        } catch (IOException e) {
            throw ObsavoTools.formattedOperatorException(null, e);
        }
        return tempFile;
    }

    /**
     * Get remote app log dir for the given application id and the current user's name.
     */
    public String getLogDirectory(String applicationId) {
        // Uses the name from getUsername, which may be the impersonated or Kerberos name, not the
        // connection's Hadoop username.
        return getLogDirectory(applicationId, this.getUsername());
    }

    public String getLogDirectory(String applicationId, String username) {
        String logDir = hadoopContext.getAdditionalHadoopInfo("yarn.nodemanager.remote-app-log-dir");
        String suffix = hadoopContext.getAdditionalHadoopInfo("yarn.nodemanager.remote-app-log-dir-suffix");
        // Example: log dir "/app-logs", user "u1", suffix "logs" and id "application_1_0001" give
        // "/app-logs/u1/logs/application_1_0001/". A missing setting is formatted as the text
        // "null".
        return String.format("%s/%s/%s/%s/", logDir, username, suffix, applicationId);
    }

    /**
     * Get the filename of a Obsavo library with the current obsavo version in its name.
     *
     * If the library file does not have an extension (i.e. not .) then "-$version" is added at the end.
     * @param fileName Original filename for the library file.
     * @return Versioned file name.
     */
    private static String getObsavoVersionedFileName(String fileName) {


        // getExtension uses only the last dot. Example: "a.b.jar" gives base "a.b" and extension
        // "jar", so the result is "a.b-<version>.jar".
        String baseName = FilenameUtils.getBaseName(fileName);
        String extension = FilenameUtils.getExtension(fileName);

        // Example: "obsavo-mr.jar" gives "obsavo-mr-<version>.jar". getBaseName drops any
        // directory part of the name.
        return baseName + "-" + ObsavoVersion.getObsavoVersion() + (Strings.isNullOrEmpty(extension) ? "" : "." + extension);

    }

    private void registerObsavoProxySearchService() {
        // Registers the searcher only when the connection asks for the proxy check server. The
        // Hadoop socket factory class is named as a string, because it is reached through the
        // Hadoop class loader.
        if (this.obsavoConnection.shouldUseObsavoProxyCheckServer()) {
            try {
                ObsavoProxyUtils.assignProxyConnectionSearcherService("org.apache.hadoop.net.StandardSocketFactory",
                        this.obsavoConnection.getHadoopClassLoader());
            } catch (IOException | URISyntaxException e) {
                // The error is logged and not rethrown, so a proxy setup failure does not stop the
                // handler from being built.
                LogService.getRoot().log(Level.SEVERE, "Error setting ProxyMap", e);
            }
        }
    }

}
