// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports;

import java.util.Collection;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.MetaDataError;

/** A named port of an operator or execution unit, holding data and meta data. */
public interface Port {

	int CLEAR_DATA = 1;
	int CLEAR_METADATA = 2;
	int CLEAR_META_DATA_ERRORS = 4;
	int CLEAR_SIMPLE_ERRORS = 8;
	int CLEAR_REAL_METADATA = 16;
	int CLEAR_ALL = CLEAR_DATA | CLEAR_METADATA | CLEAR_META_DATA_ERRORS | CLEAR_SIMPLE_ERRORS | CLEAR_REAL_METADATA;

	String getName();

	/** "operator.port" (or "unit.port" for inner ports). */
	String getSpec();

	boolean isConnected();

	Ports<? extends Port> getPorts();

	IOObject getAnyDataOrNull();

	IOObject getRawData();

	/** The data as the class; a PortUserError when missing or of another class. */
	<T extends IOObject> T getData(Class<T> desiredClass) throws UserError;

	<T extends IOObject> T getDataOrNull(Class<T> desiredClass) throws UserError;

	MetaData getMetaData();

	<T extends MetaData> T getMetaData(Class<T> desiredClass);

	void clear(int clearFlags);

	Collection<MetaDataError> getErrors();

	void addError(MetaDataError error);
}
