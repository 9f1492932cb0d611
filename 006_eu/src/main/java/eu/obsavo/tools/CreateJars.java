package eu.obsavo.tools;

import eu.obsavo.classloader.ObsavoLibService;
import eu.obsavo.classloader.ZipContainerLibService;
import eu.obsavo.datahandler.hive.UDFHandler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Tool for creating the fat jars and extracting the Hive UDF jar into a destination directory.
 */
public class CreateJars {

    public static void main(String[] args) throws Exception {
        // Exactly two arguments are required; anything else prints usage and exits with status 1.
        if (args.length != 2) {
            System.out.println("Usage : java -cp <studio lib folder>/*;<obsavo-hive.jar>;<obsavo-udf-rm.jar>;<obsavo-common.jar>;<hive-exec.jar>;<common-logging.jar>;<obsavo-extension.jar> eu.obsavo.tools.CreateJars <studio-root-directory> <destination-directory>");
            System.out.println("    <obsavo-jar>            - obsavo extension jar, if you see this, you got it right :) ");
            System.out.println("    <studio-root-directory> - studio installation dierctory (contains the lib directory)");
            System.out.println("    <destination-directory> - where the files will be cerated, existing files will be overriden");
            System.exit(1);
        }
        String rmHome = args[0];
        String destDir = args[1];
        System.setProperty("solrevex.home", rmHome);
        String rmLibs = rmHome + File.separator + "lib";
        // This is the file path of the jar or directory UDFHandler was loaded from, and it serves
        // as the container for the bundled libraries.
        String obsavoJar = UDFHandler.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
        // This delegate must be set before getUnsignedLib further down, which takes the Hive UDF
        // jar out of obsavoJar.
        ObsavoLibService.INSTANCE.setDelegateLibService(new ZipContainerLibService(obsavoJar));

        File pushdownFatJar = new File(destDir, UDFHandler.FILENAME_PUSHDOWN_FATJAR_NAME);

        checkTargetFile(pushdownFatJar);

        // making list that is filtered on the allowed jar names
        File[] allLibFiles = UDFHandler.filterWhiteList(UDFHandler.getPlatformLibs(), UDFHandler.fatJarJarWhitelist);
        // excluding blacklisted libs
        List<File> fatJarSources = Arrays.stream(allLibFiles).filter(f -> UDFHandler.fatPushdownJarJarBlacklist.stream().noneMatch(p -> p.matcher(f.getName()).matches())).collect(Collectors.toList());

        // create fat jar
        System.out.println("Creating " + pushdownFatJar.getAbsolutePath() + " from " + rmLibs);
        UDFHandler.createSolrevexPushdownFatJar(pushdownFatJar, fatJarSources);

        // target of the platform libs fat jar
        File libsFatJar = new File(destDir, UDFHandler.FILENAME_RM_LIBS_JAR_NAME);
        checkTargetFile(libsFatJar);

        // locate the h2o extension jar among the plugins
        String h2oJar = null;
        // The walk is recursive, so jars in nested folders also count. A missing plugins folder
        // makes Files.walk throw rather than reach the message below.
        try (Stream<Path> walker = Files.walk(Paths.get(rmLibs + "/plugins"))) {
            // This matches "h2o" anywhere in the path. If several jars match, findAny takes any
            // one of them.
            Optional<Path> h2oJarPath = walker.filter(p -> p.toString().endsWith(".jar") && p.toString().contains("h2o")).findAny();
            if (h2oJarPath.isPresent()) {
                h2oJar = h2oJarPath.get().toAbsolutePath().toString();
            } else {
                System.out.println("Could not find h2o extension jar in " + rmLibs + "/plugins");
                System.exit(1);
            }
        }

        // create fat jar
        System.out.println("Creating " + libsFatJar.getAbsolutePath() + " from " + rmLibs);
        // Unlike the pushdown jar, this one gets the unfiltered platform libs plus the Obsavo and
        // h2o jars.
        UDFHandler.createSolrevexLibsFatJar(libsFatJar, UDFHandler.getPlatformLibs(), obsavoJar, h2oJar);

        // extract the udf jar
        File hiveUdfLibFile = ObsavoLibService.INSTANCE.getUnsignedLib(UDFHandler.OBSAVO_HIVE_JAR_FILENAME).asFile();
        File udfFile = new File(destDir, UDFHandler.OBSAVO_HIVE_JAR_FILENAME);
        checkTargetFile(udfFile);
        System.out.println("Extracting " + udfFile.getAbsolutePath() + " from " + obsavoJar);
        org.apache.commons.io.FileUtils.copyFile(hiveUdfLibFile, udfFile);

        System.out.println("DONE");
    }

    /**
     * Does nothing when the file is absent. If an existing file cannot be deleted, the tool stops
     * with exit status 1.
     */
    private static void checkTargetFile(File file) {
        if (file.exists()) {
            System.out.println("Deleting exisiting " + file.getAbsolutePath());
            if (!file.delete()) {
                System.out.println("Failed remove exisiting " + file.getAbsolutePath());
                System.exit(1);
            }
        }
    }
}
