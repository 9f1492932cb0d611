/*
 * Keeps a static registry of the project's Hive UDF classes, keyed by public name, and records
 * which of those UDFs, and which helper and H2O classes, depend on the SolreVex core libraries.
 * Static blocks fill the maps and lists once, when the class loads, and the public methods hand
 * out sets or name lists built from them. A caller turns a UDF class into a call template with
 * getTemplateString, and replaceTemplateString later resolves its markers into a concrete function
 * name. getUDFName builds that same name directly, and printUDFs emits Hive DROP and CREATE
 * statements. Dependent UDFs carry a version marker, so their resolved names vary with the
 * SolreVex version.
 */
package eu.obsavo.datahandler.hive.udf;

import eu.obsavo.datahandler.hive.UDFSet;
import eu.obsavo.hive.HiveStaticUtils;
import eu.obsavo.modeling.clustering.ObsavoCentroidClusterModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All state and methods are static. The class is used through its static methods only, and all its
 * data is fixed once the static blocks have run.
 */
public class ObsavoUDFRepository {

    /**
     * Maps each UDF's public name to its class. A second class with the same public name would
     * replace the first, because put overwrites. HashMap iteration order is unspecified, which is
     * why printUDFs copies it into a sorted map.
     */
    private static final Map<String, Class<? extends ObsavoUDF>> UDFRegistry = new HashMap<>();
    /**
     * Holds only entries that registerUdf also put into UDFRegistry, so its content is a subset of
     * the main registry.
     */
    private static final Map<String, Class<? extends ObsavoUDF>> optionalUDFRegistry = new HashMap<>();
    /**
     * Opening marker of a template. The public name follows it directly, and replaceTemplateString
     * swaps it for a caller-chosen prefix.
     */
    private static final String TEMPLATE_PREFIX = "{{#TEMPLATE_";
    /**
     * Closing marker of a template. replaceTemplateString swaps it for a caller-chosen postfix.
     */
    private static final String TEMPLATE_POSTFIX = "_#}}";
    /**
     * Placed between the public name and the closing marker, so it sits inside the text that
     * replaceTemplateString captures and survives the first replacement step.
     */
    private static final String RM_VERSION_TEMPLATE = "##RM_VERSION##";

    // Obsavo UDFs that depend on SolreVex core libraries
    private static final List<Class<? extends ObsavoUDF>> solreVexLibDependentUDFs = new ArrayList<>(
            Arrays.asList(GenericUDTFApplyModel.class)
    );

    // all Obsavo classes that depend on SolreVex core libraries
    private static final List<Class<?>> solreVexLibDependentObsavoClasses = new ArrayList<>(solreVexLibDependentUDFs);
    static {
        // Static initializers run in source order. The list field above is already filled with
        // solreVexLibDependentUDFs at this point, and these classes are added after those
        // entries.
        Class<?>[] additionalObsavoClasses = {
                HiveStaticUtils.class,
                ObsavoUDF.class,
                ObsavoCentroidClusterModel.class
        };
        // The target is an ArrayList copy and can grow. A bare Arrays.asList result is fixed-size
        // and would throw on addAll. After this step the list holds four classes in this order:
        // GenericUDTFApplyModel, HiveStaticUtils, ObsavoUDF and ObsavoCentroidClusterModel.
        solreVexLibDependentObsavoClasses.addAll(Arrays.asList(additionalObsavoClasses));
    }

