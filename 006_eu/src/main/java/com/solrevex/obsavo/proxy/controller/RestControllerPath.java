/*
 * Holds the REST endpoint paths of the proxy controllers as string constants, joining protected
 * path segments into public paths: two Spark submit paths that differ only in their kerberized or
 * non-kerberized base, and version and test paths under the info base.
 */
package com.solrevex.obsavo.proxy.controller;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class RestControllerPath {

    protected static final String SUBMIT = "/submit";
    protected static final String NON_KERBERIZED_SPARK_BASE = "/v1/non-kerberized/spark";
    protected static final String KERBERIZED_SPARK_BASE = "/v1/kerberized/spark";
    protected static final String INFO_BASE = "/v1/info";
    protected static final String VERSION = "/version";
    protected static final String TEST = "/test";

    /**
     * Example: "/v1/non-kerberized/spark" plus "/submit" gives "/v1/non-kerberized/spark/submit".
     */
    public static final String NON_KERBERIZED_SPARK_SUBMIT_PATH = NON_KERBERIZED_SPARK_BASE + SUBMIT;
    public static final String KERBERIZED_SPARK_SUBMIT_PATH = KERBERIZED_SPARK_BASE + SUBMIT;
    public static final String VERSION_PATH = INFO_BASE + VERSION;
    public static final String TEST_PATH = INFO_BASE + TEST;

}
