/*
 * Reads license files from disk, either into a byte array for further processing or straight to
 * standard output for inspection. Both methods copy in 4096-byte chunks until read returns -1.
 */
package com.rentavan.lic.runtime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class LicLoader {
	private static final Logger LOG = Logger.getLogger(LicLoader.class);

	/**
	 * This just copies any file resource to a byte stream
	 */
	public static byte[] loadLicense(File f) throws IOException{
		byte[] data = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		try {
			FileInputStream fis = new FileInputStream(f);
			byte[] buff = new byte[4096];

			int read = 0;
			// Only the count actually read in each pass is written, so a short final read adds no
			// stale bytes from the buffer.
			while ((read = fis.read(buff)) != -1) {
				bos.write(buff, 0, read);
			}
			fis.close();
			data = bos.toByteArray();
			return data;
		} catch (IOException ioe) {
			// Failures are logged with the file's absolute path and rethrown, so callers still get
			// the IOException.
			LOG.error("Problem loading license file ["+f.getAbsolutePath()+"] : " + ioe.getLocalizedMessage());
			ioe.printStackTrace();
			throw ioe;
		}
	}

	/**
	 * Dumps the file contents to stdout
	 */
	public static void logLicense(File f) throws IOException{
		byte[] buff = new byte[4096];
		int read = 0;
		FileInputStream fis = new FileInputStream(f);
		// The header line is printed before the raw bytes, which are written unchanged with no
		// decoding.
		System.out.println("Base64 email encoded file: " + f.getAbsolutePath());
		while ((read = fis.read(buff)) != -1) {
			System.out.write(buff,0, read);
		}
		fis.close();
	}
}
