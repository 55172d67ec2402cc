package com.rentavan.jira.emh.engine.support;

import com.rentavan.jira.emh.api.CatchEmailResult;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHMessageMetaData;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.api.export.beans.CatchAddressBean;
import com.rentavan.jira.emh.engine.FromAddressExtractor;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

import org.apache.log4j.Logger;

/**
 * Finds the address a message was meant for by testing candidate addresses against the configured
 * catch email settings. The report is optional; without it an invalid catch regex is only logged
 * at debug.
 */
public class JemhAddresseeLocator {
  private static final Logger LOG = Logger.getLogger(JemhAddresseeLocator.class);
  private static final String EMPTY = "empty";
  private IJEMHInboundReport fReport = null;

  public JemhAddresseeLocator() {
    // Default
  }

  public JemhAddresseeLocator(IJEMHInboundReport report) {
    super();
    this.fReport = report;
  }

  private InternetAddress[] getAddressesFrom(String aValue) {
    List<InternetAddress> addresses = new ArrayList<InternetAddress>();
    if (aValue != null) {
      String[] splits = aValue.split("[ ,]");
      for (int i = 0; i < splits.length; i++) {

        try {
          String address = splits[i].trim();
          // Encoded words ("=?...?=") are decoded before parsing. When sanitizeAddress gives null,
          // the piece is logged and dropped.
          if (address.startsWith("=?")) {
            // We need to decode this address
            InternetAddress ia = FromAddressExtractor.sanitizeAddress(new InternetAddress(MimeUtility.decodeWord(address)));
            if (ia != null) {
              addresses.add(ia);
            } else {
              LOG.error("Unable to decode address: " + address);
            }
          } else {
            addresses.add(new InternetAddress(address));
          }
        } catch (AddressException ae) {
          LOG.error("cant get address from: " + aValue, ae);
        } catch (ParseException pe) {
          LOG.error("Parse problem with address: " + aValue, pe);
        } catch (UnsupportedEncodingException uee) {
          LOG.error("Unsupported encoding with address: " + aValue, uee);
        } catch (MessagingException me) {
          LOG.error("General messaging problem with address: " + aValue, me);
        }
      }
    }
    // Returns null rather than an empty array when nothing parsed, so callers check for null.
    InternetAddress[] arr = null;
    if (!addresses.isEmpty()) {
      arr = new InternetAddress[addresses.size()];
      addresses.toArray(arr);
    }
    return arr;
  }

  /**
   * Header names are tried in the order given, and only the first address of a matching header is
   * compared. It matches if it equals catchEmail ignoring case, or matches it as a
   * case-insensitive regex. The first hit is returned; null when the names are null or nothing
   * matches. An invalid catchEmail regex throws PatternSyntaxException out of here.
   */
  public InternetAddress getRegexpMatchAddressFromHeaders(final Message aMessage, final String[] catchEmailHeaders, final String catchEmail)
      throws MessagingException {
    InternetAddress ia = null;
    if (catchEmailHeaders != null) {
      String[] headers = catchEmailHeaders;
      for (int i = 0; i < headers.length; i++) {
        // Fetched again for each name because the previous enumeration is already used up.
        Enumeration<Header> allHeaders = aMessage.getAllHeaders();
        while (ia == null && allHeaders.hasMoreElements()) {
          Header h = allHeaders.nextElement();
          String name = h.getName();
          if (name.equalsIgnoreCase(headers[i])) {

            if (h.getValue() != null) {
              LOG.debug("Found matching header [" + name + "] with value: " + ((h.getValue() != null) ? h.getValue() : EMPTY));
              InternetAddress[] addresses = this.getAddressesFrom(h.getValue());
              if (addresses != null && addresses.length > 0) {
                // We're only interested in 1 address to check against:
                if (addresses[0].getAddress().equalsIgnoreCase(catchEmail)
                    || addresses[0].getAddress().matches("(?i)" + catchEmail)) {
                  ia = addresses[0];
                }
              }
            }
          }
          if (ia != null) {
            break;
          }
        }
        if (ia != null) {
          break;
        }
      }
    }
    return ia;
  }

  public InternetAddress getRegexpMatchAddressFromHeaders(final Message aMessage, final IJEMHRuntimeConfig config, final String catchEmail)
      throws MessagingException {
    return this.getRegexpMatchAddressFromHeaders(aMessage, config.getCatchEmailHeaders(), catchEmail);
  }

