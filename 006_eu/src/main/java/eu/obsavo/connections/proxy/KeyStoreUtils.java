package eu.obsavo.connections.proxy;

import com.solrevex.SolreVex;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.tools.TempFileTools;
import com.solrevex.tools.net.UserProvidedTLSCertificateLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import sun.security.x509.X509CertImpl;

/**
 * This class is responsible for creating a new trust store, with the JRE's trusted certs
 * and the user installed trusted certs, and installing it as the trust store in use.
 *
 */
public class KeyStoreUtils {

    private KeyStoreUtils() {
        //empty ctor for util class
    }

    /**
     * SolreVex version number where the certificate API exists.
     */
    private static final VersionNumber CERTIFICATE_API_VERSION_NUMBER = new VersionNumber(10, 5,0);
    private static final Logger logger = Logger.getLogger(KeyStoreUtils.class.getName());
    private static final String USER_CERT_PREFIX = "user_cert_";
    private static final String X509 = "X.509";
    private static final char SEPARATOR = '_';
    private static final String TMP_PREFIX = "cacerts-rm";
    private static final String TMP_SUFFIX = "jks";
    private static final UserProvidedTLSCertificateLoader certLoader = UserProvidedTLSCertificateLoader.INSTANCE;


    private static final String CERTIFICATE_INFO_CLASS_NAME = "com.solrevex.tools.net.CertificateInfo";

    private final Set<Certificate> loadedCerts = Collections.synchronizedSet(new HashSet<>());

    private static KeyStoreUtils INSTANCE;

