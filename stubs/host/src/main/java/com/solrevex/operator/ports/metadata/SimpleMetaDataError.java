// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports.metadata;

import java.util.Collections;
import java.util.List;

import com.solrevex.operator.ErrorMessages;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.PortOwner;
import com.solrevex.operator.ports.quickfix.QuickFix;

/** A meta data error with message key ("metadata.error." prefixed) and arguments. */
public class SimpleMetaDataError implements MetaDataError {

	private final Severity severity;
	private final Port port;
	private final List<? extends QuickFix> fixes;
	private final String message;

	public SimpleMetaDataError(Severity severity, Port port, String i18nKey, Object... arguments) {
		this(severity, port, Collections.<QuickFix>emptyList(), i18nKey, arguments);
	}

	public SimpleMetaDataError(Severity severity, Port port, List<? extends QuickFix> fixes, String i18nKey, Object... arguments) {
		this.severity = severity;
		this.port = port;
		this.fixes = fixes == null ? Collections.<QuickFix>emptyList() : fixes;
		this.message = ErrorMessages.format("metadata.error." + i18nKey, arguments);
	}

	@Override
	public Port getPort() {
		return port;
	}

	@Override
	public PortOwner getOwner() {
		return port == null || port.getPorts() == null ? null : port.getPorts().getOwner();
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public Severity getSeverity() {
		return severity;
	}

	@Override
	public List<? extends QuickFix> getQuickFixes() {
		return fixes;
	}

	@Override
	public String toString() {
		return severity + " at " + port + ": " + message;
	}
}
