/*
 * Describes the cluster's capacity as a set of nodes, each with an id, memory and cores. It also
 * keeps the cluster-wide per-allocation limits passed to the constructor. Every add recomputes
 * totals of memory and cores over the whole set. Because the nodes are read back only through a
 * read-only view, the totals stay in step with the set.
 */
package eu.obsavo.datahandler.mapreducehdfs;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ClusterResources implements Serializable {
	private static final long serialVersionUID = 1L;

	public static class Node implements Serializable {
		private static final long serialVersionUID = 1L;

		private final String id;
		private final int memory;
		private final int cores;

		public Node(String id, int memory, int cores) {
			this.id = id;
			this.memory = memory;
			this.cores = cores;
		}

		public String getId() {
			return id;
		}

		public int getMemory() {
			return memory;
		}

		public int getCores() {
			return cores;
		}

		/**
		 * Hashes the same three fields that equals compares, so equal nodes land in the same
		 * HashSet bucket.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getCores();
			result = prime * result + (getId() == null ? 0 : getId().hashCode());
			result = prime * result + getMemory();
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Node other = (Node) obj;
			if (getCores() != other.getCores())
				return false;
			if (getId() == null) {
				if (other.getId() != null)
					return false;
			}
			else if (!getId().equals(other.getId()))
				return false;
			if (getMemory() != other.getMemory())
				return false;
			return true;
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + "(id: " + getId() + ", memory: " + getMemory() + ", cores: " + getCores() + ")";
		}
	}

	/**
	 * Equal nodes are stored once. Adding (a, 4096, 4) and (b, 8192, 8) gives 12288 MB and 12
	 * cores, and adding (a, 4096, 4) again leaves both totals unchanged.
	 */
	private final Set<Node> nodes = new HashSet<>();
	/**
	 * The two limits are only stored and reported here. They are never checked against the node
	 * sizes.
	 */
	private final int maximumAllocationMb;
	private final int maximumAllocationVCores;
	private int totalMemoryMB = 0;
	private int totalCores = 0;

	public ClusterResources(int maximumAllocationMb, int maximumAllocationVCores) {
		this.maximumAllocationMb = maximumAllocationMb;
		this.maximumAllocationVCores = maximumAllocationVCores;
	}

	public Set<Node> getNodes() {
		return Collections.unmodifiableSet(nodes);
	}

	public void addNode(Node node) {
		nodes.add(node);
		updateTotals();
	}

	public void addNodes(Collection<Node> n) {
		nodes.addAll(n);
		updateTotals();
	}

	public int getMaximumAllocationMb() {
		return maximumAllocationMb;
	}

	public int getMaximumAllocationVCores() {
		return maximumAllocationVCores;
	}

	public int getTotalCores() {
		return totalCores;
	}

	public int getTotalMemoryMB() {
		return totalMemoryMB;
	}

	/**
	 * Rebuilds both sums from zero rather than adding the new node's values, so a duplicate
	 * dropped by the set is never counted.
	 */
	private void updateTotals() {
		totalMemoryMB = 0;
		totalCores = 0;
		for (Node node : nodes) {
			totalMemoryMB += node.getMemory();
			totalCores += node.getCores();
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(maximumAllocationMb: " + getMaximumAllocationMb() + ", maximumAllocationVCores: " + getMaximumAllocationVCores() + ", nodes: " + getNodes() + ")";
	}

}
