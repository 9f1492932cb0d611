// Stand-in for the host application: the licence constraints, with their values without a paid licence.
package com.solrevex.license;

import com.solrevex.license.product.Constraint;

public final class LicenseConstants {

	public static final Constraint DATA_ROW_CONSTRAINT = new Constraint("data-rows", "10000");
	public static final Constraint LOGICAL_PROCESSOR_CONSTRAINT = new Constraint("logical-processors", "1");
	public static final Constraint MEMORY_LIMIT_CONSTRAINT = new Constraint("memory-limit", "1024");
	public static final Constraint WEB_SERVICE_LIMIT_CONSTRAINT = new Constraint("web-service-limit", "0");
	public static final Constraint NODES_CONSTRAINT = new Constraint("nodes", "1");
	public static final Constraint RM_IN_HADOOP_CONSTRAINT = new Constraint("rm-in-hadoop", "false");

	private LicenseConstants() {}
}
