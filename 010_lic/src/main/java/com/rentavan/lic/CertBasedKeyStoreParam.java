package com.rentavan.lic;

import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.util.ObfuscatedString;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CertBasedKeyStoreParam implements KeyStoreParam {
	private Object fKeystore;
	private Object fAlias;
	private Object fStorePass;
	private Object fKeyPass;

	public CertBasedKeyStoreParam(Object keystore, Object alias, Object storePass, Object keyPass) {
		fKeystore = keystore;
		fAlias = alias;
		fStorePass = storePass;
		fKeyPass = keyPass;
	}

	public String getAlias() {
		// The alias is lowercased after decoding, so an alias given as "MyKey" is looked up as
		// "mykey".
		return (fAlias instanceof long[] ? ((new ObfuscatedString((long[])fAlias)).toString()) : fAlias.toString()).toLowerCase();
	}

	public String getKeyPwd() {
		// A null key password is passed through as null instead of failing in toString; the other
		// getters have no such guard.
		String val = (fKeyPass != null) ? (fKeyPass instanceof long[] ? ((new ObfuscatedString((long[])fKeyPass)).toString()) : fKeyPass.toString()) : null;
		return val;
	}

	public String getStorePwd() {
		return fStorePass instanceof long[] ? ((new ObfuscatedString((long[])fStorePass)).toString()) : fStorePass.toString();
	}
	/**
	 * Each call opens a new stream on the absolute path, and the caller must close it.
	 */
	public InputStream getStream() throws IOException {
		InputStream in =
				new FileInputStream(new File(fKeystore instanceof long[] ? ((new ObfuscatedString((long[])fKeystore)).toString()) : fKeystore.toString()).getAbsoluteFile());
		return in;
	}

}
