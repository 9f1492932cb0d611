// Stand-in for the host application: a repository entry holding a connection.
package com.solrevex.repository;

import com.solrevex.operator.IOObject;
import com.solrevex.tools.ProgressListener;

public interface ConnectionEntry extends DataEntry {

	/** The connection's type, e.g. "namespace:type-id". */
	String getConnectionType();

	/** The connection as a ConnectionInformationContainerIOObject. The listener may be null. */
	IOObject retrieveData(ProgressListener listener) throws RepositoryException;
}
