/*
 * Keeps in memory the connection entries read from a configuration XML file, plus entries
 * registered by name from elsewhere, and writes the file back when file entries are added, deleted
 * or persisted. init reads the file, skips parsing when its MD5 hash equals the last one
 * processed, parses the entries, then moves those carrying a non-empty unsupported tag into a
 * separate list. All collections and the hash are guarded by one lock object. Until init has run,
 * every list starts empty. Writing encrypts the entries with the user key and replaces the whole
 * file.
 */
package eu.obsavo.connections.service;

import com.google.common.base.Strings;
import com.solrevex.io.Base64;
import com.solrevex.io.process.XMLTools;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Tools;
import com.solrevex.tools.XMLException;
import com.solrevex.tools.cipher.CipherException;
import com.solrevex.tools.cipher.KeyGeneratorTool;

import eu.obsavo.ObsavoTools;
import eu.obsavo.connections.ObsavoConnectionEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.digest.DigestUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ObsavoOnSiteConnectionService {

	public static final String PROPERTY_XML_CONNECTIONS_FILE = "obsavo_connections.xml";

	/**
	 * Supported entries read from the file; the only collection that is written back to it.
	 */
	private List<ObsavoConnectionEntry> legacyConnections = new ArrayList<>();
	/**
	 * Entries registered by name; they are never written to the file and shadow a file entry of
	 * the same name in getConnectionEntry.
	 */
	private Map<String, ObsavoConnectionEntry> repositoryConnections = new HashMap<>();
	/**
	 * moveUnsupportedEntries takes this lock again while init already holds it, which works
	 * because Java monitors are reentrant.
	 */
	private final Object connectionsLock = new Object();
	/**
	 * Rebuilt from scratch on every reparse, so it only reflects the latest file content.
	 */
	private List<ObsavoConnectionEntry> unsupportedConnections = new ArrayList<>();
	/**
	 * A null value forces the next init to parse the file whatever its content.
	 */
	private String previousConnectionsXMLHash = null;

	public void init() {
		synchronized (connectionsLock) {
			File connectionsFile = getConnectionsFile();
			if (connectionsFile.exists()) {

				// exists, so read
				try {
					String xmlString = Tools.readTextFile(
							new InputStreamReader(new FileInputStream(connectionsFile), StandardCharsets.UTF_8));

					// read only if different
					String currentHash = DigestUtils.md5Hex(xmlString);
					// For example, the first call sees null and parses; a second call on an
					// unchanged file gets the same hash and leaves the lists untouched, so entries
					// added in memory survive.
					if (previousConnectionsXMLHash == null || !previousConnectionsXMLHash.equals(currentHash)) {

						if (!xmlString.isEmpty()) {
							Document document = XMLTools.parse(xmlString);
							Element connectionElement = document.getDocumentElement();
							legacyConnections = new ArrayList<>(parseEntries(connectionElement));
						} else {
							// An empty file clears the entries instead of being handed to the XML
							// parser.
							legacyConnections.clear();
						}

						moveUnsupportedEntries();

						// Stored only after parsing succeeded; if parsing throws, the old hash
						// remains and the next init tries again.
						previousConnectionsXMLHash = currentHash;
					}

				} catch (Exception e) {
					LogService.getRoot().warning("Problem while reading the Obsavo connections xml file.");
					LogService.getRoot().fine(e.toString());
					e.printStackTrace();
				}
			} else {
				// On a server a missing file is neither created nor are the current entries
				// cleared.
				if (!ObsavoTools.isRunningOnServer()) {
					// does not exist, so create it
					try {
						connectionsFile.createNewFile();
						legacyConnections.clear();
						moveUnsupportedEntries();
						// The new file is empty, and its hash differs from null, so the next init
						// parses it and clears the entries again.
						previousConnectionsXMLHash = null;
					} catch (IOException e) {
						LogService.getRoot().warning("Cannot create Obsavo connection file.");
						LogService.getRoot().fine(e.toString());
					}
				}
			}
		}
	}

	private static File getConnectionsFile() {
		return ObsavoTools.getConfigFile(PROPERTY_XML_CONNECTIONS_FILE);
	}

	private void moveUnsupportedEntries() {
		synchronized (connectionsLock) {
			unsupportedConnections.clear();
			// Iterates over a copy because removing from the list being looped over would throw
			// ConcurrentModificationException.
			List<ObsavoConnectionEntry> rces = new ArrayList<>(legacyConnections);
			for (ObsavoConnectionEntry rce : rces) {
				if (!Strings.isNullOrEmpty(rce.getUnsupportedTag())) {
					legacyConnections.remove(rce);
					unsupportedConnections.add(rce);
				}
			}
		}
	}

	public List<ObsavoConnectionEntry> getConnectionEntries() {
		synchronized (connectionsLock) {
			// This is a read-only copy taken under the lock, so later changes are not reflected
			// in it.
			return Collections.unmodifiableList(new ArrayList<>(legacyConnections));
		}
	}

	public ObsavoConnectionEntry getConnectionEntry(String name) {
		synchronized (connectionsLock) {
			if (repositoryConnections.containsKey(name)) {
				return repositoryConnections.get(name);
			} else {
				for (ObsavoConnectionEntry entry : legacyConnections) {
					if (entry.getName().equals(name)) {
						return entry;
					}
				}
			}
			return null;
		}
	}

	public ObsavoConnectionEntry getUnsupportedConnectionEntry(String name) {
		synchronized (connectionsLock) {
			for (ObsavoConnectionEntry entry : unsupportedConnections) {
				if (entry.getName().equals(name)) {
					return entry;
				}
			}
			return null;
		}
	}

	public List<ObsavoConnectionEntry> getUnsupportedConnectionEntries() {
		synchronized (connectionsLock) {
			// Unlike getConnectionEntries, this wraps the live list without copying, so callers
			// see later changes made by init.
			return Collections.unmodifiableList(unsupportedConnections);
		}
	}

	public void addConnectionEntry(ObsavoConnectionEntry entry) {
		synchronized (connectionsLock) {
			legacyConnections.add(entry);
			// Sorting before the write keeps the file in COMPARATOR order.
			Collections.sort(legacyConnections, ObsavoConnectionEntry.COMPARATOR);
			writeConnectionEntries(legacyConnections);
		}
	}

	public void addRepositoryConnectionEntry(String connectionName, ObsavoConnectionEntry entry) {
		synchronized (connectionsLock) {
			repositoryConnections.put(connectionName, entry);
		}
	}

	public void deleteConnectionEntry(ObsavoConnectionEntry entry) {
		synchronized (connectionsLock) {
			// The file is rewritten only for a non-null entry, even when nothing was actually
			// removed.
			legacyConnections.remove(entry);
			if (entry != null) {
				writeConnectionEntries(legacyConnections);
			}
		}
	}

	public static Collection<ObsavoConnectionEntry> parseEntries(Element entries) throws XMLException, CipherException {
		if (!entries.getTagName().equals("obsavo-entries")) {
			throw new XMLException("Outer tag must be <obsavo-entries>");
		}

		// A missing attribute yields an empty string, and the entries are then read with the user's
		// key, which encrypted them.
		String base64Key = entries.getAttribute("key");
		Key key = null;
		if (base64Key.isEmpty()) {
			key = ObsavoTools.getUserKey();
		} else {
			try {
				// If decoding fails, the key stays null and the entries are still parsed with it.
				key = KeyGeneratorTool.makeKey(Base64.decode(base64Key));
			} catch (IOException e) {
				LogService.getRoot().warning("Failed to decode the key belonging to <obsavo-entries> XML tag.");
				e.printStackTrace();
			}
		}

		Collection<ObsavoConnectionEntry> result = new ArrayList<>();
		// getElementsByTagName matches descendants at any depth, not only direct children.
		NodeList children = entries.getElementsByTagName("obsavo-connection-entry");
		for (int i = 0; i < children.getLength(); i++) {
			ObsavoConnectionEntry rce = null;
			try {
				// Each entry is parsed on its own, so one bad entry is logged and skipped while
				// the rest still load.
				rce = new ObsavoConnectionEntry((Element) children.item(i ), key);
				result.add(rce);
			} catch (Exception e) {
				// The fallback label counts from one: the first element is reported as entry
				// number 1.
				String name = "entry number " + (i + 1);
				try {
					name = XMLTools.getTagContents((Element) children.item(i ), "name");
				} catch (Exception e1) { /* Do nothing. */ }
				LogService.getRoot().warning("Error during loading connection entry: " + name + " Reason: " + e);
				e.printStackTrace();
			}
		}
		return result;
	}

	public void persistConnectionEntries() {
		synchronized (connectionsLock) {
			writeConnectionEntries(legacyConnections);
		}
	}

	private static void writeConnectionEntries(Collection<ObsavoConnectionEntry> connectionEntries) {
		File connectionEntriesFile = getConnectionsFile();
		Key key = ObsavoTools.getUserKey();
		// Without a user key the write is skipped silently and the file keeps its old content.
		if (key == null) {
			return;
		}
		try {
			XMLTools.stream(toXML(connectionEntries, key), connectionEntriesFile, StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Write failures are only logged; callers are not told the file is stale.
			LogService.getRoot().log(Level.WARNING, "Failed to write database connections file: " + e, e);
		}
	}

	public static Document toXML(Collection<ObsavoConnectionEntry> connectionEntries, Key key)
			throws ParserConfigurationException, DOMException, CipherException {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("obsavo-entries");
		// The key is not stored beside the entries it encrypts: parseEntries reads them with the
		// user's key.
		doc.appendChild(root);
		for (ObsavoConnectionEntry entry : connectionEntries) {
			root.appendChild(entry.toXML(doc, key));
		}
		return doc;
	}

	public void dispose() {
		// nothing to do
	}
}
