package com.rentavan.lic.runtime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and rewrites whole files for the (de)obfuscators.
 */
public class EncodingUtils
{

	public static byte[] loadFile(File f) throws IOException
	{
		try (InputStream is = new FileInputStream(f)) {
			return is.readAllBytes();
		}
	}

	/**
	 * Replaces the file's contents with the data given.
	 */
	public static void updateFile(File f, byte[] data) throws IOException
	{
		try (OutputStream os = new FileOutputStream(f)) {
			os.write(data);
		}
	}

}
