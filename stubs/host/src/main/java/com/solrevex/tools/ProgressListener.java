// Stand-in for the host application: receives the progress of a long task.
package com.solrevex.tools;

public interface ProgressListener {

	void setTotal(int total);

	void setCompleted(int completed);

	void complete();
}
