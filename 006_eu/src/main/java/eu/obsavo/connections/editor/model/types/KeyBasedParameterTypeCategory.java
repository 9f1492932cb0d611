/*
 * A category parameter whose choices are the map's keys, used as labels, while getKeyForLabel
 * turns a label back into its map value. The choice array and the default index both follow the
 * map's iteration order, so they only line up if the map keeps a stable order. The map is stored
 * as given, not copied.
 */
package eu.obsavo.connections.editor.model.types;

import com.solrevex.parameter.ParameterTypeCategory;

import java.util.ArrayList;
import java.util.Map;

/**
 * A {@link ParameterTypeCategory} which uses labels as possible values and manage their relation to an underlying key set.
 *
 */
public class KeyBasedParameterTypeCategory extends ParameterTypeCategory {

	private static final long serialVersionUID = 8586709574690259537L;

	private final Map<String, String> labelToKeyMap;



	public KeyBasedParameterTypeCategory(String key, Map<String, String> possibleValuesLabelsToKey, String defaultValue) {
		super(key, "", keyArray(possibleValuesLabelsToKey), getDefaultIndex(possibleValuesLabelsToKey, defaultValue));
		this.labelToKeyMap = possibleValuesLabelsToKey;
	}

	public KeyBasedParameterTypeCategory(String key, Map<String, String> possibleValuesLabelsToKey) {
		super(key, "", keyArray(possibleValuesLabelsToKey), 0);
		this.labelToKeyMap = possibleValuesLabelsToKey;
	}

	private static String[] keyArray(Map<String, String> possibleValuesLabelsToKey) {
		return possibleValuesLabelsToKey.keySet().toArray(new String[possibleValuesLabelsToKey.size()]);
	}

	/**
	 * Finds the position of defaultValue among the labels. With labels [A, B, C] and default "B"
	 * the index is 1; a label that is not present gives -1, which is passed on unchanged.
	 */
	private static int getDefaultIndex(Map<String, String> possibleValues, String defaultValue) {
		final ArrayList<String> keyList = new ArrayList<>(possibleValues.keySet());
		return keyList.indexOf(defaultValue);
	}

	/**
	 * Return the key for the given label.
	 */
	public String getKeyForLabel(String label) {
		// Returns null when the label is not in the map.
		return labelToKeyMap.get(label);
	}

}
