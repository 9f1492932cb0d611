package eu.obsavo.cluster;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

/**
 * A KDC on 127.0.0.1 (TCP and UDP) with two principals: {@code <client>@<realm>}, whose keytab is written to
 * {@code <dir>/client.keytab}, and {@code <pwUser>@<realm>} with the given password, for which
 * {@code <dir>/wrong-password.keytab} holds keys made from another password. Writes {@code <dir>/krb5.conf}
 * and then the {@code <dir>/READY} marker, and runs until killed.
 * Arguments: dir, realm, port, client user, password user, password.
 */
public class Kdc {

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
        File dir = new File(args[0]).getAbsoluteFile();
        String realm = args[1];
        int port = Integer.parseInt(args[2]);
        String client = args[3] + "@" + realm;
        String pwUser = args[4] + "@" + realm;
        String password = args[5];
        File work = new File(dir, "work");
        work.mkdirs();

        SimpleKdcServer kdc = new SimpleKdcServer();
        kdc.setWorkDir(work);
        kdc.setKdcRealm(realm);
        kdc.setKdcHost("127.0.0.1");
        kdc.setKdcTcpPort(port);
        kdc.setAllowUdp(true);
        kdc.setKdcUdpPort(port);
        kdc.init();

        kdc.createPrincipal(client);
        kdc.exportPrincipal(client, new File(dir, "client.keytab"));
        kdc.createPrincipal(pwUser, "not-" + password);
        kdc.exportPrincipal(pwUser, new File(dir, "wrong-password.keytab"));
        kdc.deletePrincipal(pwUser);
        kdc.createPrincipal(pwUser, password);

        kdc.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                kdc.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        Files.writeString(new File(dir, "krb5.conf").toPath(), String.join("\n",
                "[libdefaults]",
                "  default_realm = " + realm,
                "  dns_lookup_kdc = false",
                "  dns_lookup_realm = false",
                "  udp_preference_limit = 1",
                "  forwardable = true",
                "[realms]",
                "  " + realm + " = {",
                "    kdc = 127.0.0.1:" + port,
                "  }", ""));
        Files.writeString(new File(dir, "READY").toPath(), client + "\n");
        System.out.println("KDC for " + realm + " on 127.0.0.1:" + port);
        new CountDownLatch(1).await();
    }
}
