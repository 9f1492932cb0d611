/*
 * Converts decision tree and random forest models to and from transfer objects, and writes nominal
 * value mappings carried by a transfer object back onto an example set. Trees are walked
 * recursively: in each direction every node's label and counter map are copied, and every edge's
 * child and split condition are converted. On the way back, split attributes are looked up by name
 * in the given ExampleSet, which also becomes the header of each rebuilt TreeModel. Mappings
 * gathered from the training header travel with the tree transfer object, and setNominalMappings
 * restores them onto matching attributes.
 */
package eu.obsavo.transfer;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.BinominalMapping;
import com.solrevex.example.table.NominalMapping;
import com.solrevex.example.table.PolynominalMapping;
import com.solrevex.operator.learner.tree.ConfigurableRandomForestModel;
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
import com.solrevex.tools.LogService;

import eu.obsavo.transfer.model.ContainsSplitConditionTO;
import eu.obsavo.transfer.model.EdgeTO;
import eu.obsavo.transfer.model.ForestMTO;
import eu.obsavo.transfer.model.GreaterSplitConditionTO;
import eu.obsavo.transfer.model.LessEqualsSplitConditionTO;
import eu.obsavo.transfer.model.ModelTransferObject;
import eu.obsavo.transfer.model.NominalSplitConditionTO;
import eu.obsavo.transfer.model.NotContainsSplitConditionTO;
import eu.obsavo.transfer.model.NumericalMissingSplitConditionTO;
import eu.obsavo.transfer.model.SplitConditionTO;
import eu.obsavo.transfer.model.TreeModelMTO;
import eu.obsavo.transfer.model.TreeTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MTOConverter {

	/**
	 * The transfer object gets the converted tree from the root down, plus the value list of each
	 * nominal attribute in the training header, keyed by attribute name.
	 */
	public static TreeModelMTO convert(TreeModel model) {
		TreeTO tree = convert(model.getRoot());
		return new TreeModelMTO(tree, getNominalMappings(model.getTrainingHeader()));
	}

	private static TreeTO convert(Tree tree) {
		TreeTO root = new TreeTO();
		root.setLabel(tree.getLabel());
		// Copying into a new HashMap means the transfer object does not share the tree's own
		// counter map.
		root.setCounterMap(new HashMap<>(tree.getCounterMap()));
		List<EdgeTO> children = new ArrayList<>();
		for (Iterator<Edge> it = tree.childIterator(); it.hasNext();) {
			Edge edge = it.next();
			// Recursion goes as deep as the tree; a leaf has no edges and ends up with an empty
			// children list.
			children.add(new EdgeTO(convert(edge.getChild()), convert(edge.getCondition())));
		}
		root.setChildren(children);
		return root;
	}

	/**
	 * The same example set resolves split attributes by name and serves as the header of the new
	 * model.
	 */
	public static TreeModel convert(TreeModelMTO mto, ExampleSet es) {
		Tree root = convert(mto.getRoot(), es);
		return new TreeModel(es, root);
	}

	/**
	 * Every tree is rebuilt against the same example set, and voting is fixed to confidence voting
	 * here.
	 */
	public static ConfigurableRandomForestModel convert(ForestMTO mto, ExampleSet es) {
		List<TreeModel> treeModels = new ArrayList<>(mto.getTrees().length);
		for (TreeModelMTO treeModelMTO : mto.getTrees()) {
			treeModels.add(convert(treeModelMTO, es));
		}
		return new ConfigurableRandomForestModel(es, treeModels, ConfigurableRandomForestModel.VotingStrategy.CONFIDENCE_VOTE);
	}

	public static Tree convert(TreeTO treeTO, ExampleSet es) {
		// The node starts with a null argument, gets its label through setLeaf whether or not it
		// has children, and has its counts re-added one entry at a time.
		Tree tree = new Tree(null);
		tree.setLeaf(treeTO.getLabel());
		for (Map.Entry<String, Integer> counter : treeTO.getCounterMap().entrySet()) {
			tree.addCount(counter.getKey(), counter.getValue());
		}
		for (EdgeTO edge : treeTO.getChildren()) {
			tree.addChild(convert(edge.getChild(), es), convert(edge.getSplitCondition(), es));
		}
		return tree;
	}

	/**
	 * A null transfer object skips the lookup and matches none of the instanceof checks, so null
	 * is returned; an unrecognised subtype also yields null. Contains and not-contains conditions
	 * are built from the attribute's name and a String array copied from the category list, while
	 * the others take the Attribute itself.
	 */
	public static SplitCondition convert(SplitConditionTO transferObject, ExampleSet exampleSet) {
		SplitCondition split = null;
		Attribute attribute = null;
		if (transferObject != null) {
			attribute = exampleSet.getAttributes().get(transferObject.getAttributeName());
		}

		if (transferObject instanceof LessEqualsSplitConditionTO) {
			LessEqualsSplitConditionTO typed = (LessEqualsSplitConditionTO) transferObject;
			return new LessEqualsSplitCondition(attribute, typed.getValue());
		} else if (transferObject instanceof GreaterSplitConditionTO) {
			GreaterSplitConditionTO typed = (GreaterSplitConditionTO) transferObject;
			return new GreaterSplitCondition(attribute, typed.getValue());
		} else if (transferObject instanceof NumericalMissingSplitConditionTO) {
			return new NumericalMissingSplitCondition(attribute);
		} else if (transferObject instanceof NotContainsSplitConditionTO) {
			NotContainsSplitConditionTO typed = (NotContainsSplitConditionTO) transferObject;
			return new NotContainsSplitCondition(attribute.getName(), typed.getCategories().toArray(new String[typed.getCategories().size()]));
		} else if (transferObject instanceof ContainsSplitConditionTO) {
			ContainsSplitConditionTO typed = (ContainsSplitConditionTO) transferObject;
			return new ContainsSplitCondition(attribute.getName(), typed.getCategories().toArray(new String[typed.getCategories().size()]));
		} else if (transferObject instanceof NominalSplitConditionTO) {
			NominalSplitConditionTO typed = (NominalSplitConditionTO) transferObject;
			return new NominalSplitCondition(attribute, typed.getValueString());
		}

		return split;
	}

	/**
	 * Each known condition type maps to its transfer counterpart carrying the attribute name plus
	 * its value, categories or value string; any other type raises IllegalArgumentException.
	 */
	public static SplitConditionTO convert(SplitCondition split) {
		SplitConditionTO splitTO = null;
		if (split instanceof LessEqualsSplitCondition) {
			LessEqualsSplitCondition typed = (LessEqualsSplitCondition) split;
			return new LessEqualsSplitConditionTO(typed.getAttributeName(), typed.getValue());
		} else if (split instanceof GreaterSplitCondition) {
			GreaterSplitCondition typed = (GreaterSplitCondition) split;
			return new GreaterSplitConditionTO(typed.getAttributeName(), typed.getValue());
		} else if (split instanceof NumericalMissingSplitCondition) {
			NumericalMissingSplitCondition typed = (NumericalMissingSplitCondition) split;
			return new NumericalMissingSplitConditionTO(typed.getAttributeName());
		} else if (split instanceof NotContainsSplitCondition) {
			NotContainsSplitCondition typed = (NotContainsSplitCondition) split;
			return new NotContainsSplitConditionTO(typed.getAttributeName(), typed.getCategories());
		} else if (split instanceof ContainsSplitCondition) {
			ContainsSplitCondition typed = (ContainsSplitCondition) split;
			return new ContainsSplitConditionTO(typed.getAttributeName(), typed.getCategories());
		} else if (split instanceof NominalSplitCondition) {
			NominalSplitCondition typed = (NominalSplitCondition) split;
			return new NominalSplitConditionTO(typed.getAttributeName(), typed.getValueString());
		} else throw new IllegalArgumentException("Unknown SplitCondition type: " + split.getClass().getCanonicalName());
	}

	/**
	 * Only nominal attributes are recorded, each as its name mapped to the list returned by its
	 * mapping's getValues.
	 */
	private static Map<String, List<String>> getNominalMappings(ExampleSet exampleSet) {
		Map<String, List<String>> mapping = new HashMap<>();
		for (Iterator<Attribute> it = exampleSet.getAttributes().allAttributes(); it.hasNext();) {
			Attribute attribute = it.next();
			if (attribute.isNominal()) {
				mapping.put(attribute.getName(), attribute.getMapping().getValues());
			}
		}
		return mapping;
	}

	/**
	 * Only attributes whose name is a key in the transfer mapping are touched: nominal ones get a
	 * new mapping, non-nominal ones only log a warning. Keys naming no attribute of the example
	 * set are ignored.
	 */
	public static void setNominalMappings(ModelTransferObject mto, ExampleSet exampleSet) {
		Map<String, List<String>> mtoMapping = mto.getNominalMapping();

		for (Iterator<Attribute> it = exampleSet.getAttributes().allAttributes(); it.hasNext();) {
			Attribute attribute = it.next();
			if (mtoMapping.containsKey(attribute.getName())) {
				if (attribute.isNominal()) {
					NominalMapping mapping, existingMapping = attribute.getMapping();
					// List position becomes the nominal index, so ["no", "yes"] turns into {0:
					// "no", 1: "yes"}.
					Map<Integer, String> nominalValueMap = new HashMap<>();
					List<String> attributeMapping = mtoMapping.get(attribute.getName());
					for (int i = 0; i < attributeMapping.size(); i++) {
						nominalValueMap.put(i, attributeMapping.get(i));
					}
					// A binominal attribute keeps a binominal mapping, so exactly two values are
					// needed, or three when the third is null.
					if (existingMapping != null && existingMapping instanceof BinominalMapping) {
						// a third entry is accepted only if it is null
						if (nominalValueMap.size() == 2 || (nominalValueMap.size() == 3 && nominalValueMap.get(2) == null)) {
							mapping = new BinominalMapping();
							// false class (index 0) will be 0
							mapping.mapString(nominalValueMap.get(0));
							// true class (index 1) will be 1
							mapping.mapString(nominalValueMap.get(1));
							// The new mapping replaces the old one in either case; the warning is
							// logged only when an old negative or positive value is non-null and
							// differs. Old values [yes, no] against new [no, yes] trigger it.
							if ((existingMapping.getNegativeString() != null && !existingMapping.getNegativeString().equals(mapping.getNegativeString()))
									|| (existingMapping.getPositiveString() != null && !existingMapping.getPositiveString().equals(mapping.getPositiveString())))
							{
								LogService.getRoot().warning("Binominal mapping for attribute " + attribute.getName() +
										" changed. Old values: " + Arrays.toString(
										existingMapping.getValues().toArray(new String[] {})) + " new values: " + Arrays.toString(
										mapping.getValues().toArray(new String[] {}))
								);
							}
						} else {
							// Any other count, such as one value or three non-null values, is
							// rejected for a binominal attribute.
							throw new IllegalArgumentException("Nominal mapping for binominal attribute " +
									attribute.getName() + " contains " + nominalValueMap.size() + " values.");
						}
					} else {
						// Removing null through the values view drops only the first null entry
						// and leaves the other indices unchanged, so {0: "a", 1: null, 2: "b"}
						// becomes {0: "a", 2: "b"}.
						nominalValueMap.values().remove(null);
						mapping = new PolynominalMapping(nominalValueMap);
					}
					// The attribute's previous mapping object is replaced, not updated in place.
					attribute.setMapping(mapping);
				} else {
					LogService.getRoot().warning("Nominal mapping exists in ModelTransferObject for non-nominal attribute: " + attribute.getName());
				}
			}
		}
	}

}
