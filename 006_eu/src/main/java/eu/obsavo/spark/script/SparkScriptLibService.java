/*
 * Loads a YAML description of Spark script library locations and answers which library locations
 * apply to a given Hadoop version id, Spark version and script language. The constructor reads the
 * stream once with SnakeYAML into a map, and Jackson then converts that map into nested objects:
 * override entries keyed by Hadoop version ids, Spark-version groups, and per-language libraries.
 * Lookups try the override entries first, in list order, then fall back to the defaults, and the
 * first match wins. getLibs also substitutes the caller's path for the placeholder prefix in each
 * location, while getGenericLibs returns default locations unchanged.
 */
package eu.obsavo.spark.script;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import eu.obsavo.spark.ScriptLibServiceHolder;
import eu.obsavo.spark.SparkVersion;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class SparkScriptLibService implements ScriptLibServiceHolder.ScriptLibService {

    protected static final String DEFAULT_SOURCE_FILE = "spark-script-lib-properties.yaml";
    protected static final String DEFAULT_SOURCE_BASE_PATH = "eu/obsavo/hadoopversions/";
    /**
     * Resolves to "eu/obsavo/hadoopversions/spark-script-lib-properties.yaml".
     */
    public static final String DEFAULT_SOURCE_LOCATION = DEFAULT_SOURCE_BASE_PATH + DEFAULT_SOURCE_FILE;
    /**
     * Placeholder prefix in configured locations, replaced by the caller's Obsavo path in getLibs.
     */
    public static final String REPLACEMENT_OBSAVO_PATH = "radooplib://";

    /**
     * A spark-versions list containing this exact string selects every SparkVersion constant, and
     * any other entries in that list are then not parsed.
     */
    private static final String ALL_SPARK_VERSION_STR = "ALL";

    /**
     * Set by initialize during construction; every lookup method reads it.
     */
    private SparkScriptLibraryLocations sparkScriptLibraryLocations;

    /**
     * One override entry, which applies only to the Hadoop version ids it lists and carries its
     * own Spark-version groups.
     */
    protected static class SparkScriptLibraryLocation{
        @JsonProperty("for-hadoop-version-property-files")
        public List<String> forHadoopVersions;

        @JsonProperty("override")
        public List<SparkVersionLibraries> libraries;


        boolean handlesHadoopVersion(String hadoopVerisonId) {
            return forHadoopVersions.contains(hadoopVerisonId);
        }

        /**
         * Returns null when the Hadoop id is not listed, so get moves on to the next override
         * entry.
         */
        SparkVersionLibrary find(String hadoopVersionId, SparkVersion sparkVersion, SparkScriptLanguage language) {
            if (handlesHadoopVersion(hadoopVersionId)) {
                return find(sparkVersion, language);
            }
            return null;
        }

        /**
         * Picks the first group in list order whose versions include sparkVersion, so an earlier
         * group shadows later ones that cover the same version.
         */
        SparkVersionLibraries find(SparkVersion sparkVersion) {
            for (SparkVersionLibraries svl : libraries) {
                if (svl.handlesSparkVersion(sparkVersion)) {
                    return svl;
                }
            }
            return null;

        }
        /**
         * Returns null if the first covering group has no library for the language; later groups
         * in this entry are not tried.
         */
        SparkVersionLibrary find(SparkVersion sparkVersion, SparkScriptLanguage language) {
            SparkVersionLibraries svl = find(sparkVersion);
            if (svl != null) {
                return svl.find(language);
            }
            return null;
        }

    }

    protected static class SparkScriptLibraryLocations {
        @JsonProperty("spark-default-search-path")
        public List<String> defaultSearchPath;

        @JsonProperty("spark-version-libraries-defaults")
        public List<SparkVersionLibraries> defaultLibraryLocations;

        @JsonProperty("script-library-locations-overrides")
        public List<SparkScriptLibraryLocation> overrideLibraryLocations;

        /**
         * For example, if an override lists the Hadoop id but its matching Spark group lacks the
         * language, that override yields null, the remaining overrides are tried, and then the
         * defaults.
         */
        SparkVersionLibrary get(String hadoopVersionId, SparkVersion sparkVersion, SparkScriptLanguage language) {
            SparkVersionLibrary retLibrary = null;
            for (SparkScriptLibraryLocation scll : overrideLibraryLocations) {
                retLibrary = scll.find(hadoopVersionId, sparkVersion, language);
                if (retLibrary != null) {
                    break;
                }
            }
            if (retLibrary == null) {
                retLibrary = getDefaultLib(hadoopVersionId, sparkVersion, language);
            }
            return retLibrary;
        }

        /**
         * The Hadoop id plays no part here, so defaults apply to every Hadoop version. Unlike
         * inside an override, a default group that covers the Spark version but lacks the language
         * does not end the search; the loop continues to the next group.
         */
        SparkVersionLibrary getDefaultLib(String hadoopVersionId, SparkVersion sparkVersion, SparkScriptLanguage language) {
            SparkVersionLibrary retLibrary =null;
            for (SparkVersionLibraries svl: defaultLibraryLocations) {
                retLibrary = svl.find(sparkVersion, language);
                if (retLibrary != null) {
                    break;
                }
            }
            return retLibrary;
        }


        /**
         * A missing key yields an empty set; otherwise a new HashSet is returned, so duplicate
         * entries collapse and callers can't alter the stored list.
         */
        public Set<String> getDefaultSearchPath() {
            if (defaultSearchPath == null) {
                return Collections.emptySet();
            }
            return new HashSet<>(defaultSearchPath);
        }
    }

    protected static class SparkVersionLibraries {
        /**
         * Starts empty and is filled by the constructor, unless the ALL marker replaces it
         * outright.
         */
        public Set<SparkVersion> sparkVersions = EnumSet.noneOf(SparkVersion.class);

        public List<SparkVersionLibrary> languageLibraries;

        /**
         * Names are upper-cased before SparkVersion.valueOf, so their case in the YAML doesn't
         * matter; an unknown name makes valueOf throw IllegalArgumentException, which fails the
         * whole conversion.
         */
        @JsonCreator
        public SparkVersionLibraries(
                @JsonProperty("spark-versions") List<String> sparkVersionStrs,
                @JsonProperty("libraries") List<SparkVersionLibrary> languageLibraries) {
            if (sparkVersionStrs.contains(ALL_SPARK_VERSION_STR)) {
                sparkVersions = EnumSet.allOf(SparkVersion.class);
            } else {
                for (String sparkVersionStr : sparkVersionStrs) {
                    sparkVersions.add(SparkVersion.valueOf(sparkVersionStr.toUpperCase()));
                }
            }
            this.languageLibraries = languageLibraries;
        }

        boolean handlesSparkVersion(SparkVersion sparkVersion) {
            return sparkVersions.contains(sparkVersion);
        }

        SparkVersionLibrary find(SparkVersion sparkVersion, SparkScriptLanguage language) {
            if (handlesSparkVersion(sparkVersion)) {
                return find(language);
            }
            return null;
        }

        SparkVersionLibrary find(SparkScriptLanguage language) {
            for (SparkVersionLibrary svl2 : languageLibraries) {
                if (svl2.handlesLanguage(language)) {
                    return svl2;
                }
            }
            return null;
        }
    }

    protected static class SparkVersionLibrary {
        @JsonProperty("language")
        public SparkScriptLanguage language;

        @JsonProperty("locations")
        public Set<String> locations;

        /**
         * Matches by equals on the configured language; when several libraries share a language,
         * the first one in the list wins.
         */
        boolean handlesLanguage(SparkScriptLanguage language) {
            return this.language.equals(language);
        }
    }


    public SparkScriptLibService(InputStream sparkScriptLibData) throws IOException {
        initialize(sparkScriptLibData);
    }

    public static ObjectMapper provideObjectMapper() {
        ObjectMapper om = new ObjectMapper(new YAMLFactory());
        return om;
    }

    /**
     * SnakeYAML parses first and Jackson then binds the resulting map; the cast assumes the
     * document's top level is a mapping.
     */
    private final synchronized void  initialize(InputStream resource) throws IOException {
        ObjectMapper om = provideObjectMapper();

        Yaml yaml = new Yaml(new DumperOptions());
        Map<String, Object> load = (Map<String, Object>) yaml.load(resource);
        sparkScriptLibraryLocations = om.convertValue(load, SparkScriptLibraryLocations.class);
    }

    @Override
    public Set<String> getLibs(String hadoopId, SparkVersion sparkVersion, SparkScriptLanguage language, String obsavoPath) {
        SparkVersionLibrary svl = sparkScriptLibraryLocations.get(hadoopId, sparkVersion, language);
        if (svl == null) {
            return Collections.emptySet();
        }
        String path = "";
        if (obsavoPath != null) {
            path = obsavoPath;

        }
        HashSet<String> retSet = new HashSet<>();
        for (String location : svl.locations) {
            retSet.add(replaceObsavoPath(location, path));
        }
        return retSet;
    }

    @Override
    public Set<String> getGenericLibs(String hadoopId, SparkVersion sparkVersion, SparkScriptLanguage language) {
        // Consults only the defaults, so override entries are skipped, and the placeholder is left
        // in the returned locations.
        SparkVersionLibrary svl = sparkScriptLibraryLocations.getDefaultLib(hadoopId, sparkVersion, language);
        if (svl == null) {
            return Collections.emptySet();
        }

        HashSet<String> retSet = new HashSet<>();
        for (String location : svl.locations) {
            retSet.add(location);
        }
        return retSet;
    }


    /**
     * Returns the default search's path for script libraries
     *
     * @return search path
     */
    @Override
    public Set<String> getDefaultSearchPath() {
        return sparkScriptLibraryLocations.getDefaultSearchPath();
    }


    /**
     * String.replace substitutes every occurrence of the placeholder, not just a leading one.
     */
    public static String replaceObsavoPath(String location, String replacePath) {
        return location.replace(REPLACEMENT_OBSAVO_PATH, replacePath);
    }
}
