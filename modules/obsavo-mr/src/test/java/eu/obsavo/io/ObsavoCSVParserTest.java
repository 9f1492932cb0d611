package eu.obsavo.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The rules the CSV import rests on: separators, quotes and escapes, header and comment lines,
 * the conversion of cells by attribute type, and the collection of lines that do not parse.
 */
class ObsavoCSVParserTest {

    private static InputStream in(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    private static ObsavoCSVParserSettings settings(ObsavoDataType... types) {
        ObsavoCSVParserSettings settings = new ObsavoCSVParserSettings();
        for (int i = 0; i < types.length; i++) {
            ObsavoAttribute a = new ObsavoAttribute();
            a.setName("att" + i);
            a.setType(types[i]);
            settings.getAttributes().add(a);
        }
        return settings;
    }

    private static String parse(ObsavoCSVParserSettings settings, String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Map<String, String> badLines = ObsavoCSVParser.parse(settings, in(text), out, null, '|', "UTF-8", false);
        assertTrue(badLines.isEmpty(), badLines.toString());
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void parseConvertsCellsByTypeAndEndsEveryValueWithTheSeparator() throws IOException {
        ObsavoCSVParserSettings settings = settings(ObsavoDataType.BIGINT, ObsavoDataType.DOUBLE,
                ObsavoDataType.SKIP, ObsavoDataType.STRING);
        settings.setSkipComments(true);
        // the first line is the header even when it looks like a comment; later comments are dropped
        String text = "#id;value;skipped;name\n"
                + "007;1e3;x;\"a;b\"\n"
                + "   # indented comment, trimmed first\n"
                + "x;1.5.0;y;\n"
                + "5;2\n";
        assertEquals("7|1000.0|a;b|\n"
                + "\\N|\\N|\\N|\n"
                + "5|2.0|\\N|\n", parse(settings, text));

        // without trimming and comment skipping these lines are data; blanks break integers only
        settings.setUseFirstRow(false);
        settings.setTrimLines(false);
        settings.setSkipComments(false);
        assertEquals("\\N|2.0|\\N|\n" + "\\N|3.0|\\N|\n", parse(settings, " 1; 2\n#c;3\n"));
    }

    @Test
    void quotesEscapesAndSeparators() throws IOException {
        ObsavoCSVParserSettings settings = settings(ObsavoDataType.STRING, ObsavoDataType.STRING);
        settings.setUseFirstRow(false);
        assertEquals("say \"hi\"|x;y|\n", parse(settings, "\"say \\\"hi\\\"\";\"x;y\"\n"));

        settings.setColumnSeparator(',');
        settings.setQuoteChar('\'');
        settings.setEscapeChar('^');
        assertEquals("it's|a,b|\n", parse(settings, "'it^'s','a,b'\n"));

        // quoting off: the import, like the preview, leaves quotes in the cells
        settings = settings(ObsavoDataType.STRING, ObsavoDataType.STRING);
        settings.setUseFirstRow(false);
        settings.setUseQuote(false);
        assertEquals("\"a\"|b|\n", parse(settings, "\"a\";b\n"));
        assertArrayEquals(new String[] {"\"a\"", "b"},
                ObsavoCSVParser.parseSampleWithoutTypes(settings, in("\"a\";b\n"), "UTF-8").get(0));
    }

    @Test
    void regexpSeparatorStripsOneQuotePairAndUnescapes() throws IOException {
        ObsavoCSVParserSettings settings = settings(ObsavoDataType.STRING, ObsavoDataType.BIGINT,
                ObsavoDataType.STRING, ObsavoDataType.STRING);
        settings.setUseFirstRow(false);
        settings.setUseRegexp(true);
        // the default regexp splits on ',' or ';' with following blanks; trailing empty cells vanish
        assertEquals("x\"y|2|\"|\\N|\n", parse(settings, "\"x\\\"y\", 2;\"\"\";\n"));

        settings.setRegexp("[");
        assertTrue(ObsavoCSVParser.parseSampleWithoutTypes(settings, in("a,b\n"), "UTF-8").isEmpty());
    }

    @Test
    void badLinesAreCollectedOrAbortTheParse() throws IOException {
        ObsavoCSVParserSettings settings = settings(ObsavoDataType.STRING);
        StringBuilder text = new StringBuilder("header\nok\n");
        for (int i = 0; i < 25; i++) {
            text.append("\"open").append(i).append('\n');
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Map<String, String> badLines = ObsavoCSVParser.parse(settings, in(text.toString()), out, null, "UTF-8", false);
        assertEquals("ok\u0001\n", out.toString(StandardCharsets.UTF_8));
        assertEquals(21, badLines.size());
        assertTrue(badLines.containsKey("[3] \"open0"), badLines.keySet().toString());
        assertTrue(badLines.containsKey("[22] \"open19"));
        assertEquals("5 more", badLines.get("[...]"));

        ByteArrayOutputStream out2 = new ByteArrayOutputStream();
        assertThrows(IOException.class,
                () -> ObsavoCSVParser.parse(settings, in(text.toString()), out2, null, "UTF-8", true));
        // rows before the bad line stay written
        assertEquals("ok\u0001\n", out2.toString(StandardCharsets.UTF_8));

        assertThrows(IllegalArgumentException.class,
                () -> ObsavoCSVParser.parse(settings, in("a"), new ByteArrayOutputStream(), null, "SYSTEM", false));
    }

    @Test
    void previewsMarkMissingAndInvalidCellsAndSkipUnparsableLines() {
        ObsavoCSVParserSettings settings = settings(ObsavoDataType.BIGINT, ObsavoDataType.DOUBLE,
                ObsavoDataType.SKIP, ObsavoDataType.STRING);
        // the typed preview has no header handling: the header row comes back as data
        List<String[]> rows = ObsavoCSVParser.parseSample(settings, in("id;v;s;n\n007;1;s;\n"), "UTF-8");
        assertArrayEquals(new String[] {"?", "?", "", "n"}, rows.get(0));
        assertArrayEquals(new String[] {"7", "1.0", "", "?"}, rows.get(1));

        List<String[]> raw = ObsavoCSVParser.parseSampleWithoutTypes(settings, in("a;b\n\"open\nc;\"d\"\n"), "UTF-8");
        assertEquals(2, raw.size());
        assertArrayEquals(new String[] {"c", "d"}, raw.get(1));
    }
}
