// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.parameter;

import java.util.List;

/** Something holding typed parameters (operators, connection editors...). */
public interface ParameterHandler {

	Parameters getParameters();

	List<ParameterType> getParameterTypes();

	void setParameter(String key, String value);

	void setListParameter(String key, List<String[]> list);

	String getParameter(String key) throws UndefinedParameterError;

	boolean isParameterSet(String key) throws UndefinedParameterError;

	String getParameterAsString(String key) throws UndefinedParameterError;

	int getParameterAsInt(String key) throws UndefinedParameterError;

	long getParameterAsLong(String key) throws UndefinedParameterError;

	double getParameterAsDouble(String key) throws UndefinedParameterError;

	boolean getParameterAsBoolean(String key);

	List<String[]> getParameterList(String key) throws UndefinedParameterError;
}
