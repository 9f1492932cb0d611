package eu.obsavo.modeling.prediction;

import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.learner.functions.neuralnet.ImprovedNeuralNetModel;
import com.solrevex.operator.learner.functions.neuralnet.InnerNode;
import com.solrevex.operator.learner.functions.neuralnet.InputNode;
import com.solrevex.operator.learner.functions.neuralnet.LinearFunction;
import com.solrevex.operator.learner.functions.neuralnet.Node;
import com.solrevex.operator.learner.functions.neuralnet.OutputNode;
import com.solrevex.operator.learner.functions.neuralnet.SigmoidFunction;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hive.UDFSet;
import eu.obsavo.hive.HiveStaticUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Turns an ImprovedNeuralNetModel into one nested Hive query. The outermost select is the output
 * layer, each hidden layer adds a subquery (two if it has sigmoid nodes), and the innermost reads
 * the input attributes.
 */
public class HiveImprovedNeuralNetModelApplier extends HivePredictionModelApplier {

	public HiveImprovedNeuralNetModelApplier() {
		super(ImprovedNeuralNetModel.class);
	}

	@Override
	public List<String> generateApplyStatements(ObsavoOperator op, Model model, HadoopExampleSet sourceObject, String resultObject, Map<String, String> modelApplyParamValues) throws OperatorException {
		ImprovedNeuralNetModel improvedNeuralNetModel = (ImprovedNeuralNetModel) model;
		List<String> result = new ArrayList<>(1);

		boolean nominalLabel = improvedNeuralNetModel.getLabel().isNominal();

		String attrList = ObsavoTools.getAttributeList(sourceObject.getAttributes());

		// Each map holds node-to-cAlias-index pairs. "Current" holds nodes computed by the level
		// being written; "previous" collects their inputs, which the next inner subquery must
		// provide.
		Map<Node, Integer> currentNodeAlias = new HashMap<>();
		Map<Node, Integer> previousNodeAlias = new HashMap<>();
		/*
		 * The nominal version of the model uses complicated sub-queries. We assign a calculated value for each NN node in the algorithm (also in the input layer).
		 * These aliases and there number are generated here. Since we may need an alias for an already calculated value in the next query, we keep the
		 * values in two sets, but each cAlias[cNum] is always unique in the set it belongs to, so they can't disturb each other.
		 */
		int nSubQueries = 0, nodeIndex = 0, maxNumberOfAliases = 0;
		Set<Node> allNodes = new HashSet<>();
		OutputNode[] outputNodes = improvedNeuralNetModel.getOutputNodes();
		for (OutputNode node : outputNodes) {
			allNodes.add(node);
		}
		InnerNode[] innerNodes = improvedNeuralNetModel.getInnerNodes();
		for (InnerNode node : innerNodes) {
			allNodes.add(node);
		}
		InputNode[] inputNodes = improvedNeuralNetModel.getInputNodes();
		for (InputNode node : inputNodes) {
			allNodes.add(node);
		}
		for (Node node : allNodes) {
			if (node.getInputNodes().length > maxNumberOfAliases) {
				maxNumberOfAliases = node.getInputNodes().length;
			}
		}
		// Alias count is the largest fan-in of any node; indexes restart at 0 on every level.
		String cAlias[] = new String[maxNumberOfAliases];
		for (int i = 0; i < cAlias.length; i++) {
			// Aliases are made unique against the source attributes so they cannot shadow a real
			// column.
			cAlias[i] = ObsavoTools.newUniqueAlias("c" + i, sourceObject.getAttributes());
		}

		StringBuffer modelFormula = new StringBuffer();
		String viewName;
		// in the nominal case leaf node queries are created first
		if (nominalLabel) {
			// For a nominal label, the output layer goes into a temp view, and a second statement
			// derives the prediction into resultObject.
			viewName = op.getTempTableName();
		} else {
			viewName = resultObject;
		}
		StringBuilder confidenceColumnList = new StringBuilder();
		StringBuilder classValueList = new StringBuilder();
		StringBuilder confidenceValueList = new StringBuilder();
		// Leaf node queries

		modelFormula.append("CREATE VIEW " + viewName + " AS SELECT " + attrList + ", ");
		boolean first = true;
		for (OutputNode outputNode : improvedNeuralNetModel.getOutputNodes()) {

			StringBuilder outputNodeExpr = new StringBuilder();

			boolean firstInput = true;
			for (int i = 0; i < outputNode.getInputNodes().length; i++) {
				Integer nodeI = previousNodeAlias.get(outputNode.getInputNodes()[i]);
				if (nodeI == null) {
					// a valid output node should only have inputs from inner nodes
					nodeI = nodeIndex++;
					previousNodeAlias.put(outputNode.getInputNodes()[i], nodeI);
				}
				// An output node's value is the plain sum of its input columns.
				outputNodeExpr.append((firstInput ? "" : "+") + cAlias[nodeI]);
				firstInput = false;
			}
			if (!nominalLabel) {
				// Only the first output node is used. It is scaled back to label units: sum 0.5,
				// range 10 and base 2 give 7.
				modelFormula.append("(" + outputNodeExpr.toString() + ")*" + outputNode.getLabelRange() + "+" + outputNode.getLabelBase() + " prediction_" + HiveStaticUtils.getCanonicalAttributeName(improvedNeuralNetModel.getLabel().getName()));
				break;
			} else {
				modelFormula.append((first ? "" : ",") + outputNodeExpr.toString() + " " + cAlias[outputNode.getClassIndex()]);
				confidenceColumnList.append((first ? "" : ",") + cAlias[outputNode.getClassIndex()]);
				classValueList.append((first ? "" : ",") + "'" + outputNode.getLabel().getMapping().mapIndex(outputNode.getClassIndex()).replace("\\", "\\\\").replace("'", "\\'") + "'");
				// Each class column is divided by the sum of all class columns, so 0.6 and 0.2
				// become 0.75 and 0.25.
				confidenceValueList.append((first ? "" : ",") + cAlias[outputNode.getClassIndex()] + "/sum_c " + getCanonicalConfidenceAttributeName(op, outputNode.getLabel().getMapping().mapIndex(outputNode.getClassIndex())));
				first = false;
			}
		}
		if (nominalLabel) {
			// needed for normalization after activation functions
			modelFormula.append(", " + confidenceColumnList.toString().replace(',', '+') + " sum_c");
		}
		modelFormula.append(" FROM (");
		// Counts every opened "FROM (" so the same number of ") t" can close them at the end.
		nSubQueries++;

		/*
		 * The following traversal algorithm finds the sub-nets we can calculate at once. The nodes are stored in levels and both the weighted sum and activation function we be applied when we
		 * create the query.
		 */

		boolean reachedInputNodes = false;
		while (!reachedInputNodes) {

			// Moves one level down. The nodes referenced by the level just written become the ones
			// to compute now.
			nodeIndex = 0;
			currentNodeAlias.clear();
			currentNodeAlias.putAll(previousNodeAlias);
			previousNodeAlias.clear();

			first = true;
			boolean nonLinear = false;
			StringBuilder activationFunctionQuery = new StringBuilder("SELECT " + attrList + ", ");
			StringBuilder layerFormula = new StringBuilder("SELECT " + attrList + ", ");

			// in this cycle we process one sub-net and the we create the query from it
			for (Node node : currentNodeAlias.keySet()) {
				if (node instanceof InnerNode) {
					InnerNode innerNode = (InnerNode) node;
					// in each node we calculate the weighted sum and the applied activation function on the previous layers output
					// prepare weighted sum
					StringBuilder weightedSumExpr = new StringBuilder(ObsavoTools.formatHiveDouble(innerNode.getWeights()[0]));
					for (int i = 0; i < innerNode.getInputNodes().length; i++) {
						Integer nodeI = previousNodeAlias.get(innerNode.getInputNodes()[i]);
						if (nodeI == null) {
							nodeI = nodeIndex++;
							previousNodeAlias.put(innerNode.getInputNodes()[i], nodeI);
						}
						// Positive weights get an explicit "+"; negative ones carry their own
						// minus sign.
						weightedSumExpr.append((innerNode.getWeights()[i + 1] >= 0 ? "+" : "") + ObsavoTools.formatHiveDouble(innerNode.getWeights()[i + 1]) + "*" + cAlias[nodeI]);
					}
					if (!(innerNode.getActivationFunction() instanceof LinearFunction)) {
						if (innerNode.getActivationFunction() instanceof SigmoidFunction) {
							nonLinear = true;
							// Sigmoid is clipped to 0.0 below -45 and to 1.0 above 45. Beyond that
							// it differs from those values by under 1e-19.
							activationFunctionQuery.append((first ? "" : ", ") + "IF(" + cAlias[currentNodeAlias.get(node)] + "<-45,0.0,IF(" + cAlias[currentNodeAlias.get(node)] + ">45,1.0,1/(1+EXP(-1*" + cAlias[currentNodeAlias.get(node)] + ")))) ");
						} else {
							throw new UserError(op, 1215, innerNode.getActivationFunction().getClass());
						}
					}
					activationFunctionQuery.append((first || !(innerNode.getActivationFunction() instanceof LinearFunction) ? "" : ", ") + cAlias[currentNodeAlias.get(node)]);
					layerFormula.append((first ? "" : ", ") + weightedSumExpr.toString() + " " + cAlias[currentNodeAlias.get(node)]);
					first = false;
				} else if (node instanceof InputNode) {
					// Meeting any input node ends the traversal, so a level is assumed to be all
					// inner nodes or all input nodes.
					reachedInputNodes = true;
					break;
				} else {
					throw new UserError(op, 1214, node.getClass());
				}
			}

			// generate the sub-queries
			if (!reachedInputNodes) {
				layerFormula.append(" FROM (");
				nSubQueries++;
				if (nonLinear) {
					// The activation select reads the weighted sums from the layer select beneath
					// it under the same aliases.
					modelFormula.append(activationFunctionQuery.toString() + " FROM (");
					nSubQueries++;
				}
				modelFormula.append(layerFormula);
			}
		}
		// input node query
		modelFormula.append("SELECT " + attrList + ", ");
		first = true;
		for (InputNode inputNode : improvedNeuralNetModel.getInputNodes()) {
			String attrName = HiveStaticUtils.getCanonicalAttributeName(inputNode.getAttribute().getName());
			Integer inputNodeAlias = currentNodeAlias.get(inputNode);
			if (inputNodeAlias != null) {
				// Null inputs become 0.0. Normalized inputs become (x-base)/range, e.g. x=7, base
				// 2, range 10 gives 0.5. A zero range only subtracts base, and inputs no node
				// references are left out.
				modelFormula.append((first ? "" : ",") + "IF(" + attrName + " IS NULL,0.0," + (inputNode.isNormalize() ? ((inputNode.getAttributeRange() != 0) ? "(" + attrName + "-" + ObsavoTools.formatHiveDouble(inputNode.getAttributeBase()) + ")/" + ObsavoTools.formatHiveDouble(inputNode.getAttributeRange()) : attrName + "-" + ObsavoTools.formatHiveDouble(inputNode.getAttributeBase())) : attrName) + ") " + cAlias[inputNodeAlias]);
				first = false;
			}
		}
		modelFormula.append(" FROM " + HadoopExampleSet.getTableName(sourceObject));

		for (int i = 0; i < nSubQueries; i++) {
			// Every subquery needs an alias in Hive; all of them are named t.
			modelFormula.append(") t");
		}
		result.add(modelFormula.toString());
		if (nominalLabel) {
			result.add(getPredictionFromConfidencesQuery(improvedNeuralNetModel.getLabel().getName(), attrList, viewName, resultObject, confidenceColumnList.toString(), classValueList.toString(), confidenceValueList.toString()));
		}
		return result;
	}

	@Override
	public UDFSet requiredUDFs() {
		return getPredictionFromConfidencesQueryDependencies();
	}

	@Override
	public int getCost(ParameterTypeModelParam.ModelUsageType modelUsageType) {
		return 1;
	}

}
