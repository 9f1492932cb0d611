package eu.obsavo.cluster;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.server.MiniYARNCluster;

/**
 * One NameNode + one DataNode and one ResourceManager + one NodeManager, all on 127.0.0.1, with fixed
 * NameNode and ResourceManager ports. Writes the client configuration to {@code <run>/conf}, then the
 * {@code <run>/READY} marker, and runs until killed.
 * Arguments: run dir, NameNode port, NameNode http port, first RM port (scheduler; tracker, client and
 * admin follow), RM web port, NodeManager memory in MB, job history server port and web port (the server
 * itself is a JVM of its own), the MapReduce framework's class path on this machine (the containers run
 * MapReduce on it), the Java options of the containers' JVMs (the Java 17 opens Hadoop needs).
 */
public class MiniCluster {

    public static void main(String[] args) {
        try {
            run(args);
        } catch (Throwable e) {
            // a failed start must end the JVM, whose service threads would otherwise keep it alive
            e.printStackTrace();
            System.exit(1);
        }
    }

    private static void run(String[] args) throws Exception {
        File run = new File(args[0]).getAbsoluteFile();
        int nnPort = Integer.parseInt(args[1]);
        int nnHttpPort = Integer.parseInt(args[2]);
        int rmBase = Integer.parseInt(args[3]);
        int rmWebPort = Integer.parseInt(args[4]);
        String nmMemory = args[5];
        int jobHistoryPort = Integer.parseInt(args[6]);
        int jobHistoryWebPort = Integer.parseInt(args[7]);
        String mapReduceClassPath = args[8];
        String containerJavaOptions = args[9];
        String host = "127.0.0.1";
        String fs = "hdfs://" + host + ":" + nnPort;
        String user = System.getProperty("user.name");

        Configuration conf = new Configuration();
        conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, new File(run, "hdfs").getPath());
        conf.set("dfs.permissions.enabled", "false");
        conf.set("dfs.replication", "1");
        conf.set("dfs.datanode.hostname", host);
        conf.set("hadoop.proxyuser." + user + ".hosts", "*");
        conf.set("hadoop.proxyuser." + user + ".groups", "*");
        long t0 = System.currentTimeMillis();
        MiniDFSCluster dfs = new MiniDFSCluster.Builder(conf).nameNodePort(nnPort).nameNodeHttpPort(nnHttpPort)
                .numDataNodes(1).format(true).checkDataNodeHostConfig(true).build();
        dfs.waitActive();
        System.out.println("HDFS up at " + fs + " in " + (System.currentTimeMillis() - t0) + " ms");

        // what clients get in yarn-site.xml: MiniYARNCluster rewrites its own copy to localhost:<port>
        Configuration yarnSite = new Configuration(false);
        yarnSite.set(YarnConfiguration.RM_HOSTNAME, host);
        yarnSite.set(YarnConfiguration.RM_SCHEDULER_ADDRESS, host + ":" + rmBase);
        yarnSite.set(YarnConfiguration.RM_RESOURCE_TRACKER_ADDRESS, host + ":" + (rmBase + 1));
        yarnSite.set(YarnConfiguration.RM_ADDRESS, host + ":" + (rmBase + 2));
        yarnSite.set(YarnConfiguration.RM_ADMIN_ADDRESS, host + ":" + (rmBase + 3));
        yarnSite.set(YarnConfiguration.RM_WEBAPP_ADDRESS, host + ":" + rmWebPort);
        yarnSite.set(YarnConfiguration.RM_SCHEDULER_MINIMUM_ALLOCATION_MB, "256");
        yarnSite.set(YarnConfiguration.RM_SCHEDULER_MAXIMUM_ALLOCATION_MB, nmMemory);
        yarnSite.set(YarnConfiguration.LOG_AGGREGATION_ENABLED, "true");
        yarnSite.set(YarnConfiguration.NM_REMOTE_APP_LOG_DIR, "/tmp/logs");