    // all H2O classes that depend on SolreVex core libraries
    private static final List<String> solreVexLibDependentH2OClassNames = new ArrayList<>();
    static {
        // Kept as strings rather than class literals, so none of these classes has to be loadable
        // when this class is initialised. Names are only compared or handed out as text.
        String[] h2oClasses = {
                "com.solrevex.h2o.model.H2OModel",
                "com.solrevex.h2o.H2ONativeObject",
                "com.solrevex.h2o.model.H2ONativeModelObject",
                "com.solrevex.h2o.gui.renderer.FlowRenderable",
                "com.solrevex.h2o.model.GradientBoostedModel",
                "com.solrevex.h2o.model.GradientBoostedModelConverter",
                "com.solrevex.h2o.model.LogisticRegressionModel",
                "com.solrevex.h2o.model.GeneralizedLinearModel",
                "com.solrevex.h2o.model.DeepLearningModel",
                "com.solrevex.h2o.gui.renderer.GLMRenderable",
                "com.solrevex.h2o.model.custom.ArrayUtils",
                "com.solrevex.h2o.model.custom.CustomisationUtils",
                "com.solrevex.h2o.model.custom.Distribution",
                "com.solrevex.h2o.model.custom.GenModel",
                "com.solrevex.h2o.model.custom.H2O",
                "com.solrevex.h2o.model.custom.Iced",
                "com.solrevex.h2o.model.custom.MathUtils",
                "com.solrevex.h2o.model.custom.MemoryManager",
                "com.solrevex.h2o.model.custom.Model",
                "com.solrevex.h2o.model.custom.MurmurHash",
                "com.solrevex.h2o.model.custom.RandomUtils",
                "com.solrevex.h2o.model.custom.deeplearning.DataInfo",
                "com.solrevex.h2o.model.custom.deeplearning.DeepLearningModel",
                "com.solrevex.h2o.model.custom.deeplearning.DeepLearningModelInfo",
                "com.solrevex.h2o.model.custom.deeplearning.DeepLearningTask",
                "com.solrevex.h2o.model.custom.deeplearning.Dropout",
                "com.solrevex.h2o.model.custom.deeplearning.Neurons",
                "com.solrevex.h2o.model.custom.deeplearning.Storage",
                "com.solrevex.h2o.model.custom.gbm.AutoBuffer",
                "com.solrevex.h2o.model.custom.gbm.CompressedTree",
                "com.solrevex.h2o.model.custom.gbm.GBMModel",
                "com.solrevex.h2o.model.custom.gbm.IcedBitSet",
                "com.solrevex.h2o.model.custom.gbm.SharedTreeModel",
                "com.solrevex.h2o.model.custom.gbm.TreeVisitor",
                "com.solrevex.h2o.model.GradientBoostedModel_v2",
                "com.solrevex.h2o.model.GradientBoostedModelConverter_v2",
                "com.solrevex.h2o.model.LogisticRegressionModel_v2",
                "com.solrevex.h2o.model.LogisticRegressionModelConverter_v2",
                "com.solrevex.h2o.model.GeneralizedLinearModel_v2",
                "com.solrevex.h2o.model.GeneralizedLinearModelConverter_v2",
                "com.solrevex.h2o.model.DeepLearningModel_v2",
                "com.solrevex.h2o.model.DeepLearningModelConverter_v2",
                "com.solrevex.h2o.model.custom_v2.ArrayUtils",
                "com.solrevex.h2o.model.custom_v2.CustomisationUtils",
                "com.solrevex.h2o.model.custom_v2.Distribution",
                "com.solrevex.h2o.model.custom_v2.GenModel",
                "com.solrevex.h2o.model.custom_v2.H2O",
                "com.solrevex.h2o.model.custom_v2.IDistributionFamily",
                "com.solrevex.h2o.model.custom_v2.Iced",
                "com.solrevex.h2o.model.custom_v2.MathUtils",
                "com.solrevex.h2o.model.custom_v2.MemoryManager",
                "com.solrevex.h2o.model.custom_v2.Model",
                "com.solrevex.h2o.model.custom_v2.MurmurHash",
                "com.solrevex.h2o.model.custom_v2.RandomUtils",
                "com.solrevex.h2o.model.custom_v2.deeplearning.DataInfo",
                "com.solrevex.h2o.model.custom_v2.deeplearning.DeepLearningModel",
                "com.solrevex.h2o.model.custom_v2.deeplearning.DeepLearningModelInfo",
                "com.solrevex.h2o.model.custom_v2.deeplearning.DeepLearningTask",
                "com.solrevex.h2o.model.custom_v2.deeplearning.Dropout",
                "com.solrevex.h2o.model.custom_v2.deeplearning.Neurons",
                "com.solrevex.h2o.model.custom_v2.deeplearning.Storage",
                "com.solrevex.h2o.model.custom_v2.distribution.BernoulliDistribution",
                "com.solrevex.h2o.model.custom_v2.distribution.Distribution",
                "com.solrevex.h2o.model.custom_v2.distribution.DistributionFactory",
                "com.solrevex.h2o.model.custom_v2.distribution.DistributionFamily",
                "com.solrevex.h2o.model.custom_v2.distribution.GammaDistribution",
                "com.solrevex.h2o.model.custom_v2.distribution.GaussianDistribution",
                "com.solrevex.h2o.model.custom_v2.distribution.HuberDistribution",
                "com.solrevex.h2o.model.custom_v2.distribution.IdentityFunction",
                "com.solrevex.h2o.model.custom_v2.distribution.InverseFunction",
                "com.solrevex.h2o.model.custom_v2.distribution.LaplaceDistribution",
                "com.solrevex.h2o.model.custom_v2.distribution.LinkFunction",
                "com.solrevex.h2o.model.custom_v2.distribution.LinkFunctionType",
                "com.solrevex.h2o.model.custom_v2.distribution.LogExpUtil",
                "com.solrevex.h2o.model.custom_v2.distribution.LogFunction",
                "com.solrevex.h2o.model.custom_v2.distribution.LogitFunction",
                "com.solrevex.h2o.model.custom_v2.distribution.ModifiedHuberDistribution",
                "com.solrevex.h2o.model.custom_v2.distribution.MultinomialDistribution",
                "com.solrevex.h2o.model.custom_v2.distribution.OlogitFunction",
                "com.solrevex.h2o.model.custom_v2.distribution.OloglogFunction",
                "com.solrevex.h2o.model.custom_v2.distribution.OprobitFunction",
                "com.solrevex.h2o.model.custom_v2.distribution.PoissonDistribution",
                "com.solrevex.h2o.model.custom_v2.distribution.QuantileDistribution",
                "com.solrevex.h2o.model.custom_v2.distribution.QuasibinomialDistribution",
                "com.solrevex.h2o.model.custom_v2.distribution.TweedieDistribution",
                "com.solrevex.h2o.model.custom_v2.gbm.AutoBuffer",
                "com.solrevex.h2o.model.custom_v2.gbm.ByteBufferWrapper",
                "com.solrevex.h2o.model.custom_v2.gbm.CompressedTree",
                "com.solrevex.h2o.model.custom_v2.gbm.GBMModel",
                "com.solrevex.h2o.model.custom_v2.gbm.GenmodelBitSet",
                "com.solrevex.h2o.model.custom_v2.gbm.IcedBitSet",
                "com.solrevex.h2o.model.custom_v2.gbm.NaSplitDir",
                "com.solrevex.h2o.model.custom_v2.gbm.SharedTreeModel",
                "com.solrevex.h2o.model.custom_v2.gbm.SharedTreeModelWithContributions",
                "com.solrevex.h2o.model.custom_v2.gbm.SharedTreeMojoModel",
                "com.solrevex.h2o.model.custom_v2.gbm.TreeVisitor",
                "com.solrevex.h2o.model.GradientBoostedModel_v3",
                "com.solrevex.h2o.model.GradientBoostedModelConverter_v3",
                "com.solrevex.h2o.model.LogisticRegressionModel_v3",
                "com.solrevex.h2o.model.LogisticRegressionModelConverter_v3",
                "com.solrevex.h2o.model.GeneralizedLinearModel_v3",
                "com.solrevex.h2o.model.GeneralizedLinearModelConverter_v3",
                "com.solrevex.h2o.model.DeepLearningModel_v3",
                "com.solrevex.h2o.model.DeepLearningModelConverter_v3",
                "com.solrevex.h2o.model.custom_v3.ArrayUtils",
                "com.solrevex.h2o.model.custom_v3.CustomisationUtils",
                "com.solrevex.h2o.model.custom_v3.Distribution",
                "com.solrevex.h2o.model.custom_v3.GenModel",
                "com.solrevex.h2o.model.custom_v3.H2O",
                "com.solrevex.h2o.model.custom_v3.IDistributionFamily",
                "com.solrevex.h2o.model.custom_v3.Iced",
                "com.solrevex.h2o.model.custom_v3.MathUtils",
                "com.solrevex.h2o.model.custom_v3.MemoryManager",
                "com.solrevex.h2o.model.custom_v3.Model",
                "com.solrevex.h2o.model.custom_v3.MurmurHash",
                "com.solrevex.h2o.model.custom_v3.RandomUtils",
                "com.solrevex.h2o.model.custom_v3.deeplearning.DataInfo",
                "com.solrevex.h2o.model.custom_v3.deeplearning.DeepLearningModel",
                "com.solrevex.h2o.model.custom_v3.deeplearning.DeepLearningModelInfo",
                "com.solrevex.h2o.model.custom_v3.deeplearning.DeepLearningTask",
                "com.solrevex.h2o.model.custom_v3.deeplearning.Dropout",
                "com.solrevex.h2o.model.custom_v3.deeplearning.Neurons",
                "com.solrevex.h2o.model.custom_v3.deeplearning.Storage",
                "com.solrevex.h2o.model.custom_v3.distribution.BernoulliDistribution",
                "com.solrevex.h2o.model.custom_v3.distribution.Distribution",
                "com.solrevex.h2o.model.custom_v3.distribution.DistributionFactory",
                "com.solrevex.h2o.model.custom_v3.distribution.DistributionFamily",
                "com.solrevex.h2o.model.custom_v3.distribution.GammaDistribution",
                "com.solrevex.h2o.model.custom_v3.distribution.GaussianDistribution",
                "com.solrevex.h2o.model.custom_v3.distribution.HuberDistribution",
                "com.solrevex.h2o.model.custom_v3.distribution.IdentityFunction",
                "com.solrevex.h2o.model.custom_v3.distribution.InverseFunction",
                "com.solrevex.h2o.model.custom_v3.distribution.LaplaceDistribution",
                "com.solrevex.h2o.model.custom_v3.distribution.LinkFunction",
                "com.solrevex.h2o.model.custom_v3.distribution.LinkFunctionType",
                "com.solrevex.h2o.model.custom_v3.distribution.LogExpUtil",
                "com.solrevex.h2o.model.custom_v3.distribution.LogFunction",
                "com.solrevex.h2o.model.custom_v3.distribution.LogitFunction",
                "com.solrevex.h2o.model.custom_v3.distribution.ModifiedHuberDistribution",
                "com.solrevex.h2o.model.custom_v3.distribution.MultinomialDistribution",
                "com.solrevex.h2o.model.custom_v3.distribution.OlogitFunction",
                "com.solrevex.h2o.model.custom_v3.distribution.OloglogFunction",
                "com.solrevex.h2o.model.custom_v3.distribution.OprobitFunction",
                "com.solrevex.h2o.model.custom_v3.distribution.PoissonDistribution",
                "com.solrevex.h2o.model.custom_v3.distribution.QuantileDistribution",
                "com.solrevex.h2o.model.custom_v3.distribution.QuasibinomialDistribution",
                "com.solrevex.h2o.model.custom_v3.distribution.TweedieDistribution",
                "com.solrevex.h2o.model.custom_v3.gbm.AutoBuffer",
                "com.solrevex.h2o.model.custom_v3.gbm.ByteBufferWrapper",
                "com.solrevex.h2o.model.custom_v3.gbm.CompressedTree",
                "com.solrevex.h2o.model.custom_v3.gbm.GBMModel",
                "com.solrevex.h2o.model.custom_v3.gbm.GenmodelBitSet",
                "com.solrevex.h2o.model.custom_v3.gbm.IcedBitSet",
                "com.solrevex.h2o.model.custom_v3.gbm.NaSplitDir",
                "com.solrevex.h2o.model.custom_v3.gbm.SharedTreeModel",
                "com.solrevex.h2o.model.custom_v3.gbm.SharedTreeModelWithContributions",
                "com.solrevex.h2o.model.custom_v3.gbm.SharedTreeMojoModel",
                "com.solrevex.h2o.model.custom_v3.gbm.TreeVisitor",
                "com.solrevex.h2o.model.custom_v3.kmeans.KMeansModel"
        };
        // ArrayList.addAll keeps the array order, so callers see the names in the order listed
        // above.
        solreVexLibDependentH2OClassNames.addAll(Arrays.asList(h2oClasses));
    }

