package com.rentavan.lic.runtime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class IOUtils
{

	/**
	 * Overwrites the file with filler bytes and then deletes it
	 */
	public static void removeFile(File f)
	{
		try {
			if (f.exists()) {
				// Opening truncates the file first. Then "BYEBYE" is written 512 times, 3072
				// bytes, whatever the original length.
				FileOutputStream fos = new FileOutputStream(f);
				byte[] bites = "BYEBYE".getBytes();
				//Fill the file with garbage
				for (int i = 0; i < 512; i++) {
					fos.write(bites);
				}
				fos.flush();
				fos.close();
			}
		}catch (IOException ioe) {}
		finally{
			// Deletion runs even when opening or writing failed.
			f.delete();
		}
	}

}
