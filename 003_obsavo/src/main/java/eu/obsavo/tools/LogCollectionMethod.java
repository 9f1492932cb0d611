package eu.obsavo.tools;

/**
 * Which containers of a YARN application attempt the aggregated logs are collected from. Passed
 * by name to the Hadoop class loader.
 */
public enum LogCollectionMethod {
    /**
     * Only the first container of the attempt (the application master / driver).
     */
    FIRST_CONTAINER,
    /**
     * Every container except the first one of the attempt (the executors).
     */
    NOT_FIRST_CONTAINERS,
    /**
     * Every container of the attempt.
     */
    ALL_CONTAINERS
}
