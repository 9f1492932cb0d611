/*
 * Tests build a small parameter handler of string and category parameter types, set values on it,
 * and evaluate the editor's condition classes against it. The conditions covered are a simple
 * check on one parameter and an AND of two checks that drives a field's hidden state. Also covered
 * are the Spark version condition and the equal condition, whose options are given as a list or as
 * a label-to-value map. Each condition holds the handler and a parameter key and reads the current
 * value and hidden flag when it is evaluated. The tests therefore change values and hidden flags
 * between assertions rather than building new conditions.
 */
package eu.obsavo.connections.editor.model.types;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.SimpleListBasedParameterHandler;
import com.solrevex.parameter.conditions.AndParameterCondition;

import eu.obsavo.connections.editor.model.types.SimpleTypeCondition.CHECK;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The conditions that show, hide and require the connection editor's fields, evaluated on a
 * parameter handler holding the editor's values.
 */
class ConnectionEditorConditionsTest {

	/**
	 * A handler whose parameter types are the ones added, in the order added; add returns the
	 * handler so calls chain.
	 */
	private static final class EditorValues extends SimpleListBasedParameterHandler {
		private final List<ParameterType> types = new ArrayList<>();

		EditorValues add(ParameterType type) {
			types.add(type);
			return this;
		}

		@Override
		public List<ParameterType> getParameterTypes() {
			return types;
		}
	}

	/**
	 * A LinkedHashMap keeps insertion order, so the labels' positions stay fixed (Hive 3 at 0,
	 * Impala at 1, Custom HiveServer2 at 2), and the last test depends on those positions.
	 */
	private static final Map<String, String> VERSIONS_BY_LABEL = new LinkedHashMap<>();
	static {
		VERSIONS_BY_LABEL.put("Hive 3", "hive3");
		VERSIONS_BY_LABEL.put("Impala", "impala");
		VERSIONS_BY_LABEL.put("Custom HiveServer2", "hive2");
	}

	@Test
	void userNameIsShownOnlyWhileNoPrincipalIsGiven() {
		EditorValues editor = new EditorValues();
		ParameterType hivePrincipal = new ParameterTypeString("hivePrincipal", "", true, false);
		ParameterType impalaPrincipal = new ParameterTypeString("hivePrincipal_impala", "", true, false);
		ParameterType userName = new ParameterTypeString("hiveusername", "", true, false);
		// The user name's visibility rests on an AND of two checks, each needing a principal that
		// is visible and empty.
		userName.registerDependencyCondition(new AndParameterCondition(editor, false,
				new SimpleTypeCondition(editor, "hivePrincipal", false, CHECK.VISIBLE_AND_EMPTY),
				new SimpleTypeCondition(editor, "hivePrincipal_impala", false, CHECK.VISIBLE_AND_EMPTY)));
		editor.add(hivePrincipal).add(impalaPrincipal).add(userName);

		// Both principals start empty, so both checks hold and the user name is shown.
		assertFalse(userName.isHidden());
		editor.setParameter("hivePrincipal", "hive/_HOST@EXAMPLE.ORG");
		assertTrue(userName.isHidden());
		// a principal of a hidden field does not count
		hivePrincipal.setHidden(true);
		assertFalse(userName.isHidden());
	}

	@Test
	void simpleChecksTreatBlankAsEmptyAndUndefinedAsFalse() {
		EditorValues editor = new EditorValues();
		ParameterType principal = new ParameterTypeString("principal", "", true, false);
		editor.add(principal).add(new ParameterTypeString("mandatory", "", false, false));
		// A value of blanks only counts as empty.
		editor.setParameter("principal", "  ");
		assertTrue(check(editor, "principal", CHECK.EMPTY));
		assertFalse(check(editor, "principal", CHECK.NOT_EMPTY));
		assertTrue(check(editor, "principal", CHECK.VISIBLE));
		assertFalse(check(editor, "principal", CHECK.VISIBLE_AND_NOT_EMPTY));

		editor.setParameter("principal", "user");
		assertTrue(check(editor, "principal", CHECK.VISIBLE_AND_NOT_EMPTY));
		assertFalse(check(editor, "principal", CHECK.VISIBLE_AND_EMPTY));
		// Once the field is hidden, VISIBLE_AND_EMPTY holds although the value "user" is not
		// empty; that is why a hidden principal does not hide the user name in the first test.
		principal.setHidden(true);
		assertTrue(check(editor, "principal", CHECK.HIDDEN));
		assertTrue(check(editor, "principal", CHECK.VISIBLE_AND_EMPTY));

		// No value was ever set for "mandatory", and every check on it, HIDDEN and EMPTY included,
		// must be false.
		for (CHECK check : CHECK.values()) {
			assertFalse(check(editor, "mandatory", check), check.name());
		}
	}

