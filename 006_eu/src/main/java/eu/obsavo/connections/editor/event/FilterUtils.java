package eu.obsavo.connections.editor.event;

import eu.obsavo.connections.editor.model.ConnectionEditorModel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;

/**
 * Util class holding methods applying text filter on {@link ConnectionEditorTabModel}s and {@link ConnectionParameterModel}
 * items.
 *
 */
public abstract class FilterUtils {

	/**
	 * Creates a {@link Pattern} based on the {@code filterText} if possible. The created pattern is CASE_INSENSITIVE and is
	 * enhanced by preceding/ending ".*", to filter the models with regards to partial text matches by using mathces() method
	 * of {@link Pattern}. e.g. pattern with text "morro" matches items such as: "morro", "amarillo morro canyon";
	 *
	 * @param filterText
	 *            the {@link String} to filter the connection model variables based on
	 * @return a new {@link FilterParameter} object encapsulating the {@link ConnectionEditorModel} variables and the created
	 *         {@link Pattern}
	 */
	public static FilterParameter createFilterParameter(final String filterText, final ConnectionEditorModel model ) {
		// A null filterText leaves the pattern null, so matching falls back to plain text.
		Pattern regexPattern = null;
		try {
			if (filterText != null) {
				StringBuilder pattern = new StringBuilder();
				// A leading "^" or trailing "$" drops the wildcard on that side. For example,
				// "hive" becomes ".*(?:hive).*" and "^hive" becomes "(?:^hive).*".
				if (!filterText.startsWith("^")) {
					pattern.append(".*");
				}

				pattern.append("(?:").append(filterText).append(")");

				if (!filterText.endsWith("$")) {
					pattern.append(".*");
				}
				regexPattern = Pattern.compile(pattern.toString(), Pattern.CASE_INSENSITIVE);
			}
		} catch (PatternSyntaxException pse) {
			// Not a valid regex, plain text matching is used instead
			regexPattern = null;
		}
		return new FilterParameter(regexPattern, filterText, model);
	}

	/**
	 * Class wrapper for the parameters of filter methods. The {@link Pattern} and the {@link ConnectionEditorModel} are
	 * initialized in this class. However, in order to construct an object this class, please consult with
	 * {@link FilterUtils#createFilterParameter(String, ConnectionEditorModel)}.
	 *
	 *
	 */
	public static class FilterParameter {
		public final Pattern pattern;

		public final String filterText;

		public final ConnectionEditorModel model;

		protected FilterParameter(Pattern pattern, String filterText, ConnectionEditorModel model) {
			this.pattern = pattern;
			this.filterText = filterText;
			this.model = model;
		}

		/**
		 * {@code filterText} is valid to compare only if it is not {code null} nor {code blank}
		 *
		 * @see {@link StringUtils}
		 */
		public boolean validToCompare() {
			return StringUtils.isNotBlank(filterText);
		}

		/**
		 * Case-insensitive substring test done by upper-casing both sides. A blank value on either
		 * side counts as a match.
		 */
		private boolean textMatch(String text, String filter) {
			if (StringUtils.isNotBlank(text) && StringUtils.isNotBlank(filter)) {
				return text.toUpperCase().contains(filter.toUpperCase());
			} else {
				return true;
			}
		}

		/**
		 * @param text
		 * @return {@code true} if the filter text or {@code text} is {@code null} or blank, or if the filter matches
		 *         {@code text}, otherwise {@code false}.
		 */
		public boolean textMatch(String text) {
			// A blank filter or blank text always matches, so blank items are never filtered out.
			if (!validToCompare() || StringUtils.isBlank(text)) {
				return true;
			}
			if (pattern != null) {
				Matcher match = pattern.matcher(text);
				// matches() needs the whole text to match. Only the added ".*" wildcards make
				// partial matches possible.
				return match.matches();
			} else {
				return textMatch(text, filterText);
			}
		}
	}

	/**
	 * Constructs a filter text from array of string words, using assumed word delimiter " ".
	 *
	 * @param filterText
	 *            the individual words to construct filtertext from.
	 * @return the constructed filterText joined with " "
	 */
	public static String constructFilterText(String... filterText) {
		String seperator = " ";
		// StringUtils.join returns null for a null array.
		return StringUtils.join(filterText, seperator);
	}

}
