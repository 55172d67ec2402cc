/*
 * Reads each header name configured for custom message filtering from the incoming message. For
 * the first header whose value maps to a configured action, it turns that action into a processing
 * outcome and a reason. filter walks the configured names, getCustomMessageHeader fetches each
 * header's first value, and getOutcome maps the action string, storing the reason in a field that
 * getReason later returns. With no configured headers, no matching values or a header read
 * failure, the message passes as CAN_HANDLE.
 */
package com.rentavan.jira.emh.module.msgfilter;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.service.util.handler.MessageHandlerErrorCollector;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef.ProcessingOutcome;
import com.rentavan.jira.emh.api.extension.msgfilter.FilterFailureException;
import com.opensymphony.util.TextUtils;

import java.util.Set;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class CustomMessageActionFilter extends AbstractJEMHMessageFilter {

  private static final Logger LOG = Logger.getLogger(CustomMessageActionFilter.class);
  /**
   * Reason text from the last getOutcome call that had an action, read through getReason after
   * filter returns.
   */
  private String fReason;

  public CustomMessageActionFilter() {

  }

  @Override
  public String getKey() {
    return "jemh-custom-message-filter";
  }

  @Override
  public String getName() {
    return "Custom message filter";
  }

  public String getDescription() {
    return "Filter to weed out mails with custom servers, resulting in forwarding";
  }

  @Override
  public String getReason() {
    return fReason;
  }

  @Override
  public boolean isLateRunning() {
    return true;
  }

  @Override
  public ProcessingOutcome filter(Message message, IJEMHRuntimeConfig config, MessageHandlerErrorCollector errorCollector, Issue issue, IJEMHInboundReport report) throws FilterFailureException {
    ProcessingOutcome outcome = ProcessingOutcome.CAN_HANDLE;
    try {

      String action = null;
      Set<String> customHeaders = config.getCustomMessageFilterHeaders();
      if (CollectionUtils.isNotEmpty(customHeaders)) {

        // Each pass starts with action null, because the loop exits as soon as an action is found,
        // so the outcome returned comes from the first header that maps to an action and later
        // headers are not looked at.
        for (String header : customHeaders) {
          String customMessageHeaderValue = getCustomMessageHeader(header, message);

          // A header that is missing or has an empty first value skips the config lookup, which
          // leaves action null and the outcome CAN_HANDLE for this header.
          if (StringUtils.isNotEmpty(customMessageHeaderValue)) {
            action = config.getCustomActionFromConfig(header, customMessageHeaderValue);
          }

          outcome = getOutcome(action, header, customMessageHeaderValue);
          if (action != null) {
            break;
          }
        }
      }
    } catch (MessagingException me) {
      // A read failure is only logged, and the outcome already held is returned, which is
      // CAN_HANDLE until an action has been found.
      LOG.error(me.getLocalizedMessage());
    }
    return outcome;
  }

  private ProcessingOutcome getOutcome(String action, String header, String customMessageHeaderValue) {
    ProcessingOutcome outcome = ProcessingOutcome.CAN_HANDLE;
    if (action != null) {
      String reason = "Email found to have custom header: %s with value: %s and action: %s";
      // Any action string other than the three known ones still counts as a match: the outcome
      // stays CAN_HANDLE and the reason records allow. For example, header X-Foo with value bar
      // and action drop gives DROPPED and the reason "Email found to have custom header: X-Foo
      // with value: bar and action: drop".
      switch (action) {
        case "forward":
          outcome = ProcessingOutcome.FORWARDED;
          fReason = String.format(reason, header, customMessageHeaderValue, action);
          break;
        case "drop":
          outcome = ProcessingOutcome.DROPPED;
          fReason = String.format(reason, header, customMessageHeaderValue, action);
          break;
        case "dropAndExit":
          outcome = ProcessingOutcome.DROP_AND_EXIT_GROUP;
          fReason = String.format(reason, header, customMessageHeaderValue, action);
          break;
        default:
          fReason = String.format(reason, header, customMessageHeaderValue, "allow");
          break;
      }
    }
    return outcome;
  }

  private String getCustomMessageHeader(String header, Message message) throws MessagingException {
    // Only the first value of a repeated header is used; a null array, an empty array or an unset
    // first value yields null.
    String[] customsHeaders = message.getHeader(header);
    if (customsHeaders != null && customsHeaders.length > 0) {
      String customHeader = customsHeaders[0];
      if (TextUtils.stringSet(customHeader)) {
        return customHeader;
      }
    }
    return null;
  }
}
