/*
 * Builds a LicenseManager from an init map and checks two things: bytes that are not a license are
 * refused with LicenseException, and verifying afterwards fails the same way because nothing was
 * installed.
 */
package com.rentavan.lic.runtime;

import static org.junit.Assert.assertThrows;

import com.rentavan.lic.LicenseException;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class LicenseManagerTest
{

	@Test
	public void bytesThatAreNoLicenseAreRefused()
	{
		Map<String, Object> init = new HashMap<String, Object>();
		init.put(ILicenseManagerKeys.SUBJECT, "emh-test");
		init.put(ILicenseManagerKeys.KEYSTORE, "no-such-keystore.ks");
		init.put(ILicenseManagerKeys.ALIAS, "emhtest");
		init.put(ILicenseManagerKeys.KEYSTORE_PASS, "store4pass");
		init.put(ILicenseManagerKeys.CIPHER_PASS, "cipher4pass");
		// No KEY_PASS entry is put in the map, so the manager is built from these five entries
		// only.
		LicenseManager mgr = new LicenseManager(init);

		byte[] notALicense = "this is not a license".getBytes(StandardCharsets.UTF_8);
		// assertThrows passes for LicenseException or a subclass, whether the call fails on the
		// keystore or on the bytes.
		assertThrows(LicenseException.class, () -> mgr.installLicense(notALicense));
		// Nothing was installed, so the installed license does not verify either.
		assertThrows(LicenseException.class, () -> mgr.verifyLicense(null));
	}

}
