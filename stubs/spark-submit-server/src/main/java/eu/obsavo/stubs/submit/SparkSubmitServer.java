/*
 * Stand-in for the Spark submit REST server the program posts its Spark jobs to (ObsavoProxyAppRestClient),
 * which is not to be had. It serves the paths of RestControllerPath and runs every submitted job for real with
 * Spark's own org.apache.spark.deploy.SparkSubmit (--master yarn --deploy-mode cluster) against the YARN the
 * Hadoop configuration directory names, answering with the YARN application id and SparkSubmit's exit code.
 * SparkSubmit takes the cluster's Spark defaults from SPARK_CONF_DIR/spark-defaults.conf (cluster/start.sh sets it).
 */
package eu.obsavo.stubs.submit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.solrevex.obsavo.proxy.controller.RestControllerPath;
import com.solrevex.obsavo.proxy.controller.request.KerberizedSparkSubmitRequest;
import com.solrevex.obsavo.proxy.controller.request.SparkSubmitRequest;
import com.solrevex.obsavo.proxy.controller.response.ExceptionResponse;
import com.solrevex.obsavo.proxy.controller.response.SparkSubmitResponse;
import com.solrevex.obsavo.proxy.controller.response.TestResponse;
import com.solrevex.obsavo.proxy.controller.response.VersionResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Arguments: port, Hadoop configuration directory, Spark jar directory, the server's own log file, work dir.
 * Only binds 127.0.0.1. Settings the request leaves out default to the local Spark jar directory
 * ({@code spark.yarn.jars=local:<dir>/*}); the driver and executors always advertise 127.0.0.1 and SparkSubmit
 * returns once YARN has accepted the application.
 */
public class SparkSubmitServer {

    /** The API level of the server this stands in for (the client asks for 2.0.0-SNAPSHOT or later). */
    static final String API_VERSION = "2.0.0";
    private static final Pattern SUBMITTED = Pattern.compile("Submitted application (application_\\d+_\\d+)");
    private static final String LOCAL_IP = "127.0.0.1";

    private final ObjectMapper mapper = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
    private final AtomicInteger submissions = new AtomicInteger();
    private final File confDir;
    private final File sparkJars;
    private final File serverLog;
    private final File workDir;

    SparkSubmitServer(File confDir, File sparkJars, File serverLog, File workDir) {
        this.confDir = confDir;
        this.sparkJars = sparkJars;
        this.serverLog = serverLog;
        this.workDir = workDir;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        SparkSubmitServer handler = new SparkSubmitServer(new File(args[1]).getAbsoluteFile(),
                new File(args[2]).getAbsoluteFile(), new File(args[3]).getAbsoluteFile(), new File(args[4]).getAbsoluteFile());
        handler.workDir.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress(LOCAL_IP, port), 16);
        server.createContext("/", handler::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("Spark submit stand-in listening on http://" + LOCAL_IP + ":" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        try (exchange) {
            if ("GET".equals(method) && RestControllerPath.VERSION_PATH.equals(path)) {
                json(exchange, 200, VersionResponse.builder().cscVersion(API_VERSION).build());
            } else if ("GET".equals(method) && RestControllerPath.TEST_PATH.equals(path)) {
                json(exchange, 200, new TestResponse());
            } else if ("GET".equals(method) && "/v1/info/logs".equals(path)) {
                byte[] log = serverLog.exists() ? Files.readAllBytes(serverLog.toPath()) : new byte[0];
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
                exchange.sendResponseHeaders(200, log.length == 0 ? -1 : log.length);
                exchange.getResponseBody().write(log);
            } else if ("POST".equals(method) && RestControllerPath.NON_KERBERIZED_SPARK_SUBMIT_PATH.equals(path)) {
                json(exchange, 200, submit(read(exchange, SparkSubmitRequest.class), null, null));
            } else if ("POST".equals(method) && RestControllerPath.KERBERIZED_SPARK_SUBMIT_PATH.equals(path)) {
                KerberizedSparkSubmitRequest request = read(exchange, KerberizedSparkSubmitRequest.class);
                if (request.getPrincipal() == null || request.getKeytab() == null) {
                    throw new IllegalArgumentException("principal and keytab are required");
                }
                json(exchange, 200, submit(request, request.getPrincipal(), Base64.getDecoder().decode(request.getKeytab())));
            } else {
                json(exchange, 404, ExceptionResponse.builder().message("No endpoint " + method + " " + path).build());
            }
        } catch (IllegalArgumentException | com.fasterxml.jackson.core.JsonProcessingException e) {
            json(exchange, 400, ExceptionResponse.builder().message(e.getMessage()).build());
        } catch (Exception e) {
            e.printStackTrace();
            json(exchange, 500, ExceptionResponse.builder().message(String.valueOf(e)).build());
        }
    }

    private <T> T read(HttpExchange exchange, Class<T> type) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            T request = mapper.readValue(in, type);
            if (request == null) {
                throw new IllegalArgumentException("empty request");
            }
            return request;
        }
    }

    private void json(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = mapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** Runs SparkSubmit for the request and waits for it; SparkSubmit itself returns once YARN accepted the job. */
    SparkSubmitResponse submit(SparkSubmitRequest request, String principal, byte[] keytab) throws IOException, InterruptedException {
        if (request.getMainClass() == null || request.getAppResource() == null) {
            throw new IllegalArgumentException("mainClass and appResource are required");
        }
        int id = submissions.incrementAndGet();
        Map<String, String> config = new HashMap<>();
        if (request.getConfig() != null) {
            config.putAll(request.getConfig());
        }
        if (!config.containsKey("spark.yarn.jars") && !config.containsKey("spark.yarn.archive")) {
            config.put("spark.yarn.jars", "local:" + sparkJars + "/*");
        }
        // Overwriting any value the request sent makes SparkSubmit return as soon as YARN accepts
        // the application, whereas Spark's default of true keeps a cluster-mode submit waiting
        // until the application finishes. As a result, the exit code returned here reflects only
        // the submission, not the job's outcome.
        config.put("spark.yarn.submit.waitAppCompletion", "false");
        config.put("spark.yarn.appMasterEnv.SPARK_LOCAL_IP", LOCAL_IP);
        config.put("spark.executorEnv.SPARK_LOCAL_IP", LOCAL_IP);
        if (principal != null) {
            File keytabFile = new File(workDir, "submit-" + id + ".keytab");
            Files.write(keytabFile.toPath(), keytab);
            config.put("spark.kerberos.principal", principal);
            config.put("spark.kerberos.keytab", keytabFile.getPath());
        }

        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Xmx512m",
                "-cp", confDir + File.pathSeparator + sparkJars + "/*", "org.apache.spark.deploy.SparkSubmit",
                "--master", "yarn", "--deploy-mode", "cluster", "--class", request.getMainClass()));
        if (request.getAppName() != null) {
            command.add("--name");
            command.add(request.getAppName());
        }
        config.forEach((key, value) -> {
            command.add("--conf");
            command.add(key + "=" + value);
        });
        command.add(request.getAppResource());
        if (request.getAppArgs() != null) {
            command.addAll(request.getAppArgs());
        }

        File output = new File(workDir, "submit-" + id + ".log");
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output);
        builder.environment().put("SPARK_LOCAL_IP", LOCAL_IP);
        builder.environment().put("HADOOP_CONF_DIR", confDir.getPath());
        builder.environment().put("YARN_CONF_DIR", confDir.getPath());
        int exitCode = builder.start().waitFor();

        String log = Files.readString(output.toPath(), StandardCharsets.UTF_8);
        Matcher matcher = SUBMITTED.matcher(log);
        String applicationId = matcher.find() ? matcher.group(1) : null;
        System.out.println("submission " + id + " (" + request.getMainClass() + "): application " + applicationId
                + ", exit code " + exitCode + ", SparkSubmit output in " + output);
        return SparkSubmitResponse.builder().applicationId(applicationId).exitCode(exitCode).build();
    }
}
