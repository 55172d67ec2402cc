/*
 * Decides whether an inbound message is blocked by a stored subject blocklist, by the profile's
 * sender allow and block lists, or by its first To recipient. filter first resets its per-message
 * fields and then checks subject regexes from the active-object service; a subject match always
 * drops the message. Otherwise checkBlackAndWhitelisting applies, in order, the
 * sender-must-have-account rule, the sender allowlist, the sender blocklist and the recipient
 * blocklist, recording the rule that failed in fType and fDetail. filter then turns a block into
 * DROPPED, REJECTED, FORWARDED or IGNORED according to the configured BlacklistOutcomeHandling,
 * builds fReason from those fields, and returns CAN_HANDLE for unblocked mail. getReason returns
 * the reason stored by the last filter call.
 */
package com.rentavan.jira.emh.module.msgfilter;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.service.util.handler.MessageHandlerErrorCollector;
import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.api.IJEMHDataTypes.BlacklistOutcomeHandling;
import com.rentavan.jira.emh.api.IJEMHDataTypes.JEMHBlacklistingEntityTypes;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef.ProcessingOutcome;
import com.rentavan.jira.emh.api.extension.msgfilter.FilterFailureException;
import com.rentavan.jira.emh.engine.FromAddressExtractor;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.RegexUtil;
import com.rentavan.jira.emh.service.EnterpriseMessageHandlerImpl;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHBlacklistingEntity;

import java.util.HashSet;
import java.util.Set;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

public class WhiteGreyBlackListingFilter extends AbstractJEMHMessageFilter {

	private static final Logger LOG = Logger.getLogger(WhiteGreyBlackListingFilter.class);

	/**
	 * Config, helpers and collector are replaced on every filter call, so the private helpers and
	 * addError can reach them without taking parameters.
	 */
	private EMHMailAndUserUtils fUtils;
	private IJEMHRuntimeConfig fConfig;
	private MessageHandlerErrorCollector fMessageHandlerErrorCollector;
	/**
	 * Outcome for the current message, written both by filter and by the helper checks.
	 */
	private ProcessingOutcome fOutcome = ProcessingOutcome.CAN_HANDLE;
	private IJEMHActiveObjectService fAos;
	private String fReason;
	
    public static final String FILTER_NAME = "Allowlisting/Blocklisting filter";
    
    /**
     * Which rule blocked the sender or recipient, and why; checkBlackAndWhitelisting writes them
     * only when a rule fails, and filter copies them into fReason. They read "?" if no helper has
     * set them.
     */
    private String fType = "?";
    private String fDetail = "?";
    private static final String PROFILE_ALLOW_BLOCKLIST = "Profile Blocklist/Allowlist";

	/**
	 * The active-object service supplies the stored subject blocklist entries.
	 */
	public WhiteGreyBlackListingFilter(IJEMHActiveObjectService aos) {
		fAos = aos;
	}

