package eu.obsavo.io.mr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.obsavo.io.ObsavoAttribute;
import eu.obsavo.io.ObsavoCSVParser;
import eu.obsavo.io.ObsavoCSVParserSettings;
import eu.obsavo.io.ObsavoDataType;

import java.nio.charset.Charset;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * How the parser settings travel to the import job: the positional serialized format and the
 * length-prefixed string serializer that packs it into one configuration value.
 */
class ParserSettingsTransferTest {

    @Test
    void serializerKeepsUnderscoresAndEmptyValues() {
        String[] values = {"a_b", "", "10_x", "_"};
        String packed = ObsavoImportJob.SimpleStringSerializer.serialize(values);
        assertEquals("3_a_b0_4_10_x1__", packed);
        assertArrayEquals(values, ObsavoImportJob.SimpleStringSerializer.deserialize(packed));
    }

    @Test
    void serializedFormatIsPositionalWithAttributeTriples() {
        ObsavoCSVParserSettings settings = new ObsavoCSVParserSettings();
        settings.setColumnSeparator(ObsavoCSVParser.HIVE_DEFAULT_DELIMITER);
        ObsavoAttribute a = new ObsavoAttribute();
        a.setName("label");
        a.setType(ObsavoDataType.BINOMINAL);
        a.setRole("label");
        settings.getAttributes().add(a);
        settings.getAttributes().add(new ObsavoAttribute(a));

        List<String> list = settings.toSerializedFormat();
        assertEquals(11 + 1 + 2 * 3, list.size());
        // "SYSTEM" is frozen to this JVM's charset; the separator is stored raw
        assertEquals(Charset.defaultCharset().toString(), list.get(10));
        assertEquals("" + ObsavoCSVParser.HIVE_DEFAULT_DELIMITER, list.get(5));
        assertEquals(List.of("2", "label", "binominal", "label"), list.subList(11, 15));

        // the serializable form of the separator maps char 1 and '$' onto each other
        assertEquals('$', settings.getColumnSeparatorSerializable());
        settings.setColumnSeparatorSerializable('$');
        assertEquals(ObsavoCSVParser.HIVE_DEFAULT_DELIMITER, settings.getColumnSeparator());
        assertEquals(ObsavoDataType.SKIP, ObsavoDataType.getFromString("unknown"));
    }
}
