/*
 * Supplies a server-local token kept in slt.properties inside the JEMH home directory. getSLT
 * obtains the file from getLocalSLTFile, which creates it on first use and fills it with 30 random
 * letters and digits. getSLT then reads the whole file back as UTF-8. The data service sits in a
 * static field that every constructor call overwrites, so the latest instance's service decides
 * the directory for all instances.
 */
package com.rentavan.jira.emh.engine.support;

import com.rentavan.jira.emh.service.JEMHDataService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.log4j.Logger;

/**
 * 
 * Service used to generate and retrieve the SLT needed to encrypt and decrypt each users mailbox credentials.
 * 
 *
 */
public class SltManager {
	private static final Logger LOG = Logger
			.getLogger(SltManager.class);
	
	private static JEMHDataService fJEMHDataService;

	public static final String JEMH_SLT_NAME = "slt.properties";	
	
	public static final int SLT_LENGTH = 30;
	
	public SltManager(JEMHDataService jemhDataService){
		fJEMHDataService = jemhDataService;
	}

	/**
	 * Retrieve the Server Local Token (SLT) used for encryption and decryption of user credentials. This SLT is stored locally in the JEMH jemh directory.
	 * 
	 * 
	 * @return the Server Local Token
	 * @throws IOException
	 */
	public String getSLT()	throws IOException{
		String salt = null;
		// getLocalSLTFile creates the file when it is missing, so the else branch runs only if the
		// file is gone again by the time exists() is checked.
		File localSLT = getLocalSLTFile();		
		if(localSLT.exists()){
			try(InputStream is = new FileInputStream(localSLT)){
			
			final byte [] data = IOUtils.toByteArray(is);
			// The token is the entire file content with no trimming, so any character added to the
			// file, such as a newline, becomes part of it.
			salt = IOUtils.toString(data, StandardCharsets.UTF_8.name());
		
			}catch(FileNotFoundException fnfe){
				LOG.error("FileNotFoundException thrown whilst attempting to read the local encryption SLT properties file, encryption/decryption of user credentials cannot be done. See: " + fnfe.getLocalizedMessage(), fnfe);
				throw fnfe;
			}
			catch(IOException ioe){
				LOG.error("Failed to retrieve local encryption SLT, encryption/decryption of user credentials cannot be done. Please review read/write permissions on the JIRA_HOME/data/jemh directory : " + ioe.getLocalizedMessage(), ioe);
				throw ioe;
			}			
		}else{
			final String msg = "Failed to retrieve local encryption SLT, encryption/decryption of user credentials cannot be done. Please review read/write permissions on the JIRA_HOME/data/jemh directory";
			LOG.error(msg);
			throw new FileNotFoundException(msg);
		}
		return salt;
	}
	
	private static File getLocalSLTFile()throws IOException{
		final File jemhSaltDir = fJEMHDataService.getJemhHomeDir();
		
		final File jemhSLT = new File(jemhSaltDir, JEMH_SLT_NAME);
		if(!jemhSLT.exists()){
			try {
				// createNewFile returns false if another caller created the file first; the
				// resulting IOException is logged and rethrown by the catch below.
				final boolean didCreateNeFile = jemhSLT.createNewFile();
				if(!didCreateNeFile)
					throw new IOException("Failed to create new JEMH SLT Properties file. Please review the Read/Write permissions on the JIRA_HOME/data/jemh directory");
				else{
					final int randomStringLength = SLT_LENGTH;
					// With start and end both 0 and the letters and numbers flags set, the 30
					// characters come from ASCII letters and digits, chosen with SecureRandom.
					String randomString = RandomStringUtils.random(randomStringLength, 0, 0, true, true, null, new SecureRandom());
					
					// output the random string to the properties file
					try(PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(jemhSLT)))){					
					// FileWriter uses the platform charset, but ASCII letters and digits encode
					// the same way in UTF-8, so getSLT reads back the same string.
					out.write(randomString);					
					}					
				}
			} catch (IOException ioe) {
				LOG.error("An IOException was thrown whilst attempting to create a new JEMH SLT Properties File. See: " + ioe.getLocalizedMessage(), ioe);
				throw ioe;
			}			
		}
		return jemhSLT;		
	}
}
