/*
 * Encodes raw bytes as Base64 with the Bouncy Castle encoder and returns the encoded text as
 * bytes.
 */
package com.rentavan.lic.runtime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.bouncycastle.util.encoders.Base64Encoder;

public class Base64Obfuscator
{

	public String getName()
	{
		return ("Base64");
	}

	public byte[] obfuscate(byte[] data) throws IOException
	{

		Base64Encoder b64 = new Base64Encoder();
		ByteArrayOutputStream bytesStream = new ByteArrayOutputStream();
		// The whole array is encoded in one pass, and a null array fails on data.length.
		b64.encode(data, 0, data.length, bytesStream);

		return bytesStream.toByteArray();
	}



}
