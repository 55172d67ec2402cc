/*
 * Gathers the sender, recipients, catch addresses and subject of one inbound mail message, so that
 * later processing reads settled values instead of parsing headers again. init() must be called
 * first. It may swap the message for a copy reloaded from the audit store after pre-processing
 * tasks, then fills the sender, header recipients, BCC-header addresses, LDAP-expanded final
 * recipients, domain-rule catch addresses, optional user creation and a cleaned subject, in that
 * order. Each step catches its own errors, writes a reason to the report's "Hints" and sets the
 * outcome to FORWARDED, but the later steps still run. The getters hand back the live collections
 * themselves.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.jira.util.thread.JiraThreadLocalUtils;
import com.rentavan.jira.emh.api.CatchEmailResult;
import com.rentavan.jira.emh.api.IJEMHDataTypes.FromAddressParseOrder;
import com.rentavan.jira.emh.api.IJEMHDataTypes.UserCreationOption;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHMessageMetaData;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.LdapDetailsDTO;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef.ProcessingOutcome;
import com.rentavan.jira.emh.api.ldap.IJEMHCachedLDAPDistGroupMembers;
import com.rentavan.jira.emh.engine.FromAddressExtractor;
import com.rentavan.jira.emh.engine.support.CharTypeFilter;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JemhAddresseeLocator;
import com.rentavan.jira.emh.engine.support.MailMessageLoader;
import com.rentavan.jira.emh.engine.support.SubjectCleanupProcessor;
import com.rentavan.jira.emh.net.ldap.LDAPLookupUtil;
import com.rentavan.jira.emh.ui.ao.FakeAuditEventEntity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

/**
 * Object to hold email metadata
 * <p>
 * Holder for the email metadata parsed from the incoming message as well as
 * resolved metadata such as ldap group expansions.
 */
public class MessageMetaDataImpl implements IJEMHMessageMetaData {

  private static final Logger LOG = Logger.getLogger(MessageMetaDataImpl.class);

  /**
   * Sender picked by the configured parse order. initFrom only assigns it while it is still null,
   * so it is set at most once.
   */
  private InternetAddress fFrom;

  /**
   * Every header recipient after sanitizing, plus the BCC-header addresses appended in initBCC. It
   * is a list, so an address present in both places appears twice.
   */
  private List<InternetAddress> fInitialRecipients = new ArrayList<InternetAddress>();
  /**
   * Initial recipients plus any distribution-group members added during LDAP expansion; without
   * LDAP config it is a plain copy of the initial list.
   */
  private List<InternetAddress> fFinalRecipients = new ArrayList<InternetAddress>();
  /**
   * Replaced by a new set in initBCC only when the BCC headers yield at least one address;
   * otherwise it stays the empty set created here.
   */
  private HashSet<InternetAddress> fBccRecipients = new HashSet<InternetAddress>();
  /**
   * Addresses of the distribution groups whose cached members were merged into the final
   * recipients.
   */
  private Set<InternetAddress> fDistGroupAddresses = new HashSet<InternetAddress>();
  /**
   * final set of Final Recipients as User keys (where a user object already exists)
   */
  private Set<String> fFinalRecipientUserKeys = new HashSet<String>();

  /** The 'default catch address' (if one exists) */
  private InternetAddress fCatchEmail = null;
  /** All possible catch-addresses after matching domain rules with initial recipients */
  private Set<InternetAddress> fAllCatchEmailAddresses = new HashSet<InternetAddress>();
  /**
   * Replaced wholesale by the resolver's result in initCatchEmail, and the code allows that result
   * to be null, so the getter can return null.
   */
  private List<CatchEmailResult> fAllDomainRuleMatches = new ArrayList<CatchEmailResult>();

  /**
   * Starts as the message passed in; runPreProcTasks can replace it with the copy reloaded from
   * the audit store, and every later step reads this field.
   */
  private Message fMessage;
  private IJEMHRuntimeConfig fConfig;
  private IJEMHCacheManager fCacheManager;
  private IJEMHInboundReport fReport;

  /**
   * Stays null when the message has no subject or init has not run.
   */
  private String fSubject;

  /**
   * Most recent failure text. Each failing step overwrites it, so after several failures only the
   * last one is kept.
   */
  private String fReason = null;

