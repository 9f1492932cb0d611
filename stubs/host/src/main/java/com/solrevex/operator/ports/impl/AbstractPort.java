// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.PortUserError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.PortOwner;
import com.solrevex.operator.ports.Ports;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.MetaDataError;

/** Data, meta data and errors of a port. The name is the private field "name". */
public abstract class AbstractPort implements Port {

	private final Ports<? extends Port> ports;
	private String name;
	private final boolean simulatesStack;
	private IOObject data;
	private MetaData metaData;
	private final List<MetaDataError> errors = new ArrayList<>();

	protected AbstractPort(Ports<? extends Port> ports, String name, boolean simulatesStack) {
		this.ports = ports;
		this.name = name;
		this.simulatesStack = simulatesStack;
	}

	@Override
	public String getName() {
		return name;
	}

	public boolean simulatesStack() {
		return simulatesStack;
	}

	@Override
	public String getSpec() {
		PortOwner owner = ports == null ? null : ports.getOwner();
		return (owner == null ? "" : owner.getName() + ".") + name;
	}

	@Override
	public Ports<? extends Port> getPorts() {
		return ports;
	}

	protected void setData(IOObject data) {
		this.data = data;
	}

	protected void setMetaData(MetaData metaData) {
		this.metaData = metaData;
	}

	@Override
	public IOObject getAnyDataOrNull() {
		return data;
	}

	@Override
	public IOObject getRawData() {
		return data;
	}

	@Override
	public <T extends IOObject> T getData(Class<T> desiredClass) throws UserError {
		if (data == null) {
			throw new PortUserError(this, 122, getSpec());
		}
		return getDataOrNull(desiredClass);
	}

	@Override
	public <T extends IOObject> T getDataOrNull(Class<T> desiredClass) throws UserError {
		if (data == null) {
			return null;
		}
		if (!desiredClass.isInstance(data)) {
			PortUserError error = new PortUserError(this, 156, data.getClass().getSimpleName(), getSpec(), desiredClass.getSimpleName());
			error.setExpectedType(desiredClass);
			error.setActualType(data.getClass());
			throw error;
		}
		return desiredClass.cast(data);
	}

	@Override
	public MetaData getMetaData() {
		return metaData;
	}

	@Override
	public <T extends MetaData> T getMetaData(Class<T> desiredClass) {
		return desiredClass.isInstance(metaData) ? desiredClass.cast(metaData) : null;
	}

	@Override
	public void clear(int clearFlags) {
		if ((clearFlags & CLEAR_DATA) != 0) {
			data = null;
		}
		if ((clearFlags & (CLEAR_METADATA | CLEAR_REAL_METADATA)) != 0) {
			metaData = null;
		}
		if ((clearFlags & (CLEAR_META_DATA_ERRORS | CLEAR_SIMPLE_ERRORS)) != 0) {
			errors.clear();
		}
	}

	@Override
	public Collection<MetaDataError> getErrors() {
		return errors;
	}

	@Override
	public void addError(MetaDataError error) {
		errors.add(error);
	}

	@Override
	public String toString() {
		return getSpec();
	}
}
