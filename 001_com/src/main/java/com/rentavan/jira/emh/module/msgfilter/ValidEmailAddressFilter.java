/*
 * Checks that an inbound message has a readable, well-formed From address and that its final,
 * distribution-list and BCC recipients are valid addresses, checked in that order. filter reads
 * every address from the runtime config's message metadata rather than from the Message, and
 * passes each one to validate. validate calls InternetAddress.validate on plain addresses and
 * recurses into the members of group addresses. The first failure stores a readable explanation in
 * fReason and returns FORWARDED; a null message, an unreadable or absent From, or an empty
 * recipient list forward the same way. Only when every check passes does filter return CAN_HANDLE.
 */
package com.rentavan.jira.emh.module.msgfilter;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.service.util.handler.MessageHandlerErrorCollector;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHMessageMetaData;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef.ProcessingOutcome;
import com.rentavan.jira.emh.api.extension.msgfilter.FilterFailureException;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;

import java.util.List;
import java.util.Set;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Ensures that there are valid recipients and From: address.
 */
public class ValidEmailAddressFilter
    extends AbstractJEMHMessageFilter
{
    /** The Jira System Filter Name */
	public static final String VALID_SENDER = "Valid Email Address";
	
	/**
	 * Explanation that getReason hands back to the caller; it is set on each forwarding path just
	 * before filter returns.
	 */
	private String fReason = null;
	
    @Override
	public ProcessingOutcome filter(final Message message, final IJEMHRuntimeConfig config,
            final MessageHandlerErrorCollector errorCollector, final Issue issue, final IJEMHInboundReport report)
            throws FilterFailureException
    {
        // A null message produces a FORWARDED outcome with a reason rather than an exception, so
        // the caller always gets an outcome to act on.
        if (message == null)
        {
            fReason = "Message is empty (as in null)"; 
            return ProcessingOutcome.FORWARDED;
        }
        
        IJEMHMessageMetaData msgMetaData = config.getMessageMetaData();
        
        InternetAddress from;
        try {
        	// A MessagingException here is caught on its own, so an unreadable From forwards with
        	// a specific reason instead of failing the whole filter through the outer handler.
        	from = msgMetaData.getFrom(); // Cache from for use in the error message
        } catch (MessagingException e) {
        	fReason = "From address could not be read"; 
        	return ProcessingOutcome.FORWARDED;		
        }
        
        // These collections are read before any check runs, and isEmpty is later called on them
        // directly, so the metadata must supply non-null collections.
        List<InternetAddress> finalRecipients = msgMetaData.getFinalRecipients();
        Set<InternetAddress> bccRecipients = msgMetaData.getBccRecipients();
        Set<InternetAddress> distListRecipients = msgMetaData.getDistGroupAddresses();
        
        try
        {
        	// 0. No From address, so we 'forward' to show the user the error message it provides
            if (msgMetaData.getFrom() == null)
            {
                fReason = "No From address found in message"; 
                return ProcessingOutcome.FORWARDED;
            }
            try {
            	// 1. Check 'from' address
                validate(msgMetaData.getFrom());
            } catch (AddressException ae) {
            	// The address read earlier is rendered with toUnicodeCSVAddresses so the report
            	// names the offending From value next to the JavaMail parse error.
            	fReason = "Illegal From address [" + EMHStringUtils.toUnicodeCSVAddresses(from) + "]: " + ae.getLocalizedMessage() + "\nSome invalid addresses can be fixed by using a Pre-Processing Task. See https://midalor.atlassian.net/wiki/display/JEMH/How+To+Use+Pre-Processing+Tasks.\nCheck address for i18n chars not supported in Jira (ships with javamail 1.5.x, see: https://midalor.atlassian.net/wiki/spaces/KB/pages/3206479875/Support+non-ascii+characters+in+email+addresses+JEMH-6431) see wiki for a possible 'fix' : https://midalor.atlassian.net/wiki/spaces/KB/pages/330039297/How+to+support+email+addresses+with+international+characters";
            	return ProcessingOutcome.FORWARDED;
            }
            
            // 2. Check for useless Spam mails
            if (finalRecipients.isEmpty())
            {
            	fReason = "SPAM: No recipient addresses found";
                return ProcessingOutcome.FORWARDED;
            }
            
            // 3. Check final recipient addresses
            try {
            	// The loop stops at the first invalid recipient, and only the exception text
            	// identifies which address failed.
            	for (InternetAddress aRecipient : finalRecipients) {
            		validate(aRecipient);
            	}
            } catch (AddressException ae) {
            	fReason = "Illegal Recipent addressee: " + ae.getLocalizedMessage() + "\nSome invalid addresses can be fixed by using a Pre-Processing Task. See https://midalor.atlassian.net/wiki/display/JEMH/How+To+Use+Pre-Processing+Tasks\nCheck address for i18n chars not supported in Jira (ships with javamail 1.5.x, see: https://midalor.atlassian.net/wiki/spaces/KB/pages/3206479875/Support+non-ascii+characters+in+email+addresses+JEMH-6431) see wiki for a possible 'fix' : https://midalor.atlassian.net/wiki/spaces/KB/pages/330039297/How+to+support+email+addresses+with+international+characters";
            	return ProcessingOutcome.FORWARDED;
            }
            
            // 4. Check distribution list addresses
            if (!distListRecipients.isEmpty())
            {
            	// An empty distribution-list set skips this step entirely; a bad member of a
            	// non-empty set forwards exactly as a bad final recipient does.
            	try {
            		for (InternetAddress aRecipient : distListRecipients) {
            			validate(aRecipient);
            		}
            	} catch (AddressException ae) {
            		fReason = "Illegal DistributionList addressee: " + ae.getLocalizedMessage() + "\nSome invalid addresses can be fixed by using a Pre-Processing Task. See https://midalor.atlassian.net/wiki/display/JEMH/How+To+Use+Pre-Processing+Tasks\nCheck address for i18n chars not supported in Jira (ships with javamail 1.5.x, see: https://midalor.atlassian.net/wiki/spaces/KB/pages/3206479875/Support+non-ascii+characters+in+email+addresses+JEMH-6431) see wiki for a possible 'fix' : https://midalor.atlassian.net/wiki/spaces/KB/pages/330039297/How+to+support+email+addresses+with+international+characters";
            		return ProcessingOutcome.FORWARDED;
            	}
            }
            
            // 5. Check BCC: field recipient addresses
            if (!bccRecipients.isEmpty())
            {
            	try {
            		for (InternetAddress aRecipient : bccRecipients) {
            			validate(aRecipient);
            		}
            	} catch (AddressException ae) {
            		fReason = "Illegal BCC catchEmailHeader addressee: " + ae.getLocalizedMessage() + "\nSome invalid addresses can be fixed by using a Pre-Processing Task. See https://midalor.atlassian.net/wiki/display/JEMH/How+To+Use+Pre-Processing+Tasks\nCheck address for i18n chars not supported in Jira (ships with javamail 1.5.x, see: https://midalor.atlassian.net/wiki/spaces/KB/pages/3206479875/Support+non-ascii+characters+in+email+addresses+JEMH-6431) see wiki for a possible 'fix' : https://midalor.atlassian.net/wiki/spaces/KB/pages/330039297/How+to+support+email+addresses+with+international+characters";
            		return ProcessingOutcome.FORWARDED;
            	}
            }
            
        }
        catch (MessagingException me)
        {
            // Any other MessagingException raised while reading metadata inside the checks aborts
            // filtering as a FilterFailureException instead of yielding an outcome.
            throw new FilterFailureException(
                "ValidEmailAddressFilter: Message processing failed due to: "
                    + me.getLocalizedMessage()); 
        }
        return ProcessingOutcome.CAN_HANDLE;
    }

    private ProcessingOutcome validate(final InternetAddress anAddress) throws AddressException
    {
    	ProcessingOutcome ret = null;
        if (!anAddress.isGroup()) {
            anAddress.validate(); 
        } else {
            InternetAddress[] groupAddressees = anAddress.getGroup(false);
            for (int j = 0; j < groupAddressees.length; j++) {
            	validate(groupAddressees[j]);
            }
        }
        
        return ret;
    }

    @Override
    public String getKey()
    {
        return "jemh-validaddress";
    }

    public String getDescription()
    {
        return "Ensures that any email coming in has a valid From: addresss, and that all recipients are also valid." ;
    }

    @Override
    public String getName()
    {
        return "Valid Email Address filter";
    }

	@Override
	public String getReason() {
		return fReason;
	}

}
