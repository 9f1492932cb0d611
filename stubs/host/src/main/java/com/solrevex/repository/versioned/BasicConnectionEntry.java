// Stand-in for the host application: a connection entry of a repository on disk: "<name>.conninfo" holds the
// connection's type, id, parameter groups and value providers as XML (the name is the entry's name); its other
// files are copied into "<name>.conninfo.files".
package com.solrevex.repository.versioned;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.valueprovider.ValueProvider;
import com.solrevex.io.process.XMLTools;
import com.solrevex.operator.IOObject;
import com.solrevex.repository.ConnectionEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.ProgressListener;
import com.solrevex.tools.XMLException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

class BasicConnectionEntry implements ConnectionEntry {

	private final NewFilesystemRepository repository;
	private final String[] parts;

	BasicConnectionEntry(NewFilesystemRepository repository, String[] parts) {
		this.repository = repository;
		this.parts = parts;
	}

	@Override
	public String getName() {
		return parts[parts.length - 1];
	}

	@Override
	public RepositoryLocation getLocation() {
		return repository.location(parts);
	}

	@Override
	public String getConnectionType() {
		try {
			return readDocument().getDocumentElement().getAttribute("type");
		} catch (RepositoryException e) {
			// an entry that can't be read has no known type
			return null;
		}
	}

	@Override
	public IOObject retrieveData(ProgressListener listener) throws RepositoryException {
		Element root = readDocument().getDocumentElement();
		ConnectionConfigurationBuilder configuration = new ConnectionConfigurationBuilder(getName(), root.getAttribute("type"))
				.withId(root.getAttribute("id"));
		for (Element group : XMLTools.getChildElements(root, "group")) {
			List<ConfigurationParameter> parameters = new ArrayList<>();
			for (Element parameter : XMLTools.getChildElements(group, "parameter")) {
				parameters.add(new ConfigurationParameter(parameter.getAttribute("key"), value(parameter),
						Boolean.parseBoolean(parameter.getAttribute("encrypted")), Boolean.parseBoolean(parameter.getAttribute("enabled")),
						parameter.hasAttribute("injector") ? parameter.getAttribute("injector") : null));
			}
			configuration.withKeys(group.getAttribute("name"), parameters);
		}
		for (Element provider : XMLTools.getChildElements(root, "value-provider")) {
			Map<String, String> parameters = new LinkedHashMap<>();
			XMLTools.getChildElements(provider, "parameter").forEach(p -> parameters.put(p.getAttribute("key"), value(p)));
			configuration.withValueProvider(new ValueProvider(provider.getAttribute("name"), provider.getAttribute("type"), parameters));
		}
		List<Path> otherFiles;
		try (Stream<Path> files = Files.isDirectory(filesDir()) ? Files.list(filesDir()) : Stream.empty()) {
			otherFiles = files.sorted().collect(Collectors.toList());
		} catch (IOException e) {
			throw new RepositoryException("Cannot read the files of " + getLocation() + ": " + e.getMessage(), e);
		}
		return new ConnectionInformationContainerIOObject(new ConnectionInformationBuilder(configuration.build())
				.withOtherFiles(otherFiles).inRepository(repository).build());
	}

	void write(ConnectionInformation connection) throws RepositoryException {
		ConnectionConfiguration configuration = connection.getConfiguration();
		Document document = XMLTools.createDocumentBuilder().newDocument();
		Element root = document.createElement("connection");
		document.appendChild(root);
		root.setAttribute("type", configuration.getType());
		root.setAttribute("id", configuration.getId());
		configuration.getKeyMap().forEach((name, parameters) -> {
			Element group = XMLTools.addTag(root, "group");
			group.setAttribute("name", name);
			for (ConfigurationParameter parameter : parameters) {
				Element element = parameter(group, parameter.getName(), parameter.getValue());
				element.setAttribute("enabled", String.valueOf(parameter.isEnabled()));
				element.setAttribute("encrypted", String.valueOf(parameter.isEncrypted()));
				if (parameter.isInjected()) {
					element.setAttribute("injector", parameter.getInjectorName());
				}
			}
		});
		for (ValueProvider provider : configuration.getValueProviders()) {
			Element element = XMLTools.addTag(root, "value-provider");
			element.setAttribute("name", provider.getName());
			element.setAttribute("type", provider.getType());
			provider.getParameters().forEach((key, value) -> parameter(element, key, value));
		}
		Path file = repository.getRealPath(this);
		try {
			Files.createDirectories(file.getParent());
			XMLTools.stream(document, file.toFile(), StandardCharsets.UTF_8);
			Set<String> kept = new HashSet<>();
			for (Path otherFile : connection.getOtherFiles()) {
				Path target = filesDir().resolve(otherFile.getFileName().toString());
				kept.add(target.getFileName().toString());
				if (!otherFile.toAbsolutePath().equals(target.toAbsolutePath())) {
					Files.createDirectories(filesDir());
					Files.copy(otherFile, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
			if (Files.isDirectory(filesDir())) {
				try (Stream<Path> files = Files.list(filesDir())) {
					for (Path old : files.filter(f -> !kept.contains(f.getFileName().toString())).collect(Collectors.toList())) {
						Files.delete(old);
					}
				}
			}
		} catch (IOException | XMLException e) {
			throw new RepositoryException("Cannot store the connection " + getLocation() + ": " + e.getMessage(), e);
		}
	}

	private Path filesDir() {
		Path file = repository.resolve(parts);
		return file.resolveSibling(file.getFileName() + NewFilesystemRepository.CONNECTION_FILES_SUFFIX);
	}

	private Document readDocument() throws RepositoryException {
		try {
			return XMLTools.parse(repository.getRealPath(this).toFile());
		} catch (IOException | SAXException e) {
			throw new RepositoryException("Cannot read the connection " + getLocation() + ": " + e.getMessage(), e);
		}
	}

	/** A null value is written as the attribute null="true". */
	private static Element parameter(Element parent, String key, String value) {
		Element element = XMLTools.addTag(parent, "parameter");
		element.setAttribute("key", key);
		if (value == null) {
			element.setAttribute("null", "true");
		} else {
			element.setTextContent(value);
		}
		return element;
	}

	private static String value(Element parameter) {
		return Boolean.parseBoolean(parameter.getAttribute("null")) ? null : parameter.getTextContent();
	}

	@Override
	public String toString() {
		return getLocation().toString();
	}
}