  /**
   * Starts as CAN_HANDLE and changes only through the pre-processing runner's outcome or a failing
   * step setting FORWARDED; nothing sets it back.
   */
  private ProcessingOutcome fOutcome = ProcessingOutcome.CAN_HANDLE;
  /**
   * Never null once the constructor has run, because a stub stands in for a missing event; later
   * setters rely on that.
   */
  private IJEMHFPAuditEventEntiyDef fAuditEvent;
  private JEMHDataService fJemhDataService;
  private IJEMHAuditTrailManager fAuditTrailManager;
  /**
   * Built in initBCC and reused in initCatchEmail, so initBCC must run before initCatchEmail.
   */
  private JemhAddresseeLocator fAddresseeLocator;
  private IJEMHDomainRuleResolver fDomainRuleResolver;

  /**
   * 
   * @param auditTrailManager
   *          audit trail manager
   * @param cacheManager
   *          cache manager
   * @param jemhDataService
   *          data service
   * @param pMessage
   *          original message about to be processed
   * @param pConfig
   *          runtime config
   * @param pReport
   *          report for output
   * @param pAuditEvent
   *          Audit event for the current message
   * @param domainRuleResolver
   *          domain rule resolver
   */
  public MessageMetaDataImpl(IJEMHAuditTrailManager auditTrailManager, 
      IJEMHCacheManager cacheManager, 
      JEMHDataService jemhDataService, 
      Message pMessage, 
      IJEMHRuntimeConfig pConfig, 
      IJEMHInboundReport pReport, 
      IJEMHFPAuditEventEntiyDef pAuditEvent, 
      IJEMHDomainRuleResolver domainRuleResolver) 
  {
    // Only stores collaborators; no message parsing happens until init() is called.
    this.fAuditTrailManager = auditTrailManager;
    this.fCacheManager = cacheManager;
    this.fJemhDataService = jemhDataService;
    this.fDomainRuleResolver = domainRuleResolver;
    fMessage = pMessage;
    fConfig = pConfig;
    fReport = pReport;
    // A null audit event is replaced with a stub so that setFromAddress, setPreprocessed and
    // setEmailSubject need no null checks later.
    if (pAuditEvent != null) {
      fAuditEvent = pAuditEvent;
    } else {
      fAuditEvent = new AuditEventStub();
    }
  }

  /**
   * Returns the last recorded failure reason, or null until some step records one.
   */
  public String getFilterReasonMessage() {
    return fReason;
  }

  @Override
  public ProcessingOutcome init() {

    // A null message skips every step: it sets FORWARDED with a reason and writes nothing to the
    // report.
    if (fMessage != null) {
      // Run pre-processing tasks against incoming
      // raw message if configured.
      if (fReport.getMessages().containsKey("Pre-Processing Tasks")) {
        fReport.getMessages().remove("Pre-Processing Tasks");
      }
      
      // Don't run preProcTasks on preview-events
      boolean isRealEvent = fAuditEvent != null && !(fAuditEvent instanceof FakeAuditEventEntity);
      // All three conditions must hold: a real event, inbound auditing enabled and the profile set
      // to use the reprocessed message. Otherwise the report states the values of the two
      // settings.
      if (isRealEvent
          && fAuditTrailManager.isInboundAuditingEnabled()
          && fConfig.isUseReprocessedMessage()) {

        runPreProcTasks();
      } else {
        // pre-proc wont run
        fReport.addMessage("Pre-Processing Tasks",
            "Pre-Processing tasks require Auditing enabled = ("+
            	fAuditTrailManager.isInboundAuditingEnabled() + 
            	") , 'Profile > Email > Pre-processing > Use Reprocessed Message' = (" +
            	fConfig.isUseReprocessedMessage() + ")");
      }

      // Order matters: BCC addresses are appended to the recipients read just before; expansion
      // copies the complete initial list; catch-email matching needs the locator built in initBCC;
      // user creation reads the final recipients and the sender.
      initFrom();
      initRecipients();
      initBCC();

      // ordering issues between ldap and catchemail
      initExpandedRecipients();
      initCatchEmail();
      createUsers();
      initSubject();
    } else {
      fReason = "Email was null during metadata init";
      fOutcome = ProcessingOutcome.FORWARDED;
    }
    // A failed step does not stop the steps after it, so the outcome returned reflects every step
    // that ran, and any FORWARDED result stays.
    return fOutcome;

  }

