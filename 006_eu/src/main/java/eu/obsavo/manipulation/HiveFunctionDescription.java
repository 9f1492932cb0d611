package eu.obsavo.manipulation;

/**
 * This is a help class for the HIVE query script editor functions.
 */
public class HiveFunctionDescription implements Comparable<HiveFunctionDescription> {

    /**
     * A maximum of -1 means there is no upper bound on arguments. getArgumentString then reports
     * "unlimited arguments" whatever the minimum is.
     */
    public static final int UNLIMITED_NUMBER_OF_ARGUMENTS = -1;

    public static final String ARG_POSITION_MARKER = "#";
    public static final String CARET_POSITION_MARKER = "$";

    // function text as displayed in the editor, parameter markers and backticks among the chars!
    // backticked parts are left out of the inserted function text
    private String function;
    // function without backticked parts:
    private String functionSimple;

    // e.g. "count"
    private String functionName;

    // how function with the given name works
    private String functionDescription;

    private String signature;

    // e.g. "0.8.2"
    public String sinceVersion;

    private int minNumberOfArguments;
    private int maxNumberOfArguments;


    /**
     * @param function
     *            {@link #function}
     * @param name
     *            {@link #functionName}
     * @param description
     *            {@link #functionDescription}
     * @param signature
     *            {@link #signature}
     * @param numberOfArguments
     *            {@link #minNumberOfArguments} and {@link #maxNumberOfArguments}
     */
    public HiveFunctionDescription(String function, String name, String description,
            String signature, int numberOfArguments) {
        this(function, name, description, signature, numberOfArguments, numberOfArguments);
    }


    /**
     * @param function
     *            {@link #function}
     * @param name
     *            {@link #functionName}
     * @param description
     *            {@link #functionDescription}
     * @param signature
     *            {@link #signature}
     * @param numberOfArguments
     *            {@link #minNumberOfArguments} and {@link #maxNumberOfArguments}
     * @param sinceVersion
     *            {@link #sinceVersion}
     */
    public HiveFunctionDescription(String function, String name, String description,
            String signature, int numberOfArguments, String sinceVersion) {
        this(function, name, description, signature, numberOfArguments, numberOfArguments, sinceVersion);
    }


    /**
     * @param function
     *            {@link #function}
     * @param name
     *            {@link #functionName}
     * @param description
     *            {@link #functionDescription}
     * @param signature
     *            {@link #signature}
     * @param minNumberOfArguments
     *            {@link #minNumberOfArguments}
     * @param maxNumberOfArguments
     *            {@link #maxNumberOfArguments}
     */
    public HiveFunctionDescription(String function, String name, String description,
            String signature, int minNumberOfArguments, int maxNumberOfArguments) {
        this(function, name, description, signature, minNumberOfArguments, maxNumberOfArguments, null);
    }


    /**
     * @param function
     *            {@link #function}
     * @param name
     *            {@link #functionName}
     * @param description
     *            {@link #functionDescription}
     * @param signature
     *            {@link #signature}
     * @param minNumberOfArguments
     *            {@link #minNumberOfArguments}
     * @param maxNumberOfArguments
     *            {@link #maxNumberOfArguments}
     * @param sinceVersion
     *            {@link #sinceVersion}
     */
    public HiveFunctionDescription(
            String function,
            String name,
            String description,
            String signature,
            int minNumberOfArguments,
            int maxNumberOfArguments,
            String sinceVersion) {

        super();
        this.function = function;
        // Backticked parts are removed once here. Everything inserted into the editor is derived
        // from functionSimple.
        this.functionSimple = escapeBackticks(function);
        this.functionName = name;
        // Ensures a trailing period, so "count rows" becomes "count rows." and "count rows." is
        // left as is.
        this.functionDescription = description.trim() + (description.trim().endsWith(".") ? "" : ".");
        this.signature = signature.trim();
        this.minNumberOfArguments = minNumberOfArguments;
        this.maxNumberOfArguments = maxNumberOfArguments;
        this.sinceVersion = sinceVersion;
    }

    /**
     * Backticks toggle skipping: "a`b`c" gives "ac". An unmatched backtick drops the rest of the
     * string.
     */
    private static String escapeBackticks(String str) {
        if (str.indexOf('`') < 0)
            return str;
        StringBuilder resBuilder = new StringBuilder();
        boolean escape = false;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == '`') {
                escape = !escape;
            } else {
                if (!escape)
                    resBuilder.append(str.charAt(i));
            }
        }
        return resBuilder.toString();
    }

    /**
     * The other marker is removed first, so the index points into getFunctionText(). "f(#$)" gives
     * text "f()" with argument and caret both at 2. The result is -1 when no marker is present.
     */
    public int getArgPos() {
        return functionSimple.replace(CARET_POSITION_MARKER, "").indexOf(ARG_POSITION_MARKER);
    }

    public int getCaretPos() {
        return functionSimple.replace(ARG_POSITION_MARKER, "").indexOf(CARET_POSITION_MARKER);
    }


    public String getFunctionText() {
        return functionSimple.replace(CARET_POSITION_MARKER, "").replace(ARG_POSITION_MARKER, "");
    }

    /**
     * Built from the full function text with only the backtick characters removed, so backticked
     * parts stay visible on the button. An analytic tail is shortened: "rank() OVER (PARTITION BY
     * x)" becomes "rank() over...".
     */
    public String getFunctionButtonText() {
        String text = function.replace(CARET_POSITION_MARKER, "").replace(ARG_POSITION_MARKER, "").trim().replaceAll("`", "");
        int analyticsPos = text.toUpperCase().indexOf("OVER (");
        if (analyticsPos < 0)
            return text;
        return text.substring(0, analyticsPos) + "over...";
    }

    public String getName() {
        return functionName;
    }

    public String getDescription() {
        // Angle brackets are escaped because the text is shown as HTML.
        return functionDescription.replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Returns an HTML fragment, or an empty string when no version is set.
     */
    public String getSinceVersion() {
        if (sinceVersion == null || sinceVersion.length() < 1)
            return "";
        else
            return " (<i>requires at least Hive " + sinceVersion + "</i>)";
    }

    /**
     * Min and max 1 give "1 argument". Min 1 and max 3 give "1, 2 or 3 arguments". Min 0 and max 1
     * give "0 or 1 argument".
     */
    public String getArgumentString() {
        if (minNumberOfArguments == maxNumberOfArguments || maxNumberOfArguments == UNLIMITED_NUMBER_OF_ARGUMENTS) {
            if (maxNumberOfArguments == UNLIMITED_NUMBER_OF_ARGUMENTS) {
                return "unlimited arguments";
            } else {
                if (minNumberOfArguments == 1) {
                    return "1 argument";
                } else {
                    return minNumberOfArguments + " arguments";
                }
            }
        } else {
            StringBuilder str = new StringBuilder();
            for (int i = minNumberOfArguments; i <= maxNumberOfArguments; ++i) {
                str.append((i == minNumberOfArguments ? i : (i == maxNumberOfArguments ? (" or " + i + " argument" + (i != 1 ? "s" : "")) : (", " + i))));
            }
            return str.toString();
        }
    }

    public String getSignature() {
        return signature.replace("<", "&lt;").replace(">", "&gt;");
    }

    public int getMinNumberOfArguments() {
        return minNumberOfArguments;
    }

    public int getMaxNumberOfArguments() {
        return maxNumberOfArguments;
    }

    @Override
    public int compareTo(HiveFunctionDescription f) {
        // Sorted by the raw function text, with markers and backticks included.
        return function.compareTo(f.function);
    }
}
