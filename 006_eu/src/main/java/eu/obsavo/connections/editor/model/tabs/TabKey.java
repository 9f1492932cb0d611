/*
 * Identifies the editor tabs, and getTitle uses each name for its title lookup. HADOOP, SPARK,
 * HIVE and OBSAVO_PROXY carry a key for their advanced parameters; the other tabs get an empty key
 * from the no-argument constructor.
 */
package eu.obsavo.connections.editor.model.tabs;

public enum TabKey {
	GLOBAL,
	HADOOP("advancedHadoopSettings"),
	SPARK("advancedSparkSettings"),
	HIVE("advancedHiveSettings"),
	OBSAVO_PROXY("advancedObsavoProxySettings"),
	SOLREVEX_SERVER,
	DNS;

	private String advancedParametersKey;

	TabKey() {
		this("");
	}

	TabKey(String advancedParametersKey) {
		this.advancedParametersKey = advancedParametersKey;
	}

	public String getAdvancedParametersKey() {
		return advancedParametersKey;
	}
}
