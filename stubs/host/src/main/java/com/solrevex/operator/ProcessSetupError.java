// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator;

import java.util.List;

import com.solrevex.operator.ports.PortOwner;
import com.solrevex.operator.ports.quickfix.QuickFix;

/** A problem in the process setup found before running (meta data, parameters, connections). */
public interface ProcessSetupError {

	enum Severity {
		INFORMATION, WARNING, ERROR
	}

	String getMessage();

	Severity getSeverity();

	PortOwner getOwner();

	List<? extends QuickFix> getQuickFixes();
}
