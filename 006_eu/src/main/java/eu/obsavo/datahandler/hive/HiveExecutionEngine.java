package eu.obsavo.datahandler.hive;

/**
 * The values of "hive.execution.engine". Tez and Spark keep their containers between the
 * statements of a session, so reusing a connection saves the start of new containers; MapReduce
 * starts new jobs for every statement.
 */
public enum HiveExecutionEngine {
    MR("mr", false),
    TEZ("tez", true),
    SPARK("spark", true);

    private final String name;
    private final boolean supportContainerReuse;

    HiveExecutionEngine(String name, boolean supportContainerReuse) {
        this.name = name;
        this.supportContainerReuse = supportContainerReuse;
    }

    /**
     * The value of the Hive setting.
     */
    public String getName() {
        return name;
    }

    public boolean isSupportContainerReuse() {
        return supportContainerReuse;
    }

    /**
     * The engine for a value of the Hive setting, in any letter case; null for an unknown one.
     */
    public static HiveExecutionEngine getFromName(String name) {
        for (HiveExecutionEngine engine : values()) {
            if (engine.name.equalsIgnoreCase(name)) {
                return engine;
            }
        }
        return null;
    }
}
