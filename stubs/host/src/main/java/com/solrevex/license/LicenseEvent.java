// Stand-in for the host application: a licence event (the active licence changed, or a constraint was violated).
package com.solrevex.license;

import com.solrevex.license.violation.LicenseViolation;

public class LicenseEvent<S, C> {

	public enum LicenseEventType {
		ACTIVE_LICENSE_CHANGED, LICENSE_VIOLATED
	}

	private final LicenseEventType type;
	private final LicenseViolation violation;

	public LicenseEvent(LicenseViolation violation) {
		this.type = LicenseEventType.LICENSE_VIOLATED;
		this.violation = violation;
	}

	public LicenseEventType getType() {
		return type;
	}

	public LicenseViolation getViolation() {
		return violation;
	}
}
