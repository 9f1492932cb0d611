// Stand-in for the host application: tells the user about licence events (a message dialog when a display is
// available, a log warning in any case).
package com.solrevex.gui.license;

import com.solrevex.license.LicenseEvent;
import com.solrevex.license.LicenseManagerListener;
import com.solrevex.license.violation.LicenseViolation;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

public enum GUILicenseManagerListener implements LicenseManagerListener {

	INSTANCE;

	@Override
	public <S, C> void handleLicenseEvent(LicenseEvent<S, C> event) {
		LicenseViolation violation = event.getViolation();
		if (violation == null) {
			return;
		}
		String message = I18N.getGUIMessage("gui.license.violation." + violation.getI18nKey(), violation.getI18nArguments());
		LogService.getRoot().warning(message);
		if (!GraphicsEnvironment.isHeadless()) {
			JOptionPane.showMessageDialog(null, message, I18N.getGUILabel("license.violation"), JOptionPane.WARNING_MESSAGE);
		}
	}
}
