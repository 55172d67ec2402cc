/*
 * Filters incoming mail by sender and recipient address patterns before it is handled. process
 * first applies the whitelist and the sender and recipient blacklists; a sender that passes and
 * also matches a greylist pattern gets a subject check, and may have an attached bounce scanned
 * for the address it concerns, which is then looked up as a user account. The decision goes back
 * to the caller as a FilterResult of canHandle and delete flags. Rejections that are not silent
 * are reported through the error handler given to process, which is kept in a field for
 * handleGreylistMatch to use.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.service.util.handler.MessageErrorHandler;
import com.rentavan.jira.emh.engine.EMHMailUtils;
import com.rentavan.jira.emh.engine.EMHStringUtils;
import com.rentavan.jira.emh.engine.EmailAliasHelper;
import com.rentavan.jira.emh.engine.EmailLookupException;
import com.rentavan.jira.emh.engine.RegexUtil;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * Handles the white, grey and black listing of emails.
 */
public class WhiteGreyBlackListingHelper
{
    private static final Logger LOG = Logger.getLogger(WhiteGreyBlackListingHelper.class);

    private EMHMailUtils fUtils;
    /**
     * Replaced on every process call; it holds nothing until process has run once.
     */
    private MessageErrorHandler fErrorHandler;

    private EmailAliasHelper fAliasHelper;

    private EMHConfiguration fConfig;

    /**
     * Inner, non-static result holder, so it is only created through an instance of the helper.
     * delete stays false until process copies in the configured delete-after-processing value.
     */
    public class FilterResult
    {
        public boolean delete;
        public boolean canHandle = true;
    }

    public WhiteGreyBlackListingHelper(EMHConfiguration config, EmailAliasHelper emailAliasHelper)
    {
        this.fConfig = config;
        this.fAliasHelper = emailAliasHelper;
        // The mail utilities get the same configuration, used here only to pull the attached
        // message text out of a bounce.
        fUtils = new EMHMailUtils(config);
    }


    /**
     * Find the email address in the bounce that this message is related to.
     */
    private String getRelatedEmailAddressFromBounce(Message message) throws IOException, MessagingException
        {
            String addressee = null;

            // When this gives null there is nothing to scan, and the method returns null through
            // the else branch.
            String attachedMailText = fUtils.getMimeMessageAttachmentAsText(message);
            if (attachedMailText != null)
            {
                LineNumberReader lnr = new LineNumberReader(new StringReader(attachedMailText));

                String aLine = null;
                do
                {
                    aLine = lnr.readLine();

                    LOG.info("scanning: " + aLine);

                    if (aLine != null && aLine.trim().length() > 0)
                    {
                        aLine = aLine.trim();
                        int toIdx = aLine.toLowerCase().indexOf(" to:");

                        if (toIdx != -1)
                        {
                            addressee = aLine.substring(toIdx + " to:".length()).trim();
                        }
                        // Only tried while no address has been found yet, so a line holding both
                        // markers keeps the " to:" result.
                        if (addressee == null && aLine.toLowerCase().startsWith("final-recipient"))
                        {
                            int semiIdx = aLine.indexOf(';');
                            if (semiIdx != -1)
                            {
                                // Everything after the first semicolon, trimmed, so
                                // "Final-Recipient: rfc822; user@host" gives "user@host".
                                addressee = aLine.substring(semiIdx + 1, aLine.length()).trim();
                                LOG.info("got addressee: " + addressee);
                            }
                        }
                    }

                    // Have we found an address or reached the end ?
                }
                while (aLine != null && addressee == null);

                return addressee;
            }
            else
            {
                return addressee;
            }
        }

    /**
     * @return if the subject matches the greylistSubjectMatch regexp.
     */
    private boolean isGreyListSenderSubjectMatch(Message message) throws MessagingException
        {
            boolean isGreylistSubjectMatch = false;
            try {
                String subject = message.getSubject();
                LOG.info("subject: " + subject);

                // Matches the subject against the greylist subject patterns from the
                // configuration.
                isGreylistSubjectMatch = RegexUtil.isRegexpMatch(subject, fConfig.getGreylistSendersSubjectRegexps());
            } catch (MessagingException me)
            {
                // Logged and then rethrown, so the failure still reaches process and its caller.
                LOG.error("Failed to do bounce detection: " + me.getLocalizedMessage());
                throw me;
            } 

            return isGreylistSubjectMatch;
        }

