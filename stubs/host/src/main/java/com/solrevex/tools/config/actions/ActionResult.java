// Stand-in for the host application: the outcome of a configurable's action (e.g. a connection test).
package com.solrevex.tools.config.actions;

public interface ActionResult {

	enum Result {
		SUCCESS, FAILURE, NONE
	}

	Result getResult();

	String getMessage();
}
