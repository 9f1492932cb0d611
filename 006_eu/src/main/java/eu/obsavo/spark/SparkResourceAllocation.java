/*
 * Computes Spark driver and executor sizes (heap memory, overhead, cores and instance counts),
 * either for a cluster handled as one node or spread across many nodes. Both allocators first
 * reject clusters that can't hold the smallest container (512 MB heap plus its overhead, rounded
 * up to 512 MB blocks), then derive sizes from the heuristic inputs. When a driver or executor
 * container would not fit, MemorySplitResult turns the available, block-aligned space back into a
 * heap and an overhead that fill it. Overheads come from the spark.yarn.*.memoryOverhead entries
 * of the config map, or else 10% of the heap with a 384 MB floor, and 256 MB is always added on
 * top.
 */
package eu.obsavo.spark;

import com.solrevex.tools.LogService;

import eu.obsavo.datahandler.mapreducehdfs.ClusterResources;
import eu.obsavo.datahandler.mapreducehdfs.ClusterResources.Node;
import eu.obsavo.exception.SparkResourceException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class SparkResourceAllocation {
    /**
     * Floor for a computed overhead when the config map gives none.
     */
    static final int DEFAULT_MEMORY_OVERHEAD = 384;
    /**
     * Computed overhead is this fraction of the heap (10%).
     */
    static final double DEFAULT_MEMORY_OVERHEAD_PERCENTAGE = 0.1;
    /**
     * Added to every overhead, whether configured or computed, so the smallest possible overhead
     * is 384 + 256 = 640 MB.
     */
    static final int OVERALL_OVERHEAD = 256;
    /**
     * Minimum heap in MB; a lower heuristic driver value is raised to this.
     */
    static final int MINIMUM_DRIVER_MEMORY = 512;
    static final int MINIMUM_EXECUTOR_MEMORY = 512;
    /**
     * Container sizes are rounded to multiples of this many MB by alignMemory.
     */
    static final int MEMORY_BLOCK_SIZE = 512;

    /**
     * Heap sizes below are in MB and exclude the overheads, which are kept in the
     * estimated*Overhead fields.
     */
    int driverMemoryMB;
    int executorMemoryMB;
    int executorInstances;
    int executorCores;
    int estimatedDriverMemoryOverhead;
    int estimatedExecutorMemoryOverhead;
    /**
     * The single-node allocator always sets 1 here; the multi-node allocator sets it to the
     * executor's core count.
     */
    int executorCoresPerTask;


    /**
     * Pairs a heap size with the overhead that, added together, fill a given container.
     */
    private static class MemorySplitResult {
        public int memory;
        public int memoryOverhead;
        public MemorySplitResult(int memory, int memoryOverhead) {
            this.memory = memory;
            this.memoryOverhead = memoryOverhead;
        }
        /**
         * Rounds the container down to a 512 MB block, then picks an overhead so that heap +
         * overhead equals that container. Example with no configured overhead: 4096 gives
         * ceil((4096-256)/1.1*0.1)=350, raised to 384, plus 256 = 640, heap 3456; and
         * calculateExecutorMemoryOverhead(3456) also yields 640, so the split matches the forward
         * rule.
         */
        private static MemorySplitResult splitExecutorMemory(Map<String, String> sparkConf, int executorContainerMemory) throws SparkResourceException {
            executorContainerMemory = alignMemory(executorContainerMemory, MEMORY_BLOCK_SIZE, false);
            int minimumExecutorContainerMemory = alignMemory(MEMORY_BLOCK_SIZE + calculateExecutorMemoryOverhead(sparkConf, MEMORY_BLOCK_SIZE), MEMORY_BLOCK_SIZE, true);
            // Throws when the rounded-down space is smaller than the smallest container (1536 MB
            // with no configured overhead).
            if (executorContainerMemory < minimumExecutorContainerMemory) {
                throwSparkResourceException("The cluster's memory is too low to start the Spark executor. Required minimum: " +
                        minimumExecutorContainerMemory + " Actual: " + executorContainerMemory);
            }

            // A configured value is used as given; only an absent key or -1 leads to the computed
            // percentage. A non-numeric value makes Integer.parseInt throw NumberFormatException.
            int executorMemoryOverhead = Integer.parseInt(sparkConf.getOrDefault("spark.yarn.executor.memoryOverhead","-1"));
            if(executorMemoryOverhead == -1){
                double executorOverheadPercentage = DEFAULT_MEMORY_OVERHEAD_PERCENTAGE;
                // Divides by 1.1 to invert the forward rule overhead = 10% of heap: for 10240,
                // (10240-256)/1.1*0.1 rounds up to 908, plus 256 = 1164, leaving a heap of 9076
                // whose forward overhead is again 908 + 256.
                executorMemoryOverhead = (int) Math.ceil((executorContainerMemory-OVERALL_OVERHEAD) / (1+executorOverheadPercentage) * executorOverheadPercentage);
                executorMemoryOverhead = Math.max(executorMemoryOverhead, DEFAULT_MEMORY_OVERHEAD);
            }
            executorMemoryOverhead += OVERALL_OVERHEAD;

            return new MemorySplitResult(executorContainerMemory - executorMemoryOverhead, executorMemoryOverhead);
        }


        /**
         * Same split as splitExecutorMemory, but reads spark.yarn.driver.memoryOverhead and
         * reports the driver in its error.
         */
        private static MemorySplitResult splitDriverMemory(Map<String, String> sparkConf, int driverContainerMemory) throws SparkResourceException {
            driverContainerMemory = alignMemory(driverContainerMemory, MEMORY_BLOCK_SIZE, false);
            int minimumDriverContainerMemory = alignMemory(MEMORY_BLOCK_SIZE + calculateDriverMemoryOverhead(sparkConf, MEMORY_BLOCK_SIZE), MEMORY_BLOCK_SIZE, true);
            if (driverContainerMemory < minimumDriverContainerMemory) {
                throwSparkResourceException("The cluster's memory is too low to start the Spark driver. Required minimum: " +
                        minimumDriverContainerMemory + " Actual: " + driverContainerMemory);
            }

            int driverMemoryOverhead = Integer.parseInt(sparkConf.getOrDefault("spark.yarn.driver.memoryOverhead","-1"));
            if(driverMemoryOverhead == -1){
                double driverOverheadPercentage = DEFAULT_MEMORY_OVERHEAD_PERCENTAGE;
                driverMemoryOverhead = (int) Math.ceil((driverContainerMemory-OVERALL_OVERHEAD) / (1+driverOverheadPercentage) * driverOverheadPercentage);
                driverMemoryOverhead = Math.max(driverMemoryOverhead, DEFAULT_MEMORY_OVERHEAD);
            }
            driverMemoryOverhead += OVERALL_OVERHEAD;

            return new MemorySplitResult(driverContainerMemory - driverMemoryOverhead, driverMemoryOverhead);
        }
    }


    SparkResourceAllocation(int driverMemoryMB, int executorMemoryMB, int executorInstances, int executorCores, int estimatedDriverMemoryOverhead, int estimatedExecutorMemoryOverhead, int executorCoresPerTask) {
        super();
        this.driverMemoryMB = driverMemoryMB;
        this.executorMemoryMB = executorMemoryMB;
        this.executorInstances = executorInstances;
        this.executorCores = executorCores;
        this.estimatedDriverMemoryOverhead = estimatedDriverMemoryOverhead;
        this.estimatedExecutorMemoryOverhead = estimatedExecutorMemoryOverhead;
        this.executorCoresPerTask = executorCoresPerTask;
    }

    /**
     * Combines the same seven fields that equals compares, so equal allocations hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + driverMemoryMB;
        result = prime * result + executorCores;
        result = prime * result + executorInstances;
        result = prime * result + executorMemoryMB;
        result = prime * result + estimatedDriverMemoryOverhead;
        result = prime * result + estimatedExecutorMemoryOverhead;
        result = prime * result + executorCoresPerTask;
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
        SparkResourceAllocation other = (SparkResourceAllocation) obj;
        if (driverMemoryMB != other.driverMemoryMB)
            return false;
        if (executorCores != other.executorCores)
            return false;
        if (executorInstances != other.executorInstances)
            return false;
        if (executorMemoryMB != other.executorMemoryMB)
            return false;
        if (estimatedDriverMemoryOverhead != other.estimatedDriverMemoryOverhead)
            return false;
        if (estimatedExecutorMemoryOverhead != other.estimatedExecutorMemoryOverhead)
            return false;
        if (executorCoresPerTask != other.executorCoresPerTask)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "AllocateSingleNodePushdownResult [driverMemoryMB=" + driverMemoryMB + ", executorMemoryMB="
                + executorMemoryMB + ", executorInstances=" + executorInstances + ", executorCores=" + executorCores
                + ", estimatedDriverMemoryOverhead=" + estimatedDriverMemoryOverhead
                + ", estimatedExecutorMemoryOverhead=" + estimatedExecutorMemoryOverhead + ", executorCoresPerTask="
                + executorCoresPerTask + "]";
    }

    private static void throwSparkResourceException(String errorMessage) throws SparkResourceException {
        throw new SparkResourceException("Error while calculating the required resources for the Spark job: " + errorMessage);
    }

    /**
     * Rounds to a multiple of blockSize, up or down. Example: 1152 with 512 gives 1536 when up is
     * true and 1024 when false.
     */
    public static int alignMemory(int memorySize, int blockSize, boolean up) {
        memorySize = (int) (up? Math.ceil((double)memorySize / blockSize) : Math.floor((double)memorySize / blockSize));
        memorySize = memorySize * blockSize;
        return memorySize;
    }

    /**
     * Forward overhead for a given heap. Example with no key: heap 512 gives ceil(51.2)=52, raised
     * to 384, plus 256 = 640; heap 4096 gives 410, plus 256 = 666.
     */
    public static int calculateExecutorMemoryOverhead (Map<String, String> sparkConf, int executorMemoryWithoutOverhead) {
        int executorMemoryOverhead = Integer.parseInt(sparkConf.getOrDefault("spark.yarn.executor.memoryOverhead","-1"));
        if(executorMemoryOverhead == -1){
            double executorOverheadPercentage = DEFAULT_MEMORY_OVERHEAD_PERCENTAGE;
            executorMemoryOverhead = (int) Math.ceil(executorMemoryWithoutOverhead * executorOverheadPercentage);
            executorMemoryOverhead = Math.max(executorMemoryOverhead, DEFAULT_MEMORY_OVERHEAD);
        }
        executorMemoryOverhead += OVERALL_OVERHEAD;
        return executorMemoryOverhead;
    }

    /**
     * Driver counterpart of calculateExecutorMemoryOverhead, reading
     * spark.yarn.driver.memoryOverhead.
     */
    public static int calculateDriverMemoryOverhead (Map<String, String> sparkConf, int driverMemoryWithoutOverhead) {
        int driverMemoryOverhead = Integer.parseInt(sparkConf.getOrDefault("spark.yarn.driver.memoryOverhead","-1"));
        if(driverMemoryOverhead == -1){
            double driverOverheadPercentage = DEFAULT_MEMORY_OVERHEAD_PERCENTAGE;
            driverMemoryOverhead = (int) Math.ceil(driverMemoryWithoutOverhead * driverOverheadPercentage);
            driverMemoryOverhead = Math.max(driverMemoryOverhead, DEFAULT_MEMORY_OVERHEAD);
        }
        driverMemoryOverhead += OVERALL_OVERHEAD;
        return driverMemoryOverhead;
    }

    /**
     * Sizes one driver and one executor from percentages of maxMemory and maxVirtualCores. On a
     * single node (or a single giant node) the two share the node's memory, so the driver is sized
     * first and the executor gets what remains. Example: 8192 MB, 4 cores, 50%, driver 1024, one
     * node gives executor 2 cores and 4096 MB heap with 666 overhead, and driver 1024 with 640.
     */
    public static SparkResourceAllocation allocateSingleNodePushdown(Map<String, String> sparkConf, int heuristicAllocationExecutorPercentage, int heuristicAllocationDriverMemory, int numberOfNodes, int maxMemory, int maxVirtualCores, boolean isSingleGiantNode) throws SparkResourceException {

        /// ========      Driver memory ========

        int maxDriverMemory = maxMemory;

        // 1536 MB when no driver overhead is configured.
        int minimumDriverContainerMemory = alignMemory(MEMORY_BLOCK_SIZE + calculateDriverMemoryOverhead(sparkConf, MEMORY_BLOCK_SIZE), MEMORY_BLOCK_SIZE, true);
        if (minimumDriverContainerMemory > maxDriverMemory) {
            throwSparkResourceException("The cluster's memory is too low to start the Spark driver. Required minimum: " +
                    minimumDriverContainerMemory + " Actual: " + maxDriverMemory);
        }


        /// ========      Executor memory ========
        int minimumExecutorContainerMemory = alignMemory(MEMORY_BLOCK_SIZE + calculateExecutorMemoryOverhead(sparkConf, MEMORY_BLOCK_SIZE), MEMORY_BLOCK_SIZE, true);
        if (minimumExecutorContainerMemory > maxMemory) {
            throwSparkResourceException("The cluster's memory is too low to start the Spark executor. Required minimum: " +
                    minimumExecutorContainerMemory + " Actual: " + maxMemory);
        }


        /// ========      Resource allocation ========
        int executorInstances = 1;
        // Example: 4 cores at 50% gives ceil(2.0)=2; 5 cores gives ceil(2.5)=3.
        int executorCores = (int) Math.ceil(maxVirtualCores * (Double.valueOf(heuristicAllocationExecutorPercentage) /100.0));
        int executorMemoryMB = (int) Math.ceil(maxMemory * (Double.valueOf(heuristicAllocationExecutorPercentage) /100.0));
        int driverMemoryMB = heuristicAllocationDriverMemory;

        // A single giant node takes the single-node path even when numberOfNodes is greater than
        // 1.
        boolean isSingleNodeCluster = numberOfNodes==1 || isSingleGiantNode;
        if(isSingleNodeCluster){
            // Both smallest containers must fit together here, since they share the node; with
            // defaults that needs 3072 MB.
            if(minimumDriverContainerMemory + minimumExecutorContainerMemory > maxMemory) {
                throwSparkResourceException("The cluster's memory is too low to start the Spark job. Required minimum: " + (minimumDriverContainerMemory + minimumExecutorContainerMemory) + " Actual: " + maxMemory);
            }
        }


        // ------ A single giant node cluster is handled here as if it were a single node cluster ------
        if(isSingleNodeCluster){
            //If this node is the only one on the cluster, we leave 1 core for the driver
            executorCores = Math.min(executorCores, maxVirtualCores-1);
        }
        // Raises the count back to 1 when a one-core node left 0 after reserving the driver's
        // core.
        executorCores = Math.max(executorCores, 1); // we require at least one core for the executor

        // Driver heap is clamped into [512, maxMemory] before its overhead is computed from it.
        driverMemoryMB = Math.min(driverMemoryMB, maxDriverMemory);
        driverMemoryMB = Math.max(driverMemoryMB, MINIMUM_DRIVER_MEMORY);
        int driverMemoryOverhead = calculateDriverMemoryOverhead(sparkConf, driverMemoryMB);

        // On a single node the driver may only take what is left after reserving the smallest
        // executor container; for 8192 MB that is min(8192, 8192-1536) = 6656.
        if(isSingleNodeCluster) {
            // ------ If this is a single node cluster check the driver memory based on the available memory after reserving the core(s)-memory for the executor ------
            if(alignMemory(driverMemoryMB+driverMemoryOverhead, MEMORY_BLOCK_SIZE, true) > Math.min(maxDriverMemory, maxMemory - minimumExecutorContainerMemory)) {
                // Replaces the heuristic heap with the largest heap plus overhead that fit the
                // remaining space, rounded down to 512 MB blocks.
                MemorySplitResult msr = MemorySplitResult.splitDriverMemory(sparkConf, Math.min(maxDriverMemory, maxMemory - minimumExecutorContainerMemory));
                driverMemoryMB = msr.memory;
                driverMemoryOverhead = msr.memoryOverhead;
            }
        }else{
            // ------ If this is a multi node cluster, check only the driver memory ------
            if(alignMemory(driverMemoryMB+driverMemoryOverhead, MEMORY_BLOCK_SIZE, true) > maxDriverMemory) {
                MemorySplitResult msr = MemorySplitResult.splitDriverMemory(sparkConf, maxDriverMemory);
                driverMemoryMB = msr.memory;
                driverMemoryOverhead = msr.memoryOverhead;
            }
        }
        // Rounded-up container the driver occupies; the single-node executor limit below subtracts
        // it.
        int driverContainerMemory = alignMemory(driverMemoryMB+driverMemoryOverhead, MEMORY_BLOCK_SIZE, true);

        executorMemoryMB = Math.min(executorMemoryMB, maxMemory);
        executorMemoryMB = Math.max(executorMemoryMB, MINIMUM_EXECUTOR_MEMORY);
        int executorMemoryOverhead = calculateExecutorMemoryOverhead (sparkConf, executorMemoryMB);

        // Only in the single-node case is the driver container subtracted from the memory the
        // executor may use; otherwise the executor may use all of maxMemory.
        if(alignMemory(executorMemoryMB+executorMemoryOverhead, MEMORY_BLOCK_SIZE, true) > maxMemory - (isSingleNodeCluster?driverContainerMemory:0)) {
            MemorySplitResult msr = MemorySplitResult.splitExecutorMemory(sparkConf, maxMemory - (isSingleNodeCluster?driverContainerMemory:0));
            executorMemoryMB = msr.memory;
            executorMemoryOverhead  = msr.memoryOverhead;
        }

        // Returns one executor instance and 1 core per task.
        return new SparkResourceAllocation(driverMemoryMB, executorMemoryMB, executorInstances, executorCores, driverMemoryOverhead, executorMemoryOverhead, 1);
    }

    /**
     * Shrinks the cluster to clusterResourcesLimit percent of its memory, places the driver on the
     * largest remaining node, then searches container memory and core counts for the largest
     * product of instances, cores and memory. Instances are capped at ceil(partitions *
     * avgPerMaxPartitionRaito), and cores and memory at the YARN maximum allocations in rci.
     */
    public static SparkResourceAllocation allocateMultiNodePushdown(Map<String, String> sparkConf, ClusterResources rci, int partitions, double avgPerMaxPartitionRaito, int heuristicAllocationDriverMemory, int maxNodeMemoryPercentage, int parallelization, int clusterResourcesLimit) throws SparkResourceException {
        int totalClusterMemory = 0;
        for(Node node: rci.getNodes()) {
            totalClusterMemory += node.getMemory();
        }

        // Memory to take away, truncated to int. Example: a limit of 80 on 100000 MB removes
        // 20000; a limit of 100 removes nothing and skips the loop below; a limit of 0 removes
        // every node, so the driver check then throws.
        int decreaseClusterMemoryBy = (int) ((100.0 - clusterResourcesLimit) / 100.0 * totalClusterMemory);

        List<Node> nodes = new ArrayList<>(rci.getNodes());

        // Orders nodes by memory, then by cores, ascending, so the smallest is first and the
        // largest last.
        Comparator<Node> nodeOrder = new Comparator<Node>() {
            @Override
            public int compare(Node o1, Node o2) {
                return (o1.getMemory() - o2.getMemory()) == 0?
                        o1.getCores() - o2.getCores() : o1.getMemory() - o2.getMemory();
            }
        };
        // remove some nodes or decrease the sizes of the smallest nodes to allow this much lower limit of memory usage
        nodes.sort(nodeOrder);
        // the while loop starts with removing the smallest node
        // the if statement in the while is true if the smallest node is not larger than what we would remove from the combined resources
        // meaning that the smallest node can be removed entirely without going over the required decreaseClusterMemoryBy
        while (decreaseClusterMemoryBy > 0) {
            Node node = nodes.remove(0);
            if (node.getMemory() <= decreaseClusterMemoryBy) {
                decreaseClusterMemoryBy -= node.getMemory();
            } else {
                // Shrinks the node by the remaining amount and takes away cores in the same
                // proportion, rounded up. Example: 32768 MB and 8 cores with 8192 left becomes
                // 24576 MB and 8 - ceil(2.0) = 6 cores; it stays at the front because it only got
                // smaller.
                nodes.add(0, new Node(node.getId(), node.getMemory() - decreaseClusterMemoryBy, node.getCores() - (int)Math.ceil((double)node.getCores() * ((double)decreaseClusterMemoryBy / (double)node.getMemory()))));
                decreaseClusterMemoryBy = 0;
            }
        }

        /// ========      Driver Selection ========

        int driverMemory = Math.max(heuristicAllocationDriverMemory, MINIMUM_DRIVER_MEMORY);
        // The driver heap is the heuristic value raised to at least 512 MB; only the multi-node
        // allocator checks its container against the YARN maximum allocation.
        int driverMemoryOverhead = calculateDriverMemoryOverhead(sparkConf, driverMemory);
        int driverContainerMemory = alignMemory(driverMemory + driverMemoryOverhead, MEMORY_BLOCK_SIZE, true);
        if (driverContainerMemory > rci.getMaximumAllocationMb()) {
            throwSparkResourceException("The cluster's yarn.scheduler.maximum-allocation-mb memory setting is too low. Required minimum to allocate driver: " +
                    driverContainerMemory + " Actual: " + rci.getMaximumAllocationMb());
        }
        int driverCores = 1;

        // find a node that can host the driver
        if(nodes.size() == 0) {
            throwSparkResourceException("The cluster can't provide a driver with " + driverContainerMemory + " memory");
        }
        // get the largest node, it has to provide enough resources for the driver
        Node maxNode = nodes.remove(nodes.size() -1);
        // Only the largest node is tried for the driver; if it is too small, no other node is
        // considered.
        if(maxNode.getMemory() < driverContainerMemory || maxNode.getCores() < driverCores) {
            // we couldn't find a node that can provide resources to the driver
            throwSparkResourceException("The cluster can't provide a driver with " + driverContainerMemory + " memory");
        }
        if(maxNode.getMemory() > driverContainerMemory) {
            // What is left of the driver's node goes back as a smaller node; when nothing is left
            // it is dropped. The list is re-sorted before the executor search.
            nodes.add(new Node(maxNode.getId(), maxNode.getMemory() - driverContainerMemory, maxNode.getCores() - driverCores));
        }
        // the driver will be allocated on the maxNode

        int maxExecutorInstances = (int) Math.ceil((((double) partitions) * avgPerMaxPartitionRaito));


        /// ========      Executor Allocation ========

        if(nodes.size() == 0) {
            throwSparkResourceException("The cluster can't provide any executor");
        }

        nodes.sort(nodeOrder);
        // get the largest node, it sets the limits of the executor container memory
        maxNode = nodes.get(nodes.size() -1);


        int minimumExecutorMemoryOverhead = calculateExecutorMemoryOverhead(sparkConf, 512);
        int minimumExecutorContainerMemory = alignMemory(512 + minimumExecutorMemoryOverhead, 512, true);

        // Lower bound is maxNodeMemoryPercentage of the largest remaining node, but never below
        // the smallest container. Example: 25% of 16384 gives 4096.
        int lowerLimitExecutorContainerMemory = Math.max((int) Math.ceil((double)maxNodeMemoryPercentage/ 100 * maxNode.getMemory()), minimumExecutorContainerMemory);
        int upperLimitExecutorContainerMemory = Math.min(maxNode.getMemory(), rci.getMaximumAllocationMb());

        // When the YARN maximum is below the lower bound, the range collapses to the single value
        // upperLimitExecutorContainerMemory, so the search still runs once.
        if(upperLimitExecutorContainerMemory < lowerLimitExecutorContainerMemory){
            LogService.getRoot().log(Level.FINE, "The cluster can't provide an executor with " + lowerLimitExecutorContainerMemory + " memory because yarn.scheduler.maximum-allocation-mb memory setting is too low. Limiting executor memory to " + rci.getMaximumAllocationMb() + ".");
            lowerLimitExecutorContainerMemory = upperLimitExecutorContainerMemory;
        }

        // Executor cores are capped at the YARN maximum vcores; the search below tries
        // parallelization down to 1.
        if(parallelization > rci.getMaximumAllocationVCores()){
            LogService.getRoot().log(Level.FINE, "The cluster can't provide an executor with " + parallelization + " cores because yarn.scheduler.maximum-allocation-vcores setting is too low. Limiting executor cores to " + rci.getMaximumAllocationVCores() + ".");
            parallelization = rci.getMaximumAllocationVCores();
        }
        parallelization = Math.min(parallelization, rci.getMaximumAllocationVCores());


        int executorContainerMemory = 0;
        int executorCores = 0;
        int executorInstances = 0;
        double score = 0;

        int stepping = MEMORY_BLOCK_SIZE;
        // Steps down by 512 MB, and the clamp makes the last step land exactly on the lower bound.
        // Example: from 8192 with a lower bound of 3000 it tests 8192, 7680, …, 3072, then 3000,
        // and stops once ecm reaches 2488.
        for(int ecm = upperLimitExecutorContainerMemory; ecm > lowerLimitExecutorContainerMemory - stepping; ecm -= stepping) {
            // for each possible value of memory split
            ecm = Math.max(ecm, lowerLimitExecutorContainerMemory);
            for(int ec = parallelization; ec > 0; ec --) {
                // for each value of parallelization
                int ei = 0;
                // count how many instances can we get from all the nodes with this value and ec (this count can go over the limit)
                for(Node node: nodes) {
                    // Instances per node are limited by whichever of memory or cores runs out
                    // first, using integer division.
                    int instancesByMemory = node.getMemory() / ecm;
                    int instancesByCore = node.getCores() / ec;
                    ei += Math.min(instancesByMemory, instancesByCore);
                }
                // limit instances to maxExecutorInstances
                ei = Math.min(ei, maxExecutorInstances);
                // get a score if we would go with the current values of ecm/ec/ei
                double s = ((double) ei) * ec * ecm;
                // Strictly greater keeps the earlier combination on ties, and earlier means larger
                // memory and more cores.
                if(s > score) {
                    // if this combination is better than what we had tracked so far -> remember it
                    score = s;
                    executorCores = ec;
                    executorInstances = ei;
                    executorContainerMemory = ecm;
                }
                // if this combination is getting maxExecutorInstances, don't bother checking lower parallelism for the same memory split
                if(executorInstances == maxExecutorInstances)
                    break;
            }
            // if reached max executor and max parallelization -> no point checking different memory splits
            if(executorInstances == maxExecutorInstances && executorCores == parallelization)
                break;

        }

        if(score == 0) {
            // no combination could provide a single executor
            throwSparkResourceException("The cluster can't even provide 1 executor with " + executorContainerMemory + " memory and 1 core ");
        }



        // The chosen container is rounded down to a 512 MB block before splitting, so 3000 becomes
        // 2560. The split throws if the container is below the smallest container size, which can
        // happen after the lower bound was collapsed.
        MemorySplitResult msr = MemorySplitResult.splitExecutorMemory(sparkConf, executorContainerMemory);
        int executorMemory = msr.memory;
        int executorMemoryOverhead = msr.memoryOverhead;

        // Set to the whole executor core count, unlike the single-node allocator's 1.
        int executorCoresPerTask = executorCores;

        // Returns driverMemory as the heap without overhead; the driver's overhead is passed
        // separately.
        return new SparkResourceAllocation(driverMemory, executorMemory, executorInstances, executorCores, driverMemoryOverhead, executorMemoryOverhead, executorCoresPerTask);
    }
}
