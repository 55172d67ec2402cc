package com.rentavan.lic.runtime;

public interface IDecrypt extends IDeobfuscate
{
	/**
	 * Sets the data source the decrypter works with.
	 * @param data eg File etc
	 */
	public void setCryptData(Object data);

}
