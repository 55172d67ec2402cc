package com.rentavan.lic.runtime;

import de.schlichtherle.util.ObfuscatedString;

/**
 * Keys of the init map given to LicenseManager, decoded once when this interface is initialized.
 * The keystore, alias and password values may be long[] or plain values, but the subject value
 * must be a String. The CONSUMER_TYPES value is passed on to
 * MutableLicenseManager.setLicenseConsumerTypes.
 */
public interface ILicenseManagerKeys
{
	/**
	 * License subject key
	 */
	public static final String	SUBJECT			=
													new ObfuscatedString(
															new long[] {
																	-316857765805211408L,
																	7059831640628945168L
															}).toString();

	/**
	 * KeyStore key
	 */
	public static final String	KEYSTORE		=
													new ObfuscatedString(
															new long[] {
																	4893524229155529593L,
																	8329163573843320377L
															}).toString();

	/**
	 * KeyStore alias
	 */
	public static final String	ALIAS			=
													new ObfuscatedString(
															new long[] {
																	8176033077311090167L,
																	-5356806404807202987L
															}).toString();

	/**
	 * KeyStore password
	 * <br><b>Never store in plaintext - use {@link de.schlichtherle.util.ObfuscatedString}
	 * to obfuscate this.</b>
	 */
	public static final String	KEYSTORE_PASS	=
													new ObfuscatedString(
															new long[] {
																	2618653568868655843L,
																	-8514224177395811073L,
																	8701749562502495639L
															}).toString();

	/**
	 * Key password
	 * <br><b>Never store in plaintext - use {@link de.schlichtherle.util.ObfuscatedString}
	 * to obfuscate this.</b>
	 */
	public static final String	KEY_PASS	=
														new ObfuscatedString(
																new long[] {
																		-9042752337164384818L,
																		5675776607695711940L
																})
																		.toString();
	/**
	 * Cipher password
	 * <br><b>Never store in plaintext - use {@link de.schlichtherle.util.ObfuscatedString}
	 * to obfuscate this.</b>
	 */
	public static final String	CIPHER_PASS		=
													new ObfuscatedString(
															new long[] {
																	-7425823543149260289L,
																	-2930027254718488083L,
																	-1086759356500648704L
															}).toString();

	/**
	 * Key name for the consumerTypes
	 */
	public static final String	CONSUMER_TYPES	=
													new ObfuscatedString(
															new long[] {
																	-6678114952563684167L,
																	2077239839510477755L,
																	6903225420077329727L
															}).toString();
}