    // Obsavo UDF set, update if new UDF appears!
    static {
        // Runs after both maps and the dependent-UDF list have been initialised, because static
        // initialisers run in source order. If UDFUtils.getPublicName throws here, class
        // initialisation fails and every later use of this class fails too.
        registerUdf(GenericUDFWhich.class);
        registerUdf(GenericUDFGaussianRandom.class);
        registerUdf(GenericUDFGreatest.class);
        registerUdf(GenericUDFLeast.class);
        registerUdf(GenericUDFMaxIndex.class);
        registerUdf(GenericUDFIsEqual.class);
        registerUdf(GenericUDFNth.class);
        registerUdf(GenericUDFEscapeChars.class);
        registerUdf(GenericUDFScoreNaiveBayes.class);
        registerUdf(GenericUDFAddFile.class);
        // The only entry marked optional, so GenericUDFSleep lands in both UDFRegistry and
        // optionalUDFRegistry.
        registerUdf(GenericUDFSleep.class, true);
        registerUdf(GenericUDAFSumCollect.class);
        registerUdf(GenericUDAFPivotSum.class);
        registerUdf(GenericUDAFPivotCount.class);
        registerUdf(GenericUDAFPivotAvg.class);
        registerUdf(GenericUDAFPivotMin.class);
        registerUdf(GenericUDAFPivotMax.class);
        registerUdf(GenericUDAFCorrelationMatrix.class);
        registerUdf(GenericUDTFCreatePivotTable.class);
        // This class is also listed in solreVexLibDependentUDFs. It must stay registered here
        // too, because getRMLibIndependentUDFSet removes it from this registry.
        registerUdf(GenericUDTFApplyModel.class);
    }