	@Override
	public ProcessingOutcome filter(final Message message, final IJEMHRuntimeConfig cfg, final MessageHandlerErrorCollector errorCollector, final Issue issue, final IJEMHInboundReport report) throws FilterFailureException 
	{
		fConfig = cfg;
		fUtils = new EMHMailAndUserUtils(fConfig);
		fMessageHandlerErrorCollector = errorCollector;
		// fReason must start as null here: the subject check writes its own specific reason on a
		// match, and the generic reason below is used only when that did not happen.
		fReason = null; 
		fOutcome = ProcessingOutcome.CAN_HANDLE;
		
		try {

			InternetAddress fromAddress = FromAddressExtractor.getFromAddress(message, cfg.getFromAddressParseOrder());
			// A message without a From address yields null here, which then appears as "null"
			// inside the reason text.
			String strAddr = fromAddress != null ? fromAddress.getAddress() : null;
			String subject = cfg.getMessageMetaData().getSubject();

			// The subject check runs first, and a match drops the message whatever blocklist
			// handling the profile configures.
			boolean isGloballyBlacklisted = hasGlobalOrProjectSubjectBlacklist(subject, issue);
			if (isGloballyBlacklisted) {
				fOutcome = ProcessingOutcome.DROPPED;
				if (fReason == null) {
					fReason = "Message matched a Global or Project blocklist subject";
				}
				
				return fOutcome;			
			}

			boolean shouldProcess = checkBlackAndWhitelisting(message);
			int profileId = fConfig.getProfileId();
			if (!shouldProcess) {
				// If the action is none of the four values handled below, fOutcome keeps what
				// checkBlackAndWhitelisting left, which is CAN_HANDLE or DROPPED after a failed
				// allowlist, and fReason stays null.
				BlacklistOutcomeHandling action = fConfig.getBlacklistOutcomeHandling();
				if (action == BlacklistOutcomeHandling.drop) {
					fOutcome = ProcessingOutcome.DROPPED; 
					fReason = "Silently dropping (no forward) blacklisted email ["
							+ "type="+fType+", detail="+fDetail+"] : " 
							+ "from ["+strAddr+"], subject: " + subject + ", sent: " + message.getSentDate() 
							+ " BlocklistHandling is DROP, returning 'drop' to delete the mail from the queue.";
				} else if (action == BlacklistOutcomeHandling.reject) {
					fOutcome = ProcessingOutcome.REJECTED; 
					fReason = "Blacklisted email detected ["
							+ "type="+fType+", detail="+fDetail+"] from: " 
							+ "["+strAddr+"], subject: " + subject + ", sent: " + message.getSentDate() 
							+ " BlocklistHandling is REJECT, returning 'reject' to reject the mail to sender ";
				} else if (action == BlacklistOutcomeHandling.forward){
					fOutcome = ProcessingOutcome.FORWARDED; 
					fReason = "Blocklisted email detected ["
							+ "type="+fType+", detail="+fDetail+"] from: " 
							+ "["+strAddr+"], subject: " + subject + ", sent: " + message.getSentDate() 
							+ " BlocklistHandling is FORWARD, returning 'forward' to send the mail to forward User";
				} else if (action == BlacklistOutcomeHandling.ignore) {
					fOutcome = ProcessingOutcome.IGNORED; 
					fReason = "Blocklisted email detected "
							+ "["+ "type="+fType+", detail="+fDetail+"] " 
							+ "in profile (#"+profileId+") from: [" +strAddr+"], subject: " + subject + ", sent: " + message.getSentDate() 
							+ ".  BlocklistHandling is IGNORE, returning 'filtered' as status to leave the mail in mailbox";
				}
				// The logged address set holds only the metadata From address, which toSet builds.
				EnterpriseMessageHandlerImpl.logCantHandleAddresses(toSet(), fReason);
				LOG.debug(fReason);
			}
		} catch (MessagingException me) {
	        // Header and metadata read failures abort the filter rather than returning an outcome.
	        throw new FilterFailureException(me);
		} 
		
		return fOutcome;
	}
	
	private Set<InternetAddress> toSet() throws MessagingException {
		Set<InternetAddress> aSet = new HashSet<InternetAddress>();
		aSet.add(fConfig.getMessageMetaData().getFrom());
		return aSet;
	}

	/**
	 * Entries are fetched for the issue's project, or with a null project when no issue exists,
	 * which is the create case. An entry applies when it has no project or when its project key
	 * equals the issue's project key. String.matches needs the whole subject to match: "Out of
	 * office" does not match "Re: Out of office", but ".*Out of office.*" does. The first
	 * applicable match sets fReason and DROPPED and stops the scan, and a null subject never
	 * matches.
	 */
	private boolean hasGlobalOrProjectSubjectBlacklist(String subject, Issue issue) {
		boolean match = false;
		if (subject != null) {
			Project project = issue != null ? issue.getProjectObject() : null;
			JEMHBlacklistingEntity[] aBlacklistEntry = fAos.getAllBlacklistEntitiesOfType(JEMHBlacklistingEntityTypes.subject, project );
			if (aBlacklistEntry.length > 0) {
				for (int i = 0; i < aBlacklistEntry.length; i++) {
					String regexp = aBlacklistEntry[i].getSubjectRegexp();
					boolean isGlobalOrProjectMatch = aBlacklistEntry[i].getProject() == null || (project != null && aBlacklistEntry[i].getProject().equals(project.getKey()));
					if (isGlobalOrProjectMatch && subject.matches(regexp)) {
						if (aBlacklistEntry[i].getProject() == null) {
							// A global entry reports create or comment depending on whether an
							// issue was passed in.
							fReason = "Global blocklisting by subject during " + (issue == null ? "create" : "comment") + ", matched against regexp #"+aBlacklistEntry[i].getID()+" [" + regexp+"]";
						} else {
							fReason = "Project ["+aBlacklistEntry[i].getProject()+"] blocklisting by subject during commenting, matched against regexp #"+aBlacklistEntry[i].getID()+" [" + regexp+"]";
						}
						fOutcome = ProcessingOutcome.DROPPED;
						match = true;
						break;
					}
				}
			}
		}
		return match;
	}

