/*
 * Bundles the subject, keystore settings and cipher settings into the parameter object the license
 * library reads. The constructor builds both nested parameter objects once from the raw values,
 * and the getters hand out those same instances on every call.
 */
package com.rentavan.lic;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseParam;

import java.util.prefs.Preferences;

public class CertBasedLicenseParam implements LicenseParam {
	private Object fSubject;
	private CertBasedCipherParam fCipherParams;
	private CertBasedKeyStoreParam fKeyStoreParams;

	public CertBasedLicenseParam(Object subject, Object keystore, Object alias, Object storePass, Object keyPass, Object cipherPass) {
		fSubject = subject;
		fKeyStoreParams = new CertBasedKeyStoreParam(keystore, alias, storePass, keyPass);
		fCipherParams = new CertBasedCipherParam(cipherPass);
	}
	public CipherParam getCipherParam() {
		return fCipherParams;
	}

	public KeyStoreParam getKeyStoreParam() {
		return fKeyStoreParams;
	}

	public Preferences getPreferences() {
		// Every instance shares the per-user preferences node of package com.rentavan.lic.
		return Preferences.userNodeForPackage(CertBasedLicenseParam.class);
	}

	public String getSubject() {
		// The subject is cast, so a subject that is not a String fails here with
		// ClassCastException, while null is returned as null.
		return (String ) fSubject;
	}

}
