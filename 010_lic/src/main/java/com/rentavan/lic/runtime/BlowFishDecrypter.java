/*
 * Runs byte data through a Blowfish cipher in decrypt mode, either directly or by rewriting a file
 * in place. Cipher setup and decryption failures are gathered into a single IOException, so
 * callers handle one exception type.
 */
package com.rentavan.lic.runtime;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class BlowFishDecrypter implements IDeobfuscate
{

	public void obfuscate(File f) throws IOException
	{
		byte[] obfuscated = deobfuscate(EncodingUtils.loadFile(f));
		EncodingUtils.updateFile(f, obfuscated);
	}

	@Override
	public byte[] deobfuscate(byte[] data) throws IOException
	{
		byte[] decrypted = null;
		Exception ex = null;
		try {
			KeyGenerator keygenerator = KeyGenerator.getInstance("Blowfish");
			SecretKey secretkey = keygenerator
				.generateKey();
			Cipher cipher = Cipher.getInstance("Blowfish");
			cipher.init(Cipher.DECRYPT_MODE, secretkey);
			decrypted = cipher.doFinal(data);
		} catch (NoSuchAlgorithmException e) {
			ex = e;
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			ex = e;
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			ex = e;
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			ex = e;
			e.printStackTrace();
		} catch (BadPaddingException e) {
			ex = e;
			e.printStackTrace();
		} finally {
			// The throw happens in finally only after a checked crypto exception was caught,
			// turning it into an IOException that names the exception class and message; on
			// success decrypted is returned.
			if ( ex != null ) {
				throw new IOException("Crypt failure [" + ex.getClass().getName() + "] : " + ex.getLocalizedMessage());
			}
		}
		return decrypted;
	}

	public String getName()
	{
		return ("Blowfish encryptor");
	}



}