    /**
     * Shorthand for a non-optional registration.
     */
    private static void registerUdf(Class<? extends ObsavoUDF> clazz) {
        registerUdf(clazz, false);
    }

    /**
     * Every class goes into UDFRegistry, and optional ones also go into optionalUDFRegistry under
     * the same key. getPublicName is called once per map, so both keys agree only if it returns
     * the same name for the same class.
     */
    private static void registerUdf(Class<? extends ObsavoUDF> clazz, boolean optional) {
        // The key is the public name, not the class, so two classes that share a public name leave
        // only the later one registered.
        UDFRegistry.put(UDFUtils.getPublicName(clazz), clazz);
        if (optional) {
            optionalUDFRegistry.put(UDFUtils.getPublicName(clazz), clazz);
        }
    }

    /**
     * Builds a new HashSet from the map values on each call. Adding to or removing from the result
     * does not touch the registry.
     */
    public static HashSet<Class<? extends ObsavoUDF>> getRegisteredUDFs() {
        return new HashSet<>(UDFRegistry.values());
    }

    /**
     * Same content as getRegisteredUDFs, wrapped in the project's UDFSet type.
     */
    public static UDFSet getRegisteredUDFSet() {
        return new UDFSet(UDFRegistry.values());
    }

    /**
     * Only the UDFs registered with the optional flag, currently GenericUDFSleep.
     */
    public static UDFSet getRegisteredOptionalUDFSet() {
        return new UDFSet(optionalUDFRegistry.values());
    }

