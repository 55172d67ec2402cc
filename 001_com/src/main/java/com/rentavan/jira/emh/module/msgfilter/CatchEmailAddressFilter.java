/*
 * Decides whether an inbound message can be handled, before issue processing, and returns a
 * ProcessingOutcome. It checks, in order: whether the message content can be read, whether a
 * recipient matched a configured catch address, and whether the message was expunged. Any failed
 * check stops the run early with FORWARDED, IGNORED, DROPPED or REJECTED. When no check fails, the
 * result is CAN_HANDLE. A text explaining a failed check is kept in a field and returned by
 * getReason, so getReason is only meaningful after filter has run.
 */
package com.rentavan.jira.emh.module.msgfilter;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.service.util.handler.MessageHandlerErrorCollector;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHMessageMetaData;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef.ProcessingOutcome;
import com.rentavan.jira.emh.api.export.beans.CatchAddressBean;
import com.rentavan.jira.emh.api.extension.msgfilter.FilterFailureException;
import com.rentavan.jira.emh.engine.support.CharTypeFilter;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.service.EnterpriseMessageHandlerImpl;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

public class CatchEmailAddressFilter extends AbstractJEMHMessageFilter {
    private static final Logger LOG = Logger.getLogger(CatchEmailAddressFilter.class);

    /**
     * Only assigned on paths that forward, ignore, drop or reject a message, and it is never
     * cleared. A call ending in CAN_HANDLE therefore leaves whatever an earlier call stored.
     */
    private String fReason;

    public final static String JEMH_CATCHEMAIL = "jemh-catchmail";
    public final static String NAME = "CatchEmail Address filter";

    @Override
    public IJEMHFPAuditEventEntiyDef.ProcessingOutcome filter(Message message, IJEMHRuntimeConfig config,
                                                              MessageHandlerErrorCollector errorCollector, Issue issue,
                                                              IJEMHInboundReport report) throws FilterFailureException {

        // Stays CAN_HANDLE unless a later check replaces it; it is returned unchanged at the end
        // when no check fails.
        ProcessingOutcome outcome = ProcessingOutcome.CAN_HANDLE;

        IJEMHMessageMetaData msgMetaData = config.getMessageMetaData();
        List<InternetAddress> recipientAddresses = msgMetaData.getFinalRecipients();

        // MessagingException from any step below, such as reading the subject, expunged state or
        // headers, is rethrown as FilterFailureException instead of producing an outcome.
        try {
            InternetAddress fromAddress = msgMetaData.getFrom();
            boolean hasContent = false;
            Exception ex = null;
            // Reading the content is a probe. Both a thrown exception and a null result leave
            // hasContent false, and the finally block turns either case into FORWARDED with a
            // reason that includes the cause when there was one.
            try {
                Object o = message.getContent();
                hasContent = (o != null);
                LOG.info("Message content is valid");
            } catch (Exception e) {
                // Message content can be: Multipart or String or some other content
                ex = e;
                errorCollector.error("Unable to get messageContent, message is not processable", e);
                LOG.info("Unable to get messageContent, message is not processable: " + e.getLocalizedMessage());
            } finally {
                if (!hasContent) {
                    // The subject is passed through CharTypeFilter before it goes into the reason
                    // text, because unreadable content often comes with problem characters.
                    fReason = "Cannot get message content: " + CharTypeFilter.filterText(message.getSubject())
                            + ", from: " + msgMetaData.getFrom();
                    if (ex != null) {
                        fReason += ", Cause: " + ex.getLocalizedMessage();
                    }
                    fReason += ".  For character type problems, consider using the JEMH Content Type Mapper pre-processing Task.";
                    EnterpriseMessageHandlerImpl.logCantHandleAddresses(recipientAddresses, fReason);
                    errorCollector.error(fReason);
                    outcome = ProcessingOutcome.FORWARDED;
                }
            }

            // Returning here rather than inside finally lets the finally block finish building the
            // reason first.
            if (outcome == ProcessingOutcome.FORWARDED) {
                return outcome;
            }

            // we have content, continue
            boolean isCatchMailSet = !config.getCatchEmailAddresses().isEmpty();
            InternetAddress caughtEmailAddress = msgMetaData.getCatchEmailMatch();

            if (isCatchMailSet) {
                if (caughtEmailAddress == null) {
                    // help the user with informative error for common problem of unexpected matching
                    StringBuilder reasonSb = new StringBuilder();
                    reasonSb.append("Failure in matching Inbound Mail Recipient against the configured CatchEmailAddress\n");
                    if (!config.getCatchEmailAddresses().isEmpty()) {
                        reasonSb.append( "Expected Recipient/s: " ) ;
                        // Copying into a HashSet drops duplicate beans, but the listed order is
                        // then unspecified; the comma goes between items only.
                        Set<CatchAddressBean> names = new HashSet<CatchAddressBean>(config.getCatchEmailAddresses());
                        for ( Iterator<CatchAddressBean> iterator = names.iterator(); iterator.hasNext(); ) {
                            CatchAddressBean catchAddressBean =  iterator.next();
                            reasonSb.append( catchAddressBean.getValue() );
                            if ( iterator.hasNext() ) {
                            reasonSb.append( ", ");
                            }
                        }
                        reasonSb.append("\n");
                    }

                    reasonSb.append("Actual Recipient/s: " + EMHStringUtils.toUnicodeCSVAddresses(msgMetaData.getFinalRecipients())
                            + "\n");

                    // log for all configured catch email headers
                    if (config.getCatchEmailHeaders() != null) {
                        String[] headers = config.getCatchEmailHeaders();
                        for (int i = 0; i < headers.length; i++) {
                            addLogForHeader(reasonSb, headers[i], message);
                        }
                    }

                    fReason = reasonSb.toString();
                    LOG.info(fReason);
                    // The action is a NonCatchMailHandling constant name: ignore gives IGNORED,
                    // drop gives DROPPED, and forward gives FORWARDED. Any other constant returns
                    // the still-unchanged CAN_HANDLE.
                    String action = config.getNonCatchmailMatchAction();
                    if (action != null) {
                        IJEMHDataTypes.NonCatchMailHandling handlingAction = IJEMHDataTypes.NonCatchMailHandling.valueOf(action);
                        fReason += "Handling: " + handlingAction.name();
                        if (handlingAction.equals(IJEMHDataTypes.NonCatchMailHandling.ignore)) {
                            LOG.info("Determining from profile NonCatchMailHandling this message is to be ignored (left on server)");
                            outcome = ProcessingOutcome.IGNORED;
                            return outcome;
                        } else if (handlingAction.equals(IJEMHDataTypes.NonCatchMailHandling.drop)) {
                            LOG.info("Determining from profile NonCatchMailHandling this message is to be dropped (silently)");
                            outcome = ProcessingOutcome.DROPPED;
                            return outcome;
                        } else if (handlingAction.equals(IJEMHDataTypes.NonCatchMailHandling.forward)) {
                            LOG.info("Determining from profile NonCatchMailHandling this message is to be forwarded to user");
                            outcome = ProcessingOutcome.FORWARDED;
                        }
                        return outcome;
                    } else {
                        // With no action configured, a catch-address miss falls back to FORWARDED.
                        LOG.info("Profile does not define NonCatchMailHandling, default behaviour: forward");
                        fReason += "Default handling: " + ProcessingOutcome.FORWARDED.name();
                        outcome = ProcessingOutcome.FORWARDED;
                        return outcome;
                    }
                } else {
                    LOG.debug("CatchEmailFilter match on " + caughtEmailAddress.getAddress());
                }
            }

            if (outcome.equals(ProcessingOutcome.CAN_HANDLE)) {
                // Expunged messages no longer expose content details, so they are dropped. The
                // subject is filtered before it goes into the can't-handle log.
                if (message.isExpunged()) {
                    // expunged messages do not provide content details - so filter the subject
                    String safeSubject = CharTypeFilter.filterText(message.getSubject());

                    EnterpriseMessageHandlerImpl.logCantHandleAddresses(msgMetaData.getFinalRecipients(), "Message was expunged: "
                            + safeSubject + ", from: " + fromAddress.getAddress());
                    errorCollector.error("Message was already expunged. Dropping: " + message.getSubject() + ", from: "
                            + fromAddress.getAddress());
                    outcome = ProcessingOutcome.DROPPED;
                    return outcome;
                } else if (isCatchMailSet && caughtEmailAddress == null && !config.isProjectAutoAssign()) {
                    // no catchEmail match and no project auto assignment, so reject
                    fReason = "Recipient failed to match CSV catchEmail address/regexps and no projectAutoAssign was set: "
                            + EMHStringUtils.toUnicodeCSVAddresses(msgMetaData.getFinalRecipients());
                    EnterpriseMessageHandlerImpl.logCantHandleAddresses(msgMetaData.getFinalRecipients(), fReason);
                    errorCollector.error(fReason);
                    outcome = ProcessingOutcome.REJECTED;
                    return outcome;
                }
            }
        } catch (MessagingException me) {
            throw new FilterFailureException(me);
        }
        return outcome;
    }