    public static synchronized KeyStoreUtils getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new KeyStoreUtils();
        }
        return INSTANCE;
    }

    /**
     * Reloads certificates from the provided certificate file.
     *
     * @param absolutePathToCert the certificate file absolute path
     * @param connectionEntryFullName the connection entry name, used in log and error messages
     */
    public synchronized void reloadCertificates(Path absolutePathToCert, String connectionEntryFullName) {
        try {
            logger.finest(() -> String.format("Probing to load new trusted certificates of %s from file %s",
                    connectionEntryFullName, absolutePathToCert));

            final Collection<? extends Certificate> newCertificates = getNewCertificatesCollection(absolutePathToCert);

            if (newCertificates.isEmpty()) {
                logger.finest("No certificate found in provided file");
                return;
            }

            if (loadedCerts.containsAll(newCertificates)) {
                logger.finest("Every certificate in the specified file has been loaded into truststore before");
                return;
            }

            logger.info(() -> String.format("Loading trusted certificates for %s obsavo-proxy connection", connectionEntryFullName));

            newCertificates.stream().filter(x -> x instanceof X509CertImpl).map(X509CertImpl.class::cast).forEach(cert -> {
                logger.info(() -> String.format("Certificate DN:      %s", cert.getSubjectDN()));
                logger.info(() -> String.format("Fingerprint SHA-1:   %s", getFingerprint(cert, "SHA-1")));
                logger.info(() -> String.format("Fingerprint SHA-256: %s", getFingerprint(cert, "SHA-256")));
            });

            final Map<Object, Certificate> allCertificates = getAllRequiredCertificates(absolutePathToCert, newCertificates);

            final KeyStore keystore = createNewKeystore(allCertificates);

            setNewTrustStoreAndPassword(keystore);

            // reload trust managers
            getMethodAsAccessible(certLoader.getClass(), "refreshTrustStoreInDefaultSSLContext").invoke(certLoader);

            logger.info(String.format("The new cert store contains %s trusted certificates", allCertificates.size()));

            loadedCerts.addAll(newCertificates);

        } catch (CertificateException ce) {
            logger.log(Level.SEVERE, String.format("Couldn't read certificates from selected file %s within %s connection object.", absolutePathToCert, connectionEntryFullName), ce);
            throw new IllegalArgumentException(String.format("Couldn't read certificates from selected file %s within %s connection object.", absolutePathToCert.getFileName().toString(), connectionEntryFullName), ce);
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Loading of user provided certificates failed for " + connectionEntryFullName, e);
            throw new IllegalStateException("Loading of user provided certificates failed for " + connectionEntryFullName, e);
        }
    }

    private static void setNewTrustStoreAndPassword(KeyStore keystore) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        //Set property and password whether an older RM is used or not!
        String password = UUID.randomUUID().toString();
        Path keystoreFile = TempFileTools.createTempFile(TMP_PREFIX, TMP_SUFFIX, false);
        try (OutputStream out = Files.newOutputStream(keystoreFile)) {
            keystore.store(out, password.toCharArray());
        }

        System.setProperty("javax.net.ssl.trustStore", keystoreFile.toAbsolutePath().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", password);
    }

    private static KeyStore createNewKeystore(Map<Object, Certificate> allCertificates) throws IllegalAccessException, InvocationTargetException {
        Method createKeyStoreMethod = getMethodAsAccessible(certLoader.getClass(), "createKeyStore", Map.class);
        return (KeyStore) createKeyStoreMethod.invoke(certLoader, allCertificates);
    }

    private Map<Object, Certificate> getAllRequiredCertificates(Path absolutePathToCert, Collection<? extends Certificate> newCertificates) throws NoSuchAlgorithmException, KeyStoreException {
        BiFunction<Integer, String, Object> userCertificatesKeySupplier = getKeyFunctionForNewCertificates();

        Function<Integer, Object> existingCertificatesKeySupplier = getKeyFunctionForOldCertificates();

        Map<Object, Certificate> allCertificates = new HashMap<>(getCertificatesMap(existingCertificatesKeySupplier));
        allCertificates.putAll(readCertificates(newCertificates, absolutePathToCert, userCertificatesKeySupplier));
        return allCertificates;
    }

    private static Function<Integer, Object> getKeyFunctionForOldCertificates() {
        return SolreVex.getVersion().isAtLeast(CERTIFICATE_API_VERSION_NUMBER) ? getCertificateInfoSupplier() : getStringSupplier();
    }

    private static BiFunction<Integer, String, Object> getKeyFunctionForNewCertificates() {
        return SolreVex.getVersion().isAtLeast(CERTIFICATE_API_VERSION_NUMBER) ? getUserCertificatesCertificateInfoSupplier() : getUserCertificatesStringSupplier();
    }

    private static Method getMethodAsAccessible(Class<?> clazz, String methodName, Class<?> ... arguments) {
        try {
            Method method = clazz.getDeclaredMethod(methodName, arguments);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    private Collection<? extends Certificate> getNewCertificatesCollection(Path certFilePath) throws CertificateException {
        if (!certFilePath.toFile().exists()) {
            return Collections.emptyList();
        }

        String filename = certFilePath.getFileName().toString();

        final CertificateFactory factory = CertificateFactory.getInstance(X509);
        try (InputStream fileInputStream = Files.newInputStream(certFilePath)) {
            return factory.generateCertificates(fileInputStream);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not find any certificates in " + filename, e);
            return Collections.emptyList();
        }
    }



    /**
     * Maps the given certificates to keys built from their index and the name of the specified file.
     *
     * @param certFilePath  the certificate file path
     */
    private Map<Object, Certificate> readCertificates(Collection<? extends Certificate> certificates, Path certFilePath, BiFunction<Integer, String, Object> supplier) {
        final String filename = certFilePath.getFileName().toString();

        final Map<Object, Certificate> result = new ConcurrentHashMap<>();
        int certCount = 0;
        for (Certificate certificate : certificates) {
            result.put(supplier.apply(certCount, filename), certificate);
            certCount++;
        }
        logger.finest(String.format("Found %d certificate%s in %s", certCount, certCount != 1 ? "s" : "", filename));
        return result;
    }

    /**
     * Builds String keys for the user certificates.
     * Should be used with older RM versions.
     * @return A bi function to get user certificates' keys based on their index and file names.
     */
    private static BiFunction<Integer, String, Object> getUserCertificatesStringSupplier() {
        return (i, filename) -> String.format("%s%s%d%s%s", USER_CERT_PREFIX, SEPARATOR, i, SEPARATOR, filename);
    }

    /**
     * Builds CertificateInfo keys for the user certificates.
     * Should be used with newer RM versions.
     * @return A bi function to get user certificates' keys based on their index and file names.
     */
    private static BiFunction<Integer, String, Object> getUserCertificatesCertificateInfoSupplier() {
        return (i, filename) -> {
            Object info = getCertificateInfoInstance();
            try {
                getMethodAsAccessible(info.getClass(), "setFileName", String.class).invoke(info, filename);
                return info;
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        };
    }

    private Map<Object, Certificate> getCertificatesMap(Function<Integer, Object> supplier) throws NoSuchAlgorithmException, KeyStoreException {
        List<X509Certificate> currentCertificates = getCurrentCertificates();
        return IntStream.range(0, currentCertificates.size())
                .boxed()
                .collect(Collectors.toMap(supplier, currentCertificates::get));
    }

    private static Function<Integer, Object> getStringSupplier() {
        return i -> String.format("jre_cert_%d", i);
    }

    /**
     * Return the function which is capable of creating a key object as CertificateInfo instance.
     *
     * @return the function which is capable of creating a key object as CertificateInfo instance.
     */
    private static Function<Integer, Object> getCertificateInfoSupplier() {
        return i -> getCertificateInfoInstance();
    }

    /**
     * Creates a CertificateInfo instance through reflection, as the class is not available in every
     * SolreVex version.
     *
     * @return a CertificateInfo object.
     */
    private static Object getCertificateInfoInstance() {
        try {
            Constructor<?> constructor = Class.forName(CERTIFICATE_INFO_CLASS_NAME).getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException | ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns all accepted certificates currently in the system trust store. Example of certs:
     *  - ISRG Root X1 (root certificates),
     *  - Amazon RSA 2048 M01 -> which is signed by Amazon Root CA 1 (intermediate),
     *  - emr.eu-central-1.amazonaws.com -> which is signed by Amazon RSA 2048 M01 (server)
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     */
    private List<X509Certificate> getCurrentCertificates() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        //passing null means that the SYSTEM trust store will be loaded
        trustManagerFactory.init((KeyStore) null);

        List<X509Certificate> certificates = Arrays.stream(trustManagerFactory.getTrustManagers())
                .filter(X509TrustManager.class::isInstance)
                .map(X509TrustManager.class::cast)
                .map(trustManager -> Arrays.asList(trustManager.getAcceptedIssuers()))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        logger.info(String.format("Found %d currently accepted certificates.", certificates.size()));
        return certificates;
    }


    /**
     * The digest of the certificate's encoded form in the algorithm, as upper-case hex pairs joined by ':'
     * (what keytool shows); null when it can't be computed.
     */
    private static String getFingerprint(X509Certificate cert, String algorithm) {
        try {
            byte[] digest = java.security.MessageDigest.getInstance(algorithm).digest(cert.getEncoded());
            return java.util.HexFormat.ofDelimiter(":").withUpperCase().formatHex(digest);
        } catch (java.security.GeneralSecurityException e) {
            return null;
        }
    }
}
