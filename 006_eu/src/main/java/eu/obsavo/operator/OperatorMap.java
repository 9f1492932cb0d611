/*
 * Holds static lookup tables that translate SolreVex operators into Obsavo ones. operatorMap gives
 * the replacement class for a canonical class name, adoptedOperators lists operators that run
 * unchanged, and specialParameterMap renames parameter keys per operator. All three are filled
 * during class initialization and only read afterwards, through getObsavoOperatorFor, supports,
 * isExecutableInObsavo and mapParameterName. Some operatorMap entries depend on the running
 * SolreVex version, which is compared once against fixed version numbers.
 */
package eu.obsavo.operator;

import com.google.common.collect.ImmutableSet;
import com.solrevex.SolreVexVersion;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.operator.Operator;

import eu.obsavo.io.HiveAppend;
import eu.obsavo.io.exporters.HiveCSVWriter;
import eu.obsavo.io.exporters.HiveDBWriter;
import eu.obsavo.io.importers.HiveDatabaseDataReader;
import eu.obsavo.manipulation.HiveAddNoise;
import eu.obsavo.manipulation.HiveAggregate;
import eu.obsavo.manipulation.HiveAttributeCopy;
import eu.obsavo.manipulation.HiveAttributeFilter;
import eu.obsavo.manipulation.HiveAttributeGenerate;
import eu.obsavo.manipulation.HiveAttributeRename;
import eu.obsavo.manipulation.HiveAttributeRenameGeneric;
import eu.obsavo.manipulation.HiveAttributeRenameReplace;
import eu.obsavo.manipulation.HiveDeclareMissingValue;
import eu.obsavo.manipulation.HiveExampleFilter;
import eu.obsavo.manipulation.HiveExampleFilterRange;
import eu.obsavo.manipulation.HiveIdTagging;
import eu.obsavo.manipulation.HiveJoin;
import eu.obsavo.manipulation.HiveMaterialize;
import eu.obsavo.manipulation.HiveNormalize;
import eu.obsavo.manipulation.HivePivotTable;
import eu.obsavo.manipulation.HiveRemoveDuplicates;
import eu.obsavo.manipulation.HiveReplace;
import eu.obsavo.manipulation.HiveReplaceMissing;
import eu.obsavo.manipulation.HiveSample;
import eu.obsavo.manipulation.HiveScript;
import eu.obsavo.manipulation.HiveSort;
import eu.obsavo.manipulation.HiveUnion;
import eu.obsavo.modeling.HiveCorrelationMatrix;
import eu.obsavo.modeling.HiveCovarianceMatrix;
import eu.obsavo.modeling.HivePCA;
import eu.obsavo.modeling.ObsavoModelApplier;
import eu.obsavo.modeling.performance.BinominalClassificationPerformance;
import eu.obsavo.modeling.performance.PolynominalClassificationPerformance;
import eu.obsavo.modeling.performance.RegressionPerformance;
import eu.obsavo.modeling.prediction.ObsavoModelUpdater;
import eu.obsavo.nio.ObsavoImportCSV;
import eu.obsavo.operator.meta.ObsavoLoopAttributesOperator;
import eu.obsavo.operator.meta.ObsavoLoopOperator;
import eu.obsavo.operator.meta.ObsavoSimpleOperatorChain;
import eu.obsavo.operator.meta.SplitValidationChain;
import eu.obsavo.operator.spark.DataGenerator;
import eu.obsavo.operator.spark.SparkDecisionTreeML;
import eu.obsavo.operator.spark.SparkKMeans;
import eu.obsavo.operator.spark.SparkLinearRegression;
import eu.obsavo.operator.spark.SparkLogisticRegression;
import eu.obsavo.operator.spark.SparkModelApplier;
import eu.obsavo.operator.spark.SparkRandomForest;
import eu.obsavo.operator.spark.SparkSupportVectorMachine;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Utility class for working with Obsavo operators. There is a natural mapping
 * between SolreVex operators and Obsavo operators.
 */
public class OperatorMap {

