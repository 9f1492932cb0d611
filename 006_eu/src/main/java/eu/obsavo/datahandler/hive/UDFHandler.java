package eu.obsavo.datahandler.hive;

import com.solrevex.SolreVex;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.LogService;

import eu.obsavo.KillableOperation;
import eu.obsavo.ObsavoVersion;
import eu.obsavo.classloader.ObsavoLibService;
import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.datahandler.HdfsUploadService;
import eu.obsavo.datahandler.hive.udf.ObsavoUDF;
import eu.obsavo.datahandler.hive.udf.ObsavoUDFRepository;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Brings the plug-in's Hive functions to the cluster: uploads the UDF jar (lib/obsavo_hive.jar of the
 * plug-in) into the shared directory of the UDF database on HDFS and creates the permanent functions
 * ObsavoUDFRepository lists, under the names the Hive handler uses in its scripts
 * (&lt;udf db&gt;.r3_&lt;name&gt;&lt;postfix&gt;). The postfix carries the version of the UDF jar, so a new jar
 * gets functions of its own next to the ones older versions still use. With manually installed UDFs
 * nothing is uploaded or created.
 *
 * The static part builds the fat jars of the platform libraries (the jar tool CreateJars uses it) and
 * the pushdown jar shipped with Spark pushdown jobs.
 */
public class UDFHandler {

    public static final String OBSAVO_HIVE_JAR_FILENAME = "obsavo_hive.jar";

    /**
     * Hive keeps function names in lower case, so the postfix is lower case as well.
     */
    public static final String OBSAVO_UDF_POSTFIX = "_" + toIdentifier(ObsavoVersion.getHiveJarVersion());

    public static final String FILENAME_PUSHDOWN_FATJAR_NAME = "obsavo_pushdown.jar";
    public static final String FILENAME_RM_LIBS_JAR_NAME = "obsavo_rm_libs.jar";

    /**
     * Platform libraries that may go into the fat jars.
     */
    public static final List<Pattern> fatJarJarWhitelist = Collections.singletonList(Pattern.compile(".*\\.jar"));

    /**
     * Platform libraries left out of the pushdown jar: the cluster brings its own Hadoop, Hive, Spark,
     * Scala and logging, and a second copy would clash with them.
     */
    public static final List<Pattern> fatPushdownJarJarBlacklist = Arrays.asList(
            Pattern.compile("hadoop-.*\\.jar"),
            Pattern.compile("hive-.*\\.jar"),
            Pattern.compile("spark-.*\\.jar"),
            Pattern.compile("scala-.*\\.jar"),
            Pattern.compile("slf4j-.*\\.jar"),
            Pattern.compile("log4j-.*\\.jar"));

    /**
     * "CREATE FUNCTION name AS 'class'", followed by "USING JAR 'uri'" for each jar the class needs.
     */
    private static final String CREATE_FUNCTION = "CREATE FUNCTION ? AS '?'";
    private static final String USING = " USING ";
    private static final String JAR = "JAR '?'";

    /**
     * The pushdown jar is built once per run of the program.
     */
    private static File pushdownFatJar;

    /**
     * Kinds of the plug-in's functions the handler creates.
     */
    public enum ObsavoUdfType {
        /**
         * The functions that need nothing but the UDF jar. The ones needing the platform libraries
         * (ObsavoUDFRepository.getRMLibDependentUDFSet) are installed by hand with the jars CreateJars
         * builds.
         */
        RM_LIB_INDEPENDENT;

        UDFSet getUDFSet() {
            return ObsavoUDFRepository.getRMLibIndependentUDFSet();
        }
    }

    private final HadoopContext hadoopContext;

    /**
     * Function names known to exist on the cluster, so that scripts do not ask again each time.
     */
    private final Set<String> existingFunctions = ConcurrentHashMap.newKeySet();

    /**
     * The URI of the UDF jar on HDFS once this handler has made sure of it.
     */
    private volatile String hiveJarUri;

    /**
     * The Hive handler and the HDFS handler of the context are looked up only when needed, as they
     * may be created after this handler.
     */
    public UDFHandler(HadoopContext hadoopContext) {
        this.hadoopContext = hadoopContext;
    }

