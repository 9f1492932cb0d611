package eu.obsavo.io;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Collection class for parsing settings.
 *
 */
public class ObsavoCSVParserSettings {

    //
    // CSV parsing settings
    //

    /**
     * If true then the lines will be trimmed.
     */
    boolean trimLines = true;

    /**
     * If true, the lines starting with comment characters will be dropped.
     */
    boolean skipComments = false;

    /**
     * The prefix that marks a line as a comment.
     */
    String commentChars = "#";

    /**
     * If true, the first row contains the column names.
     */
    boolean useFirstRow = true;

    /**
     * If true, then use a regular expression as column separator.
     */
    boolean useRegexp = false;

    /**
     * Character that separates the columns. Ignored if useRegexp is true.
     */
    char columnSeparator = ';';

    /**
     * A regular expression that separates the columns. Ignored if useRegexp is false.
     */
    String regexp = ",\\s*|;\\s*";

    /**
     * If false, then ignore quotes
     */
    boolean useQuote = true;

    /**
     * Character that marks the begin and end of a datum.
     */
    char quoteChar = '"';

    /**
     * Character that can escape occurences of a quoteChar.
     */
    char escapeChar = '\\';

    /**
     * The character encoding
     */
    String encoding = "SYSTEM";


    //
    // Attributes
    //
    /**
     * Element of this list represent the attributes found in the files.
     * This means both that: the order is the same, these are the attributes
     * with types and roles.
     */
    List<ObsavoAttribute> attributes = new ArrayList<>();

    /**
     * Empty constructor
     */
    public ObsavoCSVParserSettings() {

    }

    /**
     * Copy constructor
     *
     * @param csvSettings settings to copy
     */
    public ObsavoCSVParserSettings(ObsavoCSVParserSettings csvSettings) {
        trimLines = csvSettings.trimLines;
        skipComments = csvSettings.skipComments;
        // A null commentChars, regexp or encoding makes this constructor throw
        // NullPointerException.
        commentChars = new String(csvSettings.commentChars);
        useFirstRow = csvSettings.useFirstRow;

        useRegexp = csvSettings.useRegexp;

        columnSeparator = csvSettings.columnSeparator;
        regexp = new String(csvSettings.regexp);

        useQuote = csvSettings.useQuote;
        quoteChar = csvSettings.quoteChar;
        escapeChar = csvSettings.escapeChar;

        encoding = new String(csvSettings.encoding);

        // The copy gets its own list, and each attribute goes through ObsavoAttribute's copy
        // constructor.
        for (ObsavoAttribute ra : csvSettings.attributes) {
            attributes.add(new ObsavoAttribute(ra));
        }
    }

    public boolean isTrimLines() {
        return trimLines;
    }

    public void setTrimLines(boolean trimLines) {
        this.trimLines = trimLines;
    }

    public boolean isSkipComments() {
        return skipComments;
    }

    public void setSkipComments(boolean skipComments) {
        this.skipComments = skipComments;
    }

    public String getCommentChars() {
        return commentChars;
    }

    public void setCommentChars(String commentChars) {
        this.commentChars = commentChars;
    }

    public boolean isUseFirstRow() {
        return useFirstRow;
    }

    public void setUseFirstRow(boolean useFirstRow) {
        this.useFirstRow = useFirstRow;
    }

    public boolean isUseRegexp() {
        return useRegexp;
    }

    public void setUseRegexp(boolean useRegexp) {
        this.useRegexp = useRegexp;
    }

    public char getColumnSeparator() {
        return columnSeparator;
    }

    public char getColumnSeparatorSerializable() {
        // Char 1 is written as '$' in the serializable form.
        return columnSeparator == ObsavoCSVParser.HIVE_DEFAULT_DELIMITER ? '$' : columnSeparator;
    }

    public void setColumnSeparator(char columnSeparator) {
        this.columnSeparator = columnSeparator;
    }

    public void setColumnSeparatorSerializable(char columnSeparator) {
        // Reading back maps '$' to char 1, so a real '$' separator does not survive this round
        // trip.
        this.columnSeparator = columnSeparator == '$' ? ObsavoCSVParser.HIVE_DEFAULT_DELIMITER : columnSeparator;
    }

    public String getRegexp() {
        return regexp;
    }

    public void setRegexp(String regexp) {
        this.regexp = regexp;
    }

    public boolean isUseQuote() {
        return useQuote;
    }

    public void setUseQuote(boolean useQuote) {
        this.useQuote = useQuote;
    }

    public char getQuoteChar() {
        return quoteChar;
    }

    public void setQuoteChar(char quoteChar) {
        this.quoteChar = quoteChar;
    }

    public char getEscapeChar() {
        return escapeChar;
    }

    public void setEscapeChar(char escapeChar) {
        this.escapeChar = escapeChar;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public List<ObsavoAttribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<ObsavoAttribute> attributes) {
        // Stores the given list itself. Later changes to it affect these settings.
        this.attributes = attributes;
    }

    /**
     * Convenience method for creating a BufferedReader for an InputStream
     * with the given character encoding.
     *
     * @param is       inputstream
     * @param encoding encoding
     * @return the bufferedReader
     */
    public BufferedReader getBufferedReader(InputStream is, String encoding) {
        if (encoding.equals("SYSTEM")) {
            throw new IllegalArgumentException("Encoding should not be SYSTEM at this point");
        }
        // Unknown or malformed names make Charset.forName throw.
        return new BufferedReader(new InputStreamReader(is, Charset.forName(encoding)));
    }

    /**
     * @return an array list with the contents of this object in serialized format.
     */
    public List<String> toSerializedFormat() {
        // Positional format: 11 settings in fixed order, then the attribute count, then a
        // name/type/role triple per attribute.
        List<String> list = new ArrayList<>();
        list.add(String.valueOf(isTrimLines()));
        list.add(String.valueOf(isSkipComments()));
        list.add(getCommentChars());
        list.add(String.valueOf(isUseFirstRow()));
        list.add(String.valueOf(isUseRegexp()));
        // Stores the raw separator, not the '$' form from getColumnSeparatorSerializable.
        list.add("" + getColumnSeparator());
        list.add(getRegexp());
        list.add(String.valueOf(isUseQuote()));
        list.add("" + getQuoteChar());
        list.add("" + getEscapeChar());
        // "SYSTEM" is frozen to this JVM's default charset name at serialization time.
        list.add(getEncoding().equals("SYSTEM") ? Charset.defaultCharset().toString() : getEncoding());

        // With null attributes, even the count is omitted and the list holds only the 11 settings.
        if (getAttributes() != null) {
            list.add("" + getAttributes().size());
            for (ObsavoAttribute ra : getAttributes()) {
                list.add(ra.getName());
                // The type is stored by its display name, which getFromString maps back.
                list.add(ra.getType().toString());
                list.add(ra.getRole());
            }
        }
        return list;
    }

}
