// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.learner.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.solrevex.example.ExampleSet;

/** A node of a decision tree: its label (for leaves), the count of training examples per class, its child edges. */
public class Tree implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ExampleSet trainingSet;
	private String label;
	private final Map<String, Integer> counterMap = new LinkedHashMap<>();
	private final List<Edge> children = new ArrayList<>();

	public Tree(ExampleSet trainingSet) {
		this.trainingSet = trainingSet;
	}

	public void setLeaf(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public void addCount(String className, int count) {
		counterMap.merge(className, count, Integer::sum);
	}

	public Map<String, Integer> getCounterMap() {
		return counterMap;
	}

	public void addChild(Tree child, SplitCondition condition) {
		children.add(new Edge(child, condition));
	}

	public Iterator<Edge> childIterator() {
		return children.iterator();
	}
}
