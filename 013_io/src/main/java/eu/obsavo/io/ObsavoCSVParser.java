/*
 * Reads delimited text from an input stream line by line and splits each line into fields. Each of
 * the three static entry points builds an opencsv CSVParser from the settings, unless a regex
 * split is configured. Each then reads through the settings' reader, trims lines, drops comment
 * lines and splits the rest. parseSampleWithoutTypes returns the raw fields, and parseSample
 * converts each field by its attribute type, using "?" for missing or unparsable values. parse
 * writes converted rows to a UTF-8 output stream using "\N" instead, reports progress, and
 * collects bad lines. The encoding must already be resolved, because "SYSTEM" is rejected.
 */
package eu.obsavo.io;

import au.com.bytecode.opencsv.CSVParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

/**
 * Parser class for textual files, generates a preview.
 *
 */
public class ObsavoCSVParser {

    /**
     * Character code 1 is the default output separator for the shorter parse overload; the
     * settings class serializes it as '$'.
     */
    public final static char HIVE_DEFAULT_DELIMITER = (char) 1;

    // stop collecting bad lines after reaching this number
    private static final int MAX_BADLINES = 20;

    /**
     * Parses a sample (lines) from input stream for the wizard. Does not parse types, just returns String[][].
     *
     */
    public static List<String[]> parseSampleWithoutTypes(ObsavoCSVParserSettings settings, InputStream is, String encoding) {
        // "SYSTEM" is the settings' default encoding, so callers must replace it with a concrete
        // charset name before calling.
        if (encoding.equals("SYSTEM")) {
            throw new IllegalArgumentException("Encoding should not be SYSTEM at this point");
        }

        List<String[]> list = new ArrayList<>();
        CSVParser parser = null;

        // The parser stays null when a regexp is configured, and that null later selects the
        // String.split branch.
        if (!settings.isUseRegexp()) {
            if (settings.isUseQuote()) {
                parser = new CSVParser(settings.getColumnSeparator(),
                        settings.getQuoteChar(),
                        settings.getEscapeChar());
            } else {
                parser = new CSVParser(settings.getColumnSeparator(),
                        '\0', '\0');
            }
        }

        try {
            BufferedReader br = settings.getBufferedReader(is, encoding);
            String line = "";
            while ((line = br.readLine()) != null) {
                if (settings.trimLines)
                    line = line.trim();
                // Comment detection runs on the already trimmed line, so with trimLines on, "  #
                // note" is also dropped.
                if (settings.skipComments && line.startsWith(settings.commentChars))
                    continue;

                String[] row = null;
                if (parser != null) {
                    // A line the parser rejects leaves row null, so the null check below omits it
                    // from the preview.
                    try {
                        row = parser.parseLine(line);
                    } catch (IOException e) {
                        // wrong line
                    }
                } else {
                    // String.split drops trailing empty fields, so with the default regexp "1,
                    // 2;3;" yields ["1","2","3"]. A bad regexp throws PatternSyntaxException on
                    // the first split; it is caught below, and the empty list is returned.
                    row = line.split(settings.regexp);
                    if (row != null && settings.isUseQuote()) {
                        for (int i = 0; i < row.length; ++i) {
                            if (row[i] != null && row[i].length() != 0) {
                                // Quotes are stripped after splitting, so a separator inside
                                // quotes still splits the field. The field "say \"hi\"" becomes
                                // say "hi" after removing one leading and one trailing quote and
                                // unescaping.
                                if (row[i].charAt(0) == settings.getQuoteChar()) {
                                    row[i] = row[i].substring(1);
                                }
                                // The length check covers a field that was only a quote and is
                                // empty after the first strip.
                                if (row[i].length() > 0 && row[i].charAt(row[i].length() - 1) == settings.getQuoteChar()) {
                                    row[i] = row[i].substring(0, row[i].length() - 1);
                                }
                                if (row[i].length() > 0) {
                                    row[i] = row[i].replace("" + settings.getEscapeChar() + settings.getQuoteChar(), "" + settings.getQuoteChar());
                                }
                            }
                        }
                    }
                }
                if (row != null) {
                    list.add(row);
                }
            }
            br.close();

        } catch (IOException | PatternSyntaxException e) {
            // _ignored_
        }
        // Rows keep whatever field count each line produced, so the preview can be ragged.
        return list;
    }

