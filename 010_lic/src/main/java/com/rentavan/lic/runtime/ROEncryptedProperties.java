package com.rentavan.lic.runtime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Properties;

/**
 * Read-only properties. It can load (read) encrypted property's files
 */
public class ROEncryptedProperties extends Properties{
	private static final long serialVersionUID = 1L;

	//attributes
	private byte[] fKey;

	//the key must be exactly 32 bytes
	public ROEncryptedProperties(byte[] pKey){
		if (pKey.length != 32)
			throw new IllegalArgumentException("Key length must be 32bytes exactly");
		// The array is kept by reference, so later changes to the caller's array change the key
		// that load uses.
		fKey = pKey;
	}
	
	protected final byte[] getKey(){
		return fKey;
	}

	//not supported
	@Override
	public final void store(Writer writer, String comments) {
		throw new RuntimeException("not supported");
	}	

	//not supported
	@Override
	public final void save(OutputStream pStream, String pComments) {
		throw new RuntimeException("not supported");
	}	
	
	//not supported
	@Override
	public final void storeToXML(OutputStream os, String comment) {
		throw new RuntimeException("not supported");
	}
	
	//not supported
	@Override
	public void storeToXML(OutputStream os, String comment, String encoding) {
		throw new RuntimeException("not supported");
	}

	//load from encrypted source
	@Override
	public final void load(InputStream inStream) throws IOException{
		// Any failure while reading, decrypting or parsing is rethrown as one IOException with the
		// original as its cause.
		try {
			//read the whole encrypted file
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buff = new byte[512];
			int read = 0;
			// The whole input must be buffered before decrypting; this stream is left open for the
			// caller to close.
			while((read = inStream.read(buff)) != -1){
				baos.write(buff, 0, read);
			}

			//decrypt
			IDecrypt dec = new AESDecrypter();
			dec.setCryptData(fKey);
			byte[] decrypted = dec.deobfuscate(baos.toByteArray());
			
			ByteArrayInputStream bais = new ByteArrayInputStream(decrypted);
			
			//and load properties
			super.load(bais);
		} catch (Exception e) {
			//keep the underlying exception as a cause
			throw new IOException("Unable to load LicApp configuration", e);
		}	
	}	
}