    /**
     * Uploads the UDF jar into the shared directory of the UDF database unless the copy there is up to
     * date.
     *
     * @return the path of the jar on HDFS, without file system spec
     */
    public String ensureHiveJarOnHDFS(Logger logger) throws OperatorException {
        File jar;
        try {
            jar = ObsavoLibService.INSTANCE.getUnsignedLib(OBSAVO_HIVE_JAR_FILENAME).asFile();
        } catch (IllegalStateException e) {
            throw new OperatorException(e.getMessage(), e);
        }
        return ensureOnHDFS(jar, getHiveJarHdfsName(), null, logger);
    }

    /**
     * Creates the missing functions of the given kind (nothing for Impala or manually installed UDFs),
     * see {@link #ensureObsavoUDFs(ObsavoUdfType, KillableOperation, Logger, boolean)}.
     */
    public boolean ensureObsavoUDFs(ObsavoUdfType type, KillableOperation op) throws OperatorException {
        return ensureObsavoUDFs(type, op, LogService.getRoot(), false);
    }

    /**
     * Creates the functions of the given kind that the cluster does not have yet. A function that
     * cannot be created fails the call, unless it is an optional one (ObsavoUDFRepository lists
     * them): then it is only logged.
     *
     * @param includeOptional whether a missing optional function makes the result false
     * @return false when includeOptional is set and an optional function could not be created
     */
    public boolean ensureObsavoUDFs(ObsavoUdfType type, KillableOperation op, Logger logger, boolean includeOptional) throws OperatorException {
        if (isSkipped()) {
            return true;
        }
        Set<Class<? extends ObsavoUDF>> optional = ObsavoUDFRepository.getRegisteredOptionalUDFSet().getObsavoUDFs();
        boolean allCreated = true;
        for (Class<? extends ObsavoUDF> udf : type.getUDFSet().getObsavoUDFs()) {
            try {
                ensureObsavoFunction(udf, op, logger);
            } catch (OperatorException e) {
                if (!optional.contains(udf)) {
                    throw e;
                }
                log(logger, Level.WARNING, "Optional function " + getHiveHandler().getUDFName(udf) + " is not available: " + e.getMessage());
                allCreated &= !includeOptional;
            }
        }
        return allCreated;
    }

    /**
     * Creates the functions of the set that the cluster does not have yet: the plug-in's own ones
     * from the UDF jar, the user's ones (name and class) from the jars the server already has.
     */
    public void createPermanentUDFs(UDFSet udfs) throws OperatorException {
        if (udfs == null || udfs.isEmpty() || isSkipped()) {
            return;
        }
        for (Class<? extends ObsavoUDF> udf : udfs.getObsavoUDFs()) {
            ensureObsavoFunction(udf, null, null);
        }
        for (UDFSet.UDFPair udf : udfs.getUserDefinedUDFs()) {
            if (!functionExists(udf.functionName)) {
                createFunction(udf.functionName, udf.className);
            }
        }
    }

