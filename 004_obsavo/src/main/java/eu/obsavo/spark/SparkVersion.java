package eu.obsavo.spark;

import eu.obsavo.spark.script.SparkScriptLanguage;

import java.util.Set;

/**
 * The Spark version a connection runs its jobs with. The constant name is what the connection XML
 * stores; the name is what the connection editor shows and stores.
 */
public enum SparkVersion {
	NONE("none", "None", true, false),
	SPARK_3("spark_3", "Spark 3.x", true, false),
	DUMMY_VERSION("dummy", "Dummy", false, false);

	private final String id;
	private final String name;
	private final boolean userSelectable;
	private final boolean deprecated;

	SparkVersion(String id, String name, boolean userSelectable, boolean deprecated) {
		this.id = id;
		this.name = name;
		this.userSelectable = userSelectable;
		this.deprecated = deprecated;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isUserSelectable() {
		return userSelectable;
	}

	public boolean isDeprecated() {
		return deprecated;
	}

	public boolean isDummyVersion() {
		return this == DUMMY_VERSION;
	}

	/** The versions from Spark 3.0 on. */
	public static SparkVersion[] get30AndAbove() {
		return new SparkVersion[] {SPARK_3};
	}

	/** The version shown under the given name; an unknown or null name gives DUMMY_VERSION. */
	public static SparkVersion getFromName(String name) {
		for (SparkVersion version : values()) {
			if (version.name.equals(name)) {
				return version;
			}
		}
		return DUMMY_VERSION;
	}

	public Set<String> findScriptDependencies(String hadoopId, SparkScriptLanguage language, String usePath) {
		return ScriptLibServiceHolder.INSTANCE.findScriptDependencies(hadoopId, this, language, usePath);
	}

	public Set<String> findScriptGenericDependencies(String hadoopId, SparkScriptLanguage language) {
		return ScriptLibServiceHolder.INSTANCE.findScriptGenericDependencies(hadoopId, this, language);
	}
}
