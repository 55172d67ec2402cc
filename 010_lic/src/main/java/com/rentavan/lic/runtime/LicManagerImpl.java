package com.rentavan.lic.runtime;

import com.rentavan.lic.CertBasedLicenseParam;
import com.rentavan.lic.LicenseException;

import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseParam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This object handles the Schlichtherle cert interactions via an overarching
 * LicenseManager object. LicenseException etc are used by clients because they
 * don't otherwise want to be messing about with cert based objects.
 *
 */
class LicManagerImpl
{

	private Object fSubject;

	private Object fKeystore;

	private Object fAlias;

	private Object fKeystorePass;

	private Object fKeyPass = null;

	private Object fCipherPass;
	/**
	 * Consumer types passed on to the license manager
	 */
	private Object	fConsumerTypes;

	/**
	 * Lazily created underlying license manager
	 * <b>Handles sensitive security data</b>
	 */
	private de.schlichtherle.license.LicenseManager fManager;


	/**
	 * Called on install actions
	 * @param data to install - a temp license file is promptly installed and used then
	 * removed - so probably take a copy if you want to take a peek at it...
	 * @return
	 * @throws Exception
	 */
	LicenseContent installLicense(byte[] data) throws Exception
	{
		// The underlying manager installs from a file, so the bytes go to a temp file that is
		// deleted whatever the outcome. Null data throws before the try.
		File tmpFile = createTmpFileFor(data);
		Exception ex = null;
		LicenseContent content = null;
		ClassLoader oldCL = Thread.currentThread().getContextClassLoader();
		try {
			de.schlichtherle.license.LicenseManager mgr = getLicenseManager();
			// The context class loader is switched only around the library call and restored in
			// finally, so lookups through it resolve against this class's loader.
			Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
			content = mgr.install(tmpFile);
		} catch (Exception e) {
			ex = e;
		} finally {
			Thread.currentThread().setContextClassLoader(oldCL);
			tmpFile.delete();
			// Thrown from finally, so the loader is restored and the temp file removed first.
			if ( ex != null ) { throw ex; }
		}
		return content;
	}

	private File createTmpFileFor(byte[] data) throws IOException
	{
		// Created in the default temp directory with prefix "licmgr" and suffix ".lic".
		File f = File.createTempFile("licmgr", ".lic");
		FileOutputStream fos = new FileOutputStream(f);
		fos.write(data);
		fos.flush();
		fos.close();
		return f;
	}



	LicenseContent verify() throws Exception {
		LicenseContent lc = null;
		ClassLoader oldCL = Thread.currentThread().getContextClassLoader();
		try {
			// Built before the loader switch, as installLicense does.
			getLicenseManager();
			Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
			lc = getLicenseManager().verify();
		}finally {Thread.currentThread().setContextClassLoader(oldCL);}

		return lc;
	}

	/**
	 * Called for verify actions eg getLicenseContent and others.
	 * @return the verified LicenseContent
	 * @throws Exception describing the reason for the failure
	 */
	LicenseContent verifyLicense(byte[] data) throws Exception
	{
		LicenseContent content = null;
		ClassLoader oldCL = Thread.currentThread().getContextClassLoader();
		de.schlichtherle.license.LicenseManager mgr = getLicenseManager();
		Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
		Exception ex = null;
		try
		{
			// Null data means the installed license is verified instead of given bytes.
			if ( data == null ) {
				try {
					// A NullPointerException from this call is taken to mean that no license is
					// installed.
					content = mgr.verify();
				} catch (NullPointerException e) {
					// a null pointer here means no license is installed
					ex = new NullPointerException("No license installed");
          		} catch (Exception e) {
              		ex = new LicenseException(e);
				}
			} else {
				try {
					content = mgr.verify(data);
				} catch (Exception e) {
					ex = e;
				}
			}
		}finally
		{
			Thread.currentThread().setContextClassLoader(oldCL);
			// Every failure, that one included, leaves as a LicenseException carrying only the
			// message, for example "No license installed".
			if ( ex != null ) {throw new LicenseException(ex.getLocalizedMessage());}

		}
		return content;
	}

	de.schlichtherle.license.LicenseManager getLicenseManager()
	{
		// The settings are read only here, on first use. Setters called after the manager exists
		// have no effect.
		if ( fManager == null ) {
			LicenseParam licenseParams = new CertBasedLicenseParam(fSubject, fKeystore, fAlias, fKeystorePass, fKeyPass, fCipherPass);
			MutableLicenseManager mgr = new MutableLicenseManager(licenseParams);
			mgr.setLicenseConsumerTypes(fConsumerTypes);
			fManager = mgr;
		}
		return fManager;
	}
	void setConsumerTypes(Object consumerType)
	{
		fConsumerTypes = consumerType;
	}

	void setSubject(Object object)
	{
		fSubject = object;
	}

	void setKeystore(Object object)
	{
		fKeystore = object;
	}

	void setAlias(Object object)
	{
		fAlias = object;
	}

	void setKeystorePass(Object object)
	{
		fKeystorePass = object;
	}

	void setCipherPass(Object object)
	{
		fCipherPass = object;
	}


}