    /**
     * @return true if emails which fall foul of black listing rules should not cause a bounce, as configured.
     */
    public boolean isSilentlyDropBlacklistMatches()
    {
        return fConfig.isSilentlyDropBlacklistMatches();
    }

    /**
     * @return true if emails which get caught as bounces should not result in the original user getting the email forwarded to them, as configured.
     */
    public boolean isSilentlyDropGreylistSubjectMatches()
    {
        return fConfig.isSilentlyDropGreylistSubjectMatches();
    }

    public boolean isValidAfterBlackAndWhitelisting(Message message) throws MessagingException
    {
        // Only the first From address is checked, both for the whitelist and for the sender
        // blacklist.
        InternetAddress senderEmailAddress = (InternetAddress) message.getFrom()[0];
        boolean shouldProcess = false;

        // Check whitelist
        String senderEmailStr = senderEmailAddress.getAddress();
        String[] whitelistSenders = this.fConfig.getWhitelistSenders();

        // If there are no whitelist entries, accept by default.
        if (whitelistSenders == null || whitelistSenders.length == 0)
        {
            shouldProcess = true;
        }
        else
        {
            // With whitelist entries present, the sender must match at least one of the patterns
            // to go on.
            shouldProcess = RegexUtil.isRegexpMatch(senderEmailStr, whitelistSenders);

            if (!shouldProcess)
            {
                LOG.info("Email Sender '" + senderEmailStr + "' failed whitelisting: " + EMHStringUtils.extractMultipleValuesFrom(whitelistSenders));
            }
        }

        // Process assuming that the email sender is whitelisted.
        if (shouldProcess)
        {
            String[] blacklistSenders = this.fConfig.getBlacklistSenders();
            // Reached only when the sender passed the whitelist, so blacklisting cannot bring a
            // rejected sender back.
            boolean isBlacklisted = RegexUtil.isRegexpMatch(senderEmailStr, blacklistSenders);
            if (isBlacklisted)
            {
                LOG.info("Email Sender '" + senderEmailStr + "' was blacklisted.");
                shouldProcess = false;
            }
        }

        // Process assuming that the email sender is definitely not blacklisted but may be whitelisted.
        if (shouldProcess)
        {
            String[] blacklistRecipients = this.fConfig.getBlacklistRecipients();

            // Only reached once the sender has passed. Checks the first TO recipient, if there is one.
            Address[] toRecipients = message.getRecipients(MimeMessage.RecipientType.TO);
            InternetAddress recipientEmailAddress = (toRecipients != null && toRecipients.length > 0) ? (InternetAddress) toRecipients[0] : null;
            String recipientEmailStr = recipientEmailAddress != null ? recipientEmailAddress.getAddress() : null;

            // recipientEmailStr is null when the message has no TO recipients, and it is passed to
            // the matcher as it is.
            boolean isBlacklisted = RegexUtil.isRegexpMatch(recipientEmailStr, blacklistRecipients);
            if (isBlacklisted)
            {
                LOG.info("Email Recipient '" + recipientEmailStr + "' was blacklisted.");
                shouldProcess = false;
            }
        }

        return shouldProcess;
    }