    /**
     * Current version of SolreVex.
     */
    private static final VersionNumber CURRENT_VERSION = new SolreVexVersion();

    /**
     * Both gates hold the same version. They and CURRENT_VERSION must stay declared above
     * operatorMap, because static initializers run in textual order and the map's initializer
     * reads them; declared below, they would still be null there. With a current version below
     * this one, both gates fail and four keys (CSVTableSource, MultiSorting, Rename and
     * PivotOperator) are missing.
     */
    private static final VersionNumber SORTING_MOVED_TO_EXTENSION = new VersionNumber("9.9.0-SNAPSHOT");
    private static final VersionNumber BELT_CSV_IMPORT = new VersionNumber("9.9.0-SNAPSHOT");

    /**
     * Maps SolreVex operator class names to their Obsavo operator implementations.
     */
    private static final Map<String, Class<? extends Operator>> operatorMap = new HashMap<String, Class<? extends Operator>>() {

        // Needed because the table is an anonymous HashMap subclass, and HashMap is Serializable.
        private static final long serialVersionUID = -974733121683143412L;

        {
            // Keys must be exact canonical class names, because lookups use getCanonicalName of
            // the operator class. A mistyped key makes that operator count as unsupported without
            // any error. Several keys may share one Obsavo class, as the k-means and SVM variants
            // do.
            put("com.solrevex.extension.concurrency.operator.learner.tree.ParallelDecisionTreeLearner", SparkDecisionTreeML.class);
            put("com.solrevex.extension.concurrency.operator.learner.tree.ParallelRandomForestLearner", SparkRandomForest.class);

            // The concurrency-extension table join and the core ExampleSetJoin further down both
            // map to HiveJoin.
            put("com.solrevex.extension.concurrency.operator.preprocessing.join.BeltTableJoin", HiveJoin.class);

            // The core FeatureIterator and IteratingOperatorChain below map to these same two loop
            // classes.
            put("com.solrevex.extension.concurrency.operator.process_control.loops.LoopOperator", ObsavoLoopOperator.class);
            put("com.solrevex.extension.concurrency.operator.process_control.loops.LoopAttributesOperator", ObsavoLoopAttributesOperator.class);

            put("com.solrevex.extension.concurrency.operator.visualization.dependencies.BeltCorrelationMatrixOperator", HiveCorrelationMatrix.class);

            put("com.solrevex.extension.jdbc.operator.io.DatabaseDataReader", HiveDatabaseDataReader.class);
            put("com.solrevex.extension.jdbc.operator.io.DatabaseExampleSetWriter", HiveDBWriter.class);
            put("com.solrevex.extension.jdbc.operator.SQLExecution", HiveScript.class);
            put("com.solrevex.h2o.operator.LogisticRegressionOperator", SparkLogisticRegression.class);

            put("com.solrevex.operator.IOMultiplier", ObsavoIOMultiplier.class);
            // ObsavoModelApplier is itself a key near the end that maps to SparkModelApplier. A
            // single lookup does not follow that chain: a ModelApplier yields ObsavoModelApplier,
            // and only an ObsavoModelApplier instance yields SparkModelApplier.
            put("com.solrevex.operator.ModelApplier", ObsavoModelApplier.class);
            put("com.solrevex.operator.ModelUpdater", ObsavoModelUpdater.class);
            put("com.solrevex.operator.SimpleOperatorChain", ObsavoSimpleOperatorChain.class);

            put("com.solrevex.operator.clustering.clusterer.FastKMeans", SparkKMeans.class);
            put("com.solrevex.operator.clustering.clusterer.KMeans", SparkKMeans.class);
            put("com.solrevex.operator.clustering.clusterer.KernelKMeans", SparkKMeans.class);
            // AttributeConstruction and the gated GenerateColumns both map to
            // HiveAttributeGenerate.
            put("com.solrevex.operator.features.construction.AttributeConstruction", HiveAttributeGenerate.class);
            put("com.solrevex.operator.features.transformation.PCA", HivePCA.class);
            put("com.solrevex.operator.generator.ExampleSetGenerator", DataGenerator.class);
            put("com.solrevex.operator.io.CSVExampleSetWriter", HiveCSVWriter.class);
            // Five SVM learner variants share SparkSupportVectorMachine, so the class returned by
            // getObsavoOperatorFor does not tell them apart.
            put("com.solrevex.operator.learner.functions.kernel.JMySVMLearner", SparkSupportVectorMachine.class);
            put("com.solrevex.operator.learner.functions.kernel.LibSVMLearner", SparkSupportVectorMachine.class);
            put("com.solrevex.operator.learner.functions.kernel.LinearMySVMLearner", SparkSupportVectorMachine.class);
            put("com.solrevex.operator.learner.functions.kernel.evosvm.EvoSVM", SparkSupportVectorMachine.class);
            put("com.solrevex.operator.learner.functions.kernel.evosvm.PSOSVM", SparkSupportVectorMachine.class);
            put("com.solrevex.operator.learner.functions.linear.LinearRegression", SparkLinearRegression.class);
            put("com.solrevex.operator.meta.FeatureIterator", ObsavoLoopAttributesOperator.class);
            put("com.solrevex.operator.meta.IteratingOperatorChain", ObsavoLoopOperator.class);
            put("com.solrevex.operator.nio.CSVExampleSource", ObsavoImportCSV.class);
            // The version gates are evaluated once, when this class is initialized. These keys
            // name operator classes that exist only from that SolreVex version on.
            if (CURRENT_VERSION.isAtLeast(BELT_CSV_IMPORT)) {
                // With an older SolreVex this key is absent, so supports returns false for
                // CSVTableSource even though CSVExampleSource maps to the same ObsavoImportCSV.
                put("com.solrevex.operator.nio.CSVTableSource", ObsavoImportCSV.class);
            }
            put("com.solrevex.operator.performance.BinominalClassificationPerformanceEvaluator",
                    BinominalClassificationPerformance.class);
            put("com.solrevex.operator.performance.PolynominalClassificationPerformanceEvaluator",
                    PolynominalClassificationPerformance.class);
            put("com.solrevex.operator.performance.RegressionPerformanceEvaluator", RegressionPerformance.class);
            // The core IdTagging and the blending GenerateID both map to HiveIdTagging.
            put("com.solrevex.operator.preprocessing.IdTagging", HiveIdTagging.class);
            put("com.solrevex.extension.blending.attributes.generation.GenerateID", HiveIdTagging.class);

            put("com.solrevex.operator.preprocessing.MaterializeDataInMemory", HiveMaterialize.class);
            put("com.solrevex.operator.preprocessing.NoiseOperator", HiveAddNoise.class);
            put("com.solrevex.operator.preprocessing.filter.AttributeCopy", HiveAttributeCopy.class);
            put("com.solrevex.operator.preprocessing.filter.AttributeValueReplace", HiveReplace.class);
            // ChangeAttributeName and the gated blending Rename share HiveAttributeRename, and
            // neither has parameter renames in specialParameterMap.
            put("com.solrevex.operator.preprocessing.filter.ChangeAttributeName", HiveAttributeRename.class);
            put("com.solrevex.operator.preprocessing.filter.ChangeAttributeNames2Generic",
                    HiveAttributeRenameGeneric.class);
            put("com.solrevex.operator.preprocessing.filter.ChangeAttributeNamesReplace",
                    HiveAttributeRenameReplace.class);
            // Only this key has parameter renames in specialParameterMap; the gated blending
            // SetRole entry shares the class but gets none.
            put("com.solrevex.operator.preprocessing.filter.ChangeAttributeRole", ObsavoChangeAttributeRole.class);
            put("com.solrevex.operator.preprocessing.filter.DeclareMissingValueOperator", HiveDeclareMissingValue.class);
            put("com.solrevex.operator.preprocessing.filter.ExampleFilter", HiveExampleFilter.class);
            put("com.solrevex.operator.preprocessing.filter.ExampleRangeFilter", HiveExampleFilterRange.class);
            put("com.solrevex.operator.preprocessing.filter.MissingValueReplenishment", HiveReplaceMissing.class);
            put("com.solrevex.operator.preprocessing.filter.RemoveDuplicates", HiveRemoveDuplicates.class);
            // Sorting has parameter renames below; the gated MultiSorting entry that also maps to
            // HiveSort has none.
            put("com.solrevex.operator.preprocessing.filter.Sorting", HiveSort.class);
            // AttributeFilter and the gated SelectAttributes both map to HiveAttributeFilter.
            put("com.solrevex.operator.preprocessing.filter.attributes.AttributeFilter", HiveAttributeFilter.class);
            // HiveAttributeOrdering, like ObsavoIOMultiplier, is not imported, so it resolves from
            // this package.
            put("com.solrevex.operator.preprocessing.filter.attributes.AttributeOrderingOperator",
                    HiveAttributeOrdering.class);
            put("com.solrevex.operator.preprocessing.join.ExampleSetJoin", HiveJoin.class);
            put("com.solrevex.operator.preprocessing.join.ExampleSetMerge", HiveAppend.class);
            put("com.solrevex.operator.preprocessing.join.ExampleSetUnion", HiveUnion.class);
            put("com.solrevex.operator.preprocessing.normalization.Normalization", HiveNormalize.class);
            put("com.solrevex.operator.preprocessing.sampling.SamplingOperator", HiveSample.class);
            // Example2AttributePivoting and the gated PivotOperator share HivePivotTable.
            put("com.solrevex.operator.preprocessing.transformation.Example2AttributePivoting", HivePivotTable.class);
            put("com.solrevex.operator.preprocessing.transformation.aggregation.AggregationOperator",
                    HiveAggregate.class);
            put("com.solrevex.operator.validation.SplitValidationOperator", SplitValidationChain.class);
            // The core CorrelationMatrixOperator and the concurrency-extension
            // BeltCorrelationMatrixOperator share HiveCorrelationMatrix.
            put("com.solrevex.operator.visualization.dependencies.CorrelationMatrixOperator",
                    HiveCorrelationMatrix.class);
            put("com.solrevex.operator.visualization.dependencies.CovarianceMatrixOperator",
                    HiveCovarianceMatrix.class);

            if(CURRENT_VERSION.isAtLeast(SORTING_MOVED_TO_EXTENSION)) {
                put("com.solrevex.extension.blending.operator.examples.sort.MultiSorting", HiveSort.class);
                put("com.solrevex.extension.blending.attributes.rename.Rename", HiveAttributeRename.class);
                put("com.solrevex.extension.blending.operator.pivot.PivotOperator", HivePivotTable.class);
            }

            // This gate is at 10.1.1, later than the 9.9.0-SNAPSHOT gates. Below it,
            // SelectAttributes, SetRole and GenerateColumns have no mapping, and supports reports
            // them as unsupported.
            if (CURRENT_VERSION.isAtLeast(new VersionNumber(10, 1, 1))) {
                put("com.solrevex.extension.blending.operator.attributes.SelectAttributes", HiveAttributeFilter.class);
                put("com.solrevex.extension.blending.attributes.SetRole", ObsavoChangeAttributeRole.class);
                put("com.solrevex.extension.blending.attributes.generation.GenerateColumns",
                        HiveAttributeGenerate.class);
            }

            // A Obsavo class name can be a key too, so a ObsavoModelApplier is itself mapped on to
            // SparkModelApplier.
            put("eu.obsavo.modeling.ObsavoModelApplier", SparkModelApplier.class);
        }

    };

