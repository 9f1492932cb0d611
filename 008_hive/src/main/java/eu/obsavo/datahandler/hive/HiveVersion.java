package eu.obsavo.datahandler.hive;

/**
 * The kind of server a connection talks to: HiveServer2 of Hive 2 or Hive 3, or Impala.
 * {@link HiveConfiguration} carries it; the connection string tag and the Impala flag it implies
 * are set on the configuration separately.
 */
public enum HiveVersion {
	Hive2,
	Hive3,
	Impala
}
