/*
 * Resolves one sender address for an inbound javax.mail Message. The public getFromAddress tries
 * the Reply-To and From headers in the configured order, passing the first address of each through
 * sanitizeAddress, which decodes encoded-word parts, rebuilds and validates the address and
 * filters its personal name. If that yields nothing, the headers named in
 * IJEMHDataTypes.FallbackFromAddressHeaders.VALUES are scanned in array order for the first value
 * that parses strictly. Checked exceptions met along the way are logged and remembered rather than
 * rethrown, so callers get an address or null. The class keeps no state besides its logger.
 */
package com.rentavan.jira.emh.engine;

import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.engine.support.CharTypeFilter;

import java.io.UnsupportedEncodingException;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

public class FromAddressExtractor {

    private static final Logger LOG = Logger.getLogger(FromAddressExtractor.class);

    // Utility class - static only, never instantiated.
    private FromAddressExtractor() {
        // Throwing instead of leaving the constructor empty also blocks creating an instance
        // through reflection.
        throw new IllegalStateException("Utility class");
    }

    /**
     * Returns null when message is null or no source yields a valid address. Only the latest
     * exception is kept in ex, and it is used only for the final error log.
     */
    public static InternetAddress getFromAddress(Message message, IJEMHDataTypes.FromAddressParseOrder fromAddressParseOrder) throws MessagingException {
        InternetAddress fromAddress = null;
        Exception ex = null;

        if (message != null) {
            try {
                // A null order is handled the same as replyToThenFrom. A value matching neither
                // branch leaves fromAddress null, so only the header scan runs.
                if (fromAddressParseOrder == null || fromAddressParseOrder == IJEMHDataTypes.FromAddressParseOrder.replyToThenFrom) {
                    //Default logic
                    //Always prefer the reply-to address
                    try {
                        fromAddress = getReplyToAddress(message);
                    }
                    catch (MessagingException e) {
                        LOG.error("MessagingException in getFromAddress (The email could not have its reply-to: address accessed, the from: address will now be tried)", e);
                        ex = e;
                    }
                    //If not present fall back to the from address
                    if (fromAddress == null) {
                        // Reached when Reply-To is absent or fails sanitizing; a failure here
                        // goes straight to the header scan.
                        fromAddress = getFromAddress(message);
                    }
                }
                else if (fromAddressParseOrder == IJEMHDataTypes.FromAddressParseOrder.fromThenReplyTo) {
                    //Always prefer the from address, fall back to reply-to address.
                    fromAddress = getFromAddress(message);
                    // Reply-To is tried only when From is absent or empty; if reading or
                    // sanitizing From throws, control jumps to the outer catch, Reply-To is
                    // skipped and the header scan follows.
                    if (fromAddress == null) {
                        fromAddress = getReplyToAddress(message);
                    }
                }
            }
            catch (AddressException ae) {
                // catch the syntax error and continue
                LOG.error("The email does not have a value syntax from: address, other sources will now be tried", ae);
                // This catch has to stay above the MessagingException one, because
                // AddressException is its subclass and the reverse order would not compile.
                ex = ae;
            }
            catch (MessagingException e) {
                LOG.error("MessagingException in getFromAddress (The email could not have its from: address accessed, other sources will now be tried)", e);
                ex = e;
            }
        }
        // The scan runs whenever the preferred headers gave nothing, including after an exception,
        // but never for a null message.
        if (fromAddress == null && message != null) {
            LOG.debug("No valid from: or reply-to: address present, checking known mail headers");
            // try scanning the headers in the FallbackFromAddressHeaders array in order.
            for (int i = 0; i < IJEMHDataTypes.FallbackFromAddressHeaders.VALUES.length; i++) {
                String aHeader = IJEMHDataTypes.FallbackFromAddressHeaders.VALUES[i];
                try {
                    String[] values = message.getHeader(aHeader);
                    if (values != null && values.length >0) {
                        for (int j = 0; j < values.length; j++) {
                            String possibleAddr = values[j];
                            if (possibleAddr != null) {
                                try {
                                    // The strict flag rejects bad syntax while parsing and
                                    // validate() runs the full check; a value failing either one
                                    // is logged at debug level and the next value is tried.
                                    InternetAddress anAddress = new InternetAddress(possibleAddr, true);
                                    anAddress.validate();
                                    //We reached here, so it is valid
                                    fromAddress = anAddress;
                                    LOG.debug("Found Mail Header [" + aHeader + "] with value: [" + possibleAddr + "]");
                                    // Leaves only the inner value loop; the null check after the
                                    // try then leaves the header loop too.
                                    break;
                                }
                                catch (AddressException ae) {
                                    LOG.debug("AddressException in getFromAddress (Header [" + aHeader
                                            + "] address is not legal: " + possibleAddr + ")", ae);
                                }
                            }
                        } //loop over multiple values
                    }
                    else {
                        LOG.debug("No mail header found [" + aHeader + "]");
                    }
                }//lookup header by name
                catch (MessagingException e) {
                    LOG.error("MessagingException in getFromAddress (from: was null)", e);
                    // A failure reading one header is recorded, and the scan goes on with the next
                    // header name.
                    ex = e;
                }
                if (fromAddress != null) {
                    //We found a good header, stop searching
                    break;
                }
            } //loop over all known from address headers
        }
        // Reply-To and From addresses were already filtered in sanitizeAddress, so this mostly
        // matters for header-scanned ones; on an unsupported encoding the personal name is left
        // unchanged.
        if (fromAddress != null) {
            String personal = fromAddress.getPersonal();
            if (personal != null) {
                try {
                    fromAddress.setPersonal(CharTypeFilter.filterText(personal));
                } catch (UnsupportedEncodingException e) {
                    LOG.info("Unable to filter char types for user personal, if you see text like =?iso-8859-8-i, then please log a supoprt ticket");
                }
            }
        } else {
            // When an address is found, any earlier exception shows up only in its own error log,
            // not here.
            if (ex != null) {
                LOG.error("No from: address could be resolved and at least one exception occurred whilst trying to find it: "
                        + ex.getLocalizedMessage());
            }
        }

        return fromAddress;
    }