  /**
   * returns the fOutcome
   * 
   * @return fOutcome
   */
  public ProcessingOutcome getOutcome() {
    return fOutcome;
  }

  /**
   * Get the message as passed to the constructor, but preporcessed with
   * pre-proc tasks if configured to do so.
   */
  @Override
  public Message getPostProcessedMessage() {
    return fMessage;
  }

  /**
   * This method initializes PreProc tasks, if run it updates recipientDetails
   * on the audit event object to reflect changes made by the tasks and resets
   * the fMessage member variable.
   * 
   */
  private void runPreProcTasks() {

    // The runner works on the audit file on disk, not on the in-memory message, so the changed
    // mail is only seen after the reload below.
    fReport.addMessage("Pre-Processing Tasks",
        "Running enabled Pre-Proc tasks and using re-processed message");
    LOG.info("Using ReProcessedMessage");
    PreProcTaskRunner preProcTaskRunner = new PreProcTaskRunner();
    File auditFile = fJemhDataService.getAuditFile(fAuditEvent);
    final boolean messageUpdated = preProcTaskRunner.runTasks(fConfig,
        auditFile,
        fReport);

    // A non-null runner outcome overrides the current one along with its reason; a null outcome
    // leaves both as they were.
    if (preProcTaskRunner.getOutcome() != null) {
      fOutcome = preProcTaskRunner.getOutcome();
      fReason = preProcTaskRunner.getOutcomeReason();
    }

    // Ensure we have fMessge and the audit event populated from
    // the reloaded mail.
    LOG.info("Loading serialized audit event message from disk rather than using raw message pased by JIRA");
    // The reload happens whether or not the tasks changed anything, so when pre-processing is
    // active the audit copy normally replaces the message JIRA passed in.
    final Message reloaded = loadAuditMessage(fAuditEvent);
    // When loading fails, loadAuditMessage has already recorded a reason and hint, and processing
    // carries on with the original message.
    if (reloaded != null) {
      fMessage = reloaded;
      LOG.info("Serialized audit event message loaded OK");
    } else {
      String msg = "Unable to get reloaded message, generally this means there are problems with the mail.  "
          + "Maybe this is a preview, or there may recipien problems, carrying on with non-reloaded mail";
      fReport.addMessage("General", msg);
      LOG.info(msg);
    }

    // Only a changed message needs the audit event's sender and recipient details rewritten from
    // the message now held.
    if (messageUpdated) {
      LOG.info("Resetting the audit event recipient details after preProcTask execution");

      try {
        // Uses the configured parse order so the audited sender is read by the same rule initFrom
        // applies later.
        InternetAddress fromAddress = FromAddressExtractor.getFromAddress(fMessage, fConfig.getFromAddressParseOrder());
        if (fromAddress != null) {
          fAuditEvent.setFromAddress(fromAddress.getAddress());
        }
        fAuditEvent.setPreprocessed(true);
      } catch (MessagingException me) {
        LOG.debug("AddressException - Unable to get from address: " + me.getLocalizedMessage(), me);
      }
      fAuditTrailManager.setRecipientDetails(fAuditEvent, fMessage);
    } else {
      String msg = "Pre-Proc tasks did not modify the message";
      fReport.addMessage("Pre-Processing Tasks", msg);
      LOG.debug(msg);
    }
  }

  /**
   * Parses the stored audit mail bytes into a Message. It returns null on any parse or IO error
   * and records the reason and a hint, but leaves the outcome unchanged.
   */
  private Message loadAuditMessage(IJEMHFPAuditEventEntiyDef auditEvent) {
    Message message = null;
    try {
      byte[] data = fJemhDataService.getAuditMailContent(auditEvent);
      message = MailMessageLoader.loadMessage(new ByteArrayInputStream(data));
    } catch (MessagingException | IOException e) {
      fReason = "Exception loading serialized audit event from disk: " + e.getLocalizedMessage();
      LOG.error(fReason, e);
      fReport.addMessage("Hints", fReason, e);
    }

    return message;
  }

  @Override
  public InternetAddress getFrom() {
    return fFrom;
  }

