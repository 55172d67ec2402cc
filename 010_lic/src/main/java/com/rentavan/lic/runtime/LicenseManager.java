package com.rentavan.lic.runtime;

import com.rentavan.lic.LicenseException;
import com.rentavan.lic.LicensePayload;

import de.schlichtherle.license.LicenseContent;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Manager to impl our parameterized objects etc.
 *
 */
public class LicenseManager
{
	/**
	 * Each instance owns its own LicManagerImpl, so settings are not shared between instances.
	 */
	private LicManagerImpl		fManager		= new LicManagerImpl();
	private FTPLicManagerImpl	fFTPManager;
	private Map<String, Object>	fStdInitData;
	private Map<String, Object>	fFtpInitData;

	/**
	 * Instantiates the license manager with the Map impl data required
	 * @param initData is the spec for the server license
	 */
	public LicenseManager(Map<String, Object> initData)
	{
		this(initData, null);
	}

	/**
	 * Instantiates the license manager with the Map impl data required.
	 * @param initData as above
	 * @param ftpInitData is the spec for the client FTP download based license initializer data
	 *  
	 */
	public LicenseManager(Map<String, Object> initData,
		Map<String, Object> ftpInitData)
	{
		this.fStdInitData = initData;
		// initData must not be null, and a missing key leaves that setting null. Values are copied
		// before any license manager is built, which fixes them for its lifetime.
		fManager.setSubject(initData.get(ILicenseManagerKeys.SUBJECT));
		fManager.setKeystore(initData.get(ILicenseManagerKeys.KEYSTORE));
		fManager.setAlias(initData.get(ILicenseManagerKeys.ALIAS));
		fManager.setKeystorePass(initData
			.get(ILicenseManagerKeys.KEYSTORE_PASS));
		fManager.setCipherPass(initData.get(ILicenseManagerKeys.CIPHER_PASS));
		fManager
			.setConsumerTypes(initData.get(ILicenseManagerKeys.CONSUMER_TYPES));

		// May be null, in which case verifyFTP throws NullPointerException.
		this.fFtpInitData = ftpInitData;
	}

	/**
	 * Lazily creates the FTP manager; null when no FTP init data was given.
	 * @return
	 */
	private FTPLicManagerImpl getFTPLicMgr()
	{
		// Built on first use and reused afterwards.
		if (fFTPManager == null && fFtpInitData != null) {
			fFTPManager = new FTPLicManagerImpl(fStdInitData, fFtpInitData);
		}
		return fFTPManager;
	}

	/**
	 * Called on install actions
	 * @param data must be a non-null array to attempt to install it.
	 * @throws LicenseException
	 */
	public void installLicense(byte[] data) throws LicenseException
	{
		try {
			// Install is followed by verify. A failure in either, null data included, reaches the
			// caller as a LicenseException carrying the original message.
			fManager.installLicense(data);
			fManager.verify();
		} catch (Exception e) {
			throw new LicenseException(e.getLocalizedMessage());
		}
	}

	/**
	 * Called for verify actions
	 * @param data - the license data to verify; null verifies the installed license
	 * @return
	 * @throws LicenseException for general exceptions
	 * @throws NullPointerException on null pointer failures during verification
	 */
	public LicenseContent verifyLicense(byte[] data) throws LicenseException,
		NullPointerException
	{
		LicenseContent content = null;
		LicenseException lex = null;
		NullPointerException npex = null;
		try {
			// Failures from fManager arrive as LicenseException and are rewrapped with a prefix,
			// for example "Verify failed: No license installed". Only a NullPointerException that
			// escapes unwrapped takes the other branch.
			content = fManager.verifyLicense(data);
		} catch (NullPointerException npe) {
			npex = npe;
		} catch (Exception e) {
			lex = new LicenseException("Verify failed: " + e.getLocalizedMessage());
		} finally {
			if ( lex != null ) { 
				throw lex; 
			}
			
			if (npex != null) {
				throw npex;
			}
		}
		return content;
	}

	/**
	 * Called for verify actions
	 * @return
	 * @throws Exception
	 */
	public LicenseContent verify() throws Exception
	{
		LicenseContent content = null;
		try {
			// Exceptions pass through unwrapped.
			content = fManager.verify();
		} catch (Exception e) {
			//save some over wrapping
			throw e;
		}
		return content;
	}

	/**
	 * Called for verify actions - verification variant for FTP downloads
	 * @return
	 * @throws Exception
	 */
	public LicenseContent verifyFTP() throws Exception
	{
		LicenseContent content = null;
		try {
			// Without FTP init data getFTPLicMgr returns null, and this throws
			// NullPointerException.
			content = getFTPLicMgr().verify();
		} catch (Exception e) {
			//save some over wrapping
			throw e;
		}
		return content;
	}

	/**
	 * Ex utility only - shows all the important cert data
	 * @param content
	 */
	public void displayCertData(LicenseContent content)
	{
		// Requires a non-null issued date, and an extra that is either null or a LicensePayload.
		// Otherwise NullPointerException or ClassCastException is thrown.
		System.out
			.println("--------------------------------------------------------------------------");
		System.out.println("Subject: " + content.getSubject());
		System.out.println("Info: " + content.getInfo());
		System.out.println("Issuer: " + content.getIssuer());
		System.out.println("Issued Date: " + content.getIssued().toString());

		System.out.println("ConsumerType: " + content.getConsumerType());
		System.out.println("ConsumerAmount: " + content.getConsumerAmount());

		System.out.println("Holder (licensee): " + content.getHolder());
		System.out
			.println("Not Before: "
				+ (content.getNotBefore() != null ? content.getNotBefore()
					.toString() : "not set"));
		System.out
			.println("Not After (voids license): "
				+ (content.getNotAfter() != null ? content.getNotAfter()
					.toString() : "not set"));

		System.out.println("Extra Data:");
		System.out.println("-----------");

		LicensePayload payload = (LicensePayload) content.getExtra();

		if (payload != null) {
			if (payload.getProperties() != null) {
				Properties p = payload.getProperties();
				System.out.println("Extra Properties data:");
				for (Iterator<?> iterator = p.keySet().iterator(); iterator
					.hasNext();) {
					// Keys are assumed to be Strings. Properties iteration order is unspecified,
					// so the output order varies.
					String aKey = (String) iterator.next();

					String value = p.getProperty(aKey);

					/* show the expiry date in readable form */
					if (aKey
						.equals(ILicensePropertyKeys.LICENSE_EXPIRY_DATE)) {
						// Throws NumberFormatException if the value is not a decimal long. A value
						// of "0" prints the epoch date followed by "(now expired)".
						long l = Long.parseLong(value);
						value +=
							" [ " + new Date(l).toString() + " ] ";
						if (l < System.currentTimeMillis()) {
							value += "(now expired)";
						}
					}
					System.out.println("  " + aKey + ": " + value);
				}
			} else {
				System.out.println("No Properties data found");
			}

			System.out.println();

			Map<String, Object> hm = payload.getMap();

			if (hm != null) {
				System.out.println("Extra Map data:");
				for (Iterator<?> iterator = hm.keySet().iterator(); iterator
					.hasNext();) {
					// Map keys are assumed to be Strings, or ClassCastException is thrown.
					String aKey = (String) iterator.next();

					System.out.println("  " + aKey + ": " + hm.get(aKey));
				}
			} else {
				System.out.println("No Map data found");
			}
		} else {
			System.out.println("No Payload data found");
		}

		System.out
			.println("--------------------------------------------------------------------------");
	}

}
