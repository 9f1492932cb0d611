// Stand-in for the host application: the editable state of one connection parameter in the connection editor;
// value, enabled state and injector name are JavaFX properties the editor's components bind to.
package com.solrevex.connection.gui.model;

import com.solrevex.connection.configuration.ConfigurationParameter;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ConnectionParameterModel {

	private final ConnectionParameterGroupModel group;
	private final String name;
	private final boolean encrypted;
	private final StringProperty value;
	private final BooleanProperty enabled;
	private final StringProperty injectorName;

	ConnectionParameterModel(ConnectionParameterGroupModel group, ConfigurationParameter parameter) {
		this.group = group;
		this.name = parameter.getName();
		this.encrypted = parameter.isEncrypted();
		this.value = new SimpleStringProperty(parameter.getValue());
		this.enabled = new SimpleBooleanProperty(parameter.isEnabled());
		this.injectorName = new SimpleStringProperty(parameter.getInjectorName());
	}

	public String getGroupName() {
		return group.getName();
	}

	public String getName() {
		return name;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public String getValue() {
		return value.get();
	}

	public void setValue(String value) {
		this.value.set(value);
	}

	public StringProperty valueProperty() {
		return value;
	}

	public boolean isEnabled() {
		return enabled.get();
	}

	public void setEnabled(boolean enabled) {
		this.enabled.set(enabled);
	}

	public BooleanProperty enabledProperty() {
		return enabled;
	}

	/** The value provider that injects the value, null if it is written in. */
	public String getInjectorName() {
		return injectorName.get();
	}

	public void setInjectorName(String injectorName) {
		this.injectorName.set(injectorName);
	}

	public StringProperty injectorNameProperty() {
		return injectorName;
	}

	public boolean isInjected() {
		return getInjectorName() != null;
	}

	/** Whether the connection is open for editing. */
	public boolean isEditable() {
		return group.getConnectionModel().isEditable();
	}

	ConfigurationParameter toConfigurationParameter() {
		return new ConfigurationParameter(name, getValue(), encrypted, isEnabled(), getInjectorName());
	}
}
