// Stand-in for the host application: trusts TLS certificates the user adds. The trust store named by the
// system properties javax.net.ssl.trustStore / trustStorePassword becomes the default SSL context's.
package com.solrevex.tools.net;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public enum UserProvidedTLSCertificateLoader {

	INSTANCE;

	/** A key store holding the certificates as trusted entries, each under its key's text. */
	KeyStore createKeyStore(Map<Object, Certificate> certificates) throws GeneralSecurityException, IOException {
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(null, null);
		for (Map.Entry<Object, Certificate> entry : certificates.entrySet()) {
			keyStore.setCertificateEntry(String.valueOf(entry.getKey()), entry.getValue());
		}
		return keyStore;
	}

	/** Makes the trust store of the system properties the one of the default SSL context. */
	synchronized void refreshTrustStoreInDefaultSSLContext() throws GeneralSecurityException, IOException {
		String path = System.getProperty("javax.net.ssl.trustStore");
		if (path == null) {
			return;
		}
		String password = System.getProperty("javax.net.ssl.trustStorePassword");
		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = Files.newInputStream(Paths.get(path))) {
			trustStore.load(in, password == null ? null : password.toCharArray());
		}
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(trustStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, factory.getTrustManagers(), null);
		SSLContext.setDefault(context);
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
	}
}
