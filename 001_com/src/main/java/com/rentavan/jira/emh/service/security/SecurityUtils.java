package com.rentavan.jira.emh.service.security;

import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.SltManager;
import com.rentavan.jira.emh.service.JEMHDataService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Utility class to help support the encryption of sensitive data using a
 * server level salt.
 */
public class SecurityUtils {

	/**
	 * Reference to logging object
	 */
	private static final Logger LOG = Logger.getLogger(SecurityUtils.class);

	/**
	 * Expected AES key byte length
	 */
	private static final int KEY_BYTE_LENGTH = 32;

	/**
	 * The encryption algorithm used for encryption and decryption
	 */
	private static final String ALGORITHM_KEY = "AES";

	/**
	 * Manager used to retrieve the Salt value
	 */
	private final SltManager fSltManager;

	/**
	 * Constructor
	 *
	 * @param jemhDataService data service to be used for store persistence
	 */
	public SecurityUtils(JEMHDataService jemhDataService) {
	    fSltManager = new SltManager(jemhDataService);
	}

	/**
	 * Support method to return a SecurityUtils used for performing an upgrade task.
	 * Returns a version of this class without a data service.
	 *
	 * @return SecurityUtils without a data service
	 */
	public static SecurityUtils getSecurityUtilsForUpgradeTask(){
        return new SecurityUtils(null);
	}

	/**
	 * Return a valid encryption key that can be provided to the Encryption
	 * Framework. Valid keys are always 32 bytes in length.
	 *
	 * @return a valid 32 byte key or null if no SLT is available
	 * @throws java.io.IOException if the key is not 32 bytes long
	 */
	private byte[] getValidKey() throws IOException {
	    String localSalt = fSltManager.getSLT();
	    return getValidKeyFromSLT(localSalt);
	}

	/**
	 * Return a valid encryption key that can be provided to the Encryption
	 * Framework. Valid keys are always 32 bytes in length.
	 *
	 * @param slt salt combined with the server id to build the key
	 * @return a valid 32 byte key or null if no SLT is available
	 * @throws java.io.IOException if the key is not 32 bytes long
	 */
	public byte[] getValidKeyFromSLT(String slt) throws IOException{

	    byte[] keyBytes = null;

        if (slt == null || slt.isEmpty()) {
            String msg = "Failed to retrieve local encryption SLT, encryption/decryption of user credentials cannot be done. Please review " +
                    "read/write permissions on the JIRA_HOME/data/jemh directory";
            LOG.error(msg);
        } else {
            String serverId = JiraDataAccessor.getAccessor().getJiraLicenseService().getServerId();

            String encryptionString = slt + serverId;

            String hashedEncryptionString = DigestUtils.md5Hex(encryptionString.getBytes());

            if (hashedEncryptionString.getBytes().length != KEY_BYTE_LENGTH) {
                String msg = "Failed to create a valid Encryption key as provided key was not ["+KEY_BYTE_LENGTH+"] bytes long as expected. " +
                        "Preventing Key from being used in encryption";
                LOG.error(msg);
                throw new IOException(msg);
            }

            keyBytes = hashedEncryptionString.getBytes();
        }

        return keyBytes;
	}

	/**
	 * Encrypts a provided string and returns the encrypted String
	 *
	 * @param toEncrypt string to encrypt
	 * @return encrypted String
	 * @throws java.io.IOException if failure to create the key
	 * @throws JEMHEncryptionException if failure to encrypt
	 */
	public String encryptString(String toEncrypt) throws IOException, JEMHEncryptionException {
	    String encryptedString = null;

	    if (toEncrypt != null) {
            byte[] valueToEncrypt = toEncrypt.getBytes();

            byte[] processedEncryption = process(getValidKey(), valueToEncrypt, true);

            if (processedEncryption != null) {
                encryptedString = Base64.encodeBase64String(processedEncryption);
            }
	    }

        return encryptedString;
	}

	/**
	 * Decrypts a provided string an returns the decrypted String
	 *
	 * @param toDecrypt string to decrypt
	 * @return decrypted String
	 * @throws java.io.IOException if failure to create the key
	 * @throws JEMHEncryptionException if failure to decrypt
	 */
	public String decryptString(String toDecrypt) throws IOException, JEMHEncryptionException {
        String decryptedString = null;

        if (toDecrypt != null) {
            byte[] valueToDecrypt = Base64.decodeBase64(toDecrypt);

            byte[] processedDecryption = process(getValidKey(), valueToDecrypt, false);

            if (processedDecryption != null) {
                decryptedString = new String(processedDecryption);
            }
        }

        return decryptedString;
	}

    /**
     * Encrypts a provided byte array and returns the Base64 encoded encrypted bytes
     *
     * @param toEncrypt bytes to encrypt
     * @param key key to use for encrypting
     * @return Base64 encoded encrypted bytes
     * @throws JEMHEncryptionException if failure to encrypt
     */
    public byte[] encryptByteArray(byte[] toEncrypt, byte[] key) throws JEMHEncryptionException {
        byte[] encrypted = null;

        if (toEncrypt != null) {
            byte[] processedEncryption = process(key, toEncrypt, true);

            if (processedEncryption != null) {
                encrypted = Base64.encodeBase64(processedEncryption);
            }
        }

        return encrypted;
    }