    /**
     * These operators get no replacement class and run unchanged inside Obsavo. Only
     * isExecutableInObsavo reads this set, separately from operatorMap.
     */
    private static final Set<String> adoptedOperators = ImmutableSet.of(
            "com.solrevex.operator.meta.ExceptionHandling",
            "com.solrevex.operator.meta.ThrowExceptionOperator",
            "com.solrevex.operator.SingleMacroDefinitionOperator",
            "com.solrevex.operator.MacroDefinitionOperator",
            "com.solrevex.operator.MacroConstructionOperator",
            "com.solrevex.operator.macros.UnsetMacroOperator",
            "com.solrevex.operator.util.annotations.AnnotateOperator",
            "com.solrevex.operator.tools.DelayOperator",
            "com.solrevex.operator.meta.OperatorSelector",
            "com.solrevex.operator.collections.CollectionIterationOperator",
            "com.solrevex.operator.collections.SelectionOperator");

    // parameter name mapping
    private final static Map<String, Map<String, String>> specialParameterMap = new HashMap<>();

    static {
        // Renames parameter keys from the SolreVex operator to its Obsavo counterpart, per
        // operator class name. For example, Sorting "attribute_name" becomes "sort attribute".
        // This block must stay below the specialParameterMap declaration, which has to be
        // initialized first.
        addSpecialParameter("com.solrevex.operator.preprocessing.filter.AttributeCopy", "attribute_name",
                "attribute name");
        // This second call for AttributeCopy adds to the inner map created by the first call
        // rather than replacing it.
        addSpecialParameter("com.solrevex.operator.preprocessing.filter.AttributeCopy", "new_name",
                "new attribute name");
        addSpecialParameter("com.solrevex.operator.preprocessing.filter.Sorting", "attribute_name", "sort attribute");
        addSpecialParameter("com.solrevex.operator.preprocessing.filter.Sorting", "sorting_direction", "sort direction");

        addSpecialParameter("com.solrevex.operator.preprocessing.filter.MissingValueReplenishment",
                "replenishment_value", "replace_value");
        addSpecialParameter("com.solrevex.operator.preprocessing.normalization.Normalization", "method",
                "normalize method");

        // "name" matches ObsavoChangeAttributeRole.PARAMETER_NAME.
        addSpecialParameter("com.solrevex.operator.preprocessing.filter.ChangeAttributeRole", "attribute_name", "name");
    }

