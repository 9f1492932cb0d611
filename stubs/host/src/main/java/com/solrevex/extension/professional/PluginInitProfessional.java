// Stand-in for the host application: the init class of the host's bundled professional extension (it has
// nothing to set up in the stand-in).
package com.solrevex.extension.professional;

public final class PluginInitProfessional {

	private PluginInitProfessional() {}
}