    /**
     * Whether the cluster has every function of the set, under the names the Hive handler uses.
     */
    public boolean supportsFunctions(UDFSet udfs, KillableOperation op) throws OperatorException {
        for (Class<? extends ObsavoUDF> udf : udfs.getObsavoUDFs()) {
            if (!functionExists(getHiveHandler().getUDFName(udf))) {
                return false;
            }
        }
        for (UDFSet.UDFPair udf : udfs.getUserDefinedUDFs()) {
            if (!functionExists(udf.functionName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * With manually installed UDFs: whether the cluster has all the functions of this version of the
     * UDF jar (an older jar lacks the newer ones). Always true otherwise, as the handler creates them.
     *
     * @param includeOptional whether the optional functions must be there too
     */
    public boolean checkManuallyInstalledJarVersions(Logger logger, boolean includeOptional) {
        if (!hadoopContext.getConnectionEntry().areUDFsInstalledManually()) {
            return true;
        }
        UDFSet required = ObsavoUDFRepository.getRMLibIndependentUDFSet();
        if (!includeOptional) {
            required.removeAll(ObsavoUDFRepository.getRegisteredOptionalUDFSet());
        }
        try {
            return supportsFunctions(required, null);
        } catch (OperatorException e) {
            log(logger, Level.WARNING, "Could not check the manually installed functions: " + e.getMessage());
            return false;
        }
    }

    /**
     * Uploads the pushdown jar (the platform libraries the pushdown needs, built once per run) into the
     * shared directory unless the copy there is up to date.
     *
     * @return a new, changeable list with the path of the jar on HDFS, without file system spec
     */
    public List<String> ensurePushdownDependenciesOnHDFS(KillableOperation op, Logger logger) throws OperatorException {
        File jar;
        try {
            jar = getPushdownFatJar();
        } catch (IOException e) {
            throw new OperatorException("Could not create " + FILENAME_PUSHDOWN_FATJAR_NAME + ": " + e.getMessage(), e);
        }
        String hdfsName = versioned(FILENAME_PUSHDOWN_FATJAR_NAME, SolreVex.getShortVersion());
        List<String> jars = new ArrayList<>();
        jars.add(ensureOnHDFS(jar, hdfsName, op, logger));
        return jars;
    }

    /**
     * The jars of the platform's lib directory (system property solrevex.home).
     */
    public static File[] getPlatformLibs() {
        File[] files = new File(System.getProperty("solrevex.home", "."), "lib").listFiles(File::isFile);
        return files == null ? new File[0] : files;
    }

    /**
     * The files whose names match one of the patterns.
     */
    public static File[] filterWhiteList(File[] files, List<Pattern> whitelist) {
        return Arrays.stream(files)
                .filter(f -> whitelist.stream().anyMatch(p -> p.matcher(f.getName()).matches()))
                .toArray(File[]::new);
    }

    /**
     * Merges the jars into one; of entries with the same name the first one wins. Signatures and
     * manifests of the sources are left out.
     */
    public static void createSolrevexPushdownFatJar(File target, List<File> sources) throws IOException {
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(target))) {
            Set<String> written = new HashSet<>();
            for (File source : sources) {
                copyEntries(source, out, name -> true, written);
            }
        }
    }

    /**
     * Merges the platform libraries with the plug-in classes that the SolreVex-dependent functions
     * use (from obsavoJar) and the H2O classes they need (from h2oJar, if given).
     */
    public static void createSolrevexLibsFatJar(File target, File[] platformLibs, String obsavoJar, String h2oJar) throws IOException {
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(target))) {
            Set<String> written = new HashSet<>();
            for (File lib : platformLibs) {
                copyEntries(lib, out, name -> true, written);
            }
            copyEntries(new File(obsavoJar), out, isClassOf(ObsavoUDFRepository.getSolreVexLibDependentObsavoClassNames()), written);
            if (h2oJar != null) {
                copyEntries(new File(h2oJar), out, isClassOf(ObsavoUDFRepository.getSolreVexLibDependentH2OClassNames()), written);
            }
        }
    }

    /**
     * The statement creating a function; with jars, one "JAR '?'" each after "USING".
     */
    static String getCreateFunctionScript(int jars) {
        return jars == 0 ? CREATE_FUNCTION : CREATE_FUNCTION + USING + String.join(", ", Collections.nCopies(jars, JAR));
    }

    private void ensureObsavoFunction(Class<? extends ObsavoUDF> udf, KillableOperation op, Logger logger) throws OperatorException {
        String name = getHiveHandler().getUDFName(udf);
        if (!functionExists(name)) {
            if (hiveJarUri == null) {
                hiveJarUri = hadoopContext.getMapReduceHDFSHandler().getFileSystemSpec() + ensureHiveJarOnHDFS(logger);
            }
            createFunction(name, udf.getName(), hiveJarUri);
            log(logger, Level.INFO, "Created function " + name);
        }
    }

    private void createFunction(String name, String className, String... jarUris) throws OperatorException {
        List<Object> params = new ArrayList<>();
        params.add(name);
        params.add(className);
        params.addAll(Arrays.asList(jarUris));
        try {
            getHiveHandler().runFastScriptAsIs(null, false, getCreateFunctionScript(jarUris.length), params.toArray());
        } catch (OperatorException e) {
            // another thread or program may have created it meanwhile
            existingFunctions.remove(name);
            if (!functionExists(name)) {
                throw e;
            }
        }
        existingFunctions.add(name);
    }

    private boolean functionExists(String name) throws OperatorException {
        if (existingFunctions.contains(name)) {
            return true;
        }
        try {
            if (getHiveHandler().supportsFunction(name)) {
                existingFunctions.add(name);
                return true;
            }
            return false;
        } catch (SQLException e) {
            throw new OperatorException("Could not look up function " + name + ": " + e.getMessage(), e);
        }
    }

