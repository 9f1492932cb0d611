// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex;

import com.solrevex.operator.Operator;

/** Hears of a process starting and ending and of each operator it runs. */
public interface ProcessListener {

	void processStarts(Process process);

	void processStartedOperator(Process process, Operator op);

	void processFinishedOperator(Process process, Operator op);

	void processEnded(Process process);
}
