/*
 * Turns a decision tree into a single CREATE VIEW statement. collectLeaves walks the tree
 * depth-first and keys each leaf by the condition of its path, built with toSql. The prediction is
 * a CASE over these path conditions. For a nominal label, each class also gets a CASE with the
 * leaf's share of that class. toSql and quote are package-visible and are also used by the rule
 * applier.
 */
package eu.obsavo.modeling.prediction;

import com.solrevex.example.Attribute;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.tree.ContainsSplitCondition;
import com.solrevex.operator.learner.tree.Edge;
import com.solrevex.operator.learner.tree.GreaterSplitCondition;
import com.solrevex.operator.learner.tree.LessEqualsSplitCondition;
import com.solrevex.operator.learner.tree.NominalSplitCondition;
import com.solrevex.operator.learner.tree.NotContainsSplitCondition;
import com.solrevex.operator.learner.tree.NumericalMissingSplitCondition;
import com.solrevex.operator.learner.tree.SplitCondition;
import com.solrevex.operator.learner.tree.Tree;
import com.solrevex.operator.learner.tree.TreeModel;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.hive.HiveStaticUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Model applier for decision trees: every path from the root to a leaf becomes one WHEN of a CASE expression (the
 * conditions of its edges joined by AND), giving the leaf's class and, for a nominal label, the class frequencies
 * of the leaf as confidences. Rows no path matches (e.g. missing values without a missing branch) get NULL.
 */
public class HiveTreeModelApplier extends HivePredictionModelApplier {

	public HiveTreeModelApplier() {
		super(TreeModel.class);
	}

	@Override
	public List<String> generateApplyStatements(ObsavoOperator op, Model model, HadoopExampleSet sourceObject, String resultObject,
			Map<String, String> modelApplyParamValues) throws OperatorException {
		TreeModel treeModel = (TreeModel) model;
		Attribute label = treeModel.getTrainingHeader().getAttributes().getLabel();
		// The insertion order of the LinkedHashMap keeps the WHENs in depth-first order, the order
		// in which the tree's edges are visited.
		Map<String, Tree> leaves = new LinkedHashMap<>();
		collectLeaves(treeModel.getRoot(), new ArrayList<>(), leaves);

		StringBuilder prediction = new StringBuilder("CASE");
		for (Map.Entry<String, Tree> leaf : leaves.entrySet()) {
			String value = leaf.getValue().getLabel();
			prediction.append(" WHEN ").append(leaf.getKey()).append(" THEN ")
					.append(label.isNominal() ? quote(value) : ObsavoTools.formatHiveDouble(Double.parseDouble(value)));
		}
		prediction.append(" END");

		// This stays null for a numerical label, so getPredictionQuery adds no confidence columns.
		Map<String, String> confidences = null;
		if (label.isNominal()) {
			confidences = new LinkedHashMap<>();
			for (String classValue : label.getMapping().getValues()) {
				StringBuilder confidence = new StringBuilder("CASE");
				for (Map.Entry<String, Tree> leaf : leaves.entrySet()) {
					// A leaf with counts {yes: 3, no: 1} has a total of 4, so yes gets 0.75, no
					// gets 0.25, and a class absent from the map gets 0.
					Map<String, Integer> counts = leaf.getValue().getCounterMap();
					double total = 0;
					for (int count : counts.values()) {
						total += count;
					}
					double share;
					if (total > 0) {
						share = counts.getOrDefault(classValue, 0) / total;
					} else {
						// With no counts, or counts summing to zero, the leaf's own class gets 1
						// and every other class gets 0.
						share = classValue.equals(leaf.getValue().getLabel()) ? 1 : 0;
					}
					confidence.append(" WHEN ").append(leaf.getKey()).append(" THEN ").append(ObsavoTools.formatHiveDouble(share));
				}
				confidences.put(classValue, confidence.append(" END").toString());
			}
		}

		List<String> result = new ArrayList<>(1);
		result.add(getPredictionQuery(op, label.getName(), ObsavoTools.getAttributeList(sourceObject.getAttributes()),
				HadoopExampleSet.getTableName(sourceObject), resultObject, prediction.toString(), confidences, null));
		return result;
	}

	/**
	 * Condition of the path (TRUE for a tree that is a single leaf) to leaf, in depth-first order.
	 */
	private static void collectLeaves(Tree tree, List<String> path, Map<String, Tree> leaves) throws OperatorException {
		// A node with no child edges is a leaf; if the path is empty, the root itself is the leaf
		// and matches every row as TRUE.
		Iterator<Edge> children = tree.childIterator();
		if (!children.hasNext()) {
			leaves.put(path.isEmpty() ? "TRUE" : "(" + String.join(" AND ", path) + ")", tree);
			return;
		}
		while (children.hasNext()) {
			Edge edge = children.next();
			// Each child works on its own copy of the path, so conditions of sibling branches
			// never leak into one another.
			List<String> childPath = new ArrayList<>(path);
			childPath.add(toSql(edge.getCondition()));
			collectLeaves(edge.getChild(), childPath, leaves);
		}
	}

	/**
	 * Each supported condition class becomes one SQL predicate on the canonical column name. For
	 * example, a LessEquals split at 2.5 gives "<column> <= " followed by the formatted 2.5, and a
	 * Contains split on {a, b} gives "<column> IN ('a', 'b')".
	 */
	static String toSql(SplitCondition condition) throws OperatorException {
		String column = HiveStaticUtils.getCanonicalAttributeName(condition.getAttributeName());
		if (condition instanceof LessEqualsSplitCondition) {
			return column + " <= " + ObsavoTools.formatHiveDouble(((LessEqualsSplitCondition) condition).getValue());
		} else if (condition instanceof GreaterSplitCondition) {
			return column + " > " + ObsavoTools.formatHiveDouble(((GreaterSplitCondition) condition).getValue());
		} else if (condition instanceof NominalSplitCondition) {
			return column + " = " + quote(((NominalSplitCondition) condition).getValueString());
		} else if (condition instanceof NumericalMissingSplitCondition) {
			// Only the column is tested here; the condition's value plays no part.
			return column + " IS NULL";
		} else if (condition instanceof ContainsSplitCondition) {
			return column + " IN (" + quoteAll(((ContainsSplitCondition) condition).getCategories()) + ")";
		} else if (condition instanceof NotContainsSplitCondition) {
			return column + " NOT IN (" + quoteAll(((NotContainsSplitCondition) condition).getCategories()) + ")";
		}
		// Any other split condition class stops statement generation for the whole model.
		throw new OperatorException("Cannot apply the tree in Hive: unsupported split condition " + condition.getClass().getName());
	}

	/**
	 * The values follow the set's iteration order and are joined as a list for IN and NOT IN.
	 */
	private static String quoteAll(Set<String> values) {
		List<String> quoted = new ArrayList<>();
		for (String value : values) {
			quoted.add(quote(value));
		}
		return String.join(", ", quoted);
	}

	/**
	 * Backslashes are doubled before quotes are escaped, so an added escape is not doubled again.
	 */
	static String quote(String value) {
		// For example, O'Brien becomes 'O\'Brien', and a\b becomes 'a\\b'.
		return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
	}

	@Override
	public int getCost(ParameterTypeModelParam.ModelUsageType modelUsageType) {
		return 1;
	}
}
