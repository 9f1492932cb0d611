/*
 * Stand-in for the third-party Spark isolation forest (org.apache.spark.ml.iforest), which Maven
 * Central does not serve: the isolation tree of IForest.
 */
package org.apache.spark.ml.iforest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Isolation tree nodes and the path length of a point through them.
 */
final class IsolationTree {

	private IsolationTree() {
	}

	static final class Node implements Serializable {
		private static final long serialVersionUID = 1L;
		/** -1 for a leaf */
		final int attribute;
		final double splitValue;
		final Node left;
		final Node right;
		/** rows that reached the leaf */
		final int size;

		Node(int attribute, double splitValue, Node left, Node right, int size) {
			this.attribute = attribute;
			this.splitValue = splitValue;
			this.left = left;
			this.right = right;
			this.size = size;
		}
	}

	static Node grow(List<double[]> points, int depthLimit, Random random) {
		return grow(points, 0, depthLimit, random);
	}

	private static Node grow(List<double[]> points, int depth, int depthLimit, Random random) {
		if (depth >= depthLimit || points.size() <= 1) {
			return new Node(-1, 0, null, null, points.size());
		}
		int dimensions = points.get(0).length;
		double[] min = new double[dimensions];
		double[] max = new double[dimensions];
		List<Integer> splittable = new ArrayList<>();
		for (int a = 0; a < dimensions; a++) {
			min[a] = Double.POSITIVE_INFINITY;
			max[a] = Double.NEGATIVE_INFINITY;
			for (double[] point : points) {
				min[a] = Math.min(min[a], point[a]);
				max[a] = Math.max(max[a], point[a]);
			}
			if (max[a] > min[a]) {
				splittable.add(a);
			}
		}
		if (splittable.isEmpty()) {
			return new Node(-1, 0, null, null, points.size());
		}
		int attribute = splittable.get(random.nextInt(splittable.size()));
		double splitValue = min[attribute] + random.nextDouble() * (max[attribute] - min[attribute]);
		List<double[]> left = new ArrayList<>();
		List<double[]> right = new ArrayList<>();
		for (double[] point : points) {
			(point[attribute] < splitValue ? left : right).add(point);
		}
		return new Node(attribute, splitValue, grow(left, depth + 1, depthLimit, random), grow(right, depth + 1, depthLimit, random),
				points.size());
	}

	static double pathLength(double[] point, Node node) {
		int depth = 0;
		while (node.attribute >= 0) {
			node = point[node.attribute] < node.splitValue ? node.left : node.right;
			depth++;
		}
		return depth + averagePathLength(node.size);
	}

	/**
	 * The average path length of an unsuccessful search in a binary search tree of n points.
	 */
	static double averagePathLength(long n) {
		if (n <= 1) {
			return 0;
		}
		if (n == 2) {
			return 1;
		}
		return 2 * (Math.log(n - 1) + 0.5772156649) - 2.0 * (n - 1) / n;
	}
}