    /**
     * Scans all headers and compares names without regard to case. Only the first header with the
     * wanted name is reported: with two "To" headers and headerName "to", only the first is
     * appended. A MessagingException is logged, and the builder keeps whatever lines were appended
     * before the failure.
     */
    private void addLogForHeader(StringBuilder reasonSb, String headerName, Message message) {
        try {
            boolean matched = false;
            for (Enumeration<Header> en = message.getAllHeaders(); en.hasMoreElements(); ) {
                Header h = en.nextElement();
                String hName = h.getName();
                // Headers without a name are skipped, so equalsIgnoreCase is never called on null.
                if (hName == null) {
                    continue;
                }

                if (hName.equalsIgnoreCase(headerName)) {
                    matched = true;
                    if (!h.getValue().isEmpty()) {
                        reasonSb.append("CatchEmailHeader [" + hName + "] found with value: " + h.getValue() + "\n");
                    } else {
                        reasonSb.append("CatchEmailHeader [" + hName + "] found but empty\n");
                    }
                    break; // only match once per name
                }
            }
            if (!matched) {
                reasonSb.append("CatchEmailHeader [" + headerName + "] not found\n");
            }
        } catch (MessagingException e) {
            LOG.error("MessagingException during addLogForHeader: " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Returns the text stored by the most recent filter call that set it; callers should read it
     * right after a non-CAN_HANDLE outcome.
     */
    @Override
    public String getReason() {
        return fReason;
    }

    @Override
    public String getKey() {
        return JEMH_CATCHEMAIL;
    }

    public String getDescription() {
        return "Checks the incoming email address matches a catchmail / jemhAddresseeRegexp value";
    }

}
