package com.rentavan.lic.runtime;

import java.io.IOException;

/**
 * Turns stored license bytes back into usable form. Failures are reported as IOException.
 */
public interface IDeobfuscate
{

	/**
	 * Deobfuscates the given data
	 * @param data - to deobfuscate
	 * @return the De-obfuscated Data
	 * @throws IOException
	 */
	public byte[] deobfuscate(byte[] data) throws IOException;

}
