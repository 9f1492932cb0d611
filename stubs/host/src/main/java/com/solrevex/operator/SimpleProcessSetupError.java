// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator;

import java.util.Collections;
import java.util.List;

import com.solrevex.operator.ports.PortOwner;
import com.solrevex.operator.ports.quickfix.QuickFix;

/** A setup error with a message key ("process.error." prefixed unless absolute) and arguments. */
public class SimpleProcessSetupError implements ProcessSetupError {

	private final Severity severity;
	private final PortOwner owner;
	private final List<? extends QuickFix> fixes;
	private final String message;

	public SimpleProcessSetupError(Severity severity, PortOwner owner, String i18nKey, Object... arguments) {
		this(severity, owner, Collections.<QuickFix>emptyList(), false, i18nKey, arguments);
	}

	public SimpleProcessSetupError(Severity severity, PortOwner owner, List<? extends QuickFix> fixes, String i18nKey,
			Object... arguments) {
		this(severity, owner, fixes, false, i18nKey, arguments);
	}

	public SimpleProcessSetupError(Severity severity, PortOwner owner, List<? extends QuickFix> fixes, boolean absoluteKey,
			String i18nKey, Object... arguments) {
		this.severity = severity;
		this.owner = owner;
		this.fixes = fixes == null ? Collections.<QuickFix>emptyList() : fixes;
		this.message = ErrorMessages.format(absoluteKey ? i18nKey : "process.error." + i18nKey, arguments);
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
	public PortOwner getOwner() {
		return owner;
	}

	@Override
	public List<? extends QuickFix> getQuickFixes() {
		return fixes;
	}

	@Override
	public String toString() {
		return severity + ": " + message;
	}
}