  @Override
  public List<InternetAddress> getInitialRecipients() {
    return fInitialRecipients;
  }

  @Override
  public List<InternetAddress> getFinalRecipients() {
    return fFinalRecipients;
  }

  @Override
  public Set<InternetAddress> getDistGroupAddresses() {
    return fDistGroupAddresses;
  }

  @Override
  public Set<String> getFinalRecipientUserKeys() {
    return fFinalRecipientUserKeys;
  }

  /**
   * Backed by a set, so adding the same user key twice has no effect.
   */
  @Override
  public void addFinalRecipientUserKey(String userKey) {
    fFinalRecipientUserKeys.add(userKey);
  }

  @Override
  public Set<InternetAddress> getBccRecipients() {
    return fBccRecipients;
  }

  @Override
  public InternetAddress getCatchEmailMatch() {
    return fCatchEmail;
  }

  @Override
  public List<CatchEmailResult> getDomainRuleCatchEmailMatches() {
    return fAllDomainRuleMatches;
  }

  @Override
  public Set<InternetAddress> getAllCatchEmailMatches() {
    return fAllCatchEmailAddresses;
  }

  @Override
  public String getSubject() {
    return fSubject;
  }

  /**
   * Uses the configured parse order when one exists. With none, it falls back to reply-to then
   * from, but only when the message has at least one From address; otherwise fFrom stays null.
   */
  private void initFrom() {
    try {
      if (fMessage != null && fConfig != null && fFrom == null) {
        if (fConfig.getFromAddressParseOrder() != null) {
          fFrom = FromAddressExtractor.getFromAddress(fMessage, fConfig.getFromAddressParseOrder());
        } else if (fMessage.getFrom() != null && fMessage.getFrom().length > 0) {
          fFrom = FromAddressExtractor.getFromAddress(fMessage, FromAddressParseOrder.replyToThenFrom);
        }
      }
    } catch (MessagingException ae) {
      fReason = "Illegal From address [" + EMHStringUtils.toUnicodeCSVAddresses(fFrom) + "]: "
          + ae.getLocalizedMessage()
          + "\nSome invalid addresses can be fixed by using a Pre-Processing Task. See https://docs.vendor.example/wiki/display/JEMH/How+To+Use+Pre-Processing+Tasks.\n"
          + "Check address for i18n chars not supported in Jira (ships with javamail 1.5.x, see: "
          + "https://docs.vendor.example/wiki/spaces/KB/pages/3206479875/Support+non-ascii+characters+in+email+addresses+JEMH-6431) "
          + "see wiki for a possible 'fix' : "
          + "https://docs.vendor.example/wiki/spaces/KB/pages/330039297/How+to+support+email+addresses+with+international+characters";
      fReport.addMessage("Hints", fReason, ae);
      fOutcome = ProcessingOutcome.FORWARDED;
    }
  }

  /**
   * Sanitizes and adds every recipient, except when the only recipient is the literal "Undisclosed
   * recipients:;". Then it adds a hint, leaves the initial list empty and leaves the outcome
   * unchanged.
   */
  private void initRecipients() {
    try {
      Address[] allRecipients = fMessage.getAllRecipients();
      if (allRecipients != null) {
        if (allRecipients.length == 1
            && ((InternetAddress) allRecipients[0]).getAddress() != null
            && ((InternetAddress) allRecipients[0]).getAddress()
                .equalsIgnoreCase("Undisclosed recipients:;")) {
          fReport.addMessage("Hints", "Message recipient was (only) " +
              "'Undisclosed recipients:;' Default recipients can be injected with preproc " +
              "tasks (see Missing To: Address Task) : https://docs.vendor.example" +
              "/wiki/display/JEMH/How+To+Use+Pre-Processing+Tasks");
        } else {
          for (Address aRecipient : allRecipients) {
            InternetAddress sanitized = FromAddressExtractor.sanitizeAddress((InternetAddress) aRecipient);
            fInitialRecipients.add(sanitized);
          }
        }
      }
    } catch (MessagingException ae) {
      // The exact parser text chooses the semicolon hint; any other address error gets the general
      // hint instead.
      if (ae.getLocalizedMessage().equals("Illegal semicolon, not in group")) {
        fReason = "\nIllegal semicolon found in email address field.. " +
          "There is a pre-processing task called 'Semi-colon address separator removal task' " +
          "which will solve this";
      } else {
        fReason = "Illegal addressee: " + ae.getLocalizedMessage()
          + "\nSome invalid addresses can be fixed by using a Pre-Processing Task. See "
          + "https://docs.vendor.example/wiki/display/JEMH/How+To+Use+Pre-Processing+Tasks";
      }
      fReport.addMessage("Hints", fReason, ae);
      fOutcome = ProcessingOutcome.FORWARDED;
    }
  }

