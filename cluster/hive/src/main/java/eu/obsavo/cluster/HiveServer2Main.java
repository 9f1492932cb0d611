package eu.obsavo.cluster;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStore;
import org.apache.hadoop.hive.metastore.TSetIpAddressProcessor;
import org.apache.hadoop.hive.metastore.api.ThriftHiveMetastore;
import org.apache.hive.service.cli.thrift.ThriftCLIService;
import org.apache.hive.service.server.HiveServer2;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;

/**
 * Starts HiveServer2 from the hive-site.xml on the classpath, bound to hive.server2.thrift.bind.host:
 * Hive 2.3's binary transport never copies that setting into its listener, which would otherwise take
 * the wildcard address. Its embedded metastore is served to other clients (Spark) as a metastore service on
 * hive.metastore.port, on the same host (Hive 2.3's own metastore server would take the wildcard address too).
 * Any start failure ends the JVM with exit code 1 instead of retrying silently.
 */
public class HiveServer2Main {

    public static void main(String[] args) {
        try {
            HiveConf conf = new HiveConf();
            HiveServer2 server = new HiveServer2();
            server.init(conf);
            Field service = HiveServer2.class.getDeclaredField("thriftCLIService");
            service.setAccessible(true);
            Field host = ThriftCLIService.class.getDeclaredField("hiveHost");
            host.setAccessible(true);
            host.set(service.get(server), conf.getVar(HiveConf.ConfVars.HIVE_SERVER2_THRIFT_BIND_HOST));
            server.start();
            startMetastoreService(conf);
            Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
            System.out.println("HiveServer2 started on " + conf.getVar(HiveConf.ConfVars.HIVE_SERVER2_THRIFT_BIND_HOST)
                    + ":" + conf.getIntVar(HiveConf.ConfVars.HIVE_SERVER2_THRIFT_PORT));
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    private static void startMetastoreService(HiveConf conf) throws Exception {
        ThriftHiveMetastore.Iface handler = HiveMetaStore.newRetryingHMSHandler("metastore service", new HiveConf(conf), false);
        String host = conf.getVar(HiveConf.ConfVars.HIVE_SERVER2_THRIFT_BIND_HOST);
        int port = conf.getIntVar(HiveConf.ConfVars.METASTORE_SERVER_PORT);
        TServer metastore = new TThreadPoolServer(new TThreadPoolServer.Args(new TServerSocket(new InetSocketAddress(host, port)))
                .processor(new TSetIpAddressProcessor<>(handler)).protocolFactory(new TBinaryProtocol.Factory()));
        Thread serving = new Thread(metastore::serve, "metastore-service");
        serving.setDaemon(true);
        serving.start();
        System.out.println("Metastore service started on " + host + ":" + port);
    }
}