    private static InternetAddress getReplyToAddress(Message message) throws MessagingException {
        // Only the first Reply-To entry is used; a null or empty array gives null rather than an
        // exception.
        InternetAddress[] replyToAddresses = (InternetAddress[]) message.getReplyTo();
        InternetAddress replyToAddress = null;

        if (replyToAddresses != null && replyToAddresses.length > 0) {
        	replyToAddress = sanitizeAddress(replyToAddresses[0]);
        }
        return replyToAddress;
    }

	private static InternetAddress getFromAddress(Message message) throws MessagingException {
		// Same rule as for Reply-To: only the first From entry counts, and a null or empty array
		// gives null.
		InternetAddress[] fromAddresses = (InternetAddress[]) message.getFrom();
        InternetAddress fromAddress = null;

        if (fromAddresses != null && fromAddresses.length > 0) {
        	fromAddress = sanitizeAddress(fromAddresses[0]);
        }
		return fromAddress;
	}

	/**
	 * Personal name and address go through CharTypeFilter only when they start with the
	 * encoded-word marker =?; other values pass through unchanged. Every failure, a null address
	 * included, reaches the caller as a MessagingException that carries the original cause.
	 */
	public static InternetAddress sanitizeAddress(InternetAddress addressIn) throws MessagingException {
		String personal = addressIn.getPersonal();
        String address = addressIn.getAddress();

        try {
            // decode encoded-word values
            if (personal != null && personal.startsWith("=?")) {
                personal = CharTypeFilter.filterText(personal);
                LOG.debug("decoded personal to: " + personal);
            }
            if (address != null && address.startsWith("=?")) {
                address = CharTypeFilter.filterText(address);
                LOG.debug("decoded address to: " + address);
            }

            // A missing address cannot be rebuilt, so it is reported as a MessagingException
            // instead of reaching the InternetAddress constructor.
            if (address == null) {
            	String msg = "From address was found to be null";
            	LOG.error(msg);
            	throw new MessagingException(msg);
            }

            InternetAddress addressOut;
            if (personal == null) {
            	// Without a personal name the address string is parsed strictly, so a syntax error
            	// throws AddressException here, before validate().
            	addressOut = new InternetAddress(address, true);
            }
            else {
            	// This constructor only encodes the personal name and can throw
            	// UnsupportedEncodingException; address syntax is left to validate() below.
            	addressOut = new InternetAddress(address, personal);
            }

            // Test the address to see if it is valid or throws AddressException
            addressOut.validate();
            // The personal name is filtered again even if it was decoded above; a failure here is
            // logged and the unfiltered name is kept instead of aborting.
            if (addressOut.getPersonal() != null) {
            	try {
            		// filter unwanted characters from the personal part
					addressOut.setPersonal(CharTypeFilter.filterText(addressOut.getPersonal()));
				}
            	catch (UnsupportedEncodingException e) {
            		LOG.error("UnsupportedEncodingException in getReplyToAddress (Unable to decode personal part of from/replyto address, leaving as is [" + addressOut.getPersonal() + "])", e);
				}
            }
            return addressOut;
		} catch ( AddressException ae ) {
        	String msg = "AddressException whilst processing from address";
			LOG.error(msg, ae);
			// Both exception types are rethrown as MessagingException, which is the type that
			// getFromAddress's catch blocks handle.
			throw new MessagingException(msg, ae);
		} catch (UnsupportedEncodingException ue) {
			String msg = "Unsupported encoding whilst processing from address";
			LOG.error(msg, ue);
			throw new MessagingException(msg, ue);
		}
	}

}
