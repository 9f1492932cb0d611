/*
 * Checks Hive settings in the Hive tab's advanced parameter table and records the problems on that
 * table model. Each constant passes its own key and the required value from
 * ObsavoConf.HIVE3_REQUIRED_KEYS_VALUES to checkHive3StrictChecks. This happens only when the
 * connection's Hive version is Hive3. A present row with another value, or a disabled row, gets a
 * row-bound WARNING. An absent key gets a missing-parameter issue that proposes the key with its
 * required value, enabled. Issues already on the model are kept, so new ones are added to them.
 */
package eu.obsavo.connections.editor.model.issues;

import com.solrevex.parameter.UndefinedParameterError;

import eu.obsavo.ObsavoConf;
import eu.obsavo.connections.KeyValueEnableElement;
import eu.obsavo.connections.editor.model.ConnectionEditorModel;
import eu.obsavo.connections.editor.model.KeyValueEnabledTableModel;
import eu.obsavo.connections.editor.model.tabs.TabKey;
import eu.obsavo.connections.editor.model.types.ConnectionEditorParameterTypes;
import eu.obsavo.datahandler.hive.HiveVersion;

import java.util.Arrays;
import java.util.Optional;

/**
 * Strict connection element validation on specific Hive config keys
 * 
 */
public enum ElementValidate {

	/**
	 * Warning without an operator list; the message arguments are the key, the required value and
	 * null.
	 */
	HIVE3_STRICT_CHECKS_BUCKETING("hive.strict.checks.bucketing") {
		@Override
		public void validate(ConnectionEditorModel editorModel) throws UndefinedParameterError {
			// Every constant checks only its own key and passes the required value for that key
			// from ObsavoConf.HIVE3_REQUIRED_KEYS_VALUES.
			checkHive3StrictChecks(editorModel, getKey(), (String) ObsavoConf.HIVE3_REQUIRED_KEYS_VALUES.get(getKey()), ConnectionFieldIssue.Level.WARNING, "hive3_edge_case_exception", null);
		}
	},
	HIVE3_STRICT_CHECKS_TYPE_SAFETY("hive.strict.checks.type.safety") {
		@Override
		public void validate(ConnectionEditorModel editorModel) throws UndefinedParameterError {
			checkHive3StrictChecks(editorModel, getKey(), (String) ObsavoConf.HIVE3_REQUIRED_KEYS_VALUES.get(getKey()), ConnectionFieldIssue.Level.WARNING, "hive3_edge_case_exception", null);
		}
	},
	/**
	 * The comma-joined operator names become the third message argument; NO_PARTITION_FILTER and
	 * REMOVE_ORDERBY_IN_SUBQUERY pass the same list.
	 */
	HIVE3_STRICT_CHECKS_ORDERBY_NO_LIMIT("hive.strict.checks.orderby.no.limit") {
		@Override
		public void validate(ConnectionEditorModel editorModel) throws UndefinedParameterError {
			checkHive3StrictChecks(editorModel, getKey(), (String) ObsavoConf.HIVE3_REQUIRED_KEYS_VALUES.get(getKey()), ConnectionFieldIssue.Level.WARNING, "hive3_will_not_work", String.join(",", "Discretize by Frequency", "Discretize by Hive Ntile", "Generate Rank", "Sort", "Windowing"));
		}
	},
	HIVE3_STRICT_CHECKS_NO_PARTITION_FILTER("hive.strict.checks.no.partition.filter") {
		@Override
		public void validate(ConnectionEditorModel editorModel) throws UndefinedParameterError {
			checkHive3StrictChecks(editorModel, getKey(), (String) ObsavoConf.HIVE3_REQUIRED_KEYS_VALUES.get(getKey()), ConnectionFieldIssue.Level.WARNING, "hive3_will_not_work", String.join(",", "Discretize by Frequency", "Discretize by Hive Ntile", "Generate Rank", "Sort", "Windowing"));
		}
	},
	HIVE3_STRICT_CHECKS_CARTESIAN_PRODUCT("hive.strict.checks.cartesian.product") {
		@Override
		public void validate(ConnectionEditorModel editorModel) throws UndefinedParameterError {
			checkHive3StrictChecks(editorModel, getKey(), (String) ObsavoConf.HIVE3_REQUIRED_KEYS_VALUES.get(getKey()), ConnectionFieldIssue.Level.WARNING, "hive3_edge_case_exception", null);
		}
	},
	/**
	 * Same operator list, but with its own message key.
	 */
	HIVE3_REMOVE_ORDERBY_IN_SUBQUERY("hive.remove.orderby.in.subquery") {
		@Override
		public void validate(ConnectionEditorModel editorModel) throws UndefinedParameterError {
			checkHive3StrictChecks(editorModel, getKey(), (String) ObsavoConf.HIVE3_REQUIRED_KEYS_VALUES.get(getKey()), ConnectionFieldIssue.Level.WARNING, "hive3_will_not_work_remove_orderby_in_subquery", String.join(",", "Discretize by Frequency", "Discretize by Hive Ntile", "Generate Rank", "Sort", "Windowing"));
		}
	},
	HIVE3_VECTORIZED_EXECUTION_ENABLED("hive.vectorized.execution.enabled") {
		@Override
		public void validate(ConnectionEditorModel editorModel) throws UndefinedParameterError {
			checkHive3StrictChecks(editorModel, getKey(), (String) ObsavoConf.HIVE3_REQUIRED_KEYS_VALUES.get(getKey()), ConnectionFieldIssue.Level.WARNING, "hive3_edge_case_exception", null);
		}
	};
	/**
	 * Hive setting checked by this constant, also used to look up its required value.
	 */
	private final String key;
	
