/*
 * Sorts a message by its Precedence header (bulk, junk or list) and its Auto-Submitted header,
 * looks up the action the profile sets for that category, and turns the action into a processing
 * outcome. The two private helpers return the first instance of a header, or null when it is
 * absent or blank, so filter acts only when a Precedence header is present. Messages with no
 * Precedence header, with another value, or with no configured action pass as CAN_HANDLE. fReason
 * holds the text for the last category matched and is not cleared between calls. isLateRunning
 * reports this filter as late running.
 */
package com.rentavan.jira.emh.module.msgfilter;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.service.util.handler.MessageHandlerErrorCollector;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef.ProcessingOutcome;
import com.rentavan.jira.emh.api.extension.msgfilter.FilterFailureException;
import com.opensymphony.util.TextUtils;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.log4j.Logger;

public class PrecedenceFilter extends AbstractJEMHMessageFilter
{
    private static final Logger LOG = Logger.getLogger(PrecedenceFilter.class);
    private String fReason;

    @Override
    public ProcessingOutcome filter(Message message, IJEMHRuntimeConfig config, MessageHandlerErrorCollector errorCollector, Issue issue, IJEMHInboundReport report) throws FilterFailureException
    {
        // Stays CAN_HANDLE unless a known category has a recognised action, or a header read
        // fails.
        ProcessingOutcome outcome = ProcessingOutcome.CAN_HANDLE; //default to processing everything else
        try
        {
            String precedenceHeader = getPrecedenceHeader(message);
            String autoSubmittedHeader = getAutoSubmittedHeader(message);
            if (precedenceHeader != null)
            {
                String action = null;
                // An Auto-Submitted value containing "auto-replied" counts as bulk only when some
                // Precedence header exists, because the whole block is guarded by precedenceHeader
                // != null. The substring test is case-sensitive. Example: "Precedence: list" with
                // "Auto-Submitted: auto-replied" takes the bulk action and the bulk reason text.
                if (precedenceHeader.equalsIgnoreCase("bulk") || (autoSubmittedHeader != null && autoSubmittedHeader.indexOf("auto-replied") >= 0))
                {
                    fReason = "Email found to have precedence header with value: bulk";
                    LOG.debug(fReason);
                    action = config.getPrecedenceFilterAction("bulk");
                }
                else if (precedenceHeader.equalsIgnoreCase("junk"))
                {
                    fReason = "Email found to have precedence header with value: junk";
                    LOG.debug(fReason);
                    action = config.getPrecedenceFilterAction("junk");
                }
                else if (precedenceHeader.equalsIgnoreCase("list"))
                {
                    fReason = "Email found to have precedence header with value: list";
                    LOG.debug(fReason);
                    action = config.getPrecedenceFilterAction("list");
                }
                // action is null for other Precedence values such as "first-class", or when the
                // config has no action for the category. The guard avoids a NullPointerException
                // from switching on a null String.
                if (action != null)
                {
                    // "ignore" and "drop" both give DROPPED. Any action string not listed here
                    // gives CAN_HANDLE, so the message continues normally.
                    switch (action)
                    {
                        case "ignore": /* fall through */
                        case "drop":
                            outcome = ProcessingOutcome.DROPPED;
                            break;
                        case "forward":
                            outcome = ProcessingOutcome.FORWARDED;
                            break;
                        case "dropAndExit":
                            outcome = ProcessingOutcome.DROP_AND_EXIT_GROUP;
                            break;
                        default:
                            outcome = ProcessingOutcome.CAN_HANDLE;
                            break;
                    }
                }
                if (outcome == null)
                {
                    String msg = "Could not determine precedence filter action as no email config found, falling back to forward action";
                    LOG.error(msg);
                    fReason = msg;
                    outcome = ProcessingOutcome.FORWARDED;
                }
            }
        }
        catch (MessagingException me)
        {
            // A failed header read leaves the outcome at CAN_HANDLE.
            LOG.error("Failed to lookup precedence header, defaulting to isIgnore: false");
        }

        return outcome;
    }

    /**
     * Only the first Auto-Submitted value is considered, and later instances are ignored. A value
     * rejected by TextUtils.stringSet yields null, so blank headers behave like missing ones.
     */
    private String getAutoSubmittedHeader(Message message) throws MessagingException
    {
        String[] autoSubmitted = message.getHeader("Auto-Submitted");
        if (autoSubmitted != null && autoSubmitted.length > 0)
        {
            String autoSubmittedHeader = autoSubmitted[0];
            if (TextUtils.stringSet(autoSubmittedHeader))
            {
                return autoSubmittedHeader;
            }
        }

        return null;
    }

    /**
     * Same first-value rule as the Auto-Submitted helper: a second Precedence header is never
     * examined.
     */
    private String getPrecedenceHeader(Message message) throws MessagingException
    {
        String[] precedenceHeaders = message.getHeader("Precedence");
        if (precedenceHeaders != null && precedenceHeaders.length > 0)
        {
            String precedenceHeader = precedenceHeaders[0];
            if (TextUtils.stringSet(precedenceHeader))
            {
                return precedenceHeader;
            }
        }

        return null;
    }

    @Override
    public String getName()
    {
        return "Precedence:bulk/junk/list and Auto-submitted:auto-replied filter";
    }

    @Override
    public String getReason()
    {
        return fReason;
    }

    @Override
    public String getKey()
    {
        return "jemh-precedence";
    }

    public String getDescription()
    {
        return "Intercepts mails with a bulk/junk/list precedence, takes configured action if found";
    }

    /**
     * Overrides the base class flag so this filter is reported as late running.
     */
    @Override
    public boolean isLateRunning()
    {
        return true;
    }
}
