// Stand-in for the host application: a test of a configurable (e.g. a connection), run by the host on request.
package com.solrevex.tools.config;

import com.solrevex.tools.config.actions.ActionResult;

public abstract class TestConfigurableAction {

	public abstract ActionResult doWork();
}