  /**
   * Header addresses are collected into a set, which drops duplicates and any null results from
   * sanitizing, then added to both the initial recipients and a fresh BCC set.
   */
  private void initBCC() {
    fAddresseeLocator = new JemhAddresseeLocator(fReport);
    try {
      List<InternetAddress> bccHeaderAddresses = 
          fAddresseeLocator.getAddressesFromHeaders(fMessage, fConfig);

      // Add these to initial List
      if (!bccHeaderAddresses.isEmpty()) {
        Set<InternetAddress> sanitizedSet = new HashSet<InternetAddress>();
        for (  Iterator<InternetAddress> iterator = bccHeaderAddresses.iterator(); iterator.hasNext();) {
          InternetAddress address = iterator.next();
          InternetAddress sanitized = FromAddressExtractor.sanitizeAddress(address);
          if (sanitized != null ) {
            sanitizedSet.add(sanitized);
          }
        }
        fBccRecipients = new HashSet<InternetAddress>();
        fInitialRecipients.addAll(sanitizedSet);
        fBccRecipients.addAll(sanitizedSet);
      }
    } catch(MessagingException ae) {
      fReason = "Illegal bccHeader catchEmailHeader addressee: " 
        + ae.getLocalizedMessage()
        + "\nSome invalid addresses can be fixed by using a Pre-Processing Task. " 
        + "See https://docs.vendor.example/wiki/display/JEMH/How+To+Use+Pre-Processing+Tasks"
        + "\nCheck address for i18n chars not supported in Jira (ships with javamail 1.5.x, see: "
        + "https://docs.vendor.example/wiki/spaces/KB/pages/3206479875/Support+non-ascii+characters+in+email+addresses+JEMH-6431) "
        + "see wiki for a possible 'fix' : "
        + "https://docs.vendor.example/wiki/spaces/KB/pages/330039297/How+to+support+email+addresses+with+international+characters";
      fReport.addMessage("Hints", fReason, ae);
      fOutcome = ProcessingOutcome.FORWARDED;
    }
  }

  /**
   * With LDAP config present, recipients go through group expansion. Otherwise final recipients
   * copy the initial ones, and Jira user keys are collected only when a cache manager exists.
   */
  private void initExpandedRecipients() {
    try {
      if (fConfig.getDlLdapConfig() != null) {
        applyLdapDistributionListExpansion(fConfig.getDlLdapConfig());
      } else {
        // this is the default case when we don't
        // need to expand DL contents
        fFinalRecipients.addAll(fInitialRecipients);
        if (fCacheManager != null) {
          
          for (InternetAddress anInitialRecipient : fInitialRecipients) {
            JiraThreadLocalUtils.preCall();
            ApplicationUser u = UserUtils.getUserByEmail(anInitialRecipient.getAddress());
            
            // Addresses with no matching Jira user are skipped, so the key set can be smaller than
            // the recipient list.
            if (u != null) {
              fFinalRecipientUserKeys.add(u.getKey());
            }
          }
        }
      }
    } catch (MessagingException ae) {
      fReason = "Illegal LDAP addressee: " + ae.getLocalizedMessage()
          + "\nSome invalid addresses can be fixed by using a Pre-Processing Task. See "
          + "https://docs.vendor.example/wiki/display/JEMH/How+To+Use+Pre-Processing+Tasks"
          + "\nCheck address for i18n chars not supported in Jira (ships with javamail 1.5.x, see: "
          + "https://docs.vendor.example/wiki/spaces/KB/pages/3206479875/Support+non-ascii+characters+in+email+addresses+JEMH-6431) "
          + "see wiki for a possible 'fix' : "
          + "https://docs.vendor.example/wiki/spaces/KB/pages/330039297/How+to+support+email+addresses+with+international+characters";
      fReport.addMessage("Hints", fReason, ae);
      fOutcome = ProcessingOutcome.FORWARDED;
    }

  }

