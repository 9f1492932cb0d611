/*
 * Builds an ObsavoClassLoaderStruct from a parent loader plus a list of jar URLs, in two ways.
 * Both methods resolve named jars through the ObsavoLibService singleton, so its delegate must be
 * set before any named jar is passed in. Both put those URLs ahead of local file paths.
 * createWithWildCards also expands wildcard patterns inside a local directory and sorts the named
 * jars first, while create keeps both arrays in the given order and logs each jar it adds.
 */
package eu.obsavo.classloader;

import eu.obsavo.ObsavoTools;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.lang3.ArrayUtils;

public class ObsavoClassLoaderStructFactory {

    /**
     * @param jars names of jar files that are to be resolved using the {@link ObsavoLibService}
     * @param localFileSystemDirectory local directory to use when needing to resolve paths provided in jarWildcards
     * @param jarWildcards patterns denoting jars stored in localFileSystemDirectory
     * @param logger logger to write to
     */
    public static ObsavoClassLoaderStruct createWithWildCards(ClassLoader parent, String[] jars, String localFileSystemDirectory, String[] jarWildcards, Logger logger) throws MalformedURLException, URISyntaxException {
        // A set, so a file matched by several patterns is added once; its iteration order is not
        // defined, so local URLs follow in no fixed order.
        HashSet<String> jarsFromLocalFileSystem = new HashSet<>();
        if (localFileSystemDirectory != null && localFileSystemDirectory.length() != 0) {
            if (jarWildcards != null && jarWildcards.length > 0) {
                for (String jarsWildcard : jarWildcards) {
                    ArrayList<String> matchingfiles = ObsavoTools.listMatchingFiles(localFileSystemDirectory, jarsWildcard);
                    if (matchingfiles != null && !matchingfiles.isEmpty()) {
                        jarsFromLocalFileSystem.addAll(matchingfiles);
                    } else if (logger != null) {
                        logger.fine(String.format("ObsavoClassLoaderStruct: could not find pattern %s in directory %s", jarsWildcard, localFileSystemDirectory));
                    }
                }
            }
        }
        // nullToEmpty returns the caller's own array when it is non-empty, so the sort below
        // reorders the caller's jars in place; a null jars gives an empty array and no named jars.
        final String[] jarArray = ArrayUtils.nullToEmpty(jars);
        // obsavo-hadoop-custom.jar comes first, the rest in natural order
        Arrays.sort(jarArray, new Comparator<String>() {
            @Override
            public int compare(final String o1, final String o2) {
                // obsavo-hadoop-custom.jar sorts before every other name. The rest use
                // case-sensitive String order.
                if (o1.equals("obsavo-hadoop-custom.jar")) {
                    return -1;
                }
                if (o2.equals("obsavo-hadoop-custom.jar")) {
                    return 1;
                }
                return o1.compareTo(o2);
            }
        });

        final List<URL> urls = new ArrayList<>();
        // Each name is resolved to a local file through the service delegate; these URLs come
        // before every local-directory URL.
        for (String s : jarArray) {
            File f = ObsavoLibService.INSTANCE.getLib(s).asFile();
            urls.add(f.toURI().toURL());
        }
        for (String s : jarsFromLocalFileSystem) {
            // A relative path is resolved against the working directory when converted to a URI.
            Path p = Paths.get(s);
            urls.add(p.toUri().toURL());
        }
        return new ObsavoClassLoaderStruct(parent, urls);
    }

    public static ObsavoClassLoaderStruct create(ClassLoader parent, final String[] jars, final String[] jarsFromLocalFileSystem, Logger logger) throws MalformedURLException {
        List<URL> urls = new ArrayList<>();
        // A null array adds nothing; unlike createWithWildCards, names keep their given order and
        // are not sorted.
        if (jars != null) {
            for (String jar : jars) {
                File lib = ObsavoLibService.INSTANCE.getLib(jar).asFile();
                if (logger != null) logger.fine(String.format("ObsavoClassLoaderStruct: adding jar %s", lib.getAbsolutePath()));
                urls.add(lib.toURI().toURL());
            }
        }

        if (jarsFromLocalFileSystem != null) {
            for (String localFile : jarsFromLocalFileSystem) {
                if (logger != null) logger.fine(String.format("ObsavoClassLoaderStruct: adding jar %s", localFile));
                urls.add(new File(localFile).toURI().toURL());
            }
        }

        return new ObsavoClassLoaderStruct(parent, urls);
    }
}