    /**
     * Reads full input stream lines and return it as String[][]
     *
     */
    public static List<String[]> parseSample(ObsavoCSVParserSettings settings, InputStream is, String encoding) {
        if (encoding.equals("SYSTEM")) {
            throw new IllegalArgumentException("Encoding should not be SYSTEM at this point");
        }

        List<String[]> list = new ArrayList<>();
        CSVParser parser = null;

        if (!settings.isUseRegexp()) {
            if (settings.isUseQuote()) {
                parser = new CSVParser(settings.getColumnSeparator(),
                        settings.getQuoteChar(),
                        settings.getEscapeChar());
            } else {
                // With quoting off, NUL is passed as both quote and escape character, as in the
                // preview above.
                parser = new CSVParser(settings.getColumnSeparator(),
                        '\0', '\0');
            }
        }

        try {
            BufferedReader br = settings.getBufferedReader(is, encoding);
            String line = "";
            while ((line = br.readLine()) != null) {
                if (settings.trimLines)
                    line = line.trim();
                if (settings.skipComments && line.startsWith(settings.commentChars))
                    continue;

                String[] row = null;
                if (parser != null) {
                    // A line the parser rejects is dropped from the sample. Reading continues.
                    try {
                        row = parser.parseLine(line);
                    } catch (IOException e) {
                        continue;
                    }
                } else {
                    row = line.split(settings.regexp);
                    if (row != null && settings.isUseQuote()) {
                        for (int i = 0; i < row.length; ++i) {
                            if (row[i] != null && row[i].length() != 0) {
                                if (row[i].charAt(0) == settings.getQuoteChar()) {
                                    row[i] = row[i].substring(1);
                                }
                                if (row[i].length() > 0 && row[i].charAt(row[i].length() - 1) == settings.getQuoteChar()) {
                                    row[i] = row[i].substring(0, row[i].length() - 1);
                                }
                                if (row[i].length() > 0) {
                                    row[i] = row[i].replace("" + settings.getEscapeChar() + settings.getQuoteChar(), "" + settings.getQuoteChar());
                                }
                            }
                        }
                    }
                }

                // One output cell per attribute, so extra fields are ignored and missing ones
                // become "?". For example, attributes BIGINT, DOUBLE, STRING with fields
                // ["12","x"] give ["12","?","?"].
                String[] parsedRow = new String[settings.attributes.size()];
                for (int i = 0; i < settings.attributes.size(); ++i) {
                    if (row.length > i) {
                        ObsavoAttribute ra = settings.attributes.get(i);
                        if (ra.getType() == ObsavoDataType.BIGINT) {
                            try {
                                // Long.parseLong rejects "12.0" and " 12", which therefore show as
                                // "?".
                                parsedRow[i] = "" + Long.parseLong(row[i]);
                            } catch (NumberFormatException e) {
                                parsedRow[i] = "?";
                            }
                        } else if (ra.getType() == ObsavoDataType.DOUBLE) {
                            try {
                                // Double.parseDouble normalizes the text, so "3" shows as "3.0"
                                // and "1e3" as "1000.0".
                                parsedRow[i] = "" + Double.parseDouble(row[i]);
                            } catch (NumberFormatException e) {
                                parsedRow[i] = "?";
                            }
                        } else if (ra.getType() == ObsavoDataType.SKIP) {
                            // SKIP columns still occupy a cell in the preview, left empty.
                            parsedRow[i] = "";
                        } else {
                            // For STRING, BINOMINAL and any other type, an empty field is shown as
                            // "?".
                            if (row[i].equals("")) {
                                parsedRow[i] = "?";
                            } else {
                                parsedRow[i] = row[i];
                            }
                        }
                    } else
                        parsedRow[i] = "?";
                }

                list.add(parsedRow);
            }
            br.close();
        } catch (IOException e) {
            // A read error ends the sample early, and the rows read so far are returned. A
            // PatternSyntaxException is not caught here and reaches the caller.
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Parses an input stream, writes to other stream according to the parsing settings.
     *
     */
    public static Map<String, String> parse(ObsavoCSVParserSettings settings, InputStream is, OutputStream os, ObsavoImportProcess process, String encoding, boolean throwParseException) throws IOException {
        // Uses character code 1 as the output column separator.
        return parse(settings, is, os, process, HIVE_DEFAULT_DELIMITER, encoding, throwParseException);
    }

    /**
     * Parses an input stream, writes to other stream according to the parsing settings.
     *
     * @param settings              the settings to parse with.
     * @param is                    inputstream
     * @param os                    outputstream
     * @param process               running process indicator
     * @param outputColumnSeparator column separator of the output stream
     * @param encoding              encoding of the input
     * @param throwParseException   if true, a line that cannot be parsed aborts with an exception
     * @return map of [line -&gt; error message] of bad lines.
     * @throws IOException
     */
    public static Map<String, String> parse(ObsavoCSVParserSettings settings, InputStream is, OutputStream os, ObsavoImportProcess process, char outputColumnSeparator, String encoding, boolean throwParseException) throws IOException {

        if (encoding.equals("SYSTEM")) {
            throw new IllegalArgumentException("Encoding should not be SYSTEM at this point");
        }

        // Keys are "[lineNumber] line", so identical bad lines on different lines stay distinct.
        Map<String, String> badLines = new HashMap<>();

        BufferedWriter bw = null;
        BufferedReader br = null;
        int badLineCounter = 0;
        try {
            // Output is always UTF-8, whatever the input encoding.
            bw = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
            CSVParser parser = null;

            if (!settings.isUseRegexp()) {
                if (settings.isUseQuote()) {
                    parser = new CSVParser(settings.getColumnSeparator(),
                            settings.getQuoteChar(),
                            settings.getEscapeChar());
                } else {
                    parser = new CSVParser(settings.getColumnSeparator(),
                            '\0', '\0');
                }
            }

            br = settings.getBufferedReader(is, encoding);
            String line = "";
            boolean firstLine = true;
            int lineNum = 0;
            while ((line = br.readLine()) != null) {
                // Counted before any skipping, so lineNum matches the physical line in the file,
                // including the header and comments.
                lineNum++;
                if (process != null) {
                    if (process.isRunning()) {
                        // Progress is estimated from characters plus the platform line separator
                        // before trimming, so multi-byte characters or different line endings make
                        // it differ from the byte size.
                        process.incrementProgress(line.length() + System.lineSeparator().length());
                    } else {
                        // When the process is no longer running, the loop stops, and the rows
                        // already written are flushed and closed by the finally block.
                        break;
                    }
                }
                if (settings.trimLines)
                    line = line.trim();
                // The header check comes before the comment check, so the first line is dropped
                // even when it is a comment. firstLine only turns false here.
                if (settings.useFirstRow && firstLine) {
                    firstLine = !firstLine;
                    continue;
                }
                if (settings.skipComments && line.startsWith(settings.commentChars))
                    continue;
                String[] row = null;
                if (parser != null) {
                    try {
                        row = parser.parseLine(line);
                    } catch (IOException e) {
                        // Rethrows the parser's own IOException; the finally block still closes
                        // both streams.
                        if (throwParseException) {
                            System.out.println("Failed to parse the following line: \n" + line);
                            throw e;
                        } else if (++badLineCounter <= MAX_BADLINES) {
                            badLines.put("[" + lineNum + "] " + line, e.getMessage() != null ? e.getMessage() : "Unknown error");
                        }
                    }
                } else {
                    row = line.split(settings.regexp);
                    if (row != null && settings.isUseQuote()) {
                        for (int i = 0; i < row.length; ++i) {
                            if (row[i] == null || row[i].length() == 0) {
                                continue;
                            }
                            if (row[i].charAt(0) == settings.getQuoteChar()) {
                                row[i] = row[i].substring(1);
                            }
                            if (row[i].length() > 0 && row[i].charAt(row[i].length() - 1) == settings.getQuoteChar()) {
                                row[i] = row[i].substring(0, row[i].length() - 1);
                            }
                            if (row[i].length() > 0) {
                                row[i] = row[i].replace("" + settings.getEscapeChar() + settings.getQuoteChar(), "" + settings.getQuoteChar());
                            }
                        }
                    }
                }
                // Only a rejected line reaches this point with a null row, because split never
                // returns null.
                if (row == null) {
                    continue;
                }

                String[] parsedRow = new String[settings.attributes.size()];
                for (int i = 0; i < settings.attributes.size(); ++i) {
                    if (row.length > i) {
                        ObsavoAttribute ra = settings.attributes.get(i);
                        if (ra.getType() == ObsavoDataType.BIGINT) {
                            try {
                                parsedRow[i] = "" + Long.parseLong(row[i]);
                            } catch (NumberFormatException e) {
                                // Unparsable numbers are written as the two characters backslash
                                // and N, the missing-value marker used throughout this output.
                                parsedRow[i] = "\\N";
                            }
                        } else if (ra.getType() == ObsavoDataType.DOUBLE) {
                            try {
                                parsedRow[i] = "" + Double.parseDouble(row[i]);
                            } catch (NumberFormatException e) {
                                parsedRow[i] = "\\N";
                            }
                        } else if (ra.getType() == ObsavoDataType.SKIP) {
                            // A SKIP cell is filled here but never written, because the write loop
                            // below leaves SKIP columns out.
                            parsedRow[i] = "";
                        } else {
                            if (row[i].equals("")) {
                                parsedRow[i] = "\\N";
                            } else {
                                parsedRow[i] = row[i];
                            }
                        }
                    } else {
                        parsedRow[i] = "\\N";
                    }
                }

                // Each written column is followed by the separator, including the last. With
                // separator ',', attributes BIGINT, SKIP, STRING and fields 5, x and an empty
                // field, the output is "5,\N," followed by a newline.
                for (int i = 0; i < settings.attributes.size(); ++i) {
                    if (settings.attributes.get(i).getType() != ObsavoDataType.SKIP)
                        bw.write(parsedRow[i] + outputColumnSeparator);
                }
                // Rows end with "\n" on every platform, unlike the progress estimate, which uses
                // the platform line separator.
                bw.write("\n");
            }
        } finally {
            // The reader closes first. Closing the writer flushes its buffer and also closes the
            // caller's output stream.
            if (br != null) {
                br.close();
            }
            if (bw != null) {
                bw.close();
            }
        }
        // For example, 25 bad lines give 20 stored entries plus "[...]" mapped to "5 more".
        if (badLineCounter > MAX_BADLINES) {
            badLines.put("[...]", (badLineCounter - MAX_BADLINES) + " more");
        }
        return badLines;
    }
}