    private boolean isSkipped() {
        return hadoopContext.getConnectionEntry().getHiveVersion().isImpala()
                || hadoopContext.getConnectionEntry().areUDFsInstalledManually();
    }

    private String ensureOnHDFS(File localFile, String hdfsName, KillableOperation op, Logger logger) throws OperatorException {
        String directory = getSharedUdfDirectory();
        HdfsUploadService uploadService = hadoopContext.getUploadService();
        try {
            if (uploadService.checkHdfsFile(localFile.getAbsolutePath(), directory, hdfsName)) {
                log(logger, Level.INFO, "Remote " + hdfsName + " is up to date.");
            } else if (!uploadService.upload(localFile.getAbsolutePath(), new HdfsUploadService.UploadConfiguration(directory, hdfsName)
                    .withOperation(op).withProgressLogger(logger).withPublicPermissions())) {
                throw new OperatorException("Could not upload " + hdfsName + " to " + directory);
            }
        } catch (IOException e) {
            throw new OperatorException("Could not upload " + hdfsName + " to " + directory + ": " + e.getMessage(), e);
        }
        return directory + "/" + hdfsName;
    }

    /**
     * The directory shared by all users of the UDF database, as the HDFS handler's permission test
     * creates it.
     */
    private String getSharedUdfDirectory() {
        return hadoopContext.getConnectionEntry().getHdfsDirectoryWithTrailSlash() + MapReduceHDFSHandler.SHARED_DIRNAME + "/"
                + MapReduceHDFSHandler.SHARED_DB_PREFIX + hadoopContext.getConnectionEntry().getUdfStorageDB();
    }

    private HiveHandler getHiveHandler() {
        return hadoopContext.getHiveHandler();
    }

    private static String getHiveJarHdfsName() {
        return versioned(OBSAVO_HIVE_JAR_FILENAME, ObsavoVersion.getHiveJarVersion());
    }

    /**
     * "x.jar" with version 1.2 gives "x-1.2.jar".
     */
    private static String versioned(String jarName, String version) {
        return jarName.substring(0, jarName.length() - ".jar".length()) + "-" + version + ".jar";
    }

    private static String toIdentifier(String version) {
        return version.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "_");
    }

    private static synchronized File getPushdownFatJar() throws IOException {
        if (pushdownFatJar == null) {
            File jar = Files.createTempFile("obsavo_pushdown", ".jar").toFile();
            jar.deleteOnExit();
            List<File> sources = Arrays.stream(filterWhiteList(getPlatformLibs(), fatJarJarWhitelist))
                    .filter(f -> fatPushdownJarJarBlacklist.stream().noneMatch(p -> p.matcher(f.getName()).matches()))
                    .collect(Collectors.toList());
            createSolrevexPushdownFatJar(jar, sources);
            pushdownFatJar = jar;
        }
        return pushdownFatJar;
    }

    /**
     * Entry names of the given classes and of their nested classes.
     */
    private static Predicate<String> isClassOf(List<String> classNames) {
        Set<String> paths = classNames.stream().map(c -> c.replace('.', '/')).collect(Collectors.toSet());
        return name -> {
            if (!name.endsWith(".class")) {
                return false;
            }
            String path = name.substring(0, name.length() - ".class".length());
            int nested = path.indexOf('$');
            return paths.contains(nested < 0 ? path : path.substring(0, nested));
        };
    }

    private static void copyEntries(File jar, JarOutputStream out, Predicate<String> filter, Set<String> written) throws IOException {
        try (InputStream file = new FileInputStream(jar); JarInputStream in = new JarInputStream(file)) {
            JarEntry entry;
            while ((entry = in.getNextJarEntry()) != null) {
                String name = entry.getName();
                if (entry.isDirectory() || isSignatureOrManifest(name) || !filter.test(name) || !written.add(name)) {
                    continue;
                }
                out.putNextEntry(new JarEntry(name));
                in.transferTo(out);
                out.closeEntry();
            }
        }
    }

    private static boolean isSignatureOrManifest(String name) {
        String upper = name.toUpperCase(Locale.ROOT);
        return upper.equals("META-INF/MANIFEST.MF")
                || (upper.startsWith("META-INF/") && (upper.endsWith(".SF") || upper.endsWith(".RSA") || upper.endsWith(".DSA")));
    }

    private static void log(Logger logger, Level level, String message) {
        (logger == null ? LogService.getRoot() : logger).log(level, message);
    }
}
