package com.rentavan.lic;

import com.rentavan.lic.runtime.ILicenseManagerKeys;

import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseContent;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The FTP twin of CertBasedLicenseParam: the regular parameters come from the standard init
 * map, the FTP keystore (whose private key signs the interim license) and the number of FTP
 * days from the FTP init map, under the same keys.
 */
public class CertBasedFTPLicenseParam extends CertBasedLicenseParam implements de.schlichtherle.license.ftp.LicenseParam {
	private static final Logger LOG = Logger.getLogger(CertBasedFTPLicenseParam.class);

	/**
	 * Key of the FTP days in the FTP init map
	 */
	public static final String FTP_DAYS = "ftpDays";

	/**
	 * Preferences key set once the interim license has been granted
	 */
	private static final String FTP_USED = "ftpUsed";

	private CertBasedKeyStoreParam fFTPKeyStoreParams;
	private Object fFTPDays;

	public CertBasedFTPLicenseParam(Map<String, Object> stdInitData, Map<String, Object> ftpInitData) {
		// The regular keystore is built as LicManagerImpl builds it, without a key password.
		super(stdInitData.get(ILicenseManagerKeys.SUBJECT), stdInitData.get(ILicenseManagerKeys.KEYSTORE),
				stdInitData.get(ILicenseManagerKeys.ALIAS), stdInitData.get(ILicenseManagerKeys.KEYSTORE_PASS), null,
				stdInitData.get(ILicenseManagerKeys.CIPHER_PASS));
		fFTPKeyStoreParams = new CertBasedKeyStoreParam(ftpInitData.get(ILicenseManagerKeys.KEYSTORE),
				ftpInitData.get(ILicenseManagerKeys.ALIAS), ftpInitData.get(ILicenseManagerKeys.KEYSTORE_PASS),
				ftpInitData.get(ILicenseManagerKeys.KEY_PASS));
		fFTPDays = ftpInitData.get(FTP_DAYS);
	}

	public KeyStoreParam getFTPKeyStoreParam() {
		return fFTPKeyStoreParams;
	}

	public int getFTPDays() {
		// A missing or non-numeric value throws NumberFormatException.
		return Integer.parseInt(String.valueOf(fFTPDays));
	}

	public boolean isFTPEligible() {
		return !getPreferences().getBoolean(FTP_USED, false);
	}

	public LicenseContent createFTPLicenseContent() {
		// The license manager fills in holder, issuer, subject, dates and consumer.
		return new LicenseContent();
	}

	public void removeFTPEligibility() {
		getPreferences().putBoolean(FTP_USED, true);
	}

	public void ftpGranted(LicenseContent content) {
		LOG.info("Interim license granted until " + content.getNotAfter());
	}

}
