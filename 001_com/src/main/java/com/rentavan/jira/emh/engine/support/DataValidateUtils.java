package com.rentavan.jira.emh.engine.support;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

/**
 * The Class DataValidateUtils for validating data such as mailbox addresses and regular expressions. 
 */
public class DataValidateUtils {
	
	/** The Constant LOG. */
	private static final Logger LOG = Logger.getLogger(DataValidateUtils.class);
	
	/**
	 * Checks if the passed mailbox address is a valid RFC822 mailbox string.
	 * 
	 * @param mailboxAddress
	 *            the mailbox address
	 * @return true, if is valid internet address. A return value of false
	 *         indicates that the passed string was not valid as a mailbox
	 *         address, or that it violated RFC822 rules for use within the
	 *         context of a message header.
	 * @see javax.mail.internet.InternetAddress#InternetAddress(String, boolean)
	 */
	public static boolean isValidInternetAddress(String mailboxAddress) {
		boolean isValid = false;
		if (mailboxAddress != null) {
			try {
				// strict=true applies header syntax rules while parsing. The address object is
				// discarded; only whether parsing succeeds matters. Null returns false without
				// logging.
				new InternetAddress(mailboxAddress, true);
				isValid = true;
			} catch (AddressException ae) {
				LOG.error("mailbox address is not a valid internet address. Error: " + ae);
			}
		}
		return isValid;
	}

	/**
	 * If the passed 'regular expression' can be accepted by
	 * {@link Pattern#compile(String)}.
	 *
	 * @param mailboxAddress
	 *            the mailbox address
	 * @return true, if is valid reg exp
	 * @see Pattern#compile(String)
	 */
	public static boolean isValidRegExp(String mailboxAddress) {
		boolean isValid = false;
		if (mailboxAddress != null) {
			try {
				// The argument is compiled only to test its syntax, and the compiled pattern is
				// discarded. Null returns false without logging.
				Pattern.compile(mailboxAddress);
				isValid = true;
			} catch (PatternSyntaxException pse) {
				LOG.error("mailbox address is not a valid Regular Expression. Error: " + pse);
			}
		}
		return isValid;
	}
}