  /**
   * Returns the first address in iteration order that matches, or null for a null or empty
   * collection. For a group, the group address itself is returned, not the member that matched. A
   * group that fails non-strict parsing is logged and skipped.
   */
  private InternetAddress getRegexpMatchJemhAddressFrom(final IJEMHRuntimeConfig config,
      final Collection<InternetAddress> aAddresseeCollection) {
    InternetAddress ia = null;

    if (aAddresseeCollection != null && !aAddresseeCollection.isEmpty()) {

      final Iterator<InternetAddress> addresseeIterator = aAddresseeCollection.iterator();
      // Stop at the first matching address; a group matches if any of its members does
      while (addresseeIterator.hasNext()) {
        InternetAddress anAddress = addresseeIterator.next();
        if (!anAddress.isGroup()) {
          if (this.isAddressJemhAddresseeMatch(config, anAddress)) {
            ia = anAddress;
          }
        } else {
          try {
            InternetAddress[] groupRecipients = anAddress.getGroup(false);
            for (int k = 0; k < groupRecipients.length; k++) {
              InternetAddress aGroupRecipient = groupRecipients[k];
              if (this.isAddressJemhAddresseeMatch(config, aGroupRecipient)) {
                ia = anAddress;
                // Ok, finished looking, break out of the for loop
                break;
              }
            }
          } catch (AddressException e) {
            LOG.error("AddressException during getRegexpMatchJemhAddressFrom; Failed to process group email list: "
                + e.getLocalizedMessage(), e);
          }
        }

        if (ia != null) {
          break;
        }
      }
    }
    return ia;
  }

  /**
   * Checks whether the given address matches a configured catch email address.
   * 
   * @param config - the runtime configuration, may be null
   * @param anAddress - the address to check
   * @return true if the address is a catch email match
   */
  public boolean isAddressJemhAddresseeMatch(final IJEMHRuntimeConfig config, final InternetAddress anAddress) {
    // Checks run in order: each catch address (plain or regex, then sub-address when project
    // auto-assign is on), then the catch matches already recorded for the message, then any tagged
    // address. With a null config every check is skipped and the result is false.
    boolean isMatch = false;

    // Ensure we have what we need to work with:
    if (anAddress == null) {
      return false;
    }

    final String strAddress = anAddress.getAddress();
    final String[] split;
    String addresseePart = null;
    String addresseeDomainPart = null;
    // With no '@' both parts stay null, which turns off the sub-address check in the loop below.
    if (strAddress.indexOf('@') != -1) {
      split = strAddress.split("@");
      addresseePart = split[0];
      addresseeDomainPart = split[1];
    }
    // JEMH values from the runtime configuration:

    List<CatchAddressBean> catchEmails = new ArrayList<CatchAddressBean>();
    boolean isProjectAutoAssign = false;
    boolean isProjectAutoAssignSubAddresses = false;

    if (config != null) {
      catchEmails = config.getCatchEmailAddresses();
      isProjectAutoAssign = config.isProjectAutoAssign();
      isProjectAutoAssignSubAddresses = config.isProjectAutoAssignSubAddresses();
    }

    for (CatchAddressBean catchEmail : catchEmails) {
      String expr = catchEmail.getValue();
      try {
        String caseInsensitiveExpr = "(?i)" + expr;
        final boolean plainMatch = catchEmail.isPlain() && strAddress.equalsIgnoreCase(expr);
        // A regex is tried as written, then with "(?i)". An invalid one throws
        // PatternSyntaxException, which is reported, and the next catch address is tried.
        final boolean regexMatch = catchEmail.isRegex() && (strAddress.matches(expr) || strAddress.matches(caseInsensitiveExpr));

        if (plainMatch || regexMatch) {
          isMatch = true;
        } else {
          if (isProjectAutoAssign && addresseePart != null) {
            isMatch = this.isSubAddressMatch(addresseePart, addresseeDomainPart, expr);
          }
        }
      } catch (PatternSyntaxException pse) {
        String msg = "A catchEmail field regular expression was found to be invalid:  " + expr;
        if (fReport != null) {
          fReport.addMessage("Exception", msg, pse);
        } else {
          LOG.debug(msg);
        }
      }

      if (isMatch) {
        break;
      }
    }

    // No direct match yet, so check against the catch email matches
    // already recorded for this message:
    if (!isMatch && config != null) {
      // contains relies on InternetAddress.equals, which compares only the address part, ignoring
      // case.
      Set<InternetAddress> allCatchEmails = config.getMessageMetaData().getAllCatchEmailMatches();
      if (allCatchEmails != null) {
        isMatch = allCatchEmails.contains(anAddress);
      }
    }

    if (!isMatch && isProjectAutoAssignSubAddresses) {
      // We can run a further check, though note that this check is already
      // parsed through an internet address, so any spaces etc should
      // already really have gone.

      // Attempt first with simple and direct addressing:
      if (strAddress.matches("(.*)[+|#]([a-z|A-Z]*)([@].*)")) {
        isMatch = true;
      } else {
        String regexp = "(?i)(.*)[+|#]([a-z|A-Z]*)([@].*)";
        if (strAddress.matches(regexp)) {
          isMatch = true;
        }
      }
    }

    return isMatch;
  }

  private boolean isSubAddressMatch(String addresseePart, String addresseeDomainPart, String expr) {
    boolean subAddressMatch = false;
    if (addresseePart != null) {
      if (addresseePart.indexOf('+') != -1) {
        String[] split = addresseePart.split("[+]");
        String realAddress = split[0];
        // Rebuild and retest:
        String recombined = realAddress + '@' + addresseeDomainPart;
        if (recombined.equalsIgnoreCase(expr) || recombined.matches(expr) || recombined.matches("(?i)" + expr)) {
          subAddressMatch = true;
        }
      }
    }
    return subAddressMatch;
  }

