/*
 * Turns a ConnectionInformation, such as one from ObsavoConnectionInformationBuilder, into an
 * ObsavoConnectionEntry. create reads the parameter map, parses the stored connection XML into a
 * DOM element, rejects unsupported Hadoop versions and names the entry after the repository
 * location and configuration name. When Kerberos is on and the keytab parameter is enabled, it
 * also decodes the Base64 keytab and writes it to a temporary file whose path goes on the entry. A
 * static map keeps one keytab file name per configuration id, so repeated calls for the same
 * connection overwrite the same file.
 */
package eu.obsavo.connection;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.io.process.XMLTools;
import com.solrevex.tools.LogService;

import eu.obsavo.TempDir;
import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.exception.ObsavoConnectionEntryCreationException.InvalidConnectionXMLException;
import eu.obsavo.exception.ObsavoConnectionEntryCreationException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.lang3.SystemUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * This class converts the {@link ConnectionInformation} object (belonging to a
 * Obsavo Connection repository entry) to a {@link ObsavoConnectionEntry}.
 *
 */
public class RepositoryObsavoConnectionEntryFactory {

	/**
	 * The private constructor means only this factory can create instances; super builds the entry
	 * from the parsed root element and may throw InvalidConnectionXMLException.
	 */
	public static class RepositoryObsavoConnectionEntry extends ObsavoConnectionEntry {
		private RepositoryObsavoConnectionEntry(Element connectionElement)
				throws InvalidConnectionXMLException {
			super(connectionElement);
		}
	}

	//Map connectionID with filepath
	static final Map<String, String> KEYTAB_FILE_PATH_BY_CONNECTION_ID = new HashMap<>();

	/**
	 * The prefix handed to TempDir.getUniqueFileName when a connection first needs a keytab file.
	 */
	private static final String KEYTAB_FILE_NAME = "solrevex.keytab_";

	static ObsavoConnectionEntry create(ConnectionInformation connectionInformation)
			throws ObsavoConnectionEntryCreationException {

		//  PARSING XML

		try {
			Map<String, String> parameterMap = ObsavoConnectionHandler.getConnectionParameters(connectionInformation);

			// Parse the xml representation of the Obsavo Connection

			String connectionParamKey = ObsavoConnectionHandler.getParamFullKey("connection", "obsavo_connection.xml");
			// The key is the group "connection" joined with "obsavo_connection.xml", matching what
			// the builder writes.
			String xmlString = parameterMap.get(connectionParamKey);

			// Parse xml

			Element connectionElement = parseXml(xmlString);

			// Creating ObsavoConnectionEntry

			ObsavoConnectionEntry rce = new RepositoryObsavoConnectionEntry(connectionElement);

			// Setting Flags and names

			if (rce.getHadoopVersion().isUnsupportedVersion()) {
				// This is a subtype of ObsavoConnectionEntryCreationException, so the catch below
				// rethrows it unchanged instead of wrapping it.
				throw new ObsavoConnectionEntryCreationException.UnsupportedHadoopVersionException(
						rce.getUnsupportedHadoopVersionString());
			}
			String repositoryLocation = connectionInformation.getRepository().getLocation().getAbsoluteLocation();
			// Only one trailing slash is dropped. Example: location "repo/" with configuration
			// name "hdp" gives the entry name "repo/Connections/hdp".
			if (repositoryLocation.endsWith(String.valueOf('/'))) {
				repositoryLocation = repositoryLocation.substring(0, repositoryLocation.length() - 1);
			}
			rce.setName(repositoryLocation + "/Connections/" + connectionInformation.getConfiguration().getName());
			rce.setProxySource(connectionInformation.getRepository().getName());

			String enableKerberosParamKey = ObsavoConnectionHandler.getParamFullKey("security", "enable_kerberos");
			String keytabParamKey = ObsavoConnectionHandler.getParamFullKey("security", "kerberos_keytab");

			ConfigurationParameter enableKerberosParam = connectionInformation.getConfiguration()
					.getParameter(enableKerberosParamKey);
			ConfigurationParameter keytabParameter = connectionInformation.getConfiguration()
					.getParameter(keytabParamKey);

			// All three conditions must hold; a missing enable_kerberos value parses as false, so
			// no keytab is decoded or written.
			if (enableKerberosParam.isEnabled() && Boolean.parseBoolean(
					parameterMap.get(enableKerberosParamKey)) && keytabParameter.isEnabled()) {
				String encodedKeytabContent = parameterMap.get(keytabParamKey);
				byte[] decodedKeytabContent = base64DecodeKeytab(encodedKeytabContent);
				String keytabFileName = getKeytabFileName(connectionInformation);
				// The file is written before setKeytabFile, so the entry only points at a keytab
				// once writing has succeeded.
				writeKeytabFile(keytabFileName, decodedKeytabContent);
				rce.setKeytabFile(keytabFileName);
			}

			return rce;

			// Catching Exceptions

		} catch (InvalidConnectionXMLException e) {
			// XML errors raised by the entry constructor or by parseXml are wrapped in
			// RCEException with a fixed message.
			throw new ObsavoConnectionEntryCreationException.RCEException("Semantic issue detected with obsavo connection xml", e);
		} catch (ObsavoConnectionEntryCreationException e) {
			throw e;
		} catch (Throwable t) { // NOSONAR
			String msg = "Unexpected error during creation of Obsavo connection: " + t.getMessage();
			LogService.getRoot().log(Level.SEVERE, msg, t);
			throw new IllegalStateException(msg, t);
		}
	}

