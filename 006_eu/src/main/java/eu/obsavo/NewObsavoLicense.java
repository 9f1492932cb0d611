/*
 * Caches the active license of OBSAVO_PRODUCT in a static field and answers questions about it:
 * its ID and edition, whether it counts as invalid, and whether it clashes with the active Studio
 * license. init registers the product, reads the license and adds a listener that reloads it
 * whenever the active license changes. showUpgradeLicenseDialog builds a license constraint
 * violation and passes it to the GUI license listener on the Swing event thread. All state is
 * static and shared by every caller.
 */
package eu.obsavo;

import com.solrevex.core.license.ProductConstraintManager;
import com.solrevex.gui.license.GUILicenseManagerListener;
import com.solrevex.gui.license.LicenseTools;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.license.AlreadyRegisteredException;
import com.solrevex.license.ConstraintNotRestrictedException;
import com.solrevex.license.InvalidProductException;
import com.solrevex.license.License;
import com.solrevex.license.LicenseConstants;
import com.solrevex.license.LicenseEvent;
import com.solrevex.license.LicenseManager;
import com.solrevex.license.LicenseManagerListener;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.ObsavoLicenseConstants;
import com.solrevex.license.location.LicenseLoadingException;
import com.solrevex.license.violation.LicenseConstraintViolation;
import com.solrevex.license.violation.LicenseViolation;
import com.solrevex.tools.I18N;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Class for the SolreVex Obsavo plugin licensing.
 */
public class NewObsavoLicense {
    
    /**
     * Null until init runs; afterwards it is replaced on each active-license change.
     */
    private static License obsavoLicense;
	/**
	 * Fetched once when the class loads and reused by init and the listener callback.
	 */
	private static LicenseManager licenseManager = LicenseManagerRegistry.INSTANCE.get();

	/**
	 * Must run before the other static methods, since they dereference obsavoLicense, which stays
	 * null until this assigns it. Calling it twice wraps AlreadyRegisteredException in a
	 * RuntimeException.
	 */
	public static void init() {
		try {
			LicenseManagerRegistry.INSTANCE.get()
							.registerProduct(ObsavoProduct.OBSAVO_PRODUCT);
		} catch (AlreadyRegisteredException | LicenseLoadingException | InvalidProductException e) {
			// Any registration failure ends init before the license is read or the listener is
			// added.
			throw new RuntimeException("Failed to register Obsavo product ", e);
		}
				
		obsavoLicense = licenseManager.getActiveLicense(ObsavoProduct.OBSAVO_PRODUCT);
		
		//register license update action
		ProductConstraintManager.INSTANCE.registerLicenseManagerListener(new LicenseManagerListener() {
			
			@Override
			public <S, C> void handleLicenseEvent(LicenseEvent<S, C> event) {
				// Only active-license changes refresh the cached Obsavo license. If the Studio and
				// Obsavo editions then clash, an error dialog is shown.
				if (event.getType() == LicenseEvent.LicenseEventType.ACTIVE_LICENSE_CHANGED) {
					obsavoLicense = licenseManager.getActiveLicense(ObsavoProduct.OBSAVO_PRODUCT);
					String error = getIncompatibleStudioLicenseErrorIfApplicable();
					if (error != null) {
						SwingTools.showVerySimpleErrorMessage("license_connection", error);
					}
				}
			}			
		});
		
	}	
	
	/**
	 * Returns a localized message naming the Studio edition first and the cached edition second
	 * when the two clash, otherwise null.
	 */
	public static String getIncompatibleStudioLicenseErrorIfApplicable() {
		License studioLicense = ProductConstraintManager.INSTANCE.getActiveLicense();
		if (incompatibleStudioLicense()) {
			return I18N.getErrorMessage("obsavo.error.studio_edition_incompatible", LicenseTools.translateProductEdition(studioLicense), LicenseTools.translateProductEdition(obsavoLicense));
		} else {
			return null;
		}
	}
	
	private static boolean incompatibleStudioLicense() {
		License studioLicense = ProductConstraintManager.INSTANCE.getActiveLicense();
		// The only incompatible pairing checked is a free Studio edition with an unlimited Obsavo
		// edition.
		return "free".equals(studioLicense.getProductEdition()) && "unlimited".equals(obsavoLicense.getProductEdition());
	}
	
	public static boolean isInvalid() {
		// A starter Obsavo license counts as invalid even when the editions are compatible.
		return obsavoLicense.isStarterLicense() || incompatibleStudioLicense();
	}
	
	public static String getLicenseID() {
		return obsavoLicense.getLicenseID();
	}
	
	public static String getProductEdition() {
		return obsavoLicense.getProductEdition();
	}
	
	private static void showLicenseDialog(String i18nKey, String ... i18Args) {
		// Only the first two arguments become message parameters and missing ones are null;
		// showUpgradeLicenseDialog passes none, so both are null.
		String parameter1 = i18Args.length < 1 ? null : i18Args[0];
		String parameter2 = i18Args.length < 2 ? null : i18Args[1];
		// The violation carries a fresh lookup of the active license rather than the cached field.
		LicenseViolation violation = new LicenseConstraintViolation(LicenseManagerRegistry.INSTANCE.get().getActiveLicense(ObsavoProduct.OBSAVO_PRODUCT), null, parameter1, parameter2, i18nKey);

		// The GUI listener always runs on the event dispatch thread: it is called directly when
		// already there, otherwise through invokeAndWait, which blocks the caller until
		// handleLicenseEvent returns.
		if (SwingUtilities.isEventDispatchThread()) {
			GUILicenseManagerListener.INSTANCE.handleLicenseEvent(new LicenseEvent(violation));
		} else {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						GUILicenseManagerListener.INSTANCE.handleLicenseEvent(new LicenseEvent(violation));
					}
				});
			} catch (InvocationTargetException | InterruptedException e) {
				//ignore
			}
		}
	}
	
	public static void showUpgradeLicenseDialog() {
		showLicenseDialog("obsavo_starter");
	}
	
	private static boolean isUnlimited() {
		try {
			String constraintValue = obsavoLicense.getConstraints().getConstraintValue(LicenseConstants.NODES_CONSTRAINT);
		
			if (constraintValue == null || String.valueOf(ObsavoLicenseConstants.ALLOWED_NODES).equals(constraintValue)) {
				return true;
			} else {
				return false;
			}
	
		} catch (ConstraintNotRestrictedException e) {
			return true;
		}
	}
	

	
}