    public FilterResult process(Message message, MessageErrorHandler errorHandler) throws MessagingException
    {
        FilterResult filterResult = new FilterResult();
        filterResult.canHandle = true;
        // Starts from the configured value; later branches can only force delete to true, never
        // clear it.
        filterResult.delete = this.fConfig.isDeleteMailAfterProcessing();
        
        this.fErrorHandler = errorHandler;

        InternetAddress fromAddress = (InternetAddress) message.getFrom()[0];
        String subject = message.getSubject();

        // Greylisting is applied only to mail that passed the black and white lists; a rejected
        // message goes to the else branch even if its sender is also greylisted.
        boolean isValidAfterBWListing = isValidAfterBlackAndWhitelisting(message);
        LOG.info("isValidAfter B/W listing: " + isValidAfterBWListing);

        String strAddr = fromAddress.getAddress();
        if (isValidAfterBWListing && RegexUtil.isRegexpMatch(strAddr, this.fConfig.getGreylistSenders()))
        {
            // A greylisted sender whose subject does not match the greylist subject patterns
            // leaves the result unchanged, so the mail is still handled.
            handleGreylistMatch(message, filterResult, strAddr);
        }
        else if (!isValidAfterBWListing)
        {
            if (isSilentlyDropBlacklistMatches())
            {
                // Short circuit case, just don't handle but then we will set the flag to
                // remove it afterwards.
                LOG.info("Silently dropping (no forward) blacklisted email: from [" + strAddr + "], subject: " + subject + ", sent: " + message.getSentDate());
                // Both flags set: the message is not handled and is removed without any error
                // report.
                filterResult.canHandle = false;
                filterResult.delete = true;
            }
            else
            {
                // delete keeps its configured value here, and the rejection is both logged and set
                // on the error handler.
                filterResult.canHandle = false;
                String str = "Blacklisted email detected from: [" + strAddr + "], subject: " + subject + ", sent: " + message.getSentDate();
                AbstractMessageHandler.logCantHandleAddresses(message.getFrom(), str);
                fErrorHandler.setError(str);
            }
        }
        return filterResult;
    }

    /**
     * Attempt to handle the case that the greylist user email was unknown.
     */
    private void handleGreylistMatch(Message message, FilterResult filterResult, String strFromAddr) throws MessagingException
    {
        LOG.info("Email Sender '" + strFromAddr + "' was greylisted,checking subject.");
        if (isGreyListSenderSubjectMatch(message))
        {
            // Any subject match stops handling, whether the message is then dropped or rejected.
            filterResult.canHandle = false;
            LOG.info("greylist sender '" + strFromAddr + "' subject match: " + message.getSubject());
            // Stays true unless a related address is found and the lookup succeeds, so a bounce
            // with no readable recipient is treated as relating to an unknown user.
            boolean relatedUserIsUnknown = true;

            //See if we can detect the real sender of the greylist message.
            String relatedUserEmail = null;

            //If the greylist email body regexp is set, try to find the user email.
            if (this.fConfig.getGreylistRelatedUserEmailBodyRegexp() != null)
            {
                try
                {
                    relatedUserEmail = getRelatedEmailAddressFromBounce(message);
                    if (relatedUserEmail != null)
                    {
                        LOG.info("Greylisted mail was found to relate to " + relatedUserEmail);
                        // The flag takes the negated result of this lookup.
                        relatedUserIsUnknown = !fAliasHelper.isEmailAddressAssociatedWithValidUserAcct(relatedUserEmail);
                        LOG.info("Greylisted related email relates to a valid jira id? : " + !relatedUserIsUnknown);
                    }
                }
                catch (IOException e)
                {
                    // An unreadable attachment leaves relatedUserIsUnknown true, so the message
                    // ends in the silent drop below.
                    e.printStackTrace();
                }
                catch (EmailLookupException e)
                {
                    // A failed lookup also leaves the user counted as unknown.
                    LOG.fatal("Unable to lookup user: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }

            // Example: the bounce names "user@host", which belongs to a valid account, and silent
            // drop of subject matches is off, so both tests are false and the else branch reports
            // it as an error. If the account is unknown, the message is dropped and marked for
            // deletion.
            if (relatedUserIsUnknown || isSilentlyDropGreylistSubjectMatches())
            {
                // Drop the message silently and mark it for deletion.
                LOG.info("Silently dropping (no forward) greylisted sender email: from [" + message.getFrom()[0].toString() + "], subject: " + message.getSubject() + ", sent: " + message.getSentDate()
                + (relatedUserEmail != null ? ", related User Email: " + relatedUserEmail : ""));
                filterResult.delete = true;
                
            }
            else
            {
                String str = "Greylist matched email being rejected : from [" + message.getFrom()[0].toString() + "], subject: " + message.getSubject() + ", sent: " + message.getSentDate()
                        + (relatedUserEmail != null ? ", related User Email: " + relatedUserEmail : "");
                // Here delete is left at its configured value, so whether the rejected message
                // stays in the mailbox depends on the configuration.
                AbstractMessageHandler.logCantHandleAddresses(message.getFrom(), str);
                fErrorHandler.setError(str);
            }


        }
    }


}
