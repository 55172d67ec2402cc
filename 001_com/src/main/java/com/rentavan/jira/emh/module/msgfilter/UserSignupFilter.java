/*
 * Decides whether an email from an address without a Jira account should trigger a sign-up
 * confirmation email and be held. It does nothing unless auditing is enabled in the cached audit
 * config and the profile has the create-user-signup option on. A subject of exactly six digits
 * followed by "==" is passed to handleReply. For other messages from unknown senders, the sender
 * address is tested against an allow list and then a block list of regexes via isRegexpMatch. If
 * it passes, handleSendAcknowledgement gets a template and a guid from the sign-up manager, sends
 * the email through the message manager and returns HOLD. Known senders and senders who fail the
 * lists give CAN_HANDLE.
 */
package com.rentavan.jira.emh.module.msgfilter;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.service.util.handler.MessageHandlerErrorCollector;
import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef.ProcessingOutcome;
import com.rentavan.jira.emh.api.extension.msgfilter.FilterFailureException;
import com.rentavan.jira.emh.engine.FromAddressExtractor;
import com.rentavan.jira.emh.engine.TimeLimitedMatcherFactory;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHMessageManager;
import com.rentavan.jira.emh.service.IJEMHUserSignupManager;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

public class UserSignupFilter extends AbstractJEMHMessageFilter
{
    private static final Logger LOG = Logger.getLogger(UserSignupFilter.class);
    private IJEMHMessageManager fMessageManager;
    private IJEMHCacheManager fCacheManager;
    private IJEMHUserSignupManager fSignupManager;

    /**
     * Set on the null-message path and when a confirmation is about to be sent; never cleared, so
     * it may describe an earlier message.
     */
    private String fReason = null;

    public UserSignupFilter(IJEMHMessageManager mailManager, IJEMHCacheManager cacheManager, IJEMHUserSignupManager signupManager)
    {
        fMessageManager = mailManager;
        fCacheManager = cacheManager;
        fSignupManager = signupManager;
    }

    @Override
    public String getName()
    {
        return "User Signup filter";
    }

    @Override
    public String getReason()
    {
        return fReason;
    }

