/*
 * Runs one Spark submission end to end against a live cluster whose addresses come from
 * Cluster.settings(). It stages two jars, a thousand-line input file and a Base64 parameter file
 * under a fresh HDFS directory, then posts a JSON submit request to the submit server's
 * non-Kerberized path. It follows the resulting YARN application until it ends and reads the
 * single output line back from HDFS. Each step needs the one before it: the request names the
 * staged paths, the monitor needs the application id from the submit response, and the output
 * exists only after the application succeeds.
 */
package eu.obsavo.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.obsavo.proxy.controller.RestControllerPath;
import com.solrevex.obsavo.proxy.controller.request.SparkSubmitRequest;
import com.solrevex.obsavo.proxy.controller.response.SparkSubmitResponse;

import eu.obsavo.datahandler.mapreducehdfs.MRHDFSHandlerLowLevel;
import eu.obsavo.datahandler.mapreducehdfs.YarnHandlerLowLevel;
import eu.obsavo.transfer.parameter.CommonParameter;
import eu.obsavo.transfer.parameter.ParameterTransferObject;

/**
 * The Spark connection test job (SparkTestCountJobRunner from obsavo-spark3.jar), sent as the program sends it:
 * jars and a parameter file on HDFS, a submit request to the submit server, YARN monitoring, output from HDFS.
 */
class SparkRunnerTest {

    /**
     * The expected output is the line count of input.txt followed by a semicolon and a fixed
     * string, so the input size and the final assertion must change together.
     */
    @Test
    void countJobRunsOnYarnAndWritesCountAndVersion() throws Exception {
        Properties settings = Cluster.settings();
        String fs = settings.getProperty("hdfs.url");
        // The millisecond timestamp gives every run its own directory, so jars, input or output
        // left by an earlier run cannot clash; the trailing slash lets file names be appended
        // directly.
        String dir = "/tmp/obsavo/it/spark-" + System.currentTimeMillis() + "/";
        MRHDFSHandlerLowLevel hdfs = Cluster.hdfsHandler(settings);
        put(hdfs, dir + "obsavo-spark3.jar", Cluster.jar("obsavo-spark3.jar"));
        put(hdfs, dir + "obsavo-common.jar", Cluster.jar("obsavo-common.jar"));
        // IntStream.range(0, 1000) yields 0 to 999, joined by newlines with none at the end, so
        // the file holds exactly 1000 lines.
        write(hdfs, dir + "input.txt", IntStream.range(0, 1000).mapToObj(i -> "line " + i).collect(Collectors.joining("\n")));

        // Both paths carry the hdfs.url prefix, so the job receives full file-system URIs rather
        // than bare paths.
        Map<CommonParameter, Object> parameters = new EnumMap<>(CommonParameter.class);
        parameters.put(CommonParameter.INPUT_DIR, fs + dir + "input.txt");
        parameters.put(CommonParameter.EXAMPLE_SET_OUTPUT_DIR, fs + dir + "output");
        // The parameter file name is ARG_FILE_PREFIX plus "_common", and the same full path is the
        // only application argument in the request below, so the two must stay in step.
        write(hdfs, dir + ParameterTransferObject.ARG_FILE_PREFIX + "_common", new ParameterTransferObject<>(parameters).toBase64Json());

        // spark.yarn.jars uses the local: scheme, so the Spark jars are taken from a directory on
        // the cluster nodes, while obsavo-common.jar is shipped from its staged HDFS copy;
        // maxAppAttempts of 1 leaves a failed attempt without a retry.
        SparkSubmitRequest request = SparkSubmitRequest.builder()
                .mainClass("eu.obsavo.spark.SparkTestCountJobRunner")
                .appName("obsavo-it-spark-test")
                .appResource(fs + dir + "obsavo-spark3.jar")
                .config(Map.of(
                        "spark.yarn.jars", "local:" + settings.getProperty("spark.jars.dir") + "/*",
                        "spark.yarn.dist.jars", fs + dir + "obsavo-common.jar",
                        "spark.yarn.maxAppAttempts", "1",
                        "spark.yarn.security.tokens.hive.enabled", "false",
                        "spark.hadoop.mapred.output.compress", "false",
                        "spark.driver.memory", "512m",
                        "spark.executor.memory", "512m",
                        "spark.executor.instances", "1"))
                .appArgs(List.of(fs + dir + ParameterTransferObject.ARG_FILE_PREFIX + "_common"))
                .build();
        ObjectMapper mapper = new ObjectMapper();
        // The same ObjectMapper writes the request body and later reads the response.
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(settings.getProperty("submit.url") + RestControllerPath.NON_KERBERIZED_SPARK_SUBMIT_PATH))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(request))).build(),
                HttpResponse.BodyHandlers.ofString());
        // The response body is the failure message, so a rejected submit shows the server's own
        // reply.
        assertEquals(200, response.statusCode(), response.body());
        SparkSubmitResponse submitted = mapper.readValue(response.body(), SparkSubmitResponse.class);
        // An exit code of 0 alone is not enough: the application id is the only link to the YARN
        // monitoring that follows.
        assertEquals(0, submitted.getExitCode());
        assertNotNull(submitted.getApplicationId());

        Queue<String> messages = new LinkedList<>();
        // The call returns YARN's final status once the application ends; the messages queue
        // collects the monitor's text, which becomes the failure message when the status is not
        // SUCCEEDED.
        String finalStatus = new YarnHandlerLowLevel(hdfs).monitorSparkApplication_invoke(submitted.getApplicationId(),
                messages, new LinkedList<>());
        assertEquals("SUCCEEDED", finalStatus, String.join("\n", messages));

        // Only the first line of part-00000 is read; with the input above it must be 1000, a
        // semicolon, then the fixed string.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                hdfs.getInputStream_invoke(fs + dir + "output/part-00000"), StandardCharsets.UTF_8))) {
            assertEquals("1000;3.5.9", reader.readLine());
        }
    }

    /**
     * Streams a local file to an HDFS path; the try-with-resources close completes the write
     * before the job is submitted.
     */
    private static void put(MRHDFSHandlerLowLevel hdfs, String path, File file) throws Exception {
        try (OutputStream out = hdfs.getOutputStream_invoke(path, true)) {
            Files.copy(file.toPath(), out);
        }
    }

    /**
     * Writes a string as UTF-8 bytes the same way; used for both the input text and the Base64
     * parameter file.
     */
    private static void write(MRHDFSHandlerLowLevel hdfs, String path, String content) throws Exception {
        try (OutputStream out = hdfs.getOutputStream_invoke(path, true)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }
}