    /**
     * Returns the equivalent Obsavo operator implementation for the given SolreVex operator.
     *
     * @param solreVexOperator SolreVex Operator
     * @return the matching Obsavo Operator class
     */
    public static Class<? extends Operator> getObsavoOperatorFor(Operator solreVexOperator) {
        // Looks up the operator by canonical class name, so the result is null when the class is
        // not a key, and a subclass of a mapped operator is not found because it has its own name.
        // A null operator throws NullPointerException at getClass.
        Class<? extends Operator> obsavoOpClass = operatorMap.get(solreVexOperator.getClass().getCanonicalName());
        return obsavoOpClass;
    }

    /**
     * Creates the inner map on the first rename for an operator. A repeated original key for the
     * same operator overwrites the earlier replacement.
     */
    private static void addSpecialParameter(String operatorName, String original, String replacement) {
        if (!specialParameterMap.containsKey(operatorName)) {
            specialParameterMap.put(operatorName, new HashMap<String, String>());
        }
        specialParameterMap.get(operatorName).put(original, replacement);
    }

    /**
     * Returns the registered replacement when there is one, otherwise the name unchanged. For
     * example, Sorting with sorting_direction gives "sort direction", while Sorting with any other
     * key, or an operator that is not listed, returns the input as is. operatorName must be the
     * full class name string used in the static block.
     */
    public static String mapParameterName(String operatorName, String parameterName) {
        if (specialParameterMap.containsKey(operatorName) && specialParameterMap.get(operatorName).containsKey(parameterName)) {
            return specialParameterMap.get(operatorName).get(parameterName);
        }
        return parameterName;
    }

    /**
     * Returns true if a Obsavo operator is implemented for the given operator.
     */
    public static boolean supports(Class<? extends Operator> opClass) {
        // Uses the same canonical-name key as getObsavoOperatorFor, so this is true exactly when
        // that method would return a class. A class without a canonical name, such as an anonymous
        // one, gives a null key and yields false.
        return operatorMap.containsKey(opClass.getCanonicalName());
    }

    public static boolean isExecutableInObsavo(Class<? extends Operator> opClass) {
        // Consults only adoptedOperators. None of its names is an operatorMap key, so for these
        // entries supports and this method are never both true.
        return adoptedOperators.contains(opClass.getCanonicalName());
    }

}
