/*
 * Serves library files by extracting them from lib/ inside one container zip into temp files,
 * optionally stripping two signature entries from a jar copy. Results are cached per name in a
 * map, with unsigned copies under a separate "-unsigned" key, and are extracted again when the
 * cached temp file no longer exists. All cache access and extraction runs under the instance lock.
 */
package eu.obsavo.classloader;

import com.solrevex.tools.LogService;

import eu.obsavo.TempDir;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;

public class ZipContainerLibService implements ObsavoLibServiceInterface {
    private final String containerZipFilePath;

    public ZipContainerLibService(String containerZipFilePath) {
        this.containerZipFilePath = containerZipFilePath;
    }

    private Map<String, ObsavoLibFile> libs = new HashMap<>();

    @Override
    public ObsavoLibFile getLib(String fileName) {
        return getLib(fileName, false);
    }

    @Override
    public ObsavoLibFile getUnsignedLib(String fileName) {
        // Example: "a.jar" passes, while "a.zip" or "a.JAR" is rejected, since the extension check
        // is case-sensitive.
        if (!"jar".equals(FilenameUtils.getExtension(fileName))) {
            throw new IllegalStateException("Only jar files can be unsiged. " + fileName + " is not a jar file");
        }
        return getLib(fileName, true);
    }

    private synchronized ObsavoLibFile getLib(String fileName, boolean removeSigning) {
        final String key = removeSigning ? getUnsignedFileName(fileName) : fileName;
        // The file check means a temp file deleted since the last call is extracted again rather
        // than served from the stale entry.
        if (!libs.containsKey(key) || !Files.exists(Paths.get(libs.get(key).getPath()))) {
            libs.remove(key);
            try {
                Path libFile = resolve(fileName, removeSigning);
                libs.put(key, new ObsavoLibFile(fileName, libFile.toString()));
            } catch (IOException e) {
                LogService.getRoot().warning("Cannot extract lib " + fileName + " from " + containerZipFilePath + ": " + e.getMessage());
            }
        }

        return libs.get(key);
    }

    private Path resolve(String fileName, boolean removeSigning) throws IOException {
        // For example, an unsigned "a.jar" gets the prefix "obsavo_a-unsigned.jar_".
        // A jar keeps the ending .jar: jobs that ship it (Pig) put it on their class path by name (YARN's $PWD/*).
        File libFile = TempDir.INSTANCE.createTempFile("obsavo_" + (removeSigning ? getUnsignedFileName(fileName) : fileName) + "_",
                fileName.endsWith(".jar") ? ".jar" : "");
        // The requested name is looked up under lib/ in the container; getInputStream yields null
        // when no such entry exists, and the IllegalStateException below is not caught by getLib,
        // so it reaches the caller.
        final String pathInJar =  "lib/" + fileName;
        try (ZipFile zipFile = new ZipFile(containerZipFilePath);
             InputStream is = zipFile.getInputStream(new ZipEntry(pathInJar))) {
            if(is== null) {
                throw new IllegalStateException(String.format("Required jar \"%s\" is missing from %s", pathInJar, zipFile.getName()));
            }

            // REPLACE_EXISTING is needed because the temp file already exists once created above.
            Files.copy(is, libFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

            if (removeSigning) {
                // Remove signature files from the unsigned jar
                Map<String, String> env = new HashMap<>();
                // create=false opens the just-copied jar as an existing zip file system instead of
                // making a new one; closing it writes the deletions back into the file.
                env.put("create", "false");
                URI uri = URI.create("jar:" + libFile.toURI());
                try (FileSystem zipfs = FileSystems.newFileSystem(uri, env)) {
                    Files.deleteIfExists(zipfs.getPath("META-INF", "RLIC.RSA"));
                    Files.deleteIfExists(zipfs.getPath("META-INF", "RLIC.SF"));
                } catch (Exception e) {
                    LogService.getRoot().warning("Error removing signig info from " + libFile.getAbsolutePath() + ": " + e.getMessage());
                }
            }
        }

        return libFile.getAbsoluteFile().toPath();
    }

    private static String getUnsignedFileName(String fileName) {
        // Example: "a.jar" gives "a-unsigned.jar"; any directory part of the name is dropped.
        return FilenameUtils.getBaseName(fileName) + "-unsigned." + FilenameUtils.getExtension(fileName);
    }

}