    @Override
    public ProcessingOutcome filter(Message message, IJEMHRuntimeConfig config,
                                    MessageHandlerErrorCollector errorCollector, Issue issue,
                                    IJEMHInboundReport report) throws FilterFailureException
    {
        if (message == null)
        {
            fReason = "Message is empty (as in null)";
            return ProcessingOutcome.FORWARDED;
        }

        // Disable the user signup completely if auditing is disabled - it won't work
        if ( !fCacheManager.getCachedAuditConfig().getAuditingEnabled())
        {
            // Without auditing the message passes as CAN_HANDLE, so unknown senders are handled
            // without any sign-up step.
            LOG.info("Auditing disabled, user signup cannot work, no action will be taken (user creation will not require signup)");
            return ProcessingOutcome.CAN_HANDLE;
        }

        // Every later assignment to ret comes after the calls that can throw, so any exception
        // caught below returns CAN_HANDLE.
        ProcessingOutcome ret = ProcessingOutcome.CAN_HANDLE;
        try
        {
            InternetAddress fromAddresses = FromAddressExtractor.getFromAddress(message, config.getFromAddressParseOrder());
            // With the option off, or no From address found, the message passes unchanged.
            if (config.isCreateUserSignupEmail() && fromAddresses != null)
            {
                String subject = config.getMessageMetaData().getSubject();

                /*
                 * If the subject is a 6 digit number followed by '==',
                 * then the from address is a previous create user signup, handle it
                 */
                Pattern p = Pattern.compile("[0-9]{6}==");
                // The match covers the whole subject: "123456==" is routed to handleReply, while
                // "Re: 123456==" or "12345==" goes to the list checks. Timeouts from this matcher
                // are caught below as RegexTimeoutException.
                Matcher m = TimeLimitedMatcherFactory.matcher(p, subject);

                if (m.matches())
                {
                    ret = handleReply(fromAddresses, message);
                }
                else
                {
                    /* Perform RegEx testing on whether a userid should be created if it doesn't exist */
                    String senderAddress = fromAddresses.getAddress();
                    String [] createUserAllowList = config.getCreateUsersIDFromEmailDomainWhitelist();
                    String [] createUserBlockList = config.getCreateUsersIDFromEmailDomainBlacklist();
                    boolean sendConfirm = true;
                    EMHMailAndUserUtils mu = new EMHMailAndUserUtils(config);
                    ApplicationUser u = mu.getUserFromSender(message);
                    // The allow and block lists apply only to senders with no Jira account. For a
                    // known user sendConfirm is never used and ret stays CAN_HANDLE.
                    if (u == null)
                    {
                        /* Only check white and block lists if this is a potential "new" user */
                        if (createUserAllowList != null && createUserAllowList.length >= 1)
                        {
                            // A non-empty allow list turns the default to no confirmation, so the
                            // sender must fully match at least one non-empty pattern. A list
                            // holding only null or empty entries therefore rejects every sender.
                            sendConfirm = false;
                            // Check whitelist
                            for (String allowMatch : createUserAllowList)
                            {
                                if (allowMatch != null && !allowMatch.isEmpty())
                                {
                                    if(isRegexpMatch(senderAddress, allowMatch))
                                    {
                                        sendConfirm = true;
                                        break;
                                    }
                                }
                            }
                        }

                        /* Then check blocklist, a match there overrides the whitelist */
                        if (createUserBlockList != null && createUserBlockList.length >= 1)
                        {
                            for (String blockMatch : createUserBlockList)
                            {
                                if (blockMatch != null && !blockMatch.isEmpty())
                                {
                                    if (isRegexpMatch(senderAddress, blockMatch))
                                    {
                                        sendConfirm = false;
                                        break;
                                    }
                                }
                            }
                        }

                        // When no confirmation is due, ret stays CAN_HANDLE and fReason is left as
                        // it was.
                        if (sendConfirm)
                        {
                            fReason = "The remote user " + fromAddresses.getAddress() + " is not registered in JIRA, and must respond to an automated confirm email before an account will be created and related emails re-processed.";
                            ret = handleSendAcknowledgement(config, fromAddresses, message);
                        }
                    }
                }
            }
        }
        catch (MessagingException me)
        {
            // Mail access failures stop the filter as a FilterFailureException carrying the
            // exception's localized message; they are not swallowed like the regex failures below.
            throw new FilterFailureException("UserSignupReplyFilter: Message processing failed due to: "
                    + me.getLocalizedMessage() +
                    "\n See https://vendor.example/wiki/display/JEMH/Stop+Emails+from+being+Filtered");
        }
        catch (TimeLimitedMatcherFactory.RegexTimeoutException e)
        {
            LOG.warn("Timeout evaluating regular expression", e);
        }
        catch (Exception e)
        {
            // Runtime failures, for example in the user lookup or while sending, are only logged,
            // and the filter still returns CAN_HANDLE.
            LOG.warn("Exception evaluating regular expression", e);
        }

        return ret;
    }

    private boolean isRegexpMatch(String senderAddress, String patternAddress)
    {
        boolean foundMatch = false;

        try
        {
            Pattern catchPattern = Pattern.compile(patternAddress, Pattern.UNICODE_CASE | Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
            Matcher catchMatcher = catchPattern.matcher(senderAddress);
            foundMatch = catchMatcher.matches();
        }
        catch (PatternSyntaxException e)
        {
            LOG.error("Unable to consider expression, " + patternAddress + " : " + e.getLocalizedMessage(), e);
        }

        return foundMatch;
    }

    /**
     * The template set id comes from the profile, and the guid is generated from the message,
     * profile id and From parse order. HOLD is returned only after sendUserSignupEmail returns; if
     * it throws, the exception reaches filter.
     */
    private ProcessingOutcome handleSendAcknowledgement(IJEMHRuntimeConfig config, InternetAddress from, Message message) throws MessagingException
    {
        LOG.info("Sending UserSignup Acknowledge");
        int tsId = config.getUserSignupEmailTemplate();
        JEMHTemplateSetEntity ts = fSignupManager.getTemplate(tsId);
        String guid = fSignupManager.generateGuidFor(message, config.getProfileId(), config.getFromAddressParseOrder());

        fMessageManager.sendUserSignupEmail(config, ts, from, message, guid);

        return ProcessingOutcome.HOLD;
    }

    private ProcessingOutcome handleReply(InternetAddress from, Message message)
    {
        LOG.info("Handling Reply to UserSignup");
        return null;
    }

    @Override
    public String getKey()
    {
        return "jemh-usersignupreply";
    }

    public String getDescription()
    {
        return "Handles Messages from users replying to user-creation confirmation requests";
    }
}