    /**
     * The registered UDFs minus the SolreVex dependent ones. A dependent UDF that was never
     * registered has no effect here.
     */
    public static UDFSet getRMLibIndependentUDFSet() {
        // Starts from every registered UDF, optional ones included. With the 20 registrations
        // above and distinct public names, the result has 19 entries, since only
        // GenericUDTFApplyModel is removed.
        UDFSet udfs = new UDFSet(UDFRegistry.values());
        // Removes by class, using whatever equality UDFSet applies, not by public name.
        udfs.removeAll(new UDFSet(solreVexLibDependentUDFs));
        return udfs;
    }

    /**
     * Built straight from the dependent list, so it does not check that those classes were
     * registered.
     */
    public static UDFSet getRMLibDependentUDFSet() {
        return new UDFSet(solreVexLibDependentUDFs);
    }

    /**
     * Rebuilt on every call from the Class objects, using Class.getName. A nested class therefore
     * appears in binary form with a dollar sign.
     */
    public static List<String> getSolreVexLibDependentObsavoClassNames() {
        List<String> names = new ArrayList<>();
        for (Class<?> clazz : solreVexLibDependentObsavoClasses) {
            names.add(clazz.getName());
        }
        return names;
    }

    /**
     * Returns the shared static list itself, while the other getters build a new collection on
     * each call.
     */
    public static List<String> getSolreVexLibDependentH2OClassNames() {
        return solreVexLibDependentH2OClassNames;
    }