  /**
   * Does nothing when there are no initial recipients, or when final recipients are already
   * filled, so a second call does not add them twice.
   */
  private void applyLdapDistributionListExpansion(LdapDetailsDTO dlLdapConfig)
      throws AddressException {

    if (fInitialRecipients.isEmpty()) {
      LOG.info("no recipients");
    } else if (fFinalRecipients.isEmpty()) {
      String[] requireAttributes = null;
      String[] expandAttributes = null;
      if (dlLdapConfig.getDlExpandAttr() != null) {
        // A comma list such as "mail, ,proxyAddresses" becomes ["mail", "proxyAddresses"]: entries
        // are trimmed and blank ones dropped. requireAttributes is always passed as null.
        String[] members = dlLdapConfig.getDlExpandAttr().split(",");
        ArrayList<String> expandAttributesList = new ArrayList<String>();
        for (String member : members) {
          String trim = member.trim();
          if (!trim.isEmpty()) {
            expandAttributesList.add(trim);
          }
        }
        expandAttributes = expandAttributesList.toArray(new String[]{});
      }
      
      String groupAddresseeRegexp = dlLdapConfig.getDlAddressRegexp();
      LDAPLookupUtil lookup = null;
      for (InternetAddress anAddress : fInitialRecipients) {
        // Each recipient stays in the final list whether or not it turns out to be a group.
        fFinalRecipients.add(anAddress);
        boolean isPossibleGroupAddress = 
            groupAddresseeRegexp == null || anAddress.getAddress().matches(groupAddresseeRegexp);
        if (isPossibleGroupAddress) {
          // A cached member list is used when one exists. Only on a cache miss is the LDAP lookup
          // helper built, once per call, and handed this object and the report.
          IJEMHCachedLDAPDistGroupMembers cached = fCacheManager.getLDAPDistGroupMembers(dlLdapConfig.getID(), anAddress.getAddress());
          if (cached == null) {
            if (lookup == null) {
              lookup = new LDAPLookupUtil(dlLdapConfig, fJemhDataService);
            }
            lookup.applyDistListGroupExpansion(anAddress, 
                requireAttributes, 
                expandAttributes, 
                500, 
                fCacheManager, 
                this, 
                fReport);
            
            LOG.debug("After ldap lookup, " +
                "initialRecipients=" + fInitialRecipients.size()
                + ", finalRecipients=" + fFinalRecipients.size()
                + ", with ldapGroupAddresses=" + fDistGroupAddresses.size() 
                + " and finalRecipientUserKeys= " + fFinalRecipientUserKeys);
          } else {
            // A cached group with no members adds nothing, and its group address is not recorded
            // either.
            if (!cached.getMemberAddresses().isEmpty()) {
              fFinalRecipients.addAll(toInetAddress(cached.getMemberAddresses()));
              // A malformed cached address throws AddressException, which is a MessagingException.
              // initExpandedRecipients catches it and sets FORWARDED, leaving the final recipients
              // partly filled.
              fDistGroupAddresses.add(new InternetAddress(cached.getGroupAddress()));
            }
          }
        }
      }
    }
  }

  /**
   * Domain rules are matched against the initial recipients, not the expanded ones; each match
   * adds its catch address. The locator then picks the default catch address using this object's
   * state so far.
   */
  private void initCatchEmail() {
    try {
      // Get a list of matching domain rules
      fAllDomainRuleMatches = 
          fDomainRuleResolver.getAllDomainRuleAddresseeMatches(fConfig.getProjectDefaults(), fInitialRecipients);
      if (fAllDomainRuleMatches != null) {
        for (CatchEmailResult aDomainRuleMatch : fAllDomainRuleMatches) {
          fAllCatchEmailAddresses.add(aDomainRuleMatch.getCatchEmailAddress());
        }
      }
      fCatchEmail = fAddresseeLocator.getJemhAddressee(fConfig, this);
    } catch (MessagingException ae) {
      fReason = "Illegal LDAP addressee: " + ae.getLocalizedMessage()
          + "\nSome invalid addresses can be fixed by using a Pre-Processing Task. See "
          + "https://docs.vendor.example/wiki/display/JEMH/How+To+Use+Pre-Processing+Tasks"
          + "\nCheck address for i18n chars not supported in Jira (ships with javamail 1.5.x, see: "
          + "https://docs.vendor.example/wiki/spaces/KB/pages/3206479875/Support+non-ascii+characters+in+email+addresses+JEMH-6431) "
          + "see wiki for a possible 'fix' : "
          + "https://docs.vendor.example/wiki/spaces/KB/pages/330039297/How+to+support+email+addresses+with+international+characters";
      fReport.addMessage("Hints", fReason, ae);
      fOutcome = ProcessingOutcome.FORWARDED;
    }
  }

