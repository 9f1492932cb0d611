// Stand-in for the host application: a licence constraint that an action would exceed.
package com.solrevex.license.violation;

import com.solrevex.license.License;
import com.solrevex.license.product.Constraint;

public class LicenseConstraintViolation implements LicenseViolation {

	private final License license;
	private final Constraint constraint;
	private final Object[] i18nArguments;
	private final String i18nKey;

	public LicenseConstraintViolation(License license, Constraint constraint, String i18nArgument1, String i18nArgument2, String i18nKey) {
		this.license = license;
		this.constraint = constraint;
		this.i18nArguments = new Object[] { i18nArgument1, i18nArgument2 };
		this.i18nKey = i18nKey;
	}

	@Override
	public License getLicense() {
		return license;
	}

	public Constraint getConstraint() {
		return constraint;
	}

	@Override
	public String getI18nKey() {
		return i18nKey;
	}

	@Override
	public Object[] getI18nArguments() {
		return i18nArguments.clone();
	}
}