	ElementValidate(String key) {
		this.key = key;
	}
	
	private static void checkHive3StrictChecks(ConnectionEditorModel editorModel, String key, String desiredValue, ConnectionFieldIssue.Level level, String i18nMessage, String possibleOperators) throws UndefinedParameterError {
		// Any other Hive version produces no issues.
		if (HiveVersion.Hive3 == getHiveVersion(editorModel)) {
			KeyValueEnabledTableModel model = editorModel.getTab(TabKey.HIVE).getAdvancedParameterTableModel();
			Optional<KeyValueEnableElement> element = findElement(key, model);
			if (element.isPresent()) {
				KeyValueEnableElement kvee = element.get();
				// The value match ignores case, so "TRUE" matches "true"; a disabled row is
				// flagged even when its value matches.
				if (!desiredValue.equalsIgnoreCase(kvee.value) || !kvee.enabled) {
					// The row is the position of this element in the copy returned by getData.
					model.addIssue(new AdvancedParameterIssue(level, model.getData().indexOf(kvee), i18nMessage, key, desiredValue, possibleOperators));
				}
			} else {
				// The tag is the key itself, and the proposed setting is a single enabled element
				// holding the required value.
				model.addMissingIssue(new MissingAdvancedParameterIssue(key, Arrays.asList(new KeyValueEnableElement(key, desiredValue, true)), "hive3_missing", key, desiredValue));
			}
			
		}
	}
	
	public String getKey() {
		return key;
	}
	
	public abstract void validate(ConnectionEditorModel editorModel) throws UndefinedParameterError;
	
	private static Optional<KeyValueEnableElement> findElement(String key, KeyValueEnabledTableModel model) {
		// Exact, case-sensitive key match; with duplicate keys only the first row is checked.
		return model.getData().stream().filter(element -> key.equals(element.key)).findFirst();
	}
	
	private static HiveVersion getHiveVersion(ConnectionEditorModel editorModel) throws UndefinedParameterError {
		// An UndefinedParameterError from the lookup passes out through validate.
		return ConnectionEditorParameterTypes.getHiveVersion(editorModel.getParameterHandler());
	}
}
