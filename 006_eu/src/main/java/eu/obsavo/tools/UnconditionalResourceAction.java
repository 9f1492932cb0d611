/*
 * Abstract base whose constructor passes the icon size flag, i18n key and arguments to
 * ResourceAction, then calls setCondition(9, 0) on every instance.
 */
package eu.obsavo.tools;

import com.solrevex.gui.tools.ResourceAction;

/**
 * A resource action that is always enabled.
 */
public abstract class UnconditionalResourceAction extends ResourceAction {

	private static final long serialVersionUID = -3405098054985755660L;

	public UnconditionalResourceAction(boolean smallIcon, String i18nKey, Object... i18nArgs) {
		super(smallIcon, i18nKey, i18nArgs);
		setCondition(9, 0);
	}

}
