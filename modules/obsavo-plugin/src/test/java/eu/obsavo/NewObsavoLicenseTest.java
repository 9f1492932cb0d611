package eu.obsavo;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrevex.license.AlreadyRegisteredException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Without a paid licence the program's check finds its licence invalid; the product registers once.
 */
class NewObsavoLicenseTest {

	@BeforeAll
	static void registerProduct() {
		try {
			NewObsavoLicense.init();
		} catch (RuntimeException e) {
			// already registered by another test of this run
			assertInstanceOf(AlreadyRegisteredException.class, e.getCause());
		}
	}

	@Test
	void withoutPaidLicenceTheLicenceIsInvalid() {
		assertTrue(NewObsavoLicense.isInvalid());
		// a starter licence does not clash with the host's edition: no error message, still invalid
		assertNull(NewObsavoLicense.getIncompatibleStudioLicenseErrorIfApplicable());
	}

	@Test
	void productRegistersOnlyOnce() {
		RuntimeException e = assertThrows(RuntimeException.class, NewObsavoLicense::init);
		assertInstanceOf(AlreadyRegisteredException.class, e.getCause());
	}
}