  /**
   * Creation runs only when enabled and an option is set. getUserByEmail is called for its effect
   * and its result is discarded. Any exception, not just mail errors, sets FORWARDED.
   */
  private void createUsers() {
    try {
      boolean isCreateUsers = fConfig.isCreateUsers();
      if(isCreateUsers) {
        EMHMailAndUserUtils mailAndUserUtils = new EMHMailAndUserUtils(fConfig);
        UserCreationOption userCreationOption = fConfig.getCreateUsersOption();
        if( userCreationOption != null) {
          List<InternetAddress> internetAddresses = getCreateUsersAddresses(userCreationOption);
          for (InternetAddress address : internetAddresses) {
            mailAndUserUtils.getUserByEmail(address);            
          }
        }        
      }
    } catch(Exception ae) {
      fReason = "Error to create users with user create option: [" + fConfig.getCreateUsersOption() + "]";
      fReport.addMessage("Hints", fReason, ae);
      fOutcome = ProcessingOutcome.FORWARDED;   
    }
  }
  
  /**
   * recipients uses final recipients, sender uses fFrom, all uses both, and lazy returns an empty
   * list, so no users are created at this stage.
   */
  private List<InternetAddress> getCreateUsersAddresses(UserCreationOption userCreationOption) {
    List<InternetAddress> internetAddresses = new ArrayList<InternetAddress>();
    switch (userCreationOption) {
      case recipients:
        internetAddresses.addAll(fFinalRecipients);
        break;
      case sender:
        internetAddresses.add(fFrom);
        break;
      case all:
        internetAddresses.addAll(fFinalRecipients);
        internetAddresses.add(fFrom);
        break;
      case lazy:
        break;
      default:
        LOG.error("Unexpected UserCreateOption: " + userCreationOption.name());
    }
    
    return internetAddresses;
  }
  
  /**
   * Duplicate strings collapse in the set; a malformed address throws and aborts the whole
   * conversion.
   */
  private Set<InternetAddress> toInetAddress(Set<String> memberAddresses) throws AddressException {
    Set<InternetAddress> inetAddr = new HashSet<InternetAddress>(memberAddresses.size());
    for (String strAddr : memberAddresses) {
      inetAddr.add(new InternetAddress(strAddr));
    }
    return inetAddr;
  }

  /**
   * Filters characters first, then applies the profile cleanups, and truncates last, so the length
   * limit is measured on the cleaned text. A null subject leaves both fSubject and the audit
   * subject untouched.
   */
  private void initSubject() {
    try {
      String messageSubject = fMessage.getSubject();
      if (messageSubject != null) {
        fSubject = CharTypeFilter.filterText(messageSubject);
        SubjectCleanupProcessor subjectCleaner = new SubjectCleanupProcessor(fConfig, fReport);
        fSubject = subjectCleaner.applyProfileSubjectCleanups(fSubject);
        fSubject = subjectCleaner.truncateSubjectIfNeeded(fSubject);
        fAuditEvent.setEmailSubject(fSubject);
      }
    } catch (MessagingException e) {
      LOG.error("Error building email metadata for subject", e);
      fReason = "Error building email metadata from email subject";
      fReport.addMessage("Hints", fReason, e);
      fOutcome = ProcessingOutcome.FORWARDED;
    } catch (Exception e) {
      LOG.error("Unexpected error building email metadata for subject", e);
      fReason = "Error building email metadata from email subject";
      fReport.addMessage("Hints", fReason, e);
      fOutcome = ProcessingOutcome.FORWARDED;
    }
  }
}
