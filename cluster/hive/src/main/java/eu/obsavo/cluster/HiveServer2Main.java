package eu.obsavo.cluster;

import java.lang.reflect.Field;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hive.service.cli.thrift.ThriftCLIService;
import org.apache.hive.service.server.HiveServer2;

/**
 * Starts HiveServer2 from the hive-site.xml on the classpath, bound to hive.server2.thrift.bind.host:
 * Hive 2.3's binary transport never copies that setting into its listener, which would otherwise take
 * the wildcard address. Any start failure ends the JVM with exit code 1 instead of retrying silently.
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
            Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
            System.out.println("HiveServer2 started on " + conf.getVar(HiveConf.ConfVars.HIVE_SERVER2_THRIFT_BIND_HOST)
                    + ":" + conf.getIntVar(HiveConf.ConfVars.HIVE_SERVER2_THRIFT_PORT));
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
}