	static Element parseXml(String xmlString) throws ObsavoConnectionEntryCreationException.InvalidConnectionXMLException {
		try{
			// A NullPointerException from parsing, such as from a missing XML value, is mapped
			// like I/O and SAX errors to InvalidConnectionXMLException.
			Document document = XMLTools.parse(xmlString);
			Element connectionElement = document.getDocumentElement();
			return connectionElement;
		} catch (NullPointerException | IOException | SAXException e) {
			throw new ObsavoConnectionEntryCreationException.InvalidConnectionXMLException(
					"Invalid XML. Cannot parse.", e);
		}
	}

	static byte[] base64DecodeKeytab(String encodedKeytabContent) throws ObsavoConnectionEntryCreationException.Base64DecodeException {
		try {
			// Null or whitespace-only input is rejected before decoding. The basic decoder then
			// throws IllegalArgumentException for any character outside the Base64 alphabet, line
			// breaks included.
			if (encodedKeytabContent == null || encodedKeytabContent.trim().isEmpty()) {
				throw new ObsavoConnectionEntryCreationException.Base64DecodeException(
						"Failed to interpret empty string as Base64 encoded content", null);
			}
			return Base64.getDecoder()
					.decode(encodedKeytabContent.getBytes(StandardCharsets.UTF_8));
		} catch (NullPointerException | IllegalArgumentException e) {
			// the keytab content is secret, so it is kept out of the message
			throw new ObsavoConnectionEntryCreationException.Base64DecodeException(
					"Failed to interpret the keytab content as Base64 encoded content", e);
		}
	}

	static String getKeytabFileName(ConnectionInformation conn) throws ObsavoConnectionEntryCreationException.KeytabFileException {
		try {
			String id = conn.getConfiguration().getId();

			// Return existing filename
			if (KEYTAB_FILE_PATH_BY_CONNECTION_ID.containsKey(id)) {
				return KEYTAB_FILE_PATH_BY_CONNECTION_ID.get(id);
			}

			// Return new filename
			KEYTAB_FILE_PATH_BY_CONNECTION_ID.put(id, TempDir.getUniqueFileName(KEYTAB_FILE_NAME));
			return KEYTAB_FILE_PATH_BY_CONNECTION_ID.get(id);
		} catch (NullPointerException e) {
			throw new ObsavoConnectionEntryCreationException.KeytabFileException(
					"Unable to determine a unique name for temporal keytab file", e);
		}
	}

	static void writeKeytabFile(String fileName, byte[] decodedKeytabContent) throws ObsavoConnectionEntryCreationException.KeytabFileException {
		try {
			// A relative name is resolved against the process working directory.
			Path keytabFile = Paths.get(fileName).toAbsolutePath();
			// Create keytab file
			try {
				// An existing file is not an error: the run goes on and overwrites its contents
				// below.
				Files.createFile(keytabFile);
			} catch (FileAlreadyExistsException e) {
				LogService.getRoot().fine("Keytab file already exists, overwriting contents...");
			}
			LogService.getRoot().fine("Writing keytab file to " + keytabFile);
			// Set permissions on file to be readable and writable only by the owner
			if (SystemUtils.IS_OS_UNIX) {
				// Owner-only permissions are set before the secret bytes are written; on other
				// systems the file keeps its default permissions.
				Files.setPosixFilePermissions(keytabFile, PosixFilePermissions.fromString("rw-------"));
			}
			// Write keytab file
			try (OutputStream fis = new FileOutputStream(keytabFile.toFile())) {
				fis.write(decodedKeytabContent);
			}
			LogService.getRoot().finer("Keytab file written successfully");
		} catch (Exception e) {
			ObsavoConnectionEntryCreationException.KeytabFileException ex = new ObsavoConnectionEntryCreationException.KeytabFileException(
					"Problem occurred while writing keytab file.", e);
			LogService.getRoot().warning(ex.getMessage());
			throw ex;
		}
	}
}