    public static void printUDFs() {
        // The TreeMap sorts the entries by public name in natural String order, which makes the
        // output stable between runs.
        Map<String, Class<?>> sortedUdfs = new TreeMap<>(UDFRegistry);
        for (Map.Entry<String, Class<?>> udf : sortedUdfs.entrySet()) {
            // Writes every DROP before any CREATE, so all old names are gone before the first
            // function is created. The prefix here is the fixed "r3_", and no version marker is
            // added, even for SolreVex dependent UDFs.
            System.out.println("DROP FUNCTION IF EXISTS r3_" + udf.getKey() + ";");
        }
        // Each function is bound to its class through its fully qualified binary name.
        for (Map.Entry<String, Class<?>> udf : sortedUdfs.entrySet()) {
            System.out.println("CREATE FUNCTION r3_" + udf.getKey() + " AS '" + udf.getValue().getName() + "';");
        }
    }

    /**
     * Matches the exact fully qualified class name against the Obsavo class list only. H2O class
     * names are not checked here. The list is rebuilt on every call.
     */
    public static boolean requiresSolreVexLibsJar(String udfClass) {
        // An exact string match against the four Obsavo class names. A subclass name, a short name
        // or null gives false, since the list holds no null.
        return getSolreVexLibDependentObsavoClassNames().contains(udfClass);
    }

    /**
     * SolreVex dependent UDFs get the version marker inside the template, so their resolved name
     * changes with the SolreVex version. All other UDFs keep one name.
     */
    public static String getTemplateString(Class<? extends ObsavoUDF> clazz, String... arguments) {
        // Class equality is identity, so only a listed class itself gets the marker. For public
        // name foo the template text is "{{#TEMPLATE_foo##RM_VERSION##_#}}" when the class is
        // listed and "{{#TEMPLATE_foo_#}}" otherwise, before UDFUtils.getFuctionString adds the
        // arguments.
        if (solreVexLibDependentUDFs.contains(clazz)) {
            return UDFUtils.getFuctionString(TEMPLATE_PREFIX + UDFUtils.getPublicName(clazz) + RM_VERSION_TEMPLATE + TEMPLATE_POSTFIX, arguments);
        }
        return UDFUtils.getFuctionString(TEMPLATE_PREFIX + UDFUtils.getPublicName(clazz) + TEMPLATE_POSTFIX, arguments);
    }

    /**
     * Resolves markers in two passes. First, every prefix/postfix pair becomes prefix + inner text
     * + postfix. The reluctant (.*?) makes each pair match on its own, so two templates in one
     * string do not merge into one match that runs from the first opening marker to the last
     * closing one. Pattern.quote makes the braces and hashes literal, and quoteReplacement keeps
     * any dollar sign or backslash in prefix, postfix or version from acting as a group reference.
     * Second, every version marker is replaced, including one outside a template. Example:
     * "{{#TEMPLATE_foo##RM_VERSION##_#}}" with "r3_", "" and "_9" gives "r3_foo##RM_VERSION##" and
     * then "r3_foo_9". The dot does not match line breaks, so a marker pair split across lines is
     * left as it is.
     */
    public static String replaceTemplateString(String template, String prefix, String postfix, String rmVersionString) {
        // replace prefix and postfix
        template = template.replaceAll(Pattern.quote(TEMPLATE_PREFIX) + "(.*?)" + Pattern.quote(TEMPLATE_POSTFIX),
                Matcher.quoteReplacement(prefix) + "$1" + Matcher.quoteReplacement(postfix));
        // replace solrevex version
        return template.replaceAll(Pattern.quote(RM_VERSION_TEMPLATE), Matcher.quoteReplacement(rmVersionString));
    }

    /**
     * Builds the same name that replaceTemplateString gives for a template from getTemplateString.
     * Both must agree on which classes carry the version, or calls will not match the registered
     * function names. Example: public name foo, prefix "r3_", postfix "", version "_9" gives
     * "r3_foo_9" for a SolreVex dependent UDF and "r3_foo" otherwise.
     */
    public static String getUDFName(Class<? extends ObsavoUDF> clazz, String prefix, String postfix, String rmVersionString) {
        // Uses the same contains check as getTemplateString, so a subclass of a listed UDF gets no
        // version here either. Null prefix, postfix or version strings are appended as the text
        // "null" by string concatenation.
        if (solreVexLibDependentUDFs.contains(clazz)) {
            return prefix + UDFUtils.getPublicName(clazz) + rmVersionString + postfix;
        }
        return prefix + UDFUtils.getPublicName(clazz) + postfix;
    }

}