        YarnConfiguration yarnConf = new YarnConfiguration(conf);
        yarnConf.set("fs.defaultFS", fs);
        yarnConf.setBoolean(YarnConfiguration.YARN_MINICLUSTER_FIXED_PORTS, true);
        yarnSite.forEach(e -> yarnConf.set(e.getKey(), e.getValue()));
        yarnConf.set("yarn.nodemanager.hostname", host);
        yarnConf.set(YarnConfiguration.NM_ADDRESS, host + ":0");
        // free ports (fixed-port mode would take the defaults 8040/8042), so that two clusters can share a machine
        yarnConf.set(YarnConfiguration.NM_LOCALIZER_ADDRESS, host + ":0");
        yarnConf.set(YarnConfiguration.NM_WEBAPP_ADDRESS, host + ":0");
        yarnConf.set(YarnConfiguration.NM_PMEM_MB, nmMemory);
        // MiniYARNCluster sets the NodeManager memory from this key (default 4096)
        yarnConf.set("yarn.minicluster.yarn.nodemanager.resource.memory-mb", nmMemory);
        yarnConf.set(YarnConfiguration.NM_VCORES, "4");
        yarnConf.set(YarnConfiguration.NM_VMEM_CHECK_ENABLED, "false");
        yarnConf.set(YarnConfiguration.NM_PMEM_CHECK_ENABLED, "false");
        yarnConf.set("yarn.nodemanager.disk-health-checker.max-disk-utilization-per-disk-percentage", "100");
        yarnConf.set("yarn.nodemanager.disk-health-checker.min-free-space-per-disk-mb", "0");
        yarnConf.set(YarnConfiguration.DEBUG_NM_DELETE_DELAY_SEC, "600");
        // every container JVM (MapReduce's application master and tasks) gets the Java 17 opens
        yarnConf.set(YarnConfiguration.NM_ADMIN_USER_ENV, "MALLOC_ARENA_MAX=$MALLOC_ARENA_MAX,JDK_JAVA_OPTIONS=" + containerJavaOptions);
        // MapReduce's shuffle service, which every task container asks for: the ShuffleHandler of the framework's
        // jars in a class loader of its own (with its package, whose package-private classes it uses; the other
        // Hadoop classes it builds on come from this JVM's), on a free port
        File mapReduceLib = new File(mapReduceClassPath).getParentFile();
        File[] shuffleJars = mapReduceLib.listFiles((dir, name) -> name.startsWith("hadoop-mapreduce-client-shuffle-")
                || name.startsWith("hadoop-mapreduce-client-core-") || name.startsWith("netty-3.") || name.startsWith("leveldbjni-all-"));
        yarnConf.set(YarnConfiguration.NM_AUX_SERVICES, "mapreduce_shuffle");
        yarnConf.set("yarn.nodemanager.aux-services.mapreduce_shuffle.class", "org.apache.hadoop.mapred.ShuffleHandler");
        yarnConf.set("yarn.nodemanager.aux-services.mapreduce_shuffle.classpath", Arrays.stream(shuffleJars)
                .map(File::getPath).collect(Collectors.joining(File.pathSeparator)));
        yarnConf.set("yarn.nodemanager.aux-services.mapreduce_shuffle.system-classes", "-org.apache.hadoop.mapred.,java.,javax.,org.w3c.dom.,org.xml.sax.,"
                + "org.slf4j.,org.apache.commons.logging.,org.apache.log4j.,org.apache.hadoop.");
        yarnConf.set("mapreduce.shuffle.port", "0");
        // the shaded jar has no capacity-scheduler.xml; the AM share must hold a Spark driver
        yarnConf.set("yarn.scheduler.capacity.root.queues", "default");
        yarnConf.set("yarn.scheduler.capacity.root.default.capacity", "100");
        yarnConf.set("yarn.scheduler.capacity.root.default.maximum-capacity", "100");
        yarnConf.set("yarn.scheduler.capacity.maximum-am-resource-percent", "1.0");

        FileSystem hdfs = dfs.getFileSystem();
        mkdir(hdfs, "/tmp", (short) 01777);
        mkdir(hdfs, "/tmp/hive", (short) 01777);
        mkdir(hdfs, "/tmp/logs", (short) 01777);
        mkdir(hdfs, "/tmp/obsavo", (short) 01777);
        mkdir(hdfs, "/user", (short) 0755);
        mkdir(hdfs, "/user/" + user, (short) 0755);
        mkdir(hdfs, "/user/hive/warehouse", (short) 01777);

        t0 = System.currentTimeMillis();
        MiniYARNCluster yarn = new MiniYARNCluster("obsavo", 1, 1, 1);
        yarn.init(yarnConf);
        yarn.start();
        while (yarn.getResourceManager().getRMContext().getRMNodes().isEmpty()) {
            Thread.sleep(200);
        }
        System.out.println("YARN up at " + host + ":" + (rmBase + 2) + " in " + (System.currentTimeMillis() - t0) + " ms");

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            yarn.stop();
            dfs.shutdown();
        }));

        File confDir = new File(run, "conf");
        confDir.mkdirs();
        Configuration core = new Configuration(false);
        core.set("fs.defaultFS", fs);
        core.set("hadoop.proxyuser." + user + ".hosts", "*");
        core.set("hadoop.proxyuser." + user + ".groups", "*");
        write(core, new File(confDir, "core-site.xml"));
        Configuration hdfsSite = new Configuration(false);
        hdfsSite.set("dfs.replication", "1");
        hdfsSite.set("dfs.permissions.enabled", "false");
        write(hdfsSite, new File(confDir, "hdfs-site.xml"));
        write(yarnSite, new File(confDir, "yarn-site.xml"));
        // MapReduce on YARN, as the clients (HiveServer2 answers the program's questions from it) and the job
        // history server read it
        Configuration mapred = new Configuration(false);
        mapred.set("mapreduce.framework.name", "yarn");
        mapred.set("mapreduce.application.classpath", mapReduceClassPath);
        mapred.set("mapreduce.jobhistory.address", host + ":" + jobHistoryPort);
        mapred.set("mapreduce.jobhistory.webapp.address", host + ":" + jobHistoryWebPort);
        mapred.set("mapreduce.jobhistory.admin.address", host + ":0");
        write(mapred, new File(confDir, "mapred-site.xml"));

        Files.writeString(new File(run, "READY").toPath(), fs + "\n");
        new CountDownLatch(1).await();
    }

    private static void mkdir(FileSystem fs, String dir, short mode) throws Exception {
        Path path = new Path(dir);
        fs.mkdirs(path);
        fs.setPermission(path, new FsPermission(mode));
    }

    private static void write(Configuration conf, File file) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            conf.writeXml(out);
        }
    }
}