  /**
   * Identifies the address(ee) of this message, checking the catch email headers first, then the
   * final recipients, then the distribution group addresses.
   * 
   * If a match is found, that address is assumed to be the actual destination on the email,
   * and can therefore identify a corresponding JIRA Project to associate with the email.
   * 
   * @param config - The current runtime configuration of JEMH settings/values
   * @param msgData - the message meta data to extract addresses from
   * @return The Assumed intended recipient address.
   * @throws MessagingException - If anything amiss with header processing
   */
  public InternetAddress getJemhAddressee(final IJEMHRuntimeConfig config, final IJEMHMessageMetaData msgData) throws MessagingException {

    InternetAddress catchMatch = null;
    List<InternetAddress> addressesFromHeaders = this.getAddressesFromHeaders(msgData.getPostProcessedMessage(), config);
    if (!addressesFromHeaders.isEmpty()) {
      // Each stage also falls back to the project mapping domain rule, so the first non-empty
      // stage can return a domain rule result before later stages are tried.
      catchMatch = this.getJemhAddressee(config, addressesFromHeaders);
      if (catchMatch != null) {
        LOG.debug("catchEmail match through Mail Header: " + catchMatch.getAddress());
      }
    }

    if (catchMatch == null) {
      // Final recipients are checked only after the parsed headers
      if (!msgData.getFinalRecipients().isEmpty()) {
        catchMatch = this.getJemhAddressee(config, msgData.getFinalRecipients());
        if (catchMatch != null) {
          LOG.debug("catchEmail match through Final Recipient address: " + catchMatch.getAddress());
        }
      }
    }

    if (catchMatch == null) {
      // Distribution group addresses are the last resort
      if (!msgData.getDistGroupAddresses().isEmpty()) {
        catchMatch = this.getJemhAddressee(config, msgData.getDistGroupAddresses());
        if (catchMatch != null) {
          LOG.debug("catchEmail match through Dist-List address: " + catchMatch.getAddress());
        }
      }
    }

    return catchMatch;
  }

  /**
   * Regex and plain matching comes first. Only a CAN_HANDLE domain rule outcome is used as the
   * fallback. config must not be null.
   */
  public InternetAddress getJemhAddressee(final IJEMHRuntimeConfig config,
      final Collection<InternetAddress> expandedRecipientList) {
    // Take the first match found, falling back to the project mapping domain rules:
    InternetAddress internetAddress = this.getRegexpMatchJemhAddressFrom(config, expandedRecipientList);

    if (internetAddress == null) {
      CatchEmailResult catchEmailResult = config.getProjectMappingDomainRuleAddresseeMatch(config.getMessageMetaData()
          .getPostProcessedMessage());
      if (IJEMHFPAuditEventEntiyDef.ProcessingOutcome.CAN_HANDLE.equals(catchEmailResult.getOutcome())) {
        internetAddress = catchEmailResult.getCatchEmailAddress();
      }
    }
    return internetAddress;
  }

  /**
   * Collects the first address of every occurrence of each configured header, in configured order,
   * duplicates kept. Returns an empty list when none are found. config must not be null.
   */
  public List<InternetAddress> getAddressesFromHeaders(final Message aMessage, final IJEMHRuntimeConfig config) throws MessagingException {
    final List<InternetAddress> list = new ArrayList<InternetAddress>();

    final String[] headers = config.getCatchEmailHeaders();
    if (headers != null && headers.length > 0) {
      for (int i = 0; i < headers.length; i++) {
        Enumeration<Header> allHeaders = aMessage.getAllHeaders();
        while (allHeaders.hasMoreElements()) {
          final Header h = allHeaders.nextElement();
          final String name = h.getName();
          if (name.equalsIgnoreCase(headers[i])) {

            if (h.getValue() != null) {
              LOG.debug("Found matching header [" + name + "] with value: " + ((h.getValue() != null) ? h.getValue() : EMPTY));
              final String headerValue = h.getValue().trim();
              InternetAddress[] addresses = this.getAddressesFrom(headerValue);
              if (addresses != null && addresses.length > 0) {
                // We're only interested in 1 address to check against:
                list.add(addresses[0]);
              }
            }
          }
        }
      }
    }
    return list;
  }

  /**
   * Returns false for a null config or address, or for a string that does not parse as an address.
   */
  public boolean isAddressCatchEmailMatch(IJEMHRuntimeConfig fConfig, String emailAddress) {
    if (fConfig != null && emailAddress != null) {
      try {
        InternetAddress address = new InternetAddress(emailAddress);
        return this.isAddressJemhAddresseeMatch(fConfig, address);
      } catch (AddressException e) {
        // this doesn't make for an internet Address:
        return false;
      }
    }
    return false;
  }
}
