package com.rentavan.jira.emh.api;

import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;

import java.util.List;
import java.util.Set;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

/**
 * Interface that represents metadata (random/volatile data) about a message that has been input to the handler.
 * Meta-data in this case relates to information that is not strictly part of the original message but instead information
 * about the message as visible from a Jira point of view such as:
 * <ul>
 * <li>filter reasons</li>
 * <li>recipients</li>
 * <li>catch email matches</li>
 * <li>etc..</li>
 * </ul>
 *
 */
public interface IJEMHMessageMetaData extends IJEMHDistListMetaData {
	/**
	 * When a received message is rejected for whatever reason, this property will contain a textual reason as to
	 * why it was rejected.
	 * @return Filter Reason
	 */
	String getFilterReasonMessage();

	/**
	 * obtains the {@link InternetAddress} for the original sender of the message
	 * @return From address in raw format
	 * @throws MessagingException
	 */
	InternetAddress getFrom() throws MessagingException;

	/**
	 * Message targets I.E. the recipients of the message from the perspective of the original sender. Obviously, this
	 * list should not be used for any rule based logic as the information is too easy to spoof.
	 * <p>
	 * Again:
	 * <p>
	 * This list of addresses is purely informational and should never be used in a rules based condition. If you think
	 * you need to make a rule based on the values in this list then think again (and probably read up on SMTP relaying).
	 * <p>
	 * See {@link #getFinalRecipients()} for a list of recipients which actually pertain to Jira stuff
	 *
	 * @return a list of {@link InternetAddress} that represent the original sender's recipients of the message in raw format
	 */
	@Override
	List<InternetAddress> getInitialRecipients();

	/**
	 * A list of addresses representing more real targets of the message from a Jira perspective, which will be those that
	 * relate to a target project or group.
	 *
	 * @return a list of {@link InternetAddress}s that represent the actual Jira recipients of the message in raw format
	 */
	@Override
	List<InternetAddress> getFinalRecipients();
	
	/**
	 * Set of recipient user.getkey() values
	 */
	@Override
	Set<String> getFinalRecipientUserKeys();
	
	/**
	 * Adds the user.getkey() of a valid Jira recipient to the metadata
	 * @param userKey key of the recipient user
	 */
	public void addFinalRecipientUserKey(String userKey);

	/**
	 * Gets all the email addresses obtained from the distribution groups identified as final recipients
	 */
	@Override
	Set<InternetAddress> getDistGroupAddresses();

	/**
	 * When running hidden (BCC) recipients mode, this interface also serves up the Bcc recipients as some
	 * implementations need to know who has been subscribed for future processing.
	 *
	 * @return a set of {@link InternetAddress}s that represent the real Bcc recipients of the message in raw format
	 */
	Set<InternetAddress> getBccRecipients();

	/**
	 * In cases where the JEMH instance is configured to divert incoming messages to specific Projects based on the original
	 * recipient, catch email lookups will primarily determine the target project and/or a list of additional assignees for the
	 * resulting issue.
	 *
	 * @return {@link InternetAddress} representing the actual catch email recipient matched by this routine
	 */
	InternetAddress getCatchEmailMatch();

	/**
	 * As per {@link #getCatchEmailMatch()} but specific to domain rule projects
	 */
	List<CatchEmailResult> getDomainRuleCatchEmailMatches();

	/**
	 * Helper that just aggregates the two methods
	 */
	Set<InternetAddress> getAllCatchEmailMatches();

	/**
	 * @return the subject of the message
	 */
	String getSubject();

	/**
	 * @return the processing outcome for this message
	 */
	IJEMHFPAuditEventEntiyDef.ProcessingOutcome getOutcome();

	/**
	 * @return the message as it stands after post processing
	 */
	Message getPostProcessedMessage();

	/**
	 * Initializes the meta data properties during the message de-aggregation routine
	 * @return the outcome of initialization, indicating whether further processing should be skipped
	 */
	IJEMHFPAuditEventEntiyDef.ProcessingOutcome init();
}