    private boolean checkBlackAndWhitelisting(final Message message) throws MessagingException
{
        // ---------------------------------------
        // Check for blacklisted/whitelisted sender
        // ---------------------------------------
        InternetAddress senderEmailAddress = FromAddressExtractor.getFromAddress(message, fConfig.getFromAddressParseOrder());
        // When an account is required, a missing From address or an address with no Jira user
        // fails at once, before any list is consulted. In the missing-From case fType and fDetail
        // are not updated.
        boolean isSenderRequiresAccount = fConfig.isSenderMustHaveAcct();
        if (isSenderRequiresAccount)
        {
        	if (senderEmailAddress == null) {
            	return false;
        	}
        	ApplicationUser user = fUtils.getUserByEmailStr(senderEmailAddress.getAddress());
            if (user == null)
            {
                // mail sender must have an account
                fType = PROFILE_ALLOW_BLOCKLIST;
                fDetail = "Email Sender '"+senderEmailAddress.getAddress()+"' failed Allowlisting, there is no account registered with that address.";
                LOG.debug(fDetail);
                return false;
            }
        }
    	// A missing sender becomes the empty string so the regex checks can still run. The sender
    	// is lowercased, so only the blocklist entries, which are lowercased below, compare
    	// without regard to case.
    	String senderEmailStr = senderEmailAddress != null ? senderEmailAddress.getAddress().toLowerCase() : "";
        String[] whitelistSenders = fConfig.getWhitelistSenders();

        boolean shouldProcess = true;
        // A null or empty allowlist admits every sender. A failed allowlist sets DROPPED, which
        // filter overrides when the configured handling matches one of its four actions.
        if ((whitelistSenders != null) && (whitelistSenders.length > 0))
        {
            shouldProcess = RegexUtil.isQuotedRegexpMatch(senderEmailStr, whitelistSenders);
            if (!shouldProcess) {
                fType = PROFILE_ALLOW_BLOCKLIST;
                fDetail = "Email Sender '"+senderEmailStr+"' failed allowlisting: " + EMHStringUtils.toCSV(whitelistSenders);
                LOG.debug(fDetail);
                fOutcome = ProcessingOutcome.DROPPED;
            }
        } else {
        	fOutcome = ProcessingOutcome.CAN_HANDLE;
        }

        String[] blacklistSenders = fConfig.getBlacklistSenders();
        if (shouldProcess && (blacklistSenders != null) && blacklistSenders.length > 0) {
        	for (int i = 0; i < blacklistSenders.length; i++) {
        		blacklistSenders[i] = blacklistSenders[i] != null ? blacklistSenders[i].toLowerCase() : null;
        	}
        	// The helper returns the list entry that matched, which is quoted in fDetail, or null
        	// when none matched.
        	String blacklistedRegexpMatch = RegexUtil.getQuotedRegexpMatch(senderEmailStr, blacklistSenders);
            if (blacklistedRegexpMatch != null)
            {
                fDetail = "Email Sender '"+senderEmailStr+"' was blocklisted due to clause: " + blacklistedRegexpMatch;
                fType = PROFILE_ALLOW_BLOCKLIST;
                shouldProcess = false;
            }
        }

        // --------------------------------------------
        // Check for blacklisted email address recipient
        // --------------------------------------------
        if (shouldProcess) {
            String[] blacklistRecipients = fConfig.getBlacklistRecipients();
            
            // Only TO recipients are considered, and only the first of them is compared. Its
            // address is not lowercased, unlike the sender's.
            Address[] toAddressees = message.getRecipients(MimeMessage.RecipientType.TO);
            if (toAddressees != null && toAddressees.length > 0) {
            	InternetAddress recipientEmailAddress = (InternetAddress)(message.getRecipients(MimeMessage.RecipientType.TO))[0];
            	String recipientEmailStr = recipientEmailAddress.getAddress();
            	String blacklistedRegexpMatch = RegexUtil.getQuotedRegexpMatch(recipientEmailStr, blacklistRecipients);
            	if (blacklistedRegexpMatch != null)
            	{
                	fDetail = "Email Recipient '"+recipientEmailStr+"' was blocklisted due to clause: " + blacklistedRegexpMatch;
                	fType = PROFILE_ALLOW_BLOCKLIST;
                	shouldProcess = false;
            	}
            }
        }

        return shouldProcess;
}

	/**
	 * Errors go to the collector supplied by the most recent filter call; before any call they are
	 * discarded.
	 */
	public void addError(String error) {
		if (fMessageHandlerErrorCollector != null) {
			fMessageHandlerErrorCollector.error(error);
		}
	}

    /** 
     * Returns User friendly name of filter 
     * @return display name of filter
     */
	@Override
	public String getName() {
		return FILTER_NAME;
	}

    /** 
     * Returns processing outcome reason
     * @return message indicating reason assigned outcome
     */
    @Override
    public String getReason() {
    	return fReason;
    }

	@Override
	public String getKey() {
		return "jemh-blacklist";
	}

	public String getDescription() {
		return "Applies blocklisting/allowlisting, processing such mail as configured.";
	}

}