	/**
	 * Builds a new single condition for each call, with false as its third argument, and evaluates
	 * it once.
	 */
	private static boolean check(EditorValues editor, String parameter, CHECK check) {
		return new SimpleTypeCondition(editor, parameter, false, check).isConditionFullfilled();
	}

	@Test
	void sparkConditionHoldsOnlyForARealVersionName() {
		EditorValues editor = new EditorValues().add(new ParameterTypeString("sparkVersion", "", false, false));
		SparkTypeCondition condition = new SparkTypeCondition(editor, "sparkVersion", false);
		// Before any value is set, the condition throws IllegalArgumentException instead of
		// returning false.
		assertThrows(IllegalArgumentException.class, condition::isConditionFullfilled);
		// Only the display name "Spark 3.x" makes the condition hold; "None" and the id "spark_3"
		// do not.
		editor.setParameter("sparkVersion", "Spark 3.x");
		assertTrue(condition.isConditionFullfilled());
		editor.setParameter("sparkVersion", "None");
		assertFalse(condition.isConditionFullfilled());
		editor.setParameter("sparkVersion", "spark_3");
		assertFalse(condition.isConditionFullfilled());
	}

	@Test
	void equalConditionMatchesAnyExpectedOptionAndRejectsUnknownOnes() {
		EditorValues editor = new EditorValues().add(new ParameterTypeString("authentication", "", true, false));
		List<String> options = List.of("simple", "kerberos", "ldap");
		// The expected values come as a list, and the condition holds when the current value
		// equals any one of them.
		SmartEqualTypeCondition secured = new SmartEqualTypeCondition(editor, "authentication", options, true, List.of("kerberos", "ldap"));
		editor.setParameter("authentication", "ldap");
		assertTrue(secured.isConditionFullfilled());
		editor.setParameter("authentication", "simple");
		assertFalse(secured.isConditionFullfilled());
		// Each expected value must be one of the options; "token" is not, so the constructor
		// throws.
		assertThrows(IllegalArgumentException.class, () -> new SmartEqualTypeCondition(editor, "authentication", options, false, "token"));
		// With a map as options only its keys count, so the map value "hive3" is rejected.
		assertThrows(IllegalArgumentException.class, () -> new SmartEqualTypeCondition(editor, "authentication", VERSIONS_BY_LABEL, false, "hive3"));
	}

	/**
	 * The editor stores the label (ObsavoConnectionEntryCreator), the condition's options are the keys
	 * and its expected index is the label's position, so the host must compare by the value's index
	 * among the category's labels.
	 */
	@Test
	void versionConditionFollowsTheLabelChosenInTheEditor() {
		// The category is built from the same map with "Hive 3" as its default, so the editor
		// starts on a label other than Impala.
		EditorValues editor = new EditorValues()
				.add(new KeyBasedParameterTypeCategory("hiveversion", VERSIONS_BY_LABEL, "Hive 3"));
		SmartEqualTypeCondition impala = new SmartEqualTypeCondition(editor, "hiveversion", VERSIONS_BY_LABEL, true, "Impala");
		assertFalse(impala.isConditionFullfilled());
		// The editor now holds the label "Impala", the same string given as the expected value, so
		// the condition holds.
		editor.setParameter("hiveversion", "Impala");
		assertTrue(impala.isConditionFullfilled());
	}
}
