/*
 * Loads the Hadoop version definitions from the "eu/obsavo/hadoopversions/" resource folder and
 * registers them with HadoopVersions, together with one extra dummy entry. The folder may sit
 * inside a jar or on the file system. establishHadoopVersions resolves the folder to a Path, and
 * loadHadoopProperties turns each "hadoop-" file found there into a HadoopVersionProperties. For a
 * jar, the zip file system stays open until reading has finished.
 */
package eu.obsavo.tools;

import eu.obsavo.ObsavoVersion;
import eu.obsavo.classloader.HadoopVersionProperties;
import eu.obsavo.classloader.HadoopVersions;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Assert;

public class ObsavoInitTools {

    public static void establishHadoopVersions() throws IOException, URISyntaxException {
        ClassLoader loader = ObsavoVersion.class.getClassLoader();
        URI uri = loader.getResource("eu/obsavo/hadoopversions/").toURI();
        List<HadoopVersionProperties> hvp;
        // Paths.get cannot resolve a jar URI unless a file system for it is open, so jar resources
        // are read through a newly created zip file system.
        if("jar".equals(uri.getScheme())){
            try(FileSystem fileSystem = FileSystems.newFileSystem(uri, Collections.emptyMap())){
                Path hadoopBasePath = fileSystem.getPath("eu", "obsavo", "hadoopversions");
                hvp = loadHadoopProperties(hadoopBasePath);
            }
        } else {
            Path hadoopBasePath =  Paths.get(uri);
            hvp = loadHadoopProperties(hadoopBasePath);
        }
        // The check runs before the dummy is added, so the dummy cannot hide an empty folder; if
        // nothing loaded, an AssertionError is thrown.
        Assert.assertTrue("Loading valid, property based HadoopVersions failed", hvp.size() > 0);
        HadoopVersionProperties hvpDummy = new HadoopVersionProperties("hadoop_dummy", new ArrayList<>());
        hvpDummy.put("hadoopversion.defaulthive", "hive2-hive_0.13.0");
        hvp.add(hvpDummy);
        HadoopVersions.setHadoopVersions(hvp.toArray(new HadoopVersionProperties[hvp.size()]));
    }

    private static List<HadoopVersionProperties> loadHadoopProperties(Path hadoopBasePath) throws IOException {
        Set<Path> hadoopFiles;
        // A depth of 1 lists only the folder itself and its direct entries. The folder's own name
        // lacks the "hadoop-" prefix, so the filter drops it. The Set gives no defined order.
        try(Stream<Path> walk = Files.walk(hadoopBasePath, 1)){
            hadoopFiles = walk
                    .filter(p -> p.getFileName().toString().startsWith("hadoop-"))
                    .collect(Collectors.toSet());
        }
        List<HadoopVersionProperties> versionProperties = new ArrayList<>();
        for(Path hadoopPath : hadoopFiles){
            try(InputStream is = Files.newInputStream(hadoopPath, StandardOpenOption.READ)){
                String fileName = hadoopPath.getFileName().toString();
                // The id is the file name up to ".properties", e.g. "hadoop-x.properties" gives
                // "hadoop-x"; a name without ".properties" makes substring throw.
                String id = fileName.substring(0, fileName.indexOf(".properties"));
                HadoopVersionProperties hvp = HadoopVersionProperties.create(id, is, null);
                versionProperties.add(hvp);
            }
        }
        return versionProperties;
    }

}
