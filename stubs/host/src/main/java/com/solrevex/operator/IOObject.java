// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/** An object passed between operators through ports. */
public interface IOObject extends Serializable {

	String getSource();

	void setSource(String source);

	IOObject copy();

	Annotations getAnnotations();

	Logger getLog();

	void setLoggingHandler(Logger log);

	List<String> getProcessingHistory();

	Map<String, Object> getAllUserData();

	void setAllUserData(Map<String, Object> userData);
}
