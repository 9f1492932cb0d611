package eu.obsavo.datahandler.hive;

/**
 * The kind of server a connection talks to: HiveServer2 of Hive 2 or Hive 3, or Impala.
 * {@link HiveConfiguration} carries it; the connection string tag and the Impala flag it implies
 * are set on the configuration separately.
 *
 * All three are reached through the Hive JDBC driver, which takes only "jdbc:hive2://" URLs, so they
 * share the tag "hive2". The id is what connection files store; the name (toString) is the label
 * the connection editor shows.
 */
public enum HiveVersion {
	Hive2("hive2", "HiveServer2", false),
	Hive3("hive3", "HiveServer3", false),
	Impala("impala", "Impala", true);

	private static final String JDBC_DRIVER_NAME = "org.apache.hive.jdbc.HiveDriver";
	private static final String CONNECTION_STRING_TAG = "hive2";

	private final String id;
	private final String name;
	private final boolean impala;

	HiveVersion(String id, String name, boolean impala) {
		this.id = id;
		this.name = name;
		this.impala = impala;
	}

	public String getId() {
		return id;
	}

	public boolean isImpala() {
		return impala;
	}

	public String getConnectionStringTag() {
		return CONNECTION_STRING_TAG;
	}

	public String getJDBCDriverName() {
		return JDBC_DRIVER_NAME;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * The version with the given id, null for an unknown one.
	 */
	public static HiveVersion getFromId(String id) {
		for (HiveVersion version : values()) {
			if (version.id.equals(id)) {
				return version;
			}
		}
		return null;
	}

	/**
	 * The version with the given label (toString), null for an unknown one.
	 */
	public static HiveVersion getFromName(String name) {
		for (HiveVersion version : values()) {
			if (version.name.equals(name)) {
				return version;
			}
		}
		return null;
	}
}
