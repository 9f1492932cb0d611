// Stand-in for the host application: one parameter of a connection configuration (in a group), with its value,
// whether it is enabled and encrypted, and the name of the value provider that injects it (null: written in).
package com.solrevex.connection.configuration;

public class ConfigurationParameter {

	private final String name;
	private final String value;
	private final boolean encrypted;
	private final boolean enabled;
	private final String injectorName;

	public ConfigurationParameter(String name, String value, boolean encrypted, boolean enabled, String injectorName) {
		this.name = name;
		this.value = value;
		this.encrypted = encrypted;
		this.enabled = enabled;
		this.injectorName = injectorName;
	}

	/** The key inside its group. */
	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/** Whether the value comes from a value provider (injected) rather than being written in. */
	public boolean isInjected() {
		return injectorName != null;
	}

	public String getInjectorName() {
		return injectorName;
	}

	@Override
	public String toString() {
		return name + (encrypted ? "=***" : "=" + value) + (enabled ? "" : " (disabled)") + (isInjected() ? " <- " + injectorName : "");
	}

	/** Builds a parameter; it is disabled unless enable() is called. */
	public static class Builder {

		private final String name;
		private final boolean encrypted;
		private String value;
		private boolean enabled;
		private String injectorName;

		public Builder(String name, boolean encrypted) {
			this.name = name;
			this.encrypted = encrypted;
		}

		public Builder withValue(String value) {
			this.value = value;
			return this;
		}

		public Builder withInjectorName(String injectorName) {
			this.injectorName = injectorName;
			return this;
		}

		public Builder enable() {
			return enable(true);
		}

		public Builder enable(boolean enabled) {
			this.enabled = enabled;
			return this;
		}

		public ConfigurationParameter build() {
			return new ConfigurationParameter(name, value, encrypted, enabled, injectorName);
		}
	}
}
