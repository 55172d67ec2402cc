package com.rentavan.lic.runtime;

import com.rentavan.lic.CertBasedFTPLicenseParam;

import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseNotary;
import de.schlichtherle.license.NoLicenseInstalledException;
import de.schlichtherle.license.ftp.LicenseParam;

import java.util.Map;

/**
 * This manager handles ftp bundles of start/download licenses. To some extent
 * its initialization is a bit wordy as it simply takes the original maps and
 * reuses them to grab some of the params that have been used.
 * 
 * Otherwise we end up tracking disparate inits which is not good.
 * 
 * 
 */
class FTPLicManagerImpl extends de.schlichtherle.license.ftp.LicenseManager
{
  /**
   * @param stdInitData
   * @param ftpInitData
   */
  public FTPLicManagerImpl(Map<String, Object> stdInitData,
    Map<String, Object> ftpInitData)
  {
    LicenseParam ftpParam = new CertBasedFTPLicenseParam(stdInitData,
      ftpInitData);
    // A failure here is only printed, and the manager is left without the FTP parameters.
    try {
      setLicenseParam(ftpParam);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  protected synchronized LicenseContent verify(LicenseNotary notary)
  	throws Exception 
  {
	  // A regular license that verifies wins. Any failure is dropped so the FTP path gets a
	  // chance.
	  try {
	  	return super.verify(notary);
	  }catch(Exception exc) {}
	  
		LicenseParam  param = (LicenseParam) getLicenseParam();
		LicenseNotary ftpNotary = getFTPLicenseNotary();
		byte[] key = getLicenseKey();
		// Once any license key is installed, it is checked with the FTP notary and no new interim
		// license is created.
		if(key != null)
			return super.verify(ftpNotary); /* let it throw any exceptions... */ 
		
		// Only an eligible subject may receive an interim license.
		if(!param.isFTPEligible()) {
			throw new NoLicenseInstalledException(param.getSubject());
		}

		/*
		 * No license yet: create and install an interim ftp license
		 * valid for the configured number of ftp days.
		 */
		LicenseContent content = param.createFTPLicenseContent();
		content.setNotAfter(ftpNotAfter(param.getFTPDays()));
		byte[] interimContent = create(content, ftpNotary);
		content = install(interimContent, ftpNotary);
		
		//have used it: remove it so it won't be used again...
		param.removeFTPEligibility();
		param.ftpGranted(content);
		return content;
	}
}
