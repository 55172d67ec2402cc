package com.rentavan.lic;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.util.ObfuscatedString;

public class CertBasedCipherParam implements CipherParam {
	public Object fCipherParam;

	public CertBasedCipherParam(Object param) {
		fCipherParam = param;
	}
	
	/**
	 * A null parameter throws NullPointerException here.
	 */
	public String getKeyPwd() {
		return fCipherParam instanceof long[] ? ((new ObfuscatedString((long[])fCipherParam)).toString()) : fCipherParam.toString();
	}

}
