package eu.obsavo.spark.script;

import java.util.Arrays;

/**
 * The languages a Spark script can be written in. The name is the lower-case constant name, which
 * is what the operator's language parameter stores (it is upper-cased again for valueOf).
 */
public enum SparkScriptLanguage {
	PYTHON(".py", ".sql(", "def\\s+rm_main\\s*\\(([^)]*)\\)"),
	R(".R", "sql(", "rm_main\\s*(?:<-|=)\\s*function\\s*\\(([^)]*)\\)");

	private final String fileExtension;
	private final String hiveContextHint;
	private final String mainSearchString;

	SparkScriptLanguage(String fileExtension, String hiveContextHint, String mainSearchString) {
		this.fileExtension = fileExtension;
		this.hiveContextHint = hiveContextHint;
		this.mainSearchString = mainSearchString;
	}

	public String getName() {
		return name().toLowerCase();
	}

	public static String[] getNames() {
		return Arrays.stream(values()).map(SparkScriptLanguage::getName).toArray(String[]::new);
	}

	/** The extension, with its dot, of the script file pushed to HDFS. */
	public String getFileExtension() {
		return fileExtension;
	}

	/** Text whose presence in a script line means the script queries Hive tables. */
	public String getHiveContextHint() {
		return hiveContextHint;
	}

	/** Pattern of the rm_main definition; group 1 is its parameter list. */
	public String getMainSearchString() {
		return mainSearchString;
	}
}
