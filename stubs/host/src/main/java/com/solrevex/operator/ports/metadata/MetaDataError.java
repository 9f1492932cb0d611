// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.ports.Port;

/** A setup error found at a port while passing meta data. */
public interface MetaDataError extends ProcessSetupError {

	Port getPort();
}
