package eu.obsavo.connections.manager.parameters;

import com.sun.jersey.client.urlconnection.HttpURLConnectionFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.net.util.TrustManagerUtils;

public class ObsavoHttpsIgnoreCertConnectionFactory implements HttpURLConnectionFactory {

    private final SSLContext noCertSSLContext;

    public ObsavoHttpsIgnoreCertConnectionFactory() throws NoSuchAlgorithmException, KeyManagementException {
        noCertSSLContext = noCertSSLContext();
    }

    @Override
    public HttpURLConnection getHttpURLConnection(URL url) throws IOException {
        if ("https".equals(url.getProtocol())) {
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            con.setHostnameVerifier(NoopHostnameVerifier_INSTANCE);
            con.setSSLSocketFactory(noCertSSLContext.getSocketFactory());
            return con;
        } else {
            return (HttpURLConnection) url.openConnection();
        }
    }

    private static SSLContext noCertSSLContext() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslcontext = SSLContext.getInstance("SSL");
        TrustManager[] trustAllCerts = new TrustManager[] { TrustManagerUtils.getAcceptAllTrustManager() };
        sslcontext.init(null, trustAllCerts, new SecureRandom());
        return sslcontext;
    }

    /**
     * This method returns certificates from destination URL.
     *
     * @param url
     *            the target URL.
     * @return the certificate chain.
     */
    public static Certificate[] getCertificates(String url) {
        Certificate[] certs;
        HttpsURLConnection conn = null;

        try {
            URL destinationURL = new URL(url);
            conn = (HttpsURLConnection) destinationURL.openConnection();

            conn.setHostnameVerifier(NoopHostnameVerifier_INSTANCE);
            conn.setSSLSocketFactory(noCertSSLContext().getSocketFactory());
            conn.connect();
            certs = conn.getServerCertificates();
        } catch (ClassCastException | IOException | KeyManagementException | NoSuchAlgorithmException ex) {
            certs = new Certificate[0];
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return certs;
    }

    public static String generateCertFingerPrint(Certificate cert) throws CertificateEncodingException {
        String hash = DigestUtils.sha256Hex(cert.getEncoded()).toUpperCase();
        return hash.replaceAll("..(?!$)", "$0:");
    }

    private static final HostnameVerifier NoopHostnameVerifier_INSTANCE = new NoopHostnameVerifier();

    private static class NoopHostnameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String s, SSLSession sslSession) {
            return true;
        }

        @Override
        public final String toString() {
            return "NO_OP";
        }
    }

}