    /**
     * Decrypts a provided Base64 encoded byte array and returns the decrypted bytes
     *
     * @param toDecrypt Base64 encoded bytes to decrypt
     * @param key key to use for decrypting
     * @return decrypted bytes
     * @throws JEMHEncryptionException if failure to decrypt
     */
    public byte[] decryptByteArray (byte[] toDecrypt, byte[] key) throws JEMHEncryptionException {
        byte[] decrypted = null;

        if (toDecrypt != null) {
            byte[] decoded = Base64.decodeBase64(toDecrypt);

            decrypted = process(key, decoded, false);
        }

        return decrypted;
    }

	/**
	 * Encrypts provided string with an SLT provided by a caller. This should
	 * be treated as a temporary encryption.
	 *
	 * @param toEncrypt to encrypt
	 * @param temporarySlt slt to use as encryption part
	 * @return encrypted string
	 * @throws 	java.io.IOException if failure to create the key
	 * @throws JEMHEncryptionException if an exception occurs during the encryption process
	 */
	public String encryptString(String toEncrypt, String temporarySlt) throws IOException, JEMHEncryptionException {
        String encryptedString = null;

        if (toEncrypt != null) {
            byte[] valueToEncrypt = toEncrypt.getBytes();

            byte[] processedEncryption = process(getValidKeyFromSLT(temporarySlt), valueToEncrypt, true);

            if (processedEncryption != null) {
                encryptedString = Base64.encodeBase64String(processedEncryption);
            }
        }

        return encryptedString;
	}

	/**
	 * Decrypts a provided string with a temporary SLT provided by caller.
	 *
	 * @param toDecrypt Base64 encoded string to decode
	 * @param temporarySlt slt saved alongside the encrypted password
	 * @return decrypted String
	 * @throws java.io.IOException if failure to create the key
	 * @throws JEMHEncryptionException if an exception occurs during the decryption process
	 */
	public String decryptString(String toDecrypt, String temporarySlt) throws IOException, JEMHEncryptionException {
        String decryptedString = null;

        if (toDecrypt != null) {
            byte[] valueToDecrypt = Base64.decodeBase64(toDecrypt);

            byte[] processedDecryption = process(getValidKeyFromSLT(temporarySlt), valueToDecrypt, false);

            if (processedDecryption != null) {
                decryptedString = new String(processedDecryption);
            }
        }

        return decryptedString;
	}

	/**
	 * Encrypt's a provided Object and returns the byte[] representing the encrypted object. To decrypt the object,
     * you should call the "decryptObject" method in this class
	 *
	 * @param toEncrypt object that needs encryption
	 * @param key key to use for encrypting
	 * @return encrypted object
	 * @throws IOException if an exception occurs during the serialization process
	 * @throws JEMHEncryptionException if an exception occurs during the encryption process
	 */
    public byte[] encryptObject(Object toEncrypt, byte[] key) throws IOException, JEMHEncryptionException {
        byte[] encrypted = null;

        if (toEncrypt != null) {

            try (
                    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                    ObjectOutputStream out = new ObjectOutputStream(byteOut);
            ) {

                out.writeObject(toEncrypt);

                encrypted = encryptByteArray(byteOut.toByteArray(), key);
            }

        }

        return encrypted;
    }

    /**
     * Decrypts the provided byte array and returns the decrypted object. The byte array provided should have been
     * generated from a call to the "encryptObject" method in this class
     *
     * @param toDecrypt array to decrypt
     * @param key key to use to decrypt object
     * @return decrypted object if successful
     * @throws IOException if an exception occurs during the deserialization process
     * @throws JEMHEncryptionException if an exception occurs during the decryption process
     * @throws ClassNotFoundException if the class of the serialized object cannot be found
     */
    public Object decryptObject(byte[] toDecrypt, byte[] key) throws IOException, JEMHEncryptionException, ClassNotFoundException {
        Object result = null;

        if (toDecrypt != null) {
            byte[] decryptedBytes = decryptByteArray(toDecrypt, key);

            try (
                    ByteArrayInputStream byteInputStream = new ByteArrayInputStream(decryptedBytes);
                    ObjectInputStream decryptedObjectStream = new ObjectInputStream(byteInputStream);
            ) {

                result = decryptedObjectStream.readObject();
            }
        }

        return result;
    }

	/**
	 * Actual logical processing part of class. Method will accept a byte[] and an encryption/decryption 
	 * flag. It will return the encrypted/decrypted byte[] back to the caller.
	 * 
	 * @param key key to use for encrypting
	 * @param input bytes to process
	 * @param isEncryption boolean flag indicating whether process is for encryption or decryption
	 * @return encrypted/decrypted byte[] array
	 * @throws JEMHEncryptionException if an exception occurs during the encryption process
	 */
	private byte[] process(byte[] key, byte[] input, boolean isEncryption) throws JEMHEncryptionException {

	    Exception exception = null;

	    byte[] processedBytes = null;

	    try {
            Cipher cipher = Cipher.getInstance(ALGORITHM_KEY, new BouncyCastleProvider());
            SecretKey secretKey = new SecretKeySpec(key, ALGORITHM_KEY);

            cipher.init((isEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE), secretKey);

            processedBytes = cipher.doFinal(input);
	    } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | InvalidKeyException | IllegalArgumentException e) {
	        exception = e;
	    }

        if (exception != null) {
            LOG.error("Failed to Encrypt/Decrypt provided input. Please see: " + exception.getLocalizedMessage());
            throw new JEMHEncryptionException(exception);
        }

	    return processedBytes;
	}

}
