/*
 * Turns Base64 text back into raw bytes through the Bouncy Castle encoder, collecting the output
 * in memory.
 */
package com.rentavan.lic.runtime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.bouncycastle.util.encoders.Base64Encoder;

/**
 * Decodes Base64 encoded data.
 *
 */
public class Base64Deobfuscator implements IDeobfuscate
{

	@Override
	public byte[] deobfuscate(byte[] data) throws IOException
	{
		ByteArrayOutputStream returnData = new ByteArrayOutputStream();
		try {
			Base64Encoder b64 = new Base64Encoder();
			// The bytes are read as a String in the platform default charset before decoding.
			b64.decode(new String(data), returnData);
		} catch (IOException e) {
			// Something went wrong (probably a data error)
			e.printStackTrace();
			// The error is printed and then rethrown unchanged, so callers still see the failure.
			throw e;
		}
		return returnData.toByteArray();
	}



}
