package com.rentavan.lic.runtime;

import java.io.IOException;

/**
 * Stand-in: the decrypter of the program's hidden resources. This build holds no decoder for
 * them, so it refuses every call to deobfuscate with an IOException, which its callers treat as
 * unreadable data.
 */
public class AESDecrypter implements IDecrypt
{

	@Override
	public void setCryptData(Object data)
	{
		// The key is not used: there is nothing here to decrypt with it.
	}

	@Override
	public byte[] deobfuscate(byte[] data) throws IOException
	{
		throw new IOException("AES decryption is not available in this build");
	}

}
