package eu.obsavo.io.mr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.obsavo.io.ObsavoAttribute;
import eu.obsavo.io.ObsavoCSVParserSettings;
import eu.obsavo.io.ObsavoDataType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Job;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The map-only CSV import job in Hadoop's local job runner, started the way the program starts
 * it: the parser settings serialized with one trailing flag, the input named as directory plus
 * file name, polled until complete.
 */
class ObsavoImportJobTest {

    @TempDir
    Path tmp;

    private ObsavoImportJob importJob;

    private static ObsavoAttribute attribute(String name, ObsavoDataType type) {
        ObsavoAttribute a = new ObsavoAttribute();
        a.setName(name);
        a.setType(type);
        return a;
    }

    private Job runImport(Path inputDir, String inputFile, Path outputDir) throws Exception {
        ObsavoCSVParserSettings settings = new ObsavoCSVParserSettings();
        settings.setSkipComments(true);
        settings.setEncoding("UTF-8");
        settings.getAttributes().add(attribute("id", ObsavoDataType.BIGINT));
        settings.getAttributes().add(attribute("name", ObsavoDataType.STRING));
        settings.getAttributes().add(attribute("score", ObsavoDataType.DOUBLE));
        settings.getAttributes().add(attribute("note", ObsavoDataType.SKIP));
        List<String> list = settings.toSerializedFormat();
        list.add("false");

        Configuration conf = new Configuration();
        conf.set("mapreduce.framework.name", "local");
        conf.set("fs.defaultFS", "file:///");
        conf.set("hadoop.tmp.dir", tmp.resolve("hadoop").toString());
        importJob = new ObsavoImportJob(conf);
        Job job = (Job) importJob.startImportJob(inputDir.toUri().toString(), inputFile, outputDir.toUri().toString(),
                ObsavoImportJob.SimpleStringSerializer.serialize(list.toArray(new String[0])));
        long deadline = System.currentTimeMillis() + 120_000;
        while (!importJob.jobIsComplete(job)) {
            assertTrue(System.currentTimeMillis() < deadline, "import job did not finish");
            Thread.sleep(200);
        }
        assertTrue(importJob.jobIsSuccesful(job), "import job failed");
        assertTrue(importJob.getErrors(job).isEmpty());
        return job;
    }

    @Test
    void importsOnlyTheNamedFileIntoHiveTextRows() throws Exception {
        Path in = Files.createDirectories(tmp.resolve("in"));
        String[] lines = {
                "id;name;score;note",
                "1;\"Smith; John\";2.5;x",
                "# a comment",
                "2;\"say \\\"hi\\\"\";abc;y",
                "  3;;7;z  ",
        };
        Files.write(in.resolve("people.csv"), List.of(lines), StandardCharsets.UTF_8);
        // another file in the same directory, not named: not imported
        Files.write(in.resolve("other.csv"), List.of("id;name;score;note", "99;other;1;n"), StandardCharsets.UTF_8);
        Path out = tmp.resolve("out");

        Job job = runImport(in, "people.csv", out);

        List<String> rows = Files.readAllLines(out.resolve("part-m-00000"), StandardCharsets.UTF_8);
        char d = '\u0001';
        assertEquals(List.of(
                "1" + d + "Smith; John" + d + "2.5" + d,
                "2" + d + "say \"hi\"" + d + "\\N" + d,
                "3" + d + "\\N" + d + "7.0" + d), rows);
        // every line read, header and comment included, counts with one line separator
        long bytes = 0;
        for (String line : lines) {
            bytes += line.length() + System.lineSeparator().length();
        }
        assertEquals(bytes, importJob.getByteCounterFromJob(job));
        assertArrayEquals(new String[] {"part-m-00000"},
                new File(out.toFile(), ".").list((dir, name) -> name.startsWith("part-")));
    }
}
