/*
 * Resolves the Jira accounts behind an inbound email's sender and recipients, creating accounts
 * when the profile allows, and sorts addresses into Jira-user and non-Jira lists for issue fields.
 * It also finds the issue a message belongs to by trying, in turn, a catch-address sub-address,
 * In-Reply-To/References thread lookup, a previously stored Message-Id and subject key regexps.
 * The candidate then passes the configured thread-match limit and, in service projects, a sender
 * comment-permission check. Body text comes from an IBodyExtractor and can then be cut by cleanup
 * regexps, body delimiters and image URL blacklist rules, or prefixed with a comment header
 * rendered from a template. Each step reads the IJEMHRuntimeConfig and message metadata given at
 * construction and writes its outcomes to one shared IJEMHInboundReport, while static helpers
 * collect notification addresses from issue roles and custom fields, read multipart boundaries and
 * map an X-Priority header onto Jira priorities.
 */
package com.rentavan.jira.emh.engine.support;

import com.atlassian.core.util.ClassLoaderUtils;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.embedded.InvalidGroupException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.jira.application.ApplicationAuthorizationService;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.user.UserService;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.cache.request.RequestCacheController;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.exception.AddException;
import com.atlassian.jira.exception.PermissionException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.RenderableTextCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.mail.MailThreadManager;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.thread.JiraThreadLocalUtils;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.mail.MailUtils;
import com.atlassian.query.Query;
import com.atlassian.servicedesk.api.customer.NoExceptionsCallable;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHMessageMetaData;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.engine.FieldProcessorContext;
import com.rentavan.jira.emh.engine.FromAddressExtractor;
import com.rentavan.jira.emh.engine.IssueProcessingException;
import com.rentavan.jira.emh.engine.TimeLimitedMatcherFactory;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.engine.support.api.IJemhJsdApi;
import com.rentavan.jira.emh.module.fieldproc.AbstractFieldProcessor;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHBlacklistingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;
import com.opensymphony.util.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.AddressException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Addressing, automatic user creation / reporter identification, and message
 * body content retrieval functionality.
 * 
 */
public class EMHMailAndUserUtils implements IMailDefinitions {

  private final static Logger LOG = Logger
      .getLogger(EMHMailAndUserUtils.class);

  /**
   * Despite its name this holds a line feed; the cleanup and delimiter methods pad text with it so
   * expressions anchored on a newline can match at the very start and end of the content.
   */
  private static final char CR = '\n';

  /**
   * Profile settings consulted by nearly every method for lookup, creation, cleanup and
   * thread-matching decisions.
   */
  private IJEMHRuntimeConfig fConfig = null;

  private GroupManager fGroupManager = null;

  private EmailAliasHelper fEmailAliasHelper = null;

  /**
   * Set once in the constructor from getForceUserIdCase, so at most one of the two flags is true;
   * getUserByValue applies them, while translateCaseIfNeeded rereads the configuration on each
   * call instead.
   */
  private boolean fForceUserIdCaseToLower = false;

  private boolean fForceUserIdCaseToUpper = false;

  private UserUtil fUserUtil = null;

  private UserManager fUserManager = null;

  /**
   * Replaced in the constructor by the supplied report or a fresh one, and handed to the addressee
   * locator and body extractor so all their messages land in the same report.
   */
  private IJEMHInboundReport fReport = new InboundMailProcessingReport();

  private MessageMgrUtils fMessageMgrUtils;

  private ConstantsManager fConstantsManager;

  /**
   * Classpath resource of literal text replacements that cheapBodyExtract loads into
   * UTF7_REPLACEMENTS each time it runs.
   */
  private static final String EMH_CHAR_REPLACEMENT_PROPERTY_FILENAME =
      "com/rentavan/jira/jemh/emhCharacterReplacementMap.properties";

  /**
   * Zero-length result shared by every call to addressToInternetAddress that converts nothing, so
   * callers must not write into a returned empty array.
   */
  private static final InternetAddress[] EMPTY_ADDRESS_ARR =
      new InternetAddress[] {};

  /**
   * Static, so one map is shared by all instances; each cheapBodyExtract call loads the resource
   * into it again, which adds or overwrites keys but never clears old ones.
   */
  private final static Properties UTF7_REPLACEMENTS = new Properties();

  /**
   * X-Priority runs from 1 to 5; calculateXPriority spreads these five levels over however many
   * Jira priorities exist.
   */
  private static final double MICROSOFT_X_PRIORITY_LEVELS = 5D;

  /**
   * About 1.667 and 3.333: they split the 0 to 5 scale into thirds, and calculateXPriority rounds
   * up in the lower third, rounds down in the upper third and compares exactly in between.
   */
  private static final double X_HEADER_TOP_THIRD = MICROSOFT_X_PRIORITY_LEVELS/3D;

  private static final double X_HEADER_BOTTOM_THIRD = MICROSOFT_X_PRIORITY_LEVELS*2D/3D;

  /**
   * Looks up issues from In-Reply-To/References headers and from stored Message-Ids; it stays null
   * if the constructor's component lookups throw, and thread and resend matching are then skipped.
   */
  private JEMHMailThreadManager fJEMHHackedMailThreadManager = null;

  // Responsible for logic associated with locating catch email addressees (associated with email or profile data, etc)
  private JemhAddresseeLocator fAddresseeLocator;

  /**
   * Supplies URL blacklist entities to removeBlacklistUrls; the single-argument constructor leaves
   * it null.
   */
  private IJEMHActiveObjectService fAo;

  /**
   * Source of comment header template sets by id; the single-argument constructor leaves it null.
   */
  private IJEMHCacheManager fCacheManager;

  /**
   * Per-message metadata (sender, subject, catch address match, final recipients), taken from the
   * configuration once at construction.
   */
  private IJEMHMessageMetaData fMetaData;

  /**
   * Gives access to the service-desk API that locateIssueIgnoreThreadMatch uses to test comment
   * permission in a customer context.
   */
  private APIAccessor fApiAccessor;

  /**
   * When set, replaces the profile's body cleanup regexps and is the only set ever applied to
   * subjects.
   */
  private String[] fRegexpOverrides = null;

  private IJEMHGenericContextProvider fGenericContextProvider;

  private IBodyExtractor fEMHMailBodyExtractor;

  /**
   * The literal word STATUS is swapped for the status constant type name before compiling; the
   * pattern ignores case and captures in group 1 the status list that follows any of the listed
   * operators, with or without parentheses and quotes.
   */
  private static final String STATUS_NAME_JQL_REGEXP_PATTERN =
      "(?i)STATUS (?:\\=|\\>\\=|\\>|\\~|\\!\\=|was not in|was in|was not|was|changed to|changed from|is not|is|not in|in) (?:\\()?([\\\"a-z ,0-9]+)(?:\\))?.*$";

  /**
   * @param config
   *          the runtime configuration associated with the mailHandler
   */
  public EMHMailAndUserUtils(IJEMHRuntimeConfig config) {
    // Uses a fresh report and a new APIAccessor, with null message utilities, cache manager,
    // entity service and context provider, so code paths that use those collaborators need the
    // full constructor.
    this(config, new InboundMailProcessingReport(), null, null, null, new APIAccessor(), null);
  }

  public EMHMailAndUserUtils(IJEMHRuntimeConfig config, IJEMHInboundReport report, MessageMgrUtils msgu, IJEMHCacheManager cacheManager,
      IJEMHActiveObjectService ao, APIAccessor apiAccessor, IJEMHGenericContextProvider genericContextProvider) {
    fConfig = config;
    fReport = report != null ? report : new InboundMailProcessingReport();
    fMessageMgrUtils = msgu;
    fCacheManager = cacheManager;
    fAo = ao;
    fApiAccessor = apiAccessor;
    // The locator, body extractor and alias helper are built before the component lookups, so they
    // exist even when those lookups fail.
    fAddresseeLocator = new JemhAddresseeLocator(fReport);
    fEMHMailBodyExtractor = new EMHMailBodyExtractor(fReport, fConfig);
    fMetaData = config != null ? config.getMessageMetaData() : null;
    fEmailAliasHelper = new EmailAliasHelper(config, this);
    // Any exception in this block is swallowed and leaves every later field in it null, including
    // the supplied context provider and the constants manager because they are assigned here too;
    // methods that test fUserUtil, fUserManager or the thread manager for null then skip their
    // lookups.
    try {
      fUserUtil = ComponentAccessor.getUserUtil();
      fUserManager = ComponentAccessor.getUserManager();
      fGroupManager = JiraDataAccessor.getAccessor().getGroupManager();
      OfBizDelegator ofBizDelegator = ComponentAccessor.getOfBizDelegator();
      IssueManager issueManager = ComponentAccessor.getIssueManager();
      fJEMHHackedMailThreadManager = new JEMHMailThreadManager(ofBizDelegator, issueManager);
      fGenericContextProvider = genericContextProvider;
      fConstantsManager = JiraDataAccessor.getAccessor().getConstantsManager();
    } catch (Exception e) {
    }

    // Only toLower or toUpper, in any case, sets a flag; any other value leaves user names as
    // given.
    if (fConfig != null && fConfig.getForceUserIdCase() != null) {
      String force = fConfig.getForceUserIdCase();
      if (force.equalsIgnoreCase("toLower")) {
        fForceUserIdCaseToLower = true;
      } else if (force.equalsIgnoreCase("toUpper")) {
        fForceUserIdCaseToUpper = true;
      }
    }
  }

  public IJEMHCacheManager getCacheManager() {
    return fCacheManager;
  }

  /**
   * Create a new user based on the supplied email address, deriving the user
   * name as configured (name part, full address or alternate lookup).
   * 
   * @param initialEmailAddress
   * @return the created (or alternately located) user, or null
   * @throws AddressException
   */
  public ApplicationUser createUserFromEmailAddress(InternetAddress initialEmailAddress)
      throws AddressException {
    // Nothing is created when the only accounts with this address are inactive. The
    // createUsersIDFrom setting picks the user name: name takes the local part with spaces
    // removed, email takes the whole address, and alternate asks the alias helper for a primary
    // address and may return an existing user found by key. A null or unrecognised setting leaves
    // creation blocked. Creation also needs no located user, a user utility, and a creation
    // condition of null or always.
    ApplicationUser user = null;
    if (isUserActive(initialEmailAddress.getAddress()) == true) {
      LOG.debug("createUserFromEmail, inetAddr=["
          + initialEmailAddress.getAddress() + "]");
      String userID = null;
      String emailAddress = initialEmailAddress.getAddress();
      String fullName = initialEmailAddress.getPersonal();
      if (fullName == null || fullName.trim().length() == 0) {
        fullName = emailAddress;
      }
      String createFrom = fConfig.getCreateUsersIDFrom();
      boolean createWithAddress = false;   // set only when the whitelist/blacklist checks permit creation
      if (createFrom != null) {
        if (createFrom.equalsIgnoreCase("name")) {
          LOG.debug("finding a USERID based on NAME part of address");     
          String address = initialEmailAddress.getAddress();
          createWithAddress = isCreateWithAddress(address);
          if (createWithAddress) {
            userID = getNamePartOfAddress(initialEmailAddress).replaceAll(" ", ""); // strip spaces from the user name
          }          
        } else if (createFrom.equalsIgnoreCase("email")) {
          LOG.debug("finding a USERID based on FULL email address");
          String address = initialEmailAddress.getAddress();
          createWithAddress = isCreateWithAddress(address);
          if (createWithAddress) {
            userID = address;
          }          
        } else if (createFrom.equalsIgnoreCase("alternate")) {
          LOG.debug("finding a USERID based on what AlternateID provider output");

          // The domain lists are tested against the primary address returned here, and that
          // address becomes the new account's email.
          String address = fEmailAliasHelper.findPrimaryUserEmailAddress(initialEmailAddress);
          createWithAddress = isCreateWithAddress(address);
          if (createWithAddress) {
            emailAddress = address;
            userID = fEmailAliasHelper.findUserByEmail(new InternetAddress(address));
            if (userID == null) {
              LOG.info("The email account [" + emailAddress
                  + "] could not be found through 'alternate' method of user lookup. No account will be created, user will be treated as a 'non-JIRA' account holder.");
            } else {
              // An alias match yields a user key, so the user is loaded by key; with user no
              // longer null, the creation block below is skipped.
              user = fUserManager.getUserByKey(userID);
              LOG.info("The email account [" + emailAddress
                  + "] found a user through 'alternate' method of lookup. A account has been created [ "+(user != null)+"]");
            }
          }
        }
      }

      if (createWithAddress) {
        IJEMHDataTypes.CreateUserFromEmailCondition cond = fConfig
            .getCreateUsersFromEmailCondition();
  
        // create only if no user was located and the configured condition permits it
        if (user == null
            && fUserUtil != null
            && (cond == null || IJEMHDataTypes.CreateUserFromEmailCondition.always == cond)) {
  
          // A name is still missing here only on the alternate path without a match; the original
          // address is then used if it also passes the domain lists.
          if (userID == null && isCreateWithAddress(initialEmailAddress.getAddress())) {
            userID = initialEmailAddress.getAddress();
            LOG.debug("Creating from default, the email address");
          }
  
          if (userID != null) {
            // The characters &, < and > become hyphens before the name is used.
            userID = userID.replace('&', '-');
            userID = userID.replace('<', '-');
            userID = userID.replace('>', '-');
          }
          // A taken name gets a three-digit counter appended: if jsmith exists, jsmith001 is
          // tried, then jsmith002, until a free name is found.
          if (fUserManager.getUserByName(userID) != null) {
            String idStr = null;
            int index = 1;
            do {
              idStr = String.format("%s%03d", userID, index++);
              LOG.debug("User already exists, doing one up scan: " + idStr);
            } while (fUserManager.getUserByName(idStr) != null);
            userID = idStr;
          }
          LOG.debug("UserID will be: " + userID);
          // Passing null as the directory lets createUser choose it from configuration.
          user = createUser(userID, emailAddress, fullName, null);
        }
      } else {
        LOG.info("User creation blocked");
      }
    } else {
      String msg = "Inactive User found with email address: " + initialEmailAddress + " not creating new user.";
      LOG.info(msg);
    }
    return user;
  }

  /**
   * @param address
   * @return
   */
  private boolean isCreateWithAddress(String address) {
    // With neither list configured creation is allowed. Otherwise the address must not match the
    // blacklist and, when a whitelist exists, must match it; both lists are checked through
    // RegexUtil's quoted-regexp matching. Example: a blacklist alone with an unmatched address
    // gives true, while a whitelist alone with an unmatched address gives false.
    boolean blacklisted = false;
    boolean whitelistFail = false;
    boolean create = false;
    String[] createUsersIDFromEmailDomainWhitelist = fConfig.getCreateUsersIDFromEmailDomainWhitelist();
    String[] createUsersIDFromEmailBlacklist = fConfig.getCreateUsersIDFromEmailDomainBlacklist();
    if (createUsersIDFromEmailDomainWhitelist == null && createUsersIDFromEmailBlacklist == null ) {
      // if neither list exists, create a user
      create = true;
    } else {
      if (createUsersIDFromEmailBlacklist != null && RegexUtil.isQuotedRegexpMatch(address, createUsersIDFromEmailBlacklist)) {
        LOG.debug("The email address [" + address + "] was blacklisted for user creation.");
        blacklisted = true;
      } 
      if (createUsersIDFromEmailDomainWhitelist != null && !RegexUtil.isQuotedRegexpMatch(address, createUsersIDFromEmailDomainWhitelist)) {
        LOG.debug("The email address [" + address + "] was not in the whitelist for user creation.");
        whitelistFail = true;
      }
      if (!blacklisted && !whitelistFail) {
        // allow only if NOT on blacklist and IS on whitelist
        create = true;
      }    
    }
    return create;
  }

  /**
   * Creates the account through UserService acting as the profile's privileged user, strips the
   * group memberships the new account received, then applies the auto-join groups. Failures are
   * written to the report instead of being thrown, and null is returned when no user results. A
   * new account whose email is among the message's final recipients also has its key recorded in
   * the metadata.
   */
  public ApplicationUser createUser(String userId, String emailAddress,
      String displayName, Long userDirectory) {

    ApplicationUser aUser = null;
    Long directoryToUse = null;
    // Directory choice: an explicit argument wins; otherwise the configured text is parsed, a
    // negative number means the default directory, and unparseable text is logged and also falls
    // back to the default.
    String directoryStr = fConfig.getUserDirectoryForCreate();
    if (userDirectory != null) {
      // if a directory was supplied explicitly for this call, that always takes precedence
      directoryToUse = userDirectory;
    } else {
      if (directoryStr != null) {
        try {
          directoryToUse = Long.valueOf(directoryStr);
          if (directoryToUse < 0) {
            directoryToUse = null; // use default if negative assigned as directory
          }
        } catch (NumberFormatException nfe) {
          LOG.error("Failed to convert stored UserDirectoryForCreate ["
              + directoryStr + "] to a Long, falling back to default directory: "
              + nfe);
        }
      }
    }

    try {
      // will only create when enough information is present
      if (emailAddress != null && displayName != null && userId != null) {

        // Case forcing is applied before the length check, so a truncated name is already in the
        // forced case.
        userId = translateCaseIfNeeded(userId);

        // Names longer than 60 characters are cut down and the cut is noted in the report.
        if (userId.length() > 60) {
          String msg =
              "Supplied userId ["
                  + userId
                  + "] is greater than 60CHARS, the user will not be able to watch issues - truncating userID";
          LOG.info(msg);
          fReport.addMessage("User", msg);
          userId = userId.substring(0, 59);
        }

        // Creation needs the profile's privileged user as the acting user; without one only a
        // report message is written and aUser stays null.
        ApplicationUser privilegedUser = fConfig.getPrivilegedUser();

        if (privilegedUser != null) {

          UserManager userManager = ComponentAccessor.getUserManager();
          DirectoryManager dm = ComponentAccessor.getComponent(DirectoryManager.class);
          UserService userService = ComponentAccessor.getComponent(UserService.class);

          UserService.CreateUserRequest userRequest = null;
          // Only a positive directory id is used directly; zero or null falls back to the user
          // manager's default create directory, and when there is none the request stays null and
          // a warning is logged.
          if (directoryToUse != null && directoryToUse > 0) {
            userRequest = UserService.CreateUserRequest.withUserDetails(privilegedUser, userId,
                (userManager.generateRandomPassword()+"A1!p"), emailAddress, displayName).inDirectory(directoryToUse).sendNotification(fConfig.isNotifyUsers());
          } else {
            boolean isPresent = userManager.getDefaultCreateDirectory().isPresent();
            if (isPresent) {
              Long firstWriteable = ((Directory) userManager.getDefaultCreateDirectory().get()).getId();
              userRequest = UserService.CreateUserRequest.withUserDetails(privilegedUser, userId,
                      (userManager.generateRandomPassword()+"A1!p"), emailAddress, displayName).inDirectory(firstWriteable).sendNotification(fConfig.isNotifyUsers());
            }
          }
          if (userRequest == null) {
            LOG.warn("User Request error. User Directory with value [" + directoryToUse + "] not found");

          }
          // Validation comes first; a failed validation leaves aUser null and its error messages
          // are joined into one report entry.
          UserService.CreateUserValidationResult validationResult = userService.validateCreateUser(userRequest);
          if (validationResult.isValid()) {
            aUser = userService.createUser(validationResult);
            // report the directory the user was created in
            Directory userDir = null;
            // Directories are scanned only to put the directory's name into the report; no match
            // just leaves the name out.
            List<Directory> allDirectories = dm.findAllDirectories();
            for (Directory aDir : allDirectories) {
              if (aDir.getId().equals(aUser.getDirectoryId())) {
                userDir = aDir;
                break;
              }
            }
            fReport.addMessage("User",
                "Created User [username=" + aUser.getUsername() + ",displayName=" + aUser.getDisplayName()
                    + ", email=" + aUser.getEmailAddress() + "] in Directory [directoryId=" + aUser.getDirectoryId()
                    + ((userDir != null) ? (", name=" + userDir.getName() + "]") : ""));
          } else {
            String detail = "";
            if (validationResult.getErrorCollection().hasAnyErrors()) {
              detail = EMHStringUtils.toCSV(validationResult.getErrorCollection().getErrorMessages());
            }

            fReport.addMessage("User",
                "The user could not be created by [privilegedUser:" + privilegedUser.getName() + "] : "
                    + detail + " [" + userId + "/" + emailAddress + "]");
          }


          // if the user has successfully been created, remove all groups from that user (to clear jira-users, for example)
          if (aUser != null) {
            LOG.debug("removing all groups from newly created user (clearing jira-users, for example)");
            // Group names are read from the new account before removal so each default membership
            // is dropped; the auto-join step further down adds back only the configured groups.
            SortedSet<String> groupMembership = fUserUtil.getGroupNamesForUser(aUser.getName());
            for (String s : groupMembership) {
              Group aGroup = userManager.getGroup(s);
              LOG.debug("removing group: " + aGroup.getName());
              fUserUtil.removeUserFromGroup(aGroup, aUser);
            }
          }
        } else {
          String msg =
              "Unable to create user.  No privileged user was defined in the profile, that user must have privilege to create users";
          LOG.warn(msg);
          IssueProcessingException ex = new IssueProcessingException("createUser");
          fReport.addMessage("User", msg, ex);
        }
      }

      // Reached both when details were missing and when creation failed, so one message covers
      // either cause.
      if (aUser == null) {
        String details =
            "userId=" + (userId != null ? userId : "null") + ", email="
                + (emailAddress != null ? emailAddress : "null") + ", fullName="
                + (displayName != null ? displayName : "null");
        String msg =
            "JEMH attempted to auto-create a user but was unable due to anticipated lack of information: "
                + details + ". Directory ID:" + directoryToUse + " could not be found.";
        LOG.warn(msg);
        IssueProcessingException ex = new IssueProcessingException("createUser");
        fReport.addMessage("User", msg, ex);
      } else {
        // if this user is a final recipient, its key needs to be stored in the list so it is not used as a creation user further down the call chain...
        if (fMetaData != null) {
          // The user's email is parsed into an InternetAddress for the comparison, so an account
          // without a parseable email raises an exception here that the catch-all below reports.
          if (fMetaData.getFinalRecipients().contains(new InternetAddress(aUser.getEmailAddress()))) {
            fMetaData.addFinalRecipientUserKey(aUser.getKey());
          }
        }

        // apply the configured auto-join group membership
        SortedSet<String> groupMembership = fUserUtil.getGroupNamesForUser(aUser.getName());
        // The group counts before and after auto-joining are read only for debug logging.
        LOG.debug("Prior to auto-group joining, user has " + groupMembership.size() + " groups");
        assertAutoJoinGroupMembership(aUser);
        String groupsIfPresent = "";
        String[] autoJoinGroups = fConfig.getDefaultAutoJoinGroups();
        if (autoJoinGroups != null && autoJoinGroups.length > 0) {
          groupsIfPresent = ", as a member of group: " + EMHStringUtils.toCSV(fConfig.getDefaultAutoJoinGroups());
        }

        LOG.debug("Created userID=" + aUser.getName() + ", email="
            + emailAddress + ", fullName=" + aUser.getDisplayName() + groupsIfPresent);

        groupMembership = fUserUtil.getGroupNamesForUser(aUser.getName());
        LOG.debug("After auto-joining completed the user has " + groupMembership.size() + " groups:");
        for (String s : groupMembership) {
          LOG.debug("Is now a member of: " + s);
        }
      }
    } catch (Exception e) {
      String msg =
          "JEMH experienced an Unhandled Exception occurred while automatically creating a new user [userId="
              + userId + "] from email: " + e.getLocalizedMessage();
      LOG.error(msg, e);
      fReport.addMessage("User", "createUser() : " + msg, e);
    }

    return aUser;
  }

  /**
   * @param aUser
   * @throws OperationNotPermittedException
   * @throws InvalidGroupException
   * @throws PermissionException
   * @throws AddException
   */
  public void assertAutoJoinGroupMembership(ApplicationUser aUser)
      throws OperationNotPermittedException, InvalidGroupException,
      PermissionException, AddException {
    // Configured names are processed in order: empty names are skipped, a missing group is created
    // and then joined, and an existing group is joined only if the user is not already a member.
    // Exceptions from group creation or joining reach the caller; inside createUser they land in
    // its catch-all report entry.
    String[] autoJoinGroups = fConfig.getDefaultAutoJoinGroups();
    if (autoJoinGroups != null && autoJoinGroups.length > 0) {
      for (String autoJoinGroup : autoJoinGroups) {
        if (autoJoinGroup.isEmpty()) {
          continue;
        }
        Group g = fGroupManager.getGroup(autoJoinGroup);
        if (g == null) {
          // gotta make the group!
          g = fGroupManager.createGroup(autoJoinGroup);
          fUserUtil.addUserToGroup(g, aUser);
        } else {
          if (!fGroupManager.isUserInGroup(aUser, g)) {
            LOG.debug("Auto-joining user to group: " + autoJoinGroup);
            fUserUtil.addUserToGroup(g, aUser);
          }
        }
      }
      // Request-scoped caches are cleared once after the loop, so group reads later in the same
      // request see the new memberships.
      RequestCacheController.clearAll();
    }
  }

  /**
   * @param key
   *          should be the JIRA _key_, not the usual username
   * @return the user associated with the supplied key (can be null)
   */
  public ApplicationUser getUserByKey(String key) {
    // Returns null for a null key, and also when the user manager could not be obtained at
    // construction.
    if (key != null && fUserManager != null) {
      return fUserManager.getUserByKey(key);
    }
    return null;
  }

  /**
   * Get a user from an arbitrary string value. Can get by key, and will check
   * for case-insensitive name match also, falling back to an email lookup.
   * 
   * @param value
   * @return
   */
  public ApplicationUser getUserByValue(String value) {
    // Lookups run in this order: the forced-case value, lowercased, as a user name; the trimmed
    // original as a key; then, if it contains '@', an email lookup. That email step goes through
    // getUserByEmail, which can create an account when the profile allows. Example: with toUpper
    // forced, ' JSmith ' is trimmed to JSmith, becomes JSMITH, and the name lookup still uses
    // jsmith.
    LOG.debug("getUserByValue() " + value);
    if (fUserUtil != null && value != null) {
      value = value.trim();

      String modifiedValue = value;
      if (fForceUserIdCaseToLower) {
        modifiedValue = modifiedValue.toLowerCase();
      } else if (fForceUserIdCaseToUpper) {
        modifiedValue = modifiedValue.toUpperCase();
      }

      ApplicationUser aUser = fUserManager.getUserByName(modifiedValue.toLowerCase());
      if (aUser == null) {
        aUser = fUserManager.getUserByKey(value);
      }
      if (aUser == null && modifiedValue.indexOf('@') != -1) {
        // if value contains an @ symbol, then try get user by email

        try {
          String aUserStr = getUserByEmail(new InternetAddress(modifiedValue));
          if (aUserStr != null) {
            aUser = fUserManager.getUserByName(aUserStr);
          }
        } catch (AddressException e) {
          LOG.error("Unable to lookup user: " + modifiedValue + " as email address");
        }
      }

      if (aUser == null) {
        LOG.debug("No user could be found by ID, Email, or Alternate lookup for [" + modifiedValue + "]");
      }
      return aUser;
    }
    return null;
  }

  /**
   * getUserFromSender
   * 
   * @param message
   * @return
   */
  public ApplicationUser getUserFromSender(Message message) {
    // When the profile forces its default reporter, that user is returned by key without reading
    // the message. Otherwise the From address chosen by the configured parse order goes through
    // getUserByEmail, so an account can be created here, and the returned name is then loaded.
    // Exceptions are logged and give null.
    LOG.debug("getUserFromSender()");
    ApplicationUser reporter = null;
    if (fConfig.isDefaultReporterOverridesDerivedReporter()
        && fConfig.getDefaultReporterUserKey() != null) {
      LOG.debug("using Profile default repoter due to DefaultReporterOverridesDerivedReporter: "
          + fConfig.getDefaultReporterUserKey());
      reporter = (ApplicationUser) fUserManager.getUserByKey(fConfig.getDefaultReporterUserKey());
    } else {
      // derive user from from address, and create a new user where possible.
      try {
        InternetAddress iaFromAddress = FromAddressExtractor
            .getFromAddress(message, fConfig.getFromAddressParseOrder());
        if (iaFromAddress != null && iaFromAddress.getAddress() != null) {
          LOG.debug("Looking up user by email: "
              + iaFromAddress.getAddress());
          String userid = getUserByEmail(iaFromAddress);
          if (userid != null) {
            LOG.debug("Found user [" + userid + "], looking up user by name");
            reporter = fUserManager.getUserByName(userid);
          }
        } else {
          LOG.debug("No user found assoc with from address.");
        }
      } catch (MessagingException e) {
        LOG.error("MessagingException looking up user from message: "
            + e.getLocalizedMessage(), e);
      } catch (Exception e) {
        LOG.error("Unhandled Exception looking up user from message: "
            + e.getLocalizedMessage(), e);
      }
    }

    return reporter;
  }

  /**
   * The lookup order is: email search, alias lookup, then creation when enabled and sign-up mail
   * is off. An inactive match returns null at once, skipping alias lookup and creation. Every
   * path returns a user name.
   */
  public String getUserByEmail(InternetAddress emailAddress) {
    if (fUserUtil != null && emailAddress != null
        && emailAddress.getAddress() != null) {
      LOG.debug("getUserByEmail : " + emailAddress.getAddress());
      String userID = null;
      // getUserByEmailStr prefers an active match, so an inactive user here means every account
      // with this address is inactive.
      ApplicationUser u = getUserByEmailStr(emailAddress.getAddress());
      if (u != null) {
        // if the user is found, but inactive, then don't return them as not valid for creation anyway
        if (u.isActive() == false) {
          return null;
        }
        userID = u.getUsername();
        if (userID != null) {
          LOG.debug("userid is " + userID + " for user [name=" + u.getName() + "]");
        }
      }

      if (userID == null) {
        LOG.debug("user still not found yet, checking by sender of mail");
        try {
          // Any exception from the alias helper is swallowed and treated as no match.
          userID = fEmailAliasHelper.findUserByEmail(emailAddress);
        } catch (Exception e) {
        }
      }
      // Creation at this point needs auto-create on and sign-up email creation off.
      if (userID == null && fConfig.isCreateUsers()
          && fConfig.isCreateUserSignupEmail() == false) {
        LOG.debug("user still not found yet, creating user from: " + emailAddress);
        try {
          ApplicationUser aUser = createUserFromEmailAddress(emailAddress);
          if (aUser != null) {
            userID = aUser.getUsername();
          }
        } catch (AddressException e) {
          LOG.error("AddressException during getUserByEmail: "
              + e.getLocalizedMessage(), e);
        }
      }

      return userID;
    } else {
      // Logged whenever the guard fails, which also covers a null address or null address text,
      // not only a missing user utility.
      LOG.error("Setup problem, fUserUtil was null");
    }

    return null;
  }

  /**
   * @param emailAddress
   * @return the first active user with the address, else the first inactive one, else null
   */
  public ApplicationUser getUserByEmailStr(String emailAddress) {
    ApplicationUser matchUser = null;
    if (emailAddress != null) {
      try {
        // note: active AND inactive directory users are returned by the search.
        UserSearchService userSearchService = ComponentAccessor.getComponent(UserSearchService.class);
        // The search can return several accounts for one address; the loop stops at the first
        // active one and otherwise keeps the first inactive one it saw.
        Iterable<ApplicationUser> matchingUsers = (Iterable<ApplicationUser>) userSearchService.findUsersByEmail(emailAddress);

        for (ApplicationUser appUser : matchingUsers) {
          if (appUser == null) {
            continue;
          }
          LOG.debug("Email match [" + emailAddress + "] with [key=" + appUser.getKey() + ",username=" + appUser.getUsername() + ", email=" + appUser.getEmailAddress() + "]");
          if (appUser.isActive()) {
            matchUser = appUser;
            LOG.debug("Got ACTIVE directory user: " + matchUser.getName() + ", directoryId: "
                + matchUser.getDirectoryId());
            break;
          } else {
            if (matchUser == null) {
              // return inactive directory user if no active user is present yet
              matchUser = appUser;
            }
          }
        }
        if (matchUser != null && !matchUser.isActive()) {
          // log and still return the inactive user
          LOG.debug("INACTIVE user found: " + matchUser.getName() + " - " + matchUser.getEmailAddress() + " treating as email only user");
        }

      } catch (Exception e) {
        // A broken user in the DB can break the lookup; in that case active status can't be resolved per user.
        LOG.error("An error occurred looking up all users: "
            + e.getClass().getName() + " : " + e.getLocalizedMessage());
        LOG.error("Its possible a broken user exists, please review https://confluence.atlassian.com/display/JIRAKB/JIRA+Login+Fails+With+the+Message+-+User+exists+but+has+no+unique+key+mapping");
        LOG.error("Whilst this situation is present JEMH will not be able to resolve duplicate email addresses / active status per user");
      }
    }
    return matchUser;
  } 

  /**
   * @param emailAddress
   * @return the first active user with the address, or null
   */
  public ApplicationUser getActiveUserByEmailStr(String emailAddress) {
    // Runs the same search as getUserByEmailStr but ignores inactive matches; a failing search is
    // logged and gives null.
    ApplicationUser matchUser = null;
    if (emailAddress != null) {
      try {
        UserSearchService userSearchService = ComponentAccessor.getComponent(UserSearchService.class);
        Iterable<ApplicationUser> matchingUsers = (Iterable<ApplicationUser>) userSearchService.findUsersByEmail(emailAddress);
        for (ApplicationUser appUser : matchingUsers) {
          if (appUser != null) {
            LOG.debug("Email match [" + emailAddress + "] with [key=" + appUser.getKey() + ",username=" + appUser.getUsername() + ", email=" + appUser.getEmailAddress() + "]");
            if (appUser.isActive()) {
              matchUser = appUser;
              LOG.debug("Got ACTIVE directory user: " + matchUser.getName() + ", directoryId: "
                  + matchUser.getDirectoryId());
              break;
            }
          }
        }
      } catch (Exception e) {
        // A broken user in the DB can break the lookup; in that case active status can't be resolved per user.
        LOG.error("An error occurred looking up all users: "
            + e.getClass().getName() + " : " + e.getLocalizedMessage());
        LOG.error("Its possible a broken user exists, please review https://confluence.atlassian.com/display/JIRAKB/JIRA+Login+Fails+With+the+Message+-+User+exists+but+has+no+unique+key+mapping");
        LOG.error("Whilst this situation is present JEMH will not be able to resolve duplicate email addresses / active status per user");
      }
    }
    
    if (matchUser == null) {
      LOG.debug("No active user found matching " + emailAddress + " ,returning null");
    }

    return matchUser;
  }   
  
  /**
   * @param name
   * @return
   */
  public String translateCaseIfNeeded(String name) {
    // Rereads the configuration each call instead of using the constructor's flags. Example:
    // toLower turns JSmith into jsmith; a null setting or any other value returns the name
    // unchanged.
    String modifiedValue = name;
    String force = fConfig.getForceUserIdCase();
    if (force != null) {
      if (force.equalsIgnoreCase("toLower")) {
        modifiedValue = modifiedValue.toLowerCase();
      } else if (force.equalsIgnoreCase("toUpper")) {
        modifiedValue = modifiedValue.toUpperCase();
      }
    }
    return modifiedValue;
  }

  public static void addIfValidAndNotPresent(Set<String> uniqueAddresses, String candidate) {
    boolean isValid = false;
    if (candidate != null) {
      try {
        InternetAddress testAddress = new InternetAddress(candidate);
        testAddress.validate();
        isValid = true;
      } catch (AddressException ae) {
        LOG.error("Addressee candidate ["+candidate+"] is not valid, ignoring: "+ae.getLocalizedMessage(), ae);
      }

      if (isValid) {
        boolean exists = false;
        for (String existingAddress : uniqueAddresses) {
          if (candidate.equalsIgnoreCase(existingAddress)) {
            LOG.debug("recipient : "+existingAddress+" already added, ignoring");
            exists = true;
            break;
          }
        }
        if (!exists) {
          LOG.debug("adding new unique recipient: "+candidate.trim());
          uniqueAddresses.add(candidate.trim());
        }
      }
    }
  }

  /**
   * @param issueObj
   * @param currentActionUser
   * @param entityCsv
   * @return
   */
  public static Set<String> getAddressesForEntities(Issue issueObj, ApplicationUser currentActionUser, String entityCsv) {
    // Each comma-separated name must equal a POST_FUNCTION_NOTIFICATION_ENTITY constant exactly;
    // unknown names are logged and skipped without stopping the rest. Every entity adds through
    // addIfValidAndNotPresent, so the result has no case-insensitive duplicates. Role users count
    // only when active, and request participants are read only in service projects, from the first
    // custom field of the participants type.
    Set<String> recipients = new HashSet<String>();
    if (entityCsv != null && entityCsv.trim().length() > 0) {
      String[] split = entityCsv.split(",");
      for (String s : split) {
        try {
          String trimmed = s.trim(); // empty entries are skipped
          if (trimmed.length() > 0) {
            IJEMHDataTypes.POST_FUNCTION_NOTIFICATION_ENTITY entity =
                IJEMHDataTypes.POST_FUNCTION_NOTIFICATION_ENTITY.valueOf(trimmed);

            if (entity == IJEMHDataTypes.POST_FUNCTION_NOTIFICATION_ENTITY.allWatchers) {
              // Watchers are fetched only when the issue's watch count is positive.
              if (issueObj.getWatches() != null && issueObj.getWatches() > 0) {
                List<ApplicationUser> allWatchers = ComponentAccessor.getWatcherManager()
                    .getWatchers(issueObj, Locale.getDefault());
                for (ApplicationUser aWatcher : allWatchers) {
                  if (aWatcher != null && aWatcher.isActive()) {
                    addIfValidAndNotPresent(recipients, aWatcher.getEmailAddress());
                  }
                }
              }
            } else if (entity == IJEMHDataTypes.POST_FUNCTION_NOTIFICATION_ENTITY.componentLeads) {

              Collection<ProjectComponent> components = issueObj.getComponents();
              for (ProjectComponent projectComponent : components) {
                ApplicationUser cl = projectComponent.getComponentLead();
                if (cl != null && cl.isActive()) {
                  addIfValidAndNotPresent(recipients, cl.getEmailAddress());
                }
              }

            } else if (entity == IJEMHDataTypes.POST_FUNCTION_NOTIFICATION_ENTITY.currentAssignee) {

              ApplicationUser assigneeUser = issueObj.getAssigneeUser();
              if (assigneeUser != null && assigneeUser.isActive()) {
                addIfValidAndNotPresent(recipients, assigneeUser.getEmailAddress());
              }

            } else if (entity == IJEMHDataTypes.POST_FUNCTION_NOTIFICATION_ENTITY.currentUser) {

              if (currentActionUser != null && currentActionUser.isActive()) {
                addIfValidAndNotPresent(recipients, currentActionUser.getEmailAddress());
              }
            } else if (entity == IJEMHDataTypes.POST_FUNCTION_NOTIFICATION_ENTITY.projectLead) {

              ApplicationUser projectLead = issueObj.getProjectObject().getProjectLead();
              if (projectLead != null && projectLead.isActive()) {
                addIfValidAndNotPresent(recipients, projectLead.getEmailAddress());
              }

            } else if (entity == IJEMHDataTypes.POST_FUNCTION_NOTIFICATION_ENTITY.reporter) {

              ApplicationUser reporterUser = issueObj.getReporter();
              if (reporterUser != null && reporterUser.isActive()) {
                addIfValidAndNotPresent(recipients, reporterUser.getEmailAddress());
              }

            } else if (entity == IJEMHDataTypes.POST_FUNCTION_NOTIFICATION_ENTITY.requestParticipants) {
              if (EMHProjectAuthUtils.isJSDProject(issueObj.getProjectObject())) {
                CustomField requestParticipantsCF = EMHCustomFieldHelper.getFirstCfOfType(
                    "com.atlassian.servicedesk:sd-request-participants");
                if (requestParticipantsCF != null) {
                  @SuppressWarnings("unchecked")
                  List<ApplicationUser> existingUsers = (List<ApplicationUser>) requestParticipantsCF.getValue(issueObj);
                  if (existingUsers != null && !existingUsers.isEmpty()) {
                    for (ApplicationUser requestParticipant : existingUsers) {
                      addIfValidAndNotPresent(recipients, requestParticipant.getEmailAddress());
                    }
                  } else {
                    LOG.info("No request participants were found");
                  }
                } else {
                  LOG.info("Unable to find the RequestParticipant Custom Field");
                }
              } else {
                LOG.info("requestParticipants entity selected but Project is not a service project");
              }
            } else {
              LOG.error("Unhandled (but known) POST_FUNCTION_NOTIFICATION_ENTITY value: "
                  + entity.name());
            }
          }
        } catch (IllegalArgumentException ia) {
          LOG.error("Ignoring unknown POST_FUNCTION_NOTIFICATION_ENTITY value: "+s.trim());
        }
      }
    }
    return recipients;
  }

  /**
   * @param issueObj
   * @param cfIds
   *          -- Either a comma seperated list of custom field keys (aka IDs) or
   *          "customfield_%d" for example "customfield_12"
   * @return
   */
  public static Set<String> getAddressesForUserCustomField(Issue issueObj, String cfIds) {
    // Each trimmed id is first looked up as a full field id such as customfield_12 and, if that
    // finds nothing, parsed as a bare number. Fields holding a value are converted by field type
    // in convertObjectToAddressSet; fields without one are logged and skipped.
    Set<String> recipients = new HashSet<String>();
    if (issueObj != null && cfIds != null && cfIds.isEmpty() == false) {
      String[] asArr = cfIds.split(",");
      for (String s : asArr) {

        String aCfId = s.trim();
        CustomField cf = ComponentAccessor.getCustomFieldManager().getCustomFieldObject(aCfId);
        if (cf == null) {
          cf=ComponentAccessor.getCustomFieldManager().getCustomFieldObject(Long.valueOf(aCfId));
        }
        if (cf != null) {
          // if it's set, add user to recipients

          if (cf.hasValue(issueObj) == true) {
            Object object = cf.getValue(issueObj);
            String str = object.toString();
            LOG.debug("Custom field [id="
                + cf.getId() + ", name=" + cf.getName() + "] has value: " + str);
            Set<String> extractedAddresses = convertObjectToAddressSet(cf, issueObj, object);
            LOG.debug("Converted cf value to " + extractedAddresses.size() + " addressees");
            for (String cfAddress : extractedAddresses) {
              addIfValidAndNotPresent(recipients, cfAddress);
            }
          } else {
            LOG.debug("Field [id=" + aCfId + ", name=" + cf.getName()
                + "] has no value");
          }
        }
      }
    }
    return recipients;
  }

  /**
   * @param cf
   * @param i
   * @param object
   * @return
   */
  public static Set<String> convertObjectToAddressSet(CustomField cf, Issue i, Object object) {
    // The field's type picks the extraction: text fields and unlisted types are read as
    // comma-separated text, user and multi-user fields give the emails of active users, group
    // fields give the emails of active direct members, and select fields give option values. Every
    // candidate must contain '@' and pass addIfValidAndNotPresent, and rejects are logged. User,
    // group and select types use the object argument, while text types reread the value from the
    // issue.
    Set<String> addresses = new HashSet<String>();

    CustomFieldType cft = cf.getCustomFieldType();
    if (cft instanceof RenderableTextCFType) {
      String csv = cf.getValueFromIssue(i);
      LOG.debug("RenderableText: [id=" + cf.getId() + ", name="
          + cf.getName() + "] has value: " + (csv != null ? csv : ""));
      if (csv != null) {
        String[] split = csv.split(",");
        for (String s : split) {
          String candidate = s.trim();
          if (candidate.length() > 0 && candidate.indexOf('@') != -1) {
            addIfValidAndNotPresent(addresses, candidate);
          } else {
            LOG.error("Candidate email address in Text field [id=" + cf.getId()
              + ", name=" + cf.getName() + "] : [" + candidate + "] doesn't appear valid, ignoring.");
          }
        }
      }
    } else if (cft instanceof UserCFType && object != null) {
      LOG.debug("SingleUser: [id=" + cf.getId() + ", name="
          + cf.getName() + "]");
      ApplicationUser aUser = (ApplicationUser) object;
      if (aUser.isActive()) {
        String candidate = aUser.getEmailAddress();
        if (candidate != null && candidate.length() > 0 && candidate.indexOf('@') != -1) {
          addIfValidAndNotPresent(addresses, candidate);
        } else {
          LOG.error("Candidate email address in SingleUser field [id=" + cf.getId()
              + ", name=" + cf.getName() + "] from user " + aUser.getName()
              + " with [" + candidate + "] doesn't appear valid, ignoring.");
        }
      }
    } else if (cft instanceof MultiUserCFType && object != null) {
      LOG.debug("MultiUser: [id=" + cf.getId() + ", name="
          + cf.getName() + "]");
      List<ApplicationUser> users = (List<ApplicationUser>) object;
      for (ApplicationUser aUser : users) {
        if (aUser != null && aUser.isActive()) {
          String candidate = aUser.getEmailAddress();
          if (candidate != null && candidate.length() > 0 && candidate.indexOf('@') != -1) {
            addIfValidAndNotPresent(addresses, candidate);
          } else {
            LOG.error("Candidate email address in MultiUser field [id=" + cf.getId()
                + ", name=" + cf.getName() + "] from user " + aUser.getName()
                + " with [" + candidate + "] doesn't appear valid, ignoring.");
          }
        }
      }
    } else if (cft instanceof MultiGroupCFType) {
      LOG.debug("MultiGroup: [id=" + cf.getId() + ", name=" + cf.getName() + "]");
      // Only direct members are read, so users reached through nested groups are not included.
      GroupManager gm = JiraDataAccessor.getAccessor().getGroupManager();

      List<Group> groups = (List<Group>) object;
      if (groups != null) {
        for (Group group : groups) {
          if (group != null) {
            Collection<ApplicationUser> users = gm.getDirectUsersInGroup(group);
            for (ApplicationUser user : users) {
              if (user != null && user.isActive()) {
                String candidate = user.getEmailAddress();
                if (candidate != null && candidate.length() > 0 && candidate.indexOf('@') != -1) {
                  addIfValidAndNotPresent(addresses, candidate);
                } else {
                  LOG.error("Candidate email address in MultiGroup field [id=" + cf.getId()
                      + ", name=" + cf.getName() + "] from user " + user.getName()
                      + " with [" + candidate + "] doesn't appear valid, ignoring.");
                }
              }
            }
          }
        }
      }
    } else if ((cft instanceof SelectCFType
        || cft instanceof MultiSelectCFType) && object != null) {
      LOG.debug("MultiSelectCF: [id=" + cf.getId() + ", name="
          + cf.getName() + "]");
      // A select value can arrive as a list of options, a single option or a plain string; each
      // form is handled, and any other form adds nothing.
      if (object instanceof List<?>) {
        List<Option> options = (List<Option>) object;
        if (options != null) {
          for (Option anOption : options) {
            if (anOption != null) {
              String optionVal = anOption.getValue();
              if (optionVal != null && optionVal.length() > 0 && optionVal.indexOf('@') != -1) {
                addIfValidAndNotPresent(addresses, optionVal);
              } else {
                LOG.error("Candidate email address in Select/MultiSelect field (Options) [id=" + cf.getId()
                    + ", name=" + cf.getName() + "] from option [" + optionVal
                    + "] doesn't appear valid, ignoring.");                  
              }
            }
          }
        }
      } else if (object instanceof Option) {
        Option anOption = (Option) object;
        if (anOption != null) {
          String optionVal = anOption.getValue();
          if (optionVal != null && optionVal.length() > 0 && optionVal.indexOf('@') != -1) {
            addIfValidAndNotPresent(addresses, optionVal);
          } else {
            LOG.error("Candidate email address in Select/MultiSelect field (Option) [id=" + cf.getId()
                + ", name=" + cf.getName() + "] from option [" + optionVal
                + "] doesn't appear valid, ignoring.");
          }
        }
      }  else if (object instanceof String) {
        String optionVal = (String) object;
        if (optionVal != null && optionVal.length() > 0 && optionVal.indexOf('@') != -1) {
          addIfValidAndNotPresent(addresses, optionVal);
        } else {
          LOG.error("Candidate email address in Select/MultiSelect field (String) [id=" + cf.getId()
              + ", name=" + cf.getName() + "] from option [" + optionVal
              + "] doesn't appear valid, ignoring.");
        }
      }
    } else {
      LOG.info("Non-standard CustomFieldType for recipient: "
          + cft.getClass().getName()
          + " (RenderableText, MultiUser and MultiGroup fields are currently supported).  Falling back to an 'attempt' to convert value toString()");
      String csv = cf.getValueFromIssue(i);
      LOG.debug("toString(): [id=" + cf.getId() + ", name=" + cf.getName() + "] has value: " + (csv != null ? csv : ""));
      if (csv != null) {
        String[] split = csv.split(",");
        for (String s : split) {
          String candidate = s.trim();
          if (candidate.length() > 0 && candidate.indexOf('@') != -1) {
            addIfValidAndNotPresent(addresses, candidate);
          } else {
            LOG.error("Candidate email address in Text field [id=" + cf.getId()
            + ", name=" + cf.getName() + "] : [" + candidate + "] doesn't appear valid, ignoring.");
          }
        }
      }

    }

    return addresses;
  }

  /**
   * Returns false only when the address belongs to accounts that are all inactive, because
   * getUserByEmailStr prefers an active match; an unknown address or a failed search counts as
   * active.
   */
  public boolean isUserActive(String userEmail) {
    boolean isActive = true;
    ApplicationUser u = getUserByEmailStr(userEmail);
    if (u != null && !u.isActive()) {
      isActive = false;
    }

    return isActive;
  }

  /**
   * finalMatch is the issue the message should act on. initialMatch keeps an issue that was found
   * but rejected by the thread-match limit or the permission check, or the candidate when
   * thread-match failures are included. Both start null.
   */
  public class RelatedIssueMatch {

    public Issue getFinalMatch() {
      return finalMatch;
    }

    public void setFinalMatch(Issue finalMatch) {
      this.finalMatch = finalMatch;
    }

    public Issue getInitialMatch() {
      return initialMatch;
    }

    public void setInitialMatch(Issue initialMatch) {
      this.initialMatch = initialMatch;
    }

    private Issue finalMatch = null;

    private Issue initialMatch = null;

  }

  /**
   * Determine an appropriate Jira priority for the supplied message, based on
   * the X-Priority header, and the priorities that exist within Jira.
   * 
   * @param message
   * @param systemPriorities
   * @return
   * @throws MessagingException
   */
  public String getPriority(Message message, Collection<Priority> systemPriorities)
      throws MessagingException {

    // Only the first X-Priority header is read, with its number pulled from the text. Values above
    // 5 are first tried as a literal priority id and become 5 if none matches, and values below 1
    // become 1. Priorities are then ordered by sequence and calculateXPriority picks a 1-based
    // position. Without the header the result is null.
    String priorityStr = null;
    String[] xPrioHeaders = message.getHeader("X-Priority");
    if (xPrioHeaders != null && xPrioHeaders.length > 0) {
      String xPrioHeader = xPrioHeaders[0];
      int xPriorityValue = Integer.parseInt(TextUtils.extractNumber(xPrioHeader));

      if (xPriorityValue > MICROSOFT_X_PRIORITY_LEVELS) {
        priorityStr = checkPriorityExists(systemPriorities, xPriorityValue);
        if (priorityStr == null) {
          // Ignore invalid values
          xPriorityValue = (int) MICROSOFT_X_PRIORITY_LEVELS;
        }
      } else if (xPriorityValue < 1) {
        // clamp to the first level
        xPriorityValue = 1;
      }
      if (priorityStr == null) {

        // sort ascending by sequence
        List<Priority> projectPriorities = new ArrayList<Priority>(systemPriorities);

        // Sorting a copy leaves the order of the caller's collection untouched.
        projectPriorities.sort(new Comparator<Priority>() {

          @Override
          public int compare(Priority o1, Priority o2) {
            return o1.getSequence().compareTo(o2.getSequence());
          }

        });

        int onePlusIndex = calculateXPriority(projectPriorities.size(), xPriorityValue);

        // The 1-based position from calculateXPriority becomes a list index here.
        priorityStr = projectPriorities.get(onePlusIndex - 1).getId();
      }
    }
    return priorityStr;
  }

  /**
   * Compares the header value with each priority id parsed as an integer and returns the first
   * equal id, or null.
   */
  private String checkPriorityExists(Collection<Priority> systemPriorities, int xPriorityValue) {
    String priorityStr = null;
    for (Priority priority : systemPriorities) {
      if (Integer.valueOf(xPriorityValue).equals(
          Integer.valueOf(priority.getId()))) {
        priorityStr = priority.getId();
        break;
      }
    }
    return priorityStr;
  }

  public static int calculateXPriority(int projectPriorityCount, int xHeaderPriority) {
    // Spread the X-Priority levels over the project priorities, rounding up in the top third,
    // down in the bottom third, and exactly in between. Returns a 1-based index.
    double projectPriorityWorth = (int) MICROSOFT_X_PRIORITY_LEVELS / (double) projectPriorityCount;

    // Example with three priorities, each worth 5/3: headers 1 and 2 give position 1 because
    // ceil(1.667) is 2; header 3 gives position 2 since 3.333 lies on the upper-third boundary and
    // floors to 3; headers 4 and 5 give position 3. With five priorities, header N gives position
    // N. The last position is the default when no step reaches the header value.
    int matchedPrioritIndex = projectPriorityCount;
    for (int idx = 1;idx <= projectPriorityCount;idx++) {

      double currPriorityValue = projectPriorityWorth * idx;
      if (currPriorityValue <= (X_HEADER_TOP_THIRD)) {
        if (Math.ceil(currPriorityValue) >= xHeaderPriority) {
          matchedPrioritIndex = idx;
          break;
        }
      } else if (currPriorityValue >= (X_HEADER_BOTTOM_THIRD)) {
        if (Math.floor(currPriorityValue) >= xHeaderPriority) {
          matchedPrioritIndex = idx;
          break;
        }
      } else {
        if ((idx) * projectPriorityWorth >= xHeaderPriority) {
          matchedPrioritIndex = idx;
          break;
        }
      }
    }

    return matchedPrioritIndex;
  }

  /**
   * Returns a LineNumberReader on the supplied message's body
   * 
   * @param message
   * @param relatedIssue
   * @return
   * @throws MessagingException
   */
  public LineNumberReader getBodyLineReader(Message message, Issue relatedIssue)
      throws MessagingException {
    // Falls back from the extractor to MailUtils.getBody and then to a fixed placeholder text, so
    // the reader never wraps null; read errors become MessagingException.
    LineNumberReader r = null;

    try {
      String body = null;

      try {
        body = getBody(message, relatedIssue);
        if (body == null) {
          LOG.error("No body could be read.");
        }
      } catch (IOException e) {

        // throw up the exception to the caller, handle it as a standard messaging exception
        throw new MessagingException(
            "Unable to read message: " + e.getLocalizedMessage(), e);
      }

      if (body == null) {
        // fall back to the MailUtils body extraction
        body = MailUtils.getBody(message);
      }

      if (body == null) {
        body = "Message was empty";
      }
      r =
          new LineNumberReader(new StringReader(body));

    } catch (NullPointerException npe) {
      if (message != null) {
        throw new MessagingException("Unable to process message from "
          + fMetaData.getFrom().getAddress() + " subject: "
          + fMetaData.getSubject() + " Got a NPE.");
      } else {
        throw new MessagingException("Message was null");
      }
    }

    return r;
  }

  /**
   * Decodes the raw bytes as UTF-8 before searching the header text.
   */
  public static String getBoundary(byte[] mailData) throws UnsupportedEncodingException {
    String ret = getBoundary(new String(mailData, StandardCharsets.UTF_8));
    return ret;
  }

  /**
   * Looks only in the top-level header block, and only when it has a multipart Content-Type. From
   * that header on, the first line containing 'boundary' whose text splits on '=' into exactly two
   * pieces supplies the value with quotes removed; a value holding its own '=' gives more pieces
   * and is passed over. Example: a Content-Type of multipart/mixed with boundary="b1" gives b1.
   * Null means no boundary was found.
   */
  public static String getBoundary(String mailObj) {
    String boundary = null;

    try {
      String headerBlock = getHeaderBlock(mailObj);
      if (headerBlock != null) {

        String lcHeaderBlock = headerBlock.toLowerCase();

        // NOTE: Want to match only on content-type if its multipart!
        int indexOfContentType = lcHeaderBlock
            .indexOf("content-type: multipart");
        if (indexOfContentType != -1) {
          // get everything including and after the header start
          String subStr = headerBlock.substring(indexOfContentType);
          LineNumberReader r = new LineNumberReader(new StringReader(subStr));
          String line = null;

          // reads until the next header (a line that is not a continuation) is hit
          boolean nextHeaderHit = false;
          do {
            line = r.readLine();
            if (line == null) {
              break;
            }

            if (line.toLowerCase().indexOf("boundary") != -1) {
              //Content-Type: multipart/related; boundary="mail.multipart.boundary";
              String[] split = line.split("=");
              if (split.length == 2) {
                boundary = split[1].replace("'", "").replace("\"", ""); // strip quotes
                return boundary;
              }
            }
            // The scan stops at the first line that neither starts with whitespace, as a folded
            // continuation does, nor starts with Content-Type, so a boundary on a continuation
            // line is still found.
            nextHeaderHit =
                Character.isWhitespace(line.toCharArray()[0]) == false && line.toLowerCase().startsWith("Content-Type".toLowerCase()) == false;
          } while (line != null && nextHeaderHit == false);
        } else {
          LOG.debug("Mail is not multipart so not checking sub-parts");
        }
      } else {
        LOG.debug("no header block!");
      }

    } catch (IOException ioe) {
      LOG.error(
          "Problem during loading of line data from email content", ioe);
    }

    return boundary;
  }

  /**
   * @param message
   * @return
   */
  private static String getHeaderBlock(String message) {
    // Takes everything before the first blank line, preferring a CRLF blank line anywhere in the
    // text over an earlier bare LF one; with neither, null.
    String ret = null;

    int doubleRN = message.indexOf("\r\n\r\n");
    int doubleN = message.indexOf("\n\n");

    if (doubleRN != -1) {
      ret = message.substring(0, doubleRN);
    } else if (doubleN != -1) {
      ret = message.substring(0, doubleN);
    }

    return ret;
  }

  /**
   * Get the body of the message, with no related issue.
   * 
   * @param message
   * @return
   * @throws IOException
   * @throws MessagingException
   */
  public String getBody(Message message) throws MessagingException, IOException {
    // A null message gives an empty string rather than null.
    String body = "";
    if (message != null) {
      String subject = message.getSubject();
      LOG.debug("Getting message with NULL issue (testing) subject=" + subject);
      body = getBody(message, null);
    } else {
      LOG.error("Message is null");
    }
    return body;
  }

  /**
   * Returns the body with a _cleaned_ form of the coment. If you need verbatim
   * of unchanged mail body, another form of getBody will be used ... Please
   * update both if necessary.
   * @param relatedIssue 
   */
  public String getBody(Message message, Issue relatedIssue) throws MessagingException, IOException {
    // An unset body format preference defaults to html.
    IJEMHDataTypes.ContentTypePreference preference = fConfig.getBodyFormatPreference();

    if (preference == null) {
      preference = IJEMHDataTypes.ContentTypePreference.html;
    }

    return getBody(message, preference, relatedIssue);
  }

  /**
   * Asks the extractor for the unmodified body, whereas getBody passes false and gets the cleaned
   * form.
   */
  public String getExactBody(Message message, IJEMHDataTypes.ContentTypePreference preference, Issue relatedIssue)
      throws MessagingException, IOException {
    LOG.info("Getting exact body with preferred contentType of [" + preference.name() + "]");
    return  fEMHMailBodyExtractor.getBody(message, preference, true, relatedIssue);
  }

  public String getBody(Message message,
      IJEMHDataTypes.ContentTypePreference preference, Issue relatedIssue) throws MessagingException,
  IOException {
    LOG.info("Getting body with preferred contentType of [" + preference.name() + "]");
    return  fEMHMailBodyExtractor.getBody(message, preference, false, relatedIssue);
  }

  /**
   * Passes the caller's returnUnmodified choice straight to the extractor.
   */
  public String getBodyImpl(Message message, IJEMHDataTypes.ContentTypePreference listPreference, boolean returnUnmodified,
      Issue relatedIssue) throws MessagingException, IOException {
    return fEMHMailBodyExtractor.getBody(message, listPreference, returnUnmodified, relatedIssue);
  }

  /**
   * Returns the text content of all parts of a multipart message concatenated,
   * recursing into nested mime messages.
   */
  public String getMimeMessageAttachmentAsText(Message message) throws IOException,
  MessagingException {
    LOG.debug("------------ Processing part --------------");

    // Non-multipart content gives "". Parts are joined with no separator, nested messages are
    // recursed into, a nested multipart gives its first text/plain part, and other parts
    // contribute "?".
    Object content = message.getContent();
    LOG.debug("Got content: " + content.getClass());

    List<String> parts = new ArrayList<String>();
    // Non-multipart content skips the loop entirely, so the result is then the empty string.
    if (content instanceof MimeMultipart) {

      MimeMultipart mp = (MimeMultipart) content;
      int bpParts = mp.getCount();

      LOG.debug(bpParts + " parts found.");
      for (int i = 0; i < bpParts; i++) {

        BodyPart bpx = mp.getBodyPart(i);

        Object bpxContent = null;

        // parts with an unsupported charset (e.g. UTF-7) cause an UnsupportedEncodingException
        try {
          bpxContent = bpx.getContent();
        } catch (UnsupportedEncodingException uee) {
          // unsupported encoding, try another way
          LOG.debug("Encoding problem (correctable), need to parse out text: " + uee.getLocalizedMessage());

          // The fallback decodes the raw stream by its Content-Transfer-Encoding header when
          // present, otherwise reads it undecoded, and in both cases applies the character
          // replacement map.
          String[] vals = bpx.getHeader("Content-Transfer-Encoding");
          if (vals != null && vals.length > 0) {
            String contentType = vals[0];
            InputStream is = MimeUtility.decode(bpx.getInputStream(), contentType);
            try {
              bpxContent = cheapBodyExtract(is);
            } finally {
              is.close();
            }
          } else {
            bpxContent = "" + cheapBodyExtract(bpx.getInputStream());
          }
        }

        String strData = "?";
        if (bpxContent instanceof String) {
          strData = (String) bpxContent;
        } else if (bpxContent instanceof MimeMessage) {
          LOG.debug("Found another mime component, recursing:");

          strData = getMimeMessageAttachmentAsText((MimeMessage) bpxContent);

        } else if (bpxContent instanceof Multipart) {
          BodyPart textPart = getFirstPartWithType((Multipart) bpxContent, "text/plain");
          if (textPart != null && textPart.getContent() instanceof String) {
            strData = (String) textPart.getContent();
          }
        }
        LOG.debug(strData);

        parts.add(strData);

      }
    }

    StringBuilder buff = new StringBuilder();
    for (String part : parts) {
      buff.append(part);
    }
    return buff.toString();
  }

  /**
   * @param input
   * @return
   * @throws IOException
   */
  private String cheapBodyExtract(InputStream input) throws IOException {

    // Reads the stream byte by byte into memory, turns the bytes into text with the platform
    // default charset, and replaces each key of the replacement map with its value as literal
    // text. The map is reloaded from the classpath on every call; if the resource is missing, the
    // replacements loaded by earlier calls still apply. Replacements run in the Properties key-set
    // order, not file order.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    int c;
    while ((c = input.read()) != -1) {
      baos.write(c);
    }

    byte[] bytes = baos.toByteArray();

    InputStream is =
        ClassLoaderUtils.getResourceAsStream(EMH_CHAR_REPLACEMENT_PROPERTY_FILENAME,
            this.getClass());

    if (is != null) {
      try {
        UTF7_REPLACEMENTS.load(is);
      } catch (IOException e) {
        LOG.error("IOException during cheapBodyExtract: "
            + e.getLocalizedMessage(), e);
      } finally {
        IOUtils.closeQuietly(is);
      }
    } else {
      LOG.warn("Unable to find character mapping file: "
          + EMH_CHAR_REPLACEMENT_PROPERTY_FILENAME);
    }

    String s = new String(bytes);
    for (Object o : UTF7_REPLACEMENTS.keySet()) {
      String aKey = (String) o;

      CharSequence toBeReplaced = aKey.subSequence(0, aKey.length());

      String replacement = UTF7_REPLACEMENTS.getProperty(aKey);

      CharSequence replacedWith = replacement.subSequence(0, replacement.length());

      s = s.replace(toBeReplaced, replacedWith);
    }
    return s;
  }

  /**
   * Returns the part of the address before the '@'. If that part is empty,
   * the full address is returned; if there is no '@', null is returned.
   * 
   * @param address
   * @return
   */
  public String getNamePartOfAddress(InternetAddress address) {
    // Example: j.smith@host gives j.smith, and @host gives @host.
    String addressStr = address.getAddress();
    int atIdx = addressStr.indexOf('@');
    String name = null;
    if (atIdx != -1) {
      name = addressStr.substring(0, atIdx);
      if (name.length() == 0) {
        name = addressStr;
      }
    }
    return name;
  }

  /**
   * Get description of the issue for the mail supplied.
   * 
   * @param processor
   * @param message
   * @param issue
   * @return
   * @throws MessagingException
   */
  public String getDescription(AbstractFieldProcessor processor, Message message, Issue issue)
      throws MessagingException {
    // The processed-by line names the profile and its id when the profile id is positive,
    // otherwise the configFile parameter; both add the field processor's name. The body here comes
    // from MailUtils.getBody, not the configured extractor, before any comment header is added.
    StringBuilder b = new StringBuilder();

    if (fConfig.isIndicateWhichHandlerProcessedMail()) {
      int pid = fConfig.getProfileId();
      
      if (pid > 0) {
        String pname = fConfig.getProfileName();
        b.append("(i) *Processed by JEMH profile: ").append(pname)
            .append(", id=").append(pid).append(", processorName=")
            .append(processor.getName()).append(")*\n");
      } else {
        String configFilename = fConfig.getParams().get("configFile");
        b.append("(i) *Processed by JEMH configuration (file=").append(
            configFilename).append(") processorName=")
            .append(processor.getName()).append(")*\n");
      }
    }
    String body = MailUtils.getBody(message);

    b.append(updateCommentWithPrefixes(message, issue, body, processor.getVelocityManager()));

    return b.toString();
  }
  
  /**
   * With the condition none, or a sender matching an ignore entry, the body comes back unchanged.
   * Otherwise the sender is resolved, which can create an account through getUserFromSender, and a
   * header is rendered for non-Jira senders always and for Jira senders only under jiraAndNonJira.
   * The header uses a configured template set when its id is positive and it exists, otherwise the
   * default template.
   */
  public String updateCommentWithPrefixes(Message message, Issue issue, String body, IJEMHVelocityManager velocityManager)
      throws MessagingException {

    String retbody = body;

    IJEMHDataTypes.CommentHeaderCondition condition = fConfig.getCommentHeaderCondition();

    if (!condition.equals(IJEMHDataTypes.CommentHeaderCondition.none)) {
      // check that the address isn't on the exclusion list
      String ignoreList = fConfig.getNoCommentHeaderAddresses();
      String fromAddress = fMetaData.getFrom().getAddress();
      if (ignoreList != null && fromAddress != null) {
        // Entries are trimmed and must match the whole From address, since String.matches anchors
        // at both ends.
        String[] addresses = ignoreList.split(",");
        for (String address : addresses) {
          String anAddressRegexp = address.trim();

          // Do not add the comment header if the sender matches an ignore list regexp
          if (fromAddress.matches(anAddressRegexp)) {
            LOG.debug("Not adding comment header prefix for sender ["
                + fromAddress + "] due to regexp [" + anAddressRegexp + "]");
            return body;
          }
        }
      }

      String defaultReporter = fConfig.getDefaultReporterUserKey();
      String associatedUserKey = null;
      ApplicationUser sender = getUserFromSender(message);
      if (sender != null) {
        associatedUserKey = sender.getKey();
      } else if (defaultReporter != null) {
        // A default reporter only supplies the sender shown to the template; it does not make the
        // sender a Jira user because associatedUserKey stays null.
        sender = getUserByValue(defaultReporter);
      }

      // isDefaultAndUnregistered already implies a null key, so isNonJiraUser is true exactly when
      // no sender account was found.
      boolean isDefaultAndUnregistered = (defaultReporter != null)
          && (associatedUserKey == null);
      boolean isJiraUser = associatedUserKey != null;
      boolean isNonJiraUser = (associatedUserKey == null)
          || isDefaultAndUnregistered;

      if (isNonJiraUser
          || (isJiraUser && condition
          .equals(IJEMHDataTypes.CommentHeaderCondition.jiraAndNonJira))) {
        String header = null;

        FieldProcessorContext fpContext = new FieldProcessorContext();
        fpContext.setMessage(message);
        fpContext.setReport(fReport);
        fpContext.setConfig(fConfig);

        Map<String, Object> context =
            fMessageMgrUtils.getGenericContext(sender, fpContext, issue, fGenericContextProvider);
        // The context carries this instance as emhMailUtils so templates can call back into these
        // methods.
        context.put("emhMailUtils", this);

        fMessageMgrUtils.updateContextForMessage(fConfig, context, this, message);

        JEMHTemplateSetEntity configTemplate = null;

        // override default comment header template if requested.
        int tmplId = fConfig.getIndicateSourcedByEmailTemplate();
        // A positive id missing from the cache is logged and falls back to the default template.
        if (tmplId > 0) {
          configTemplate = fCacheManager.getTemplateSet(tmplId);
          if (configTemplate == null) {
            LOG.warn("Requested Comment Header template with id "
                + tmplId + " does not exist, will use default");
          }
        }

        ApplicationProperties ap = ComponentAccessor.getApplicationProperties();
        String baseUrl = ap.getDefaultBackedString("jira.baseurl");
        String webworkEncoding = ap.getString("webwork.i18n.encoding");

        if (configTemplate == null) {
          String template = "templates/com/rentavan/jira/jemh/email/commentheader/default.vm";

          // find last slash
          int lastSlashIdx = template.lastIndexOf('/');

          // The default template path is split at its last slash into the directory and file name
          // the template manager expects.
          String templateDir = template.substring(0, lastSlashIdx + 1).trim();
          String templateName = template.substring(lastSlashIdx + 1).trim();
          try {
            header = velocityManager.getEncodedBody(templateDir,
                templateName, baseUrl, webworkEncoding, context);
          } catch (Exception e) {
            LOG.error("Unable to create comment header: "
                + e.getLocalizedMessage(), e);
          }
        } else {
          try {
            String templateText = configTemplate.getText();
            header = velocityManager
                .getEncodedBodyForContent(templateText, baseUrl, context);
          } catch (Exception e2) {
            LOG.error("Unable to create comment header: "
                + e2.getLocalizedMessage(), e2);
          }
        }

        if (header != null) {
          header = header.trim();
        }
        // A blank or failed header leaves only the body. Example: header 'From x' and body 'Hi'
        // give 'From x', a blank line, then 'Hi'; a null body with a header gives the header and
        // the blank line only.
        retbody = (header != null && header.length() > 0) ? header + "\n\n"
            : "";
        if (body != null) {
          retbody += body;
        }
      }
    }
    return retbody;
  }

  /**
   * Returns the addressee of the supplied message that matches the supplied
   * regexp set.
   * 
   * @param regexps
   * @param message
   * @return
   * @throws MessagingException
   */
  public InternetAddress getAddresseeRegexpMatch(String[] regexps, Message message)
      throws MessagingException {
    // Regexps are tried in array order, and for each one the To recipients are checked before Cc;
    // the first address that fully matches the trimmed regexp wins. So an earlier regexp matching
    // a Cc address beats a later one matching a To address.
    InternetAddress match = null;
    for (String regexp : regexps) {
      InternetAddress[] addressees = (InternetAddress[]) message.getRecipients(Message.RecipientType.TO);
      if (addressees != null) {
        LOG.info(addressees.length + " To: recipients found");
        for (InternetAddress addressee : addressees) {
          try {
            if (addressee.getAddress().matches(regexp.trim())) {
              LOG.info("Regexp match [" + regexp.trim() + "] for TO: address ["
                  + addressee.getAddress() + "]");
              match = addressee;
              break;
            }
          } catch (PatternSyntaxException pse) {
            LOG.error(
                "A JEMH configuration problem has been found with the value for key 'jemhAddresseeRegexps', "
                    +"the regexp pattern ["
                    + regexp + "] caused an error [" + pse.getLocalizedMessage() + "] so the matching of address ["
                    + addressee.getAddress() + "] to not be possible", pse);
          }
        }
      } else {
        LOG.info("No To: recipients found");
      }

      if (match == null) {
        // Cc is searched only when this regexp matched no To address.
        addressees = (InternetAddress[]) message.getRecipients(Message.RecipientType.CC);
        if (addressees != null) {
          LOG.info(addressees.length + " Cc: recipients found");

          for (int j = 0; j < addressees.length; j++) {
            if (addressees[j].getAddress().matches(regexp.trim())) {
              LOG.info("Regexp match [" + regexp.trim() + "] for CC: address ["
                  + addressees[j].getAddress() + "]");
              match = addressees[j];
              break;
            }
          }
        } else {
          LOG.info("No Cc: recipients found");
        }
      }

      // if match is not null, end regexp check early
      if (match != null) {
        break;
      }
    }
    if (match == null) {
      LOG.debug("No addressee regexp match");
    }

    return match;
  }

  /**
   * Get the MIME content of the supplied mime type in content.
   * 
   * @param message
   * @param mimeType
   * @return
   * @throws IOException
   * @throws MessagingException
   */
  protected static Object getMessageContent(Message message, String mimeType) throws MessagingException, IOException {
    // The mime type is compared as a prefix of the lowercased content type, so it must be given in
    // lower case. A matching top-level type returns the whole content; otherwise only
    // multipart/alternative is searched, taking the first non-attachment part of the type, or,
    // when the content arrives as a byte stream, its bytes as text in the platform charset.
    // Anything else gives null.
    Object content = null;
    if (message != null && message.getContentType() != null) {

      String contentType = message.getContentType().toLowerCase();

      if (contentType != null) {
        if (contentType.toLowerCase().startsWith(mimeType)) {
          content = message.getContent();
        } else {
          if (message.getContentType().toLowerCase().startsWith("multipart/alternative")) {
            BodyPart part = null;
            Object contentObj = message.getContent();
            if (contentObj instanceof javax.mail.Multipart) {
              LOG.info("got contentType of Multipart");
              Multipart multipart = (Multipart) message.getContent();
              part = getFirstPartWithType(multipart, mimeType);
              if (part != null) {
                content = part.getContent();
              }
            } else {
              if (contentObj instanceof java.io.ByteArrayInputStream) {
                LOG.info("got contentType of ByteArrayInputStream");
                ByteArrayInputStream bais = (ByteArrayInputStream) contentObj;
                byte[] data = IOUtils.toByteArray(bais);
                if (data != null) {
                  content = new String (data);
                }
              }
            }
          }
        }
      }
    }
    return content;
  }

  /**
   * @param multipart
   * @param mimeType
   * @return the first non-attachment part of the given mime type, or null
   * @throws MessagingException
   */
  protected static BodyPart getFirstPartWithType(Multipart multipart, String mimeType)
      throws MessagingException {
    // Parts are checked in order; a part is passed over only when its disposition is exactly
    // attachment, so inline parts and parts without a disposition qualify. Prefix matching lets
    // text/plain match text/plain with a charset parameter.
    int n = multipart.getCount();
    for (int i = 0; i < n; i++) {
      BodyPart part = multipart.getBodyPart(i);
      if (part != null) {
        String contentType = part.getContentType().toLowerCase();
        if (
              !"attachment".equals(part.getDisposition()) && 
               contentType != null && contentType.toLowerCase().startsWith(mimeType)) {
          return part;
        }
      }
    }
    return null;
  }

  /**
   * @param message
   * @return the raw message content as a UTF-8 string
   */
  public static String dumpMessage(Message message) {
    // Write errors are logged, and whatever was written before the failure is still returned,
    // decoded as UTF-8.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      message.writeTo(baos);
    } catch (IOException e2) {
      LOG.error(
          "IOException during dumpMessage: " + e2.getLocalizedMessage(), e2);
    } catch (MessagingException e2) {
      LOG.error("MessagingException during dumpMessage: "
          + e2.getLocalizedMessage(), e2);
    }
    return new String(baos.toByteArray(), StandardCharsets.UTF_8);


  }

  /**
   * @param message
   * @return
   */
  public Project getProjectFromEmail(Message message) {

    // Needs a catch address match in the metadata. With auto-assign on, the address's name part
    // upper-cased is tried as a project key, e.g. abc@host gives ABC. If that finds nothing and
    // sub-address assignment is on, the letters after a + or # in the name part are tried, e.g.
    // support+abc@host gives ABC. Regex timeouts and other errors are logged and leave the project
    // null.
    ProjectManager projectManager = ComponentAccessor.getProjectManager();

    Project project = null;

    InternetAddress ia = fMetaData.getCatchEmailMatch();

    if (ia != null) {

      if (fConfig.isProjectAutoAssign()) {
        // if the first part of the to address is the project key, the project is used
        String aKey = getNamePartOfAddress(ia);
        project = projectManager
            .getProjectObjByKey(
                aKey.toUpperCase(Locale.getDefault()));
        if (project == null) {
          LOG.info(
              "getProjectFromEmail() No project could be found.  The to: part of the recipient address ["
                  + ia + "] isn't a project key: " + aKey);
        }
      }

      if (project == null && fConfig.isProjectAutoAssignSubAddresses()) {
        String address = ia.getAddress();
        LOG.info("Checking for sub address match in: " + address);
        Pattern p =
            Pattern
            .compile("(.*)[+|#]([a-z|A-Z]*)([@].*)");

        Matcher m = TimeLimitedMatcherFactory.matcher(p, address);
        try {
          // Only the first match is used; the loop always breaks after it.
          while (m.find() && m.groupCount() == 3) {
          
            String aKey = m.group(2).toUpperCase();
            LOG.info("Sub Address match: " + aKey);

            project =
                projectManager.getProjectObjByKeyIgnoreCase(aKey.toUpperCase(Locale.getDefault()));

            if (project != null) {
              LOG.info("Matched project: " + project.getKey() + " : "
                  + project.getName());
            } else {
              LOG.info("No match for project KEY: " + aKey);
            }
            break;
          }
        } catch (TimeLimitedMatcherFactory.RegexTimeoutException e) {
          LOG.warn("Timeout evaluating regular expression", e);
        } catch (Exception e) {
          LOG.warn("Exception evaluating regular expression", e);
        }
      }

      if (project != null) {
        LOG.debug("getProjectFromEmail() Identified project: "
            + project.toString());
      }
    } else {
      LOG.info("getProjectFromEmail() No matching jemhAddressee (and therefore, project for autoAssign) could be found.");
    }

    return project;
  }

  /**
   * Update the Jira and non-Jira user lists from the sender and all recipients
   * of the message.
   */
  public void updateUserListsFromAllRecipientsAndSender(List<ApplicationUser> jiraUsers,
      List<String> nonJiraUsers, boolean isCreatingIssue, ApplicationUser reporter, Project requestParticipantProject, boolean isForRequestParticipants) {
    // The sender is handled before the recipients, so the recipient side's contains checks already
    // see the sender's entry.
    updateUserListsFromSender(jiraUsers, nonJiraUsers, isCreatingIssue, reporter);

    updateUserListsFromAllRecipients(jiraUsers, nonJiraUsers, requestParticipantProject, isForRequestParticipants);
  }
  
  /**
   * The customer-role filters apply only in service projects. requireCustomerRole admits users in
   * the customer role, and requireOnlyCustomerRole also rejects those in the admin, developer or
   * team roles. A rejected user is removed from jiraUsers and, when unprivileged users are treated
   * as non-Jira, its email goes to nonJiraUsers. Without a filter, or outside a service project,
   * the user is added once.
   */
  private void updateUserListsForRequestParticipants(Project project, List<ApplicationUser> jiraUsers,
                                                     List<String> nonJiraUsers, ApplicationUser aUser) {
    IJEMHDataTypes.JSD_REQUEST_PARTICPANT_FILTER jsdRequestParticipantFilter = fConfig.getJsdRequestParticipantFilter();
    
    
    if (project != null && EMHProjectAuthUtils.isJSDProject(project)
        && (jsdRequestParticipantFilter == IJEMHDataTypes.JSD_REQUEST_PARTICPANT_FILTER.requireCustomerRole 
            || jsdRequestParticipantFilter == IJEMHDataTypes.JSD_REQUEST_PARTICPANT_FILTER.requireOnlyCustomerRole)){
      // only add Jira users to request participants when they satisfy the customer role filter
      String errorMessage = "";
      boolean addJiraUser = false;
      String userEmailAddress = aUser.getEmailAddress();
      if (jsdRequestParticipantFilter == IJEMHDataTypes.JSD_REQUEST_PARTICPANT_FILTER.requireCustomerRole) {
        errorMessage = "Jira user [" + aUser.getName() + "] recipient [" + aUser.getEmailAddress()
                          + "] is not in the customer role and may NOT be set in the Request Participant Jira User field"
                          + ", if your Projects > Customer Permissions is set to [Customers who are added to the project], ";
        ProjectRole customerRole = EntityPropertyUtils.getJSMCustomerRole();
        boolean isCustomer = EntityPropertyUtils.isUserInProjectRole(aUser, project, customerRole);
        if (isCustomer) {
          addJiraUser = true;
        }
      } else {
        errorMessage = "Jira user [" + aUser.getName() + "] recipient [" + aUser.getEmailAddress()
        + "] is not ONLY in the customer role and may NOT be set in the Request Participant Jira User field"
        + ", if your Projects > Customer Permissions is set to [Customers who are added to the project], ";
        ProjectRole customerRole = EntityPropertyUtils.getJSMCustomerRole();
        boolean isCustomer = EntityPropertyUtils.isUserInProjectRole(aUser, project, customerRole);
        if (isCustomer) {
          ProjectRole adminRole = EntityPropertyUtils.getJSMAdminRole();
          boolean isAdmin = EntityPropertyUtils.isUserInProjectRole(aUser, project, adminRole);

          ProjectRole devRole = EntityPropertyUtils.getJSMDevRole();
          boolean isDev = EntityPropertyUtils.isUserInProjectRole(aUser, project, devRole);

          ProjectRole teamRole = EntityPropertyUtils.getJSMTeamRole();
          boolean isTeam = EntityPropertyUtils.isUserInProjectRole(aUser, project, teamRole);

          if (!isAdmin && !isDev && !isTeam) {
            addJiraUser = true;
          }
        }
      }
      
      if (addJiraUser) {
        if (!jiraUsers.contains(aUser)) {
          jiraUsers.add(aUser);
        }
      } else {
        if (fConfig.isTreatUnprivilegedAsNonJira()) {
          if (jiraUsers.contains(aUser)) {
            jiraUsers.remove(aUser);
          }
          String msg = errorMessage + "it will be treated as non-jira (due to Profile > Security > Flexible Reporter being enabled)";
          LOG.debug(msg);
          fReport.addMessage("Hints", msg);
          
          // A rejected user without an email address only gets a report hint, since there is
          // nothing to put in the non-Jira list.
          if (userEmailAddress!=null && userEmailAddress.isEmpty() == false) {
            nonJiraUsers.add(userEmailAddress);
          } else {
            msg = errorMessage + "the user will NOT be treated as non-jira (due to Profile > Security > Flexible Reporter being disabled)";
            LOG.debug(msg);
            fReport.addMessage("Hints", msg);
          }
        } else {
          jiraUsers.remove(aUser);
          String msg = errorMessage + "NOTE: you can treat this as a non-jira by enabling [Flexible Reporter] "
                          + "option via ( Profile > Security > Flexible Reporter) if necessary";
          LOG.debug(msg);
          fReport.addMessage("Hints", msg);
        }
      }
    } else {
      if (!jiraUsers.contains(aUser)) {
        LOG.debug("adding *tentative* user from email addressee field : "
                    + aUser.getName()
                    +" - will check later for existing data as/when target issue has been identified");
        jiraUsers.add(aUser);
      } 
    }
  }
  
  /**
   * A sender with no account goes to nonJiraUsers when no sender-address field is configured and
   * it is not yet listed, when the sender field is also the participants field, or when commenting
   * with anonymous commenting allowed; only the first condition checks for an existing entry. An
   * active account is added to jiraUsers at once when there is no reporter, otherwise unless it is
   * the reporter, already listed, or a catch address. Inactive senders are only reported.
   */
  private void updateUserListsFromSender(List<ApplicationUser> jiraUsers, List<String> nonJiraUsers, boolean isCreatingIssue, ApplicationUser reporter) {
    try {
      InternetAddress senderAddress = fMetaData.getFrom();
      if (senderAddress != null && nonJiraUsers != null) {
        // This lookup can create an account through getUserByEmail, and its fallback can return an
        // inactive account.
        ApplicationUser senderUserObject = getUserObjectByEmailOrKey(senderAddress);
        if (senderUserObject == null) {           
          // The sender isn't a Jira user, decide whether it goes in the non-Jira list
          String nonJiraSenderAddressCfId = fConfig.getNonJiraUserSenderEmailAddressCFId(); 
          String nonJiraAddresseeCfId = fConfig.getCCHandlingNonJiraUsersCFId();
          
          String senderEmailAddress = senderAddress.getAddress();
          
          boolean doesntHaveNonJiraSenderCfDefined = (nonJiraSenderAddressCfId == null) && nonJiraUsers.contains(senderEmailAddress) == false;
          boolean senderNonJiraCfIsSameAsParticipantsCf = (nonJiraSenderAddressCfId != null) && (nonJiraSenderAddressCfId.equals(nonJiraAddresseeCfId)); // sender and participant non-jira fields are the same (special case)
          boolean isCommentingSoAddNonJiraSendersAsParticipants = (isCreatingIssue == false) && fConfig.isAllowAnonymousCommenting();
          
          if (doesntHaveNonJiraSenderCfDefined || (senderNonJiraCfIsSameAsParticipantsCf) || (isCommentingSoAddNonJiraSendersAsParticipants)) {
            nonJiraUsers.add(senderEmailAddress);
          }
          
        } else {
          if (senderUserObject.isActive()) {
            // don't add the reporter, users already listed, or a catch email address
            if (reporter == null || !(reporter.getName().equals(senderUserObject.getName())
                || jiraUsers.contains(senderUserObject) || fAddresseeLocator.isAddressCatchEmailMatch(fConfig, senderUserObject.getEmailAddress())))  {
              jiraUsers.add(senderUserObject);
            }
          } else {
            String msg = "The user [" + senderUserObject.getName()
                + "] associated with address [" + senderAddress.getAddress()
                + "] is inactive, Jira will not permit inactive "
                        + "users to be in User fields like reporter.";
            fReport.addMessage("Hints", msg);
          }
        }
      }
    } catch (MessagingException e1) {
      String msg = "Unable to get From: type recipient from email :" + e1.getLocalizedMessage();
      LOG.error(msg, e1);
      fReport.addMessage("Field Processor", msg, e1);
    }
  }

  /**
   * Works on a copy of the metadata's final recipients. Distribution group addresses, already
   * expanded into their members, and catch-address matches are skipped; each other address goes
   * through validateAndFilterRecipients.
   */
  private void updateUserListsFromAllRecipients(List<ApplicationUser> jiraUsers, List<String> nonJiraUsers,
                                                         Project requestParticipantProject, boolean isForRequestParticipants) {
    try {
      boolean isTreatUnprivilegedAsnNonJira = fConfig.isTreatUnprivilegedAsNonJira();
      List<InternetAddress> finalRecipients = fMetaData.getFinalRecipients();
      List<InternetAddress> addresses = new ArrayList<>(finalRecipients);
      if (!addresses.isEmpty()) {
        Set<InternetAddress> distGroupAddresses = fMetaData.getDistGroupAddresses();
        for (final InternetAddress anAddress : addresses) {
          // An AddressException from that call is a MessagingException, so it is caught below and
          // the remaining recipients are not processed.
          if (distGroupAddresses.contains(anAddress) == false && fAddresseeLocator.isAddressJemhAddresseeMatch(fConfig, anAddress) == false) {
            validateAndFilterRecipients(jiraUsers, nonJiraUsers, requestParticipantProject, isForRequestParticipants,
                                        isTreatUnprivilegedAsnNonJira, anAddress);
          } else {
            if (distGroupAddresses.contains(anAddress)) {
              LOG.debug("Not processing addressee [" + anAddress.getAddress()
                      + "] as its an LDAP distribution group, which has been expanded into individual recipients");
            } else if (fAddresseeLocator.isAddressJemhAddresseeMatch(fConfig, anAddress)) {
              LOG.debug("Not processing addressee [" + anAddress.getAddress()
                      + "] due to Catch Email Address match");
            }
          }
        }
      }
    } catch (MessagingException e1) {
      String msg = "Unable to get cc: type recipients from email :" + e1.getLocalizedMessage();
      LOG.error(msg, e1);
      fReport.addMessage("Field Processor", msg, e1);
    }
  }

  /**
   * Looks the address up and creates an account when the profile allows. An active user goes
   * through the request participant filter, or is added to jiraUsers once. No user goes to
   * nonJiraUsers once; an inactive user goes there only when unprivileged users are treated as
   * non-Jira, and is otherwise excluded with a report hint.
   */
  private void validateAndFilterRecipients(List<ApplicationUser> jiraUsers, List<String> nonJiraUsers,
                                           Project requestParticipantProject, boolean isForRequestParticipants,
                                           boolean isTreatUnprivilegedAsnNonJira, InternetAddress anAddress) throws AddressException {
    JiraThreadLocalUtils.preCall();
    ApplicationUser aUser = UserUtils.getUserByEmail(anAddress.getAddress());
    if (aUser == null && fConfig.isCreateUsers()) {
      aUser = createUserFromEmailAddress(anAddress);
      // A created user whose key is null gets its own report text, logged at info level for the
      // alternate ID provider and as an error otherwise.
      String aUserKey = aUser == null ? null : aUser.getKey();
      if (aUser == null) {
        String msg = "While processing addressee [" + anAddress.getAddress()
                  + "], the related user could not be found after creation.  The create failed for some reason.";
        LOG.error(msg);
        fReport.addMessage("Field Processor", msg);
      } else if (aUserKey == null){
        String msg;
        if (fConfig.getAlternateIdProvider() != null && fConfig.getCreateUsersIDFrom().equals("alternate")) {
          msg = "While processing addressee [" + anAddress.getAddress() + "], with 'alternate' ID provider ["
                  + fConfig.getAlternateIdProvider()
                  + "] the user could not be created, perhaps its a non-jira user, ignoring creation for this "
                          + "user (combined alternate id and non-jira user creation not yet supported)";
          LOG.info(msg);
        } else {
        msg = "While processing addressee [" + anAddress.getAddress()
                   + "], a user could not be created, please check logs more further information.";
        LOG.error(msg);
        }
       fReport.addMessage("Field Processor", msg);
      }
    }

    if (aUser != null && aUser.isActive()) {
      if (isForRequestParticipants) {
        updateUserListsForRequestParticipants(requestParticipantProject, jiraUsers, nonJiraUsers, aUser);
      } else if (!jiraUsers.contains(aUser)) {
        LOG.debug("adding *tentative* user from email addressee field : " + aUser.getName()
                   + " - will check later for existing data as/when target issue has been identified");
        jiraUsers.add(aUser);
      }
    } else {
      // nonJiraUsers may be null here, and the address is then simply not recorded.
      if (nonJiraUsers != null) {
        String emailAddress = anAddress.getAddress();
        if (!nonJiraUsers.contains(emailAddress)) {
          if (aUser == null) {
            LOG.info("Adding non jira user email address: " + emailAddress);
            nonJiraUsers.add(emailAddress);
          } else {
            if (isTreatUnprivilegedAsnNonJira) {
              LOG.info("User [" + aUser.getName() + "] with address [" + anAddress.getAddress()
                      + "] is inactive and cannot be set in a Jira user field, will treat as non-Jira");
              nonJiraUsers.add(emailAddress);
            } else {
              String msg = "Mail recipient user [" + aUser.getName() + "] with address [" + anAddress.getAddress()
                          + "] is inactive and cannot be set in a Jira user field, excluding";
              LOG.info(msg);
              fReport.addMessage("Hints", msg);
            }
          }
        }
      }
    }
  }

  /**
   * Tries getUserByEmail, which can create an account, and resolves the returned name through
   * getUserByValue; if that gives nothing, falls back to getUserByEmailStr, which can return an
   * inactive account.
   */
  private ApplicationUser getUserObjectByEmailOrKey(InternetAddress senderAddress) {
    ApplicationUser senderUserObj = null;
    String sender = getUserByEmail(senderAddress);
    if (sender != null) {
      senderUserObj = getUserByValue(sender);
    }
    if (senderUserObj == null) {
      // fall back to resolving the user by email address only
      senderUserObj = getUserByEmailStr(senderAddress.getAddress());
    }
    return senderUserObj;
  }

  /**
   * Group addresses are expanded recursively through their members, parsed non-strictly, and only
   * plain addresses are sanitized and added; a group that fails to parse is logged and adds
   * nothing.
   */
  private void addRecipients(List<InternetAddress> allRecipients, InternetAddress address) {
    // group addresses are expanded into their members
    boolean isGroup = address.isGroup();
    if (isGroup) {
      try {
        Address[] groupRecipients = address.getGroup(false);
        for (Address groupRecipient : groupRecipients) {
          addRecipients(allRecipients, (InternetAddress)groupRecipient);
        }
      } catch (AddressException e) {
        LOG.error("Failed to get group members from: "+address.toString()+" : "+e.getLocalizedMessage(), e);
      }
    }
      
    if (!isGroup) {
      try {
        InternetAddress sanitized = FromAddressExtractor.sanitizeAddress(address);  
        allRecipients.add(sanitized);
      } catch (MessagingException e) {
        LOG.error("Unable to sanitize address " + address, e);
      }
    }    
  }

  /**
   * Does not use messageMetaData.getFinalRecipients() so will pick up groups
   * 
   * @param message
   * @return
   */
  public List<InternetAddress> getAllRecipients(Message message) {
    // Collects every recipient the message headers list, expanding groups; a failure to read the
    // headers leaves the list empty.
    List<InternetAddress> allRecipients = new ArrayList<>();
    try {
      Address[] recipients = message.getAllRecipients();

      if (recipients != null) {
        for (Address recipient : recipients) {
          addRecipients(allRecipients, (InternetAddress)recipient);
        }
      }
    } catch (MessagingException e) {
      LOG.error("Failed to get group members : "+e.getLocalizedMessage(), e);
    }
    return allRecipients;
  }

  public boolean isAddressJemhAddresseeMatch(InternetAddress ia) {
    return fAddresseeLocator.isAddressJemhAddresseeMatch(fConfig, ia);
  }

  // BEGIN LOGIC FOR ISSUE and THREAD MATCHING


  /**
   * @param key
   * @return
   */
  private Project getProjectByNameOrKey(String key) {
    // Tries the value as a project key ignoring case, then as an exact project name; null input
    // gives null.
    ProjectManager pm = ComponentAccessor.getProjectManager();
    Project p = null;
    if (key != null) {
      p = pm.getProjectObjByKeyIgnoreCase(key);
      if (p == null) {
        p = pm.getProjectObjByName(key);
      }
    }
    return p;
  }

  /**
   * A sub-address match on the catch address wins outright; only when it finds nothing does the
   * full search run, with thread-match failures excluded so the configured limit decides the final
   * match.
   */
  public RelatedIssueMatch locateIssue(Message message) {
    RelatedIssueMatch issueMatch = locateIssueFromSubAddress();
    if (issueMatch == null) {
      boolean includeThreadMatchFails = false;
      issueMatch = locateIssueIgnoreThreadMatch(message, includeThreadMatchFails);
    }
    return issueMatch;
  }

  /**
   * Runs only with project auto-assign on. Example: ABC-12+help@host gives the key ABC-12, looked
   * up ignoring case; a hit becomes the final match and is reported, otherwise null is returned.
   */
  public RelatedIssueMatch locateIssueFromSubAddress() {
    // the name part before a '+' in the catch email address is treated as an issue key
    RelatedIssueMatch match = null;

    if (fConfig.isProjectAutoAssign()) {
      InternetAddress jemhAddressee = fMetaData.getCatchEmailMatch();
      if (jemhAddressee != null) {
        String address = jemhAddressee.getAddress();
        if (address.indexOf('@') != -1) {
          String namePart = address.split("@")[0];
          if (namePart.indexOf('+') != -1) {
            String possibleIssueKey = namePart.substring(0, namePart.indexOf('+'));
            Issue anIssue = ComponentAccessor.getIssueManager().getIssueByKeyIgnoreCase(possibleIssueKey);
            if (anIssue != null) {
              match = new RelatedIssueMatch();
              match.setFinalMatch(anIssue);

              fReport.addMessage("General", "Located issue [" + anIssue.getKey()
                  + "] through sub-address of [" + address + "]");
            }
          }
        }
      }
    }
    return match;
  }

  /**
   * @param message
   * @return the Message-Id header, truncated to 255 chars, or null
   */
  private String getMessageId(Message message) {
    // Only the first Message-Id header is used; read errors are logged and give null.
    String msgId = null;
    try {
      String[] hdr = message.getHeader("Message-Id");
      if (hdr != null && hdr.length > 0) {
        msgId = hdr[0];
        if (msgId.length() > 255) {
          // truncate message ID before store
          msgId = msgId.substring(0, 255);
        }
      }
    } catch (MessagingException e) {
      LOG.error(
          "Couldn't get MESSAGE ID: " + e.getLocalizedMessage(), e);
    }
    return msgId;
  }

  // always returns null, no JQL lookup of moved issues is performed
  private Issue searchForIssueByJql(String key) {
    return null;
  }

  /**
   * Locates the related issue for this message. Issue key _may_ be suppressed if a message is being created via autocreate.
   * @param message
   * @param includeThreadMatchFails
   * @return
   */
  public RelatedIssueMatch locateIssueIgnoreThreadMatch(Message message, boolean includeThreadMatchFails) {
    // Candidate sources run in order, each able to replace the candidate: catch-address project
    // key, which restricts subject keys to that project; the issue key after the + in the catch
    // address; thread headers; a stored Message-Id when still unmatched; and subject key regexps.
    // The candidate then passes the thread-match limit, or with thread-match failures included is
    // only recorded as the initial match, and in service projects without external comments a
    // sender permission check. A rejection moves the issue to initialMatch and clears finalMatch.
    RelatedIssueMatch issueMatch = new RelatedIssueMatch();
    
    Issue anIssue = null;

    String targetProjectKey = null;

    InternetAddress addressee = fConfig.getMessageMetaData().getCatchEmailMatch();

    String subject = null;

    if (fMetaData.getSubject() != null) {
      subject = fMetaData.getSubject().trim();
    }
    // A blank subject is replaced by the profile's default summary, so subject key matching runs
    // against that text.
    if (subject == null || subject.length() == 0) {
      subject = fConfig.getDefaultSummary();
    }

    IJEMHDataTypes.ThreadMatchLimitType threadMatchLimit =
        fConfig.getThreadMatchLimit();

    // name part of the catch address as a project key
    if (fConfig.isIgnoreSubjectIssueKeys() && fConfig.isProjectAutoAssign()) {
      LOG.info("Configuration has IgnoreSubjectIssueKeys and ProjectAutoAssign, Checking for a JEMH addressee that matches a project key");

      if (addressee != null) {
        String addresseeStr = addressee.getAddress();
        String[] address = addresseeStr.split("@");
        if (address.length == 2) {
          String possibleKey = address[0];

          Project aProject = getProjectByNameOrKey(possibleKey);
          if (aProject != null) {
            LOG.info("PROJECT match ["
                + aProject.getKey() + "] for addressee [" + addresseeStr + "], ignoring subject for issue resolution");
            anIssue = null;
            // Only targetProjectKey changes here; the subject search below then accepts keys of
            // this project alone.
            targetProjectKey = aProject.getKey();
          }
        } else {
          LOG.error("Invalid JEMH addressee email format, no from address with 2 part email@place.com format: "+addresseeStr);
        }
      }
    }

    // sub-address after the '+' as an issue key
    if (addressee != null) {
      String addresseeStr = addressee.getAddress();
      String[] address = addresseeStr.split("@");

      if (address.length == 2) {
        String possibleKey = address[0];
        // Example: help+ABC-12@host splits into help and ABC-12, and ABC-12 is looked up ignoring
        // case; a hit is final at once but later steps can still replace it.
        if (possibleKey.indexOf('+') != -1) {
          String[] split = possibleKey.split("\\+");
          String subAddressIssueKeyPossibility = split[1];

          anIssue = ComponentAccessor.getIssueManager().getIssueByKeyIgnoreCase(subAddressIssueKeyPossibility);
          if (anIssue != null) {
            issueMatch.setFinalMatch(anIssue);
            LOG.info("ISSUE match ["
                + anIssue.getKey() + "] for addressee [" + subAddressIssueKeyPossibility + ", dervied from " + possibleKey + "], ignoring subject for issue resolution");
          }
        }
      }
    }

    // this can be disabled individually to prevent mail threading, but not sub-address
    if (!fConfig.isThreadCheckDisabled()) {
      String[] inReplyToValues = null;
      String[] references = null;

      try {
        inReplyToValues = message.getHeader("In-Reply-To");
        references = message.getHeader("References");
      } catch (MessagingException e1) {
        LOG.info(e1);
      }

      boolean hasInReplyTo = inReplyToValues != null
          && inReplyToValues.length > 0 && inReplyToValues[0].trim().length() > 0;

      boolean hasReferences = references != null && references.length > 0
          && references[0].trim().length() > 0;

      // Thread lookup runs only when the thread manager exists and the message carries a non-blank
      // In-Reply-To or References value.
      if (fJEMHHackedMailThreadManager != null && (hasInReplyTo || hasReferences)) {
        try {
          List<Issue> allMatchingIssues =
              fJEMHHackedMailThreadManager.getAssociatedIssueObjects(message);
          if (allMatchingIssues != null) {
            LOG.debug(
                "Looked up issue (with fix for JRA-43397) in 'notificationinstance' by In-Reply-To/References headers, found : " +
                allMatchingIssues.size());

            // A thread-found issue is kept only if its key fully matches one of the subject key
            // regexps, tried in configured order; the default accepts keys like ABC-123. The
            // setting is split on commas, so a single regexp cannot contain a comma.
            final String subjectIssueKeyRegexp =
                (fConfig.getSubjectIssueKeyRegexp() != null
                ? fConfig.getSubjectIssueKeyRegexp() : "\\b[A-Z][A-Z_0-9]+-[0-9]+\\b");
            String[] issueKeyRegexpSplit = subjectIssueKeyRegexp.split(",");

            for (String s : issueKeyRegexpSplit) {
              String theRegexp = s.trim();
              Pattern p = Pattern.compile(theRegexp);

              // use the first thread located issue whose key matches the regexp
              for (Iterator<Issue> iterator = allMatchingIssues.iterator(); iterator.hasNext();) {
                Issue issue = iterator.next();
                Matcher m = p.matcher(issue.getKey());
                if (m.matches()) {
                  LOG.debug("Using thread located issue " 
                              + issue.getKey() + " matches SubjectIssueKeyRegexp: " + theRegexp);
                  anIssue = issue;
                  break;
                } else {
                  LOG.debug("Ignoring thread located issue "
                      + issue.getKey() + " matches SubjectIssueKeyRegexp: " + theRegexp);
                }
              }

              if (anIssue != null) {
                break;
              }
            }
          } else {
            LOG.debug(
                "Looked up issue (with fix for JRA-43397) in 'notificationinstance' by In-Reply-To/References headers, found none");
          }
        } catch (Exception e) {
          LOG.error("Unable to lookup associated issue object from message: "
              + e.getLocalizedMessage(), e);
        }

        if (anIssue == null) {
          LOG.debug(
              "An issue could not be associated with the message via in-reply-to/references headers");
        } else {
          issueMatch.setFinalMatch(anIssue);
          String msg =
              "JEMH found issue [" + anIssue.getKey() + "] through In-Reply-To/References header (with JRA-43397 fixed locally)";
          LOG.debug(msg);
          fReport.addMessage("Thread Matching", msg);
        }
      }
    } else {
      String msg = "JIRA Thread detection has been disabled through profile";
      LOG.debug(msg);
      fReport.addMessage("Thread Matching", msg);
    }

    // if no match yet, look up the issue from a previously seen message id (resent mail)
    boolean isMergeResentMail = fConfig.isMergeResentMessages();
    // Resend matching looks up this message's own Message-Id among the stored ones, and runs only
    // when no issue has been found yet.
    if (fJEMHHackedMailThreadManager != null && anIssue == null && isMergeResentMail) {
      String messageId = getMessageId(message);
      anIssue = fJEMHHackedMailThreadManager.findIssueFromMessageId(messageId);

      if (anIssue != null) {
        String msg = "Matched on issue [" + anIssue.getKey()+"] due to messageID [" + messageId + "] being previously seen (email resend scenario): ";
        LOG.info(msg);
        fReport.addMessage("Thread Matching", msg);
      }
    }

    // Each regexp is tried in order; within one, the first key naming an existing issue wins. With
    // a target project, only keys of that project are looked up, and the first such key ends the
    // search for that regexp even if no issue exists. A found subject issue replaces any earlier
    // candidate.
    if (subject != null) {
      String regexpStr = fConfig.getSubjectIssueKeyRegexp();
      if (regexpStr == null) {
        regexpStr = "\\b[A-Z][A-Z_0-9]+-[0-9]+\\b";
      }
      String[] split = regexpStr.split(",");
      Issue subjectIssue = null;
      for (String s : split) {
        String theRegexp = s.trim();
        try {
          List<String> matches = getIssueKeysInSubject(theRegexp, subject);

          for (String match : matches) {
            String key = match.trim();
            
            // regexp can return issue keys from other projects
            if (targetProjectKey != null && key.indexOf('-') != -1) {
              if (targetProjectKey.equalsIgnoreCase(key.substring(0, key.indexOf('-')))) {
                fReport.addMessage(
                    "Thread Matching",
                    "restricting issue selection to addressee: " + targetProjectKey + " and matching issue: " + key);
                subjectIssue = ComponentAccessor.getIssueManager().getIssueObject(key.toUpperCase());
                break;
              }
            } else {
              try {

                subjectIssue = ComponentAccessor.getIssueManager().getIssueObject(key.toUpperCase()); 
                if (subjectIssue == null)
                {
                  LOG.info("Found match for subject regexp ["+theRegexp + "] in the subject [" + key + "] but no issue could be found - checking via JQL query to handle moved issues");
                  Issue  foundIssue = searchForIssueByJql(key);
                  if (foundIssue != null) {
                    String msg = "Matched on moved issue [" + foundIssue.getKey()+"]";
                    subjectIssue = foundIssue;
                    LOG.info(msg);
                    fReport.addMessage("Thread Matching", msg);
                  } else {
                    LOG.info("No match moved issue match.  Value will be ignored.");
                  }
                } else {
                  String msg = "Message is related to existing issue [" + subjectIssue.getKey() + "] via subject regexp ["+theRegexp + "]";
                  LOG.info(msg);
                  fReport.addMessage("Thread Matching", msg);
                  break;               
                }

              } catch (IllegalStateException ise) {
                // issue apparently not there
              }
            }
          }
        } catch (IllegalStateException ise) {
          LOG.debug("IllegalStateException", ise);
        }
        if (subjectIssue != null) {
          anIssue = subjectIssue;
          break;
        }
      }
      if (subjectIssue == null) {
        LOG.debug("No issue was located in subject text.  If a comment was being attempted, a failure to match the first capture group in the regexp means that creation-only will occur, unless mail threading applies.");
      }
    } else {
      LOG.debug("Subject apparently empty, cannot search for an issue key");
    }

    // With thread-match failures included, the candidate is only recorded as the initial match,
    // but a final match already set by the sub-address or thread lookup stays in place.
    if (anIssue != null && !includeThreadMatchFails) {

      // With the limit none the candidate is final and the initial match is cleared.
      if (threadMatchLimit.equals(IJEMHDataTypes.ThreadMatchLimitType.none)) {
        issueMatch.setInitialMatch(null);
        issueMatch.setFinalMatch(anIssue);
      } else {
        String msg =
            "Criteria for issue association is [" + fConfig.getThreadMatchLimit() + "]";
        LOG.debug(msg);
        fReport.addMessage("Thread Matching", msg);
        IJEMHDataTypes.ThreadMatchLimitType limitType = 
            fConfig.getThreadMatchLimit();

        if (limitType.equals(IJEMHDataTypes.ThreadMatchLimitType.open)) {
          // A set resolution date counts as closed: the issue's stored mail thread entries are
          // removed and it becomes only the initial match.
          if (anIssue.getResolutionDate() != null) {
            int ret =
                ComponentAccessor.getMailThreadManager().removeAssociatedEntries(
                    anIssue.getId());
            msg = "Issue has a resolution date set and is therefore considered closed. Removed "
                + ret + " stored references, and ignoring the issue";
            LOG.debug(msg);
            fReport.addMessage("Thread Matching", msg);
            issueMatch.setInitialMatch(anIssue);
            issueMatch.setFinalMatch(null);
          } else {
            msg = "Issue has no resolution date set and is therefore considered open";
            LOG.debug(msg);
            fReport.addMessage("Thread Matching", msg);
            issueMatch.setFinalMatch(anIssue);
          }
        } else if (limitType
            .equals(IJEMHDataTypes.ThreadMatchLimitType.openOrResolvedInLast30days)) {
          // Example: an issue resolved 10 days ago is kept, while one resolved 40 days ago is
          // rejected and its thread entries removed; the cutoff is 30 days before now in the
          // default time zone.
          Date resolutionDate = anIssue.getResolutionDate();
          if (resolutionDate != null) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_YEAR, -30);
            Date limitDate = c.getTime();

            if (resolutionDate.after(limitDate)) {
              msg =
                  "Issue has a resolution date within the last 30 days";
              LOG.debug(msg);
              fReport.addMessage("Thread Matching", msg);
              issueMatch.setFinalMatch(anIssue);
            } else {
              msg =
                  "Issue has a resolution date is outside the last 30 days so issue will be ignored";
              LOG.debug(msg);
              fReport.addMessage("Thread Matching", msg);
              ComponentAccessor.getMailThreadManager().removeAssociatedEntries(
                  anIssue.getId());
              issueMatch.setInitialMatch(anIssue);
              issueMatch.setFinalMatch(null);
            }
          } else {
            msg =
                "Issue has no resolution date set and is therefore considered open";
            LOG.debug(msg);
            fReport.addMessage("Thread Matching", msg);
            issueMatch.setFinalMatch(anIssue);
          }
        } else if (limitType
            .equals(IJEMHDataTypes.ThreadMatchLimitType.notWithResolutions)) {
          String[] notInResolutions =
              fConfig.getThreadMatchNotWithResolutions();
          boolean resolutionMatch = false;
          Resolution issueResolution = anIssue.getResolution();
          if (issueResolution != null) {
            // Resolution names are compared ignoring case; an unresolved issue is always kept.
            for (String notInResolution : notInResolutions) {
              if (notInResolution.equalsIgnoreCase(issueResolution.getName())) {
                // if resolution is on this list, ignore the issue
                msg =
                    "The issue ["
                        + anIssue.getKey()
                        + "] resolution ["
                        + issueResolution
                        + "] matches a notWithResolutions entry, ignoring this issue, a new issue will be created";
                LOG.debug(msg);
                fReport.addMessage("Thread Matching", msg);
                ComponentAccessor.getMailThreadManager().removeAssociatedEntries(
                    anIssue.getId());
                issueMatch.setInitialMatch(anIssue);
                issueMatch.setFinalMatch(null);
                resolutionMatch = true;
                break;
              }
            }
            if (!resolutionMatch) {
              issueMatch.setFinalMatch(anIssue);
              LOG.debug("The issue [" + anIssue.getKey() + "] with resolution ["
                  + issueResolution
                  + "] does not match a notWithResolutions entry, commenting on this issue");
            }
          } else {
            issueMatch.setFinalMatch(anIssue);
          }
        } else if (limitType.equals(IJEMHDataTypes.ThreadMatchLimitType.matchesJql)) {

          // check that the issue matches the configured JQL
          ApplicationUser privilegedUser = fConfig.getPrivilegedUser();

          // Status names in the configured JQL are turned into ids first, then the query is joined
          // to the issue key and run as the privileged user with security overridden. Example: for
          // ABC-1 with JQL resolution is EMPTY, the search is issuekey = ABC-1 AND (resolution is
          // EMPTY), and an empty result rejects the issue. A parse or search failure leaves
          // finalMatch as earlier steps set it.
          String jqlQuery = createValidStatusQuery(fConfig.getThreadMatchJql());
          if (jqlQuery != null) {
            if (anIssue != null) {

              JqlQueryParser queryParser =
                  ComponentAccessor.getOSGiComponentInstanceOfType(JqlQueryParser.class);

              SearchService searchService =
                  ComponentAccessor.getOSGiComponentInstanceOfType(SearchService.class);

              final Query parsedQuery;
              boolean issueMatches = true;
              String queryStr = "issuekey = " + anIssue.getKey() + " AND (" + jqlQuery + ")";

              try {
                parsedQuery = queryParser.parseQuery(queryStr);

                SearchResults<Issue> searchResults =
                    searchService.searchOverrideSecurity(privilegedUser, parsedQuery,
                        PagerFilter.getUnlimitedFilter());
                issueMatches = !searchResults.getResults().isEmpty();

                if (issueMatches == false) {
                  fReport.addMessage("Thread Matching",
                      "Issue (" + anIssue.getKey() + ") does not match provided thread matching JQL query, "
                          + "thread matching for this issue will be ignored.");
                  // treat as a creation-only situation
                  ComponentAccessor.getMailThreadManager().removeAssociatedEntries(
                      anIssue.getId());
                  issueMatch.setInitialMatch(anIssue);
                  issueMatch.setFinalMatch(null);
                } else {
                  issueMatch.setFinalMatch(anIssue);
                }
              } catch (JqlParseException e) {
                LOG.warn("Exception parsing JQL query [" + queryStr + "]", e);
              } catch (SearchException e) {
                LOG.warn("Exception running search with JQL query [" + queryStr + "]", e);
              }
            }
          }
        }
      }
    } else {
      issueMatch.setInitialMatch(anIssue);
    }

    if (anIssue != null) {
      // for service projects without external comments, ignore the issue if the sender may not comment

      Project issueProject = anIssue.getProjectObject();
      boolean isJsdProject = EMHProjectAuthUtils.isJSDProject(issueProject);

      // getUserFromSender can create an account or return the forced default reporter.
      ApplicationUser senderUser = getUserFromSender(message);

      if (isJsdProject) {
        if (fConfig.isJsdExternalCommentsEnabled() == false) {
          fReport.addMessage("Jira Service Management", "Security > External Comments not enabled (default)");

          ProjectRole agentRole = EntityPropertyUtils.getJSMTeamRole();

          // A sender counts as an agent only when isHasRightToUse is false and the sender is in
          // the team role; agents and senders with no account skip the check below.
          boolean senderIsAgent = !EMHProjectAuthUtils.isHasRightToUse(issueProject, senderUser)
              && EntityPropertyUtils.isUserInProjectRole(senderUser, issueProject, agentRole);

          if (senderUser != null && !senderIsAgent) {
            IJemhJsdApi jsdApi = fApiAccessor.getJsdApi();

            if (jsdApi != null) {
              final Issue finalAnIssue = anIssue;

              boolean senderCanComment = (Boolean) jsdApi.runInCustomerContext(new NoExceptionsCallable<Object>() {

                @Override
                public Object call() {
                  return EMHProjectAuthUtils.hasPermission(ProjectPermissions.ADD_COMMENTS, finalAnIssue, senderUser);
                }
              });

              boolean senderAsNonJira = isCustomerOnIssueAsNonJira(senderUser, anIssue);

              // The issue is rejected only when the sender can neither comment in a customer
              // context nor appears in a non-Jira address field of the issue.
              if (senderCanComment == false && senderAsNonJira == false) {
                issueMatch.setInitialMatch(anIssue);
                issueMatch.setFinalMatch(null);
                String msg = "Associated issue [" + anIssue.getKey() + "] was ignored because the email sender is not an issue participant";
                fReport.addMessage("Jira Service Management", msg);
              }
            }
          }
        } else {
          fReport.addMessage("Jira Service Management", "Security > External Comments are enabled");
        }
      }
    }

    return issueMatch;
  }

  /**
   * Only the first status clause found is rewritten. Quotes are removed and ', ' collapsed to ','
   * before the values are split out; a numeric value is looked up as a status id, any other by
   * translated name. Each value that resolves is replaced by the status id wherever that text
   * occurs in the query, values with no matching status stay as written, and a regex timeout
   * returns the query unchanged.
   */
  private String createValidStatusQuery(String query) {

    String statusCT = ConstantsManager.CONSTANT_TYPE.STATUS.getType();
    Pattern statusPattern = Pattern.compile(STATUS_NAME_JQL_REGEXP_PATTERN.replace("STATUS", statusCT));
    Matcher matcher = TimeLimitedMatcherFactory.matcher(statusPattern, query);
    String validQuery = query;

    try {
      if (matcher.find()) {

        String matchedStatuses = matcher.group(1);

        if (matchedStatuses != null && !matchedStatuses.isEmpty()) {
          String tidiedStatuses = matchedStatuses;
          if (matchedStatuses.contains("\"")) {
            tidiedStatuses = tidiedStatuses.replaceAll("\"", "");
          }
          if (matchedStatuses.contains(", ")) {
            tidiedStatuses = tidiedStatuses.replaceAll("(, )", ",");
          }
          String[] namedStatuses = EMHStringUtils.extractMultipleValuesFrom(tidiedStatuses);
          for (String aStatus : namedStatuses) {

            Status foundStatus = null;
            try {
              Integer.parseInt(aStatus);
              foundStatus = fConstantsManager.getStatus(aStatus);
            } catch (NumberFormatException nfe) {
              foundStatus = fConstantsManager.getStatusByTranslatedName(aStatus);
            }
            if (foundStatus != null) {
              validQuery = validQuery.replace(aStatus, foundStatus.getId());
            }
          }
        }
      }
    } catch (TimeLimitedMatcherFactory.RegexTimeoutException e) {
      // ignore
    }
    return validQuery;
  }

  /**
   * Applies only when unprivileged users are treated as non-Jira. The user's email is compared,
   * ignoring case, with each comma-separated entry of the sender and participant non-Jira address
   * fields on the issue; entries are compared as split, without trimming. Non-string field values
   * are ignored.
   */
  private boolean isCustomerOnIssueAsNonJira(ApplicationUser user, Issue issue) {
    boolean isCustomer = false;
    if (user != null && user.getEmailAddress() != null && issue != null && fConfig != null && fConfig.isTreatUnprivilegedAsNonJira()) {

      String unprivilegedUserAddress = user.getEmailAddress();

      List<String> nonJiraUserAddressFields = new ArrayList<String>();
      nonJiraUserAddressFields.add(fConfig.getNonJiraUserSenderEmailAddressCFId());
      nonJiraUserAddressFields.add(fConfig.getCCHandlingNonJiraUsersCFId());

      // check each configured field for the address
      for (String nonJiraUserCFId : nonJiraUserAddressFields) {

        CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
        CustomField aCustomField = customFieldManager.getCustomFieldObject(nonJiraUserCFId);

        if (aCustomField != null) {
          if (issue.getCustomFieldValue(aCustomField) != null) {

            Object fieldValue = issue.getCustomFieldValue(aCustomField);

            if (fieldValue instanceof String) {
              String aFieldCSV = (String) fieldValue;
              if (aFieldCSV.isEmpty() == false) {

                String[] nonJiraAddresses = aFieldCSV.split(",");

                for (String aNonJiraAddress : nonJiraAddresses) {

                  if (unprivilegedUserAddress.equalsIgnoreCase(aNonJiraAddress)) {
                    isCustomer = true;
                    break;
                  }
                }
                if (isCustomer) {
                  break;
                }
              }
            }
          }
        }
      }
    }
    return isCustomer;
  } 

  /**
   * Get the Issue key identified from the subject, on the basis of the
   * regexp.
   *
   * @param theRegexp
   * @param subject
   * @return
   */
  public List<String> getIssueKeysInSubject(String theRegexp, String subject) {
    // Every match is collected in order: a regexp with no groups contributes the whole match, and
    // one with groups contributes group 1, skipped when that group took no part. Example:
    // \[(ABC-\d+)\] on 'Re: [ABC-7] fix' gives ABC-7. Bad patterns are reported and timeouts
    // logged, returning whatever keys were collected before.
    List<String> matches = new LinkedList<String>();
    try {
      Pattern p = Pattern.compile(theRegexp);

      Matcher m = TimeLimitedMatcherFactory.matcher(p, subject);
      while (m.find()) {

        try {
          String key = null;
          if (m.groupCount() == 0) {
            key = m.group();
          } else {
            key = m.group(1);
          }
          if (key != null) {
            matches.add(key);
          }
        } catch (IndexOutOfBoundsException ibe) {
          String msg =
              "IndexOutOfBounds, capture group 1 never found with regexp [" + theRegexp + "] on subject: "+subject;
          LOG.info(msg);
          fReport.addMessage("Thread Matching", msg, ibe);
        }
      }
    }   catch (TimeLimitedMatcherFactory.RegexTimeoutException e) {
      LOG.warn("Timeout evaluating regular expression", e);
    } catch (PatternSyntaxException pse) {
      String msg = "PatternSyntaxException when attempting to use RegExp: " + theRegexp;
      LOG.error(msg, pse);
      fReport.addMessage("Thread Matching", msg, pse);
    } catch (Exception e) {
      LOG.warn("Exception evaluating regular expression", e);
    }
    return matches;
  }

  /**
   * Only the override regexps apply to subjects; the profile's body regexps never do. The result
   * is always trimmed, so it keeps no leading or trailing whitespace.
   */
  public String cleanupSubjectIfRequired(String str) {
    String out = str;
    if (str != null) {
      // pad start and end with newlines so expressions can anchor on them
      out = CR + out + CR;

      String[] regexpsToApply = fRegexpOverrides;

      if (regexpsToApply != null) {
        out = cleanupStringIfRequired(out, regexpsToApply);
      }

      if (fConfig.isNormaliseNewlines()) {
        out = out.replaceAll(CR+"{2,}", "" + CR + CR);
      }

      out = out.trim();
    }
    return out;
  }

  /**
   * @param str
   * @return
   */
  public String cleanupBodyIfRequired(String str) {
    // Overrides, when set, replace the profile's comma-separated cleanup regexps entirely rather
    // than adding to them.
    String out = str;
    if (out != null) {
      // pad start and end with newlines so expressions can anchor on them
      out = CR + out + CR;

      String[] profileRegexps =
          (fConfig.getBodyCleanupRegexps() != null ? fConfig.getBodyCleanupRegexps().split(",") : null);
      String[] regexpsToApply = (fRegexpOverrides != null ? fRegexpOverrides : profileRegexps);

      if (regexpsToApply != null) {
        out = cleanupStringIfRequired(out, regexpsToApply);
      }

      // Runs of two or more newlines become exactly two; for example four newlines between two
      // lines become one blank line.
      if (fConfig.isNormaliseNewlines()) {
        out = out.replaceAll(CR+"{2,}", "" + CR + CR);
      }

      out = out.trim();

    }
    return out;
  }

  /**
   * The general-purpose complex stripping function
   * @param str
   * @param regexpsToApply
   * @return
   */
  private String cleanupStringIfRequired(String str, String[] regexpsToApply) {

    // Each regexp is compiled case-insensitive, dot-all and multiline, and applied repeatedly to
    // its first match for at most 11 passes. Without a capture group the whole match is deleted;
    // with one, the group's text is removed from the match and the rest kept. Example: Ref: (\d+)
    // on 'Ref: 42 ok' leaves 'Ref:  ok'. Timeouts, stack overflows and other errors skip that
    // regexp and are reported.
    if (str != null && regexpsToApply != null) {

      for (String regexp : regexpsToApply) {
        String aRegexp = regexp.trim();

        try {

          Pattern p = Pattern.compile(aRegexp, Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE
              | Pattern.UNICODE_CASE);
          int replacedCount = 0;
          boolean matched = false;
          do {
            // Matching runs on the text with backslashes and dollar signs escaped; an edited
            // result goes through the extractor's dequote helper and has \$ turned back into $
            // before it is stored.
            String quoted = Matcher.quoteReplacement(str);
            Matcher m = TimeLimitedMatcherFactory.matcher(p, quoted);

            matched = m.find();

            if (matched) {
              String replaceTarget = "";
              if (m.groupCount() > 0 && m.group(1) != null) { // only if a capture group is present
                String fullCapture = m.group(0);
                String group = m.group(1);
                replaceTarget = fullCapture.replace(group, "");
              }

              // get start and end indexes and only replace that text occurence

              int startIDx = m.start();
              int endIdx = m.end();

              String prefix = quoted.substring(0, startIDx);
              String suffix = quoted.substring(endIdx);

              String replaced = prefix + replaceTarget + suffix;

              // only record header message IF a change was detected
              if (replaced.length() != quoted.length()) {
                // str and the report change only when the edit altered the length; otherwise str
                // stays as it was, the same match is found again, and the pass limit ends the
                // loop. Each change appends a newline so a trailing anchor can still match.
                fReport.addMessage("Cleanup",
                    "The cleanup expression [" + aRegexp + "] resulted in a smaller string content.");
                str = EMHMailBodyExtractor.dequoteRegexpReplacement(replaced).replace("\\$", "$")+CR;
              }
            }
          } while (matched && replacedCount++ < 10);


        } catch (TimeLimitedMatcherFactory.RegexTimeoutException e) {
          fReport.addMessage("Cleanup", "The cleanup expression [" + aRegexp
              + "] exceeded the regular expression evaluation timeout of "+5000L+"ms, this cleanup expression will be skipped!");
        } catch (StackOverflowError soe) {
          fReport.addMessage("Cleanup", "StackOverflowError evaluating cleanup expression ["
              + aRegexp + "], this expression will be skipped");
        } catch (Exception e) {
          fReport.addMessage("Exception", "Exception evaluating cleanup expression [" + aRegexp
              + "]", e);
        }
      }
    }

    return str;
  }  

  /**
   * @param project
   * @param out
   * @return
   */
  public String removeBlacklistUrls(Project project, final String out) {
    // Applies project and global URL blacklist entities to wiki image markup written as !url!.
    // Only rules starting with http are used. A rule is first tried as literal text, removing up
    // to 11 exact occurrences; only if none is found is it compiled as a regexp between !
    // delimiters, collecting up to 10 matches and removing every occurrence of each. Every removal
    // updates the rule's last-seen time and seen count and saves it.
    String ret = out;

    JEMHBlacklistingEntity[] projectAndGlobalImageUrlBlacklists = 
        fAo.getAllBlacklistEntitiesOfType(IJEMHDataTypes.JEMHBlacklistingEntityTypes.url, project);

    if (projectAndGlobalImageUrlBlacklists.length > 0) {
      LOG.debug("checking " + projectAndGlobalImageUrlBlacklists.length + " blacklist images by absolute url");
      for (JEMHBlacklistingEntity projectAndGlobalImageUrlBlacklist : projectAndGlobalImageUrlBlacklists) {
        String blRuleProject = projectAndGlobalImageUrlBlacklist.getProject();

        String urlRegexp = projectAndGlobalImageUrlBlacklist.getUrlRegexp();
        if (urlRegexp != null && urlRegexp.trim().length() > 0) {

          if (urlRegexp.toLowerCase().startsWith("http")) {
            int ruleMatchCount = 0;
            String markup = "!" + urlRegexp + "!";

            // first try an exact match of the image markup
            boolean directMatch = false;
            int count = 0;
            boolean exactMatch;
            do {
              exactMatch = false;
              int idx = ret.indexOf(markup);
              if (idx != -1) {
                ruleMatchCount++;
                directMatch = true;
                exactMatch = true;

                String prefix = ret.substring(0, idx);
                String suffix = ret.substring(idx + markup.length());
                ret = prefix + suffix;

                fReport.addMessage("Body Delimiters", "URL image blacklist matched " + ruleMatchCount
                    + " reference(s) through EXACT match on rule#"
                    + projectAndGlobalImageUrlBlacklist.getID() + " with "
                    + (blRuleProject == null ? "global" : "project ["
                    + blRuleProject + "]")
                    + " expression: "
                    + urlRegexp);

                // update LastSeen and SeenCount
                projectAndGlobalImageUrlBlacklist
                .setLastSeen(Long.toString(System.currentTimeMillis()));
                projectAndGlobalImageUrlBlacklist.setSeenCount(projectAndGlobalImageUrlBlacklist
                    .getSeenCount() + 1);
                projectAndGlobalImageUrlBlacklist.save();
              }
            } while (exactMatch && count++ < 10);

            if (!directMatch) {
              // no exact match, treat the entry as a regexp
              try {

                Pattern p = Pattern.compile("\\!" + urlRegexp + "\\!");

                // The regexp is matched against the Pattern.quote form of the text, which wraps it
                // in \Q and \E; the matched strings are then removed from the unquoted text by
                // literal replacement.
                String quoted = Pattern.quote(ret);
                Matcher m = TimeLimitedMatcherFactory.matcher(p, quoted);

                List<String> matches = null;
                count = 0;
                while (m.find() && count++ < 10) {
                  ruleMatchCount++;
                  String matchGroup = m.group();
                  if (matches == null) {
                    matches = new ArrayList<String>();
                  }
                  matches.add(matchGroup);
                }

                if (matches != null && !matches.isEmpty()) {

                  for (String aMatch : matches) {

                    count = 0;
                    boolean wasReplaced = false;
                    do {
                      int lenBefore = ret.length();
                      // String.replace removes every occurrence at once, so each match needs at
                      // most two passes, the second confirming nothing is left.
                      ret = ret.replace(aMatch, "");
                      int lenAfter = ret.length();

                      wasReplaced = (lenAfter < lenBefore);
                      if (wasReplaced) {
                        fReport.addMessage("Body Delimiters", "URL image blacklist matched "
                            + ruleMatchCount + " reference(s) through REGEXP match on rule#"
                            + projectAndGlobalImageUrlBlacklist.getID()
                            + " with "
                            + (blRuleProject == null ? "global" : "project ["
                            + blRuleProject + "]")
                            + " expression: "
                            + urlRegexp
                            + " against: " + aMatch);

                        // update LastSeen and SeenCount
                        projectAndGlobalImageUrlBlacklist
                        .setLastSeen(Long.toString(System
                            .currentTimeMillis()));
                        projectAndGlobalImageUrlBlacklist
                        .setSeenCount(projectAndGlobalImageUrlBlacklist
                            .getSeenCount() + 1);
                        projectAndGlobalImageUrlBlacklist.save();
                      }
                    } while (wasReplaced && count++ < 10);
                  }
                }
              } catch (PatternSyntaxException patse) {
                LOG.debug("Exact match not found, not a valid expression either: "+patse.getLocalizedMessage(), patse);
              } catch (TimeLimitedMatcherFactory.RegexTimeoutException e) {
                fReport.addMessage("Body Delimiters", "The URL blacklisting expression ["
                    + (urlRegexp)
                    + "] exceeded the regular expression evaluation timeout of " + 5000L
                    + "ms, this expression will be skipped!");
              } catch (Exception e) {
                fReport.addMessage(
                    "Exception", "Exception evaluating URL blacklist expression [" + urlRegexp + "]", e);
              }

            }
          }
        }
      }
    }
    
    return ret;
  }

  /**
   * @param toConvert
   * @return
   */
  public static InternetAddress[] addressToInternetAddress(Address[] toConvert) {
    // Sanitizes each address and drops repeats by InternetAddress equality; addresses that cannot
    // be sanitized are logged and skipped. A null or empty input, or one where nothing survives,
    // returns the shared EMPTY_ADDRESS_ARR.
    List<InternetAddress> convertedList = new ArrayList<InternetAddress>();
    if (toConvert != null && toConvert.length > 0) {
      for (int i = 0;i < toConvert.length;i++) {
        InternetAddress address = (InternetAddress) toConvert[i];
        try {
          InternetAddress anAddress = FromAddressExtractor.sanitizeAddress(address);
          if (convertedList.contains(anAddress) == false) {
            convertedList.add(anAddress);
          }
        } catch (MessagingException e) {
          LOG.error("Unable to sanitize address " + toConvert[i], e);
        }
      }
    }
    InternetAddress[] convertedArr;
    if (convertedList.size() > 0) {
      convertedArr = new InternetAddress[convertedList.size()];
      convertedList.toArray(convertedArr);
    } else {
      convertedArr = EMPTY_ADDRESS_ARR;
    }
    return convertedArr;
  }

  /**
   * @param message
   * @param issue
   * @param config
   * @throws MessagingException
   */
  public static void recordMessageId(Message message, Issue issue, IJEMHRuntimeConfig config)
      throws MessagingException {
    // Stores the first Message-Id, trimmed, with the sender chosen by the configured parse order
    // as an issue-created entry in the mail thread store, so later messages can be tied to the
    // issue. Nothing is stored without a non-blank Message-Id or a usable From address.
    String[] messageIds = message.getHeader("Message-Id");
    if (messageIds != null && messageIds.length > 0
        && messageIds[0].trim().length() > 0) {
      InternetAddress ia = FromAddressExtractor.getFromAddress(message, config.getFromAddressParseOrder());
      if (ia != null && ia.getAddress() != null) {
        String fromAddress = ia.getAddress();
        LOG.debug(
            "Storing Message-ID ["+messageIds[0].trim()+"] in 'notificationinstance'");
        ComponentAccessor.getMailThreadManager().storeIncomingMessageId(messageIds[0].trim(),
        fromAddress, issue, MailThreadManager.MailAction.ISSUE_CREATED_FROM_EMAIL);
      }
    } else {
      LOG.debug(
          "Message had no Message-ID header, cant store for later mail threading");
    }
  }


  /**
   * Takes effect for later cleanup calls on this instance; null restores the profile's body
   * regexps and leaves subjects uncleaned.
   */
  public void setCleanupOverrideRegexps(String[] regexpOverrides) {
    this.fRegexpOverrides = regexpOverrides;
  }

  /**
   * Loops through the provided list of delimiter regexps, and returns the
   * comment content with the content up until (and excluding) the start of the matching delimiter match.
   * 
   * @param currentComment
   * @param bodyDelimiters
   */
  public String applyBodyDelimiters(String currentComment, String[] bodyDelimiters) {
    // Each delimiter is anchored on a preceding newline and cuts the comment before its first
    // match, and later delimiters work on the already-cut text. Unlike the cleanup regexps,
    // delimiters match case-sensitively. Example: 'Thanks', newline, '-- ', newline, 'Sig' with
    // delimiter '-- ' matches at index 7 of the padded text and becomes 'Thanks'. Timeouts, stack
    // overflows and other errors skip the delimiter and are reported.
    String modified = null;

    boolean newLineInjected = false;

    if (currentComment.startsWith(String.valueOf(CR))) {
      modified = currentComment;
    } else {
      // prefix a newline so delimiters anchored on a newline can match at the start
      modified = CR + currentComment;
      newLineInjected = true;
    }

    if (bodyDelimiters != null) {
      for (String bodyDelimiter : bodyDelimiters) {
        try {
          String commentWithoutCurrentDelimiterApplied = modified;
          // Matching runs on the escaped text; when escaping added characters, the kept part is
          // unescaped and trimmed, otherwise it is used as is.
          String quotedBody = Matcher.quoteReplacement(modified);

          String aDelimiterRegexp = bodyDelimiter;
          if (!aDelimiterRegexp.startsWith("\\n")) {
            aDelimiterRegexp = "\\n" + aDelimiterRegexp;
          }

          Pattern pattern = Pattern.compile(aDelimiterRegexp, Pattern.MULTILINE | Pattern.DOTALL
              | Pattern.UNICODE_CASE);

          Matcher m = pattern.matcher(quotedBody);
          boolean match = m.find();
          if (match) {
            int idx = m.start();

            String msg;

            if (idx == 0) {
              // a match at index zero would remove everything, so ignore it
              modified = commentWithoutCurrentDelimiterApplied;
              msg = "Match for delimiter regexp [" + aDelimiterRegexp + "] at content index ZERO.  This would remove ALL comment content. IGNORING this expression.";
            } else {
              msg = "Match for delimiter regexp [" + aDelimiterRegexp
                  + "] at content index: " + idx + " that will remove "
                  +(quotedBody.length() -idx -1)+" chars";

              String sub = quotedBody.substring(0, idx);
              if (quotedBody.length() > modified.length()) {
                sub = dequoteQuotedRegexpContent(sub).trim();
              }

              LOG.debug("Decided comment body is:\n" + sub);
              modified = sub;
            }
            LOG.debug(msg);
            fReport.addMessage("Body Delimiters", msg);
          }
        } catch (TimeLimitedMatcherFactory.RegexTimeoutException e) {
          fReport.addMessage("Cleanup", "The BODY delimiter expression ["
              + bodyDelimiter
              + "] exceeded the regular expression evaluation timeout of " + 5000L
              + "ms, this body delimiter expression will be skipped!");
        } catch (StackOverflowError soe) {
          fReport.addMessage("Cleanup",
              "StackOverflowError evaluating BODY delimiter expression [" + bodyDelimiter
                  + "], this body delimiter expression will be skipped");
        } catch (Exception e) {
          fReport.addMessage("Exception",
              "Exception evaluating BODY delimiter expression [" + bodyDelimiter + "]", e);
        }
      }
    }

    // remove the leading newline injected above
    if (newLineInjected && modified.startsWith(String.valueOf(CR))) {
      modified = modified.replaceFirst(String.valueOf(CR), "");
    }

    return modified;
  }

  /**
   * Reverses Matcher.quoteReplacement escaping: a doubled backslash becomes one backslash and a
   * backslash before $ is dropped.
   */
  public String dequoteQuotedRegexpContent(String content) {
    String s = content.replace("\\\\", "\\");
    s = s.replace("\\$", "$");
    return s;
  }

  /**
   * Checks whether the subject of the message contains any of the configured
   * forward subject prefixes.
   *    
   * @param emailToCheck
   * @return
   */
  public boolean isEmailAForwardMatch(Message emailToCheck) {
    // Prefixes are split on commas without trimming and looked for anywhere in the subject,
    // case-sensitively. Example: with 'Fwd:, FW:' the second entry is ' FW:' with its space, so
    // 'FW: report' does not match it while 'Re: FW: report' does.
    boolean emailIsForward = false;

    String forwardPrefixes = fConfig.getForwardSubjectPrefixes();
    if (forwardPrefixes != null) {
      String[] forwardPrefixesCsv = forwardPrefixes.split(",");
      for (String forwardPrefix : forwardPrefixesCsv) {
        try {
          String emailSubject = emailToCheck.getSubject();
          if (emailSubject != null && emailSubject.contains(forwardPrefix)) {
            emailIsForward = true;
            break;
          }
        } catch (MessagingException e) {
          LOG.warn("Exception getting email subject", e);
        }
      }
    }
    return emailIsForward;
  }

  /**
   * @param parent - not used here
   * @param part - the part to be interrogated
   * @return the first inline text/calendar content found, or null
   * @throws MessagingException
   * @throws IOException
   */
  public String getCalendarContent(Multipart parent, MimePart part) throws MessagingException, IOException {

    // Searches depth-first through nested multiparts and returns the first text/calendar part that
    // is not an attachment, its bytes turned into text with the platform default charset; body
    // parts are cast to MimeBodyPart. Null when none is found.
    String ret = null;

    if (isMimeType(part, "text/calendar") && !"attachment".equalsIgnoreCase(part.getDisposition())) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      part.getDataHandler().writeTo(bos);
      ret = bos.toString();
    } else {

      if (isMimeType(part, "multipart/*")) {
        Multipart mp = (Multipart) part.getContent();
        int count = mp.getCount();      

        for (int i = 0; i < count; i++) {

          ret = getCalendarContent(mp, (MimeBodyPart) mp.getBodyPart(i));
          if (ret != null) {
            break;
          }
        }
      } 
    }

    return ret;
  }

  /**
   * @param part
   * @param mimeType
   * @return
   * @throws MessagingException
   */
  private boolean isMimeType(MimePart part, String mimeType) throws MessagingException {
    try {
      ContentType ct = new ContentType(part.getDataHandler().getContentType());
      return ct.match(mimeType);
    } catch (ParseException ex) {
      return part.getContentType().equalsIgnoreCase(mimeType);
    }
  }

  /**
   * @param preParsedBody
   * @param message
   * @param contextAdditions
   * @param order
   * @param relatedIssue 
   * @throws MessagingException
   * @throws IOException
   */
  public void updateContextFromMessage(String preParsedBody, Message message,
      Map<String, Object> contextAdditions, IJEMHDataTypes.FromAddressParseOrder order, Issue relatedIssue) throws MessagingException,
  IOException {

    // Adds fromAddress and senderUser, which can be an inactive account or null, then the subject
    // and recipient arrays, then the body. A supplied pre-parsed body is used as is, otherwise the
    // cleaned body is extracted; the sender keys stay unset when no From address is found.
    InternetAddress fromAddress = FromAddressExtractor.getFromAddress(message, order);
    if (fromAddress != null) {
      contextAdditions.put("fromAddress", fromAddress);              
      contextAdditions.put("senderUser", getUserByEmailStr(fromAddress.getAddress()));
    }

    updateContextWithSubjectAndRecipients(contextAdditions, message);

    if (preParsedBody == null) {
      String body = getBody(message, relatedIssue);
      contextAdditions.put("body", body);
    } else {
      contextAdditions.put("body", preParsedBody);
    }
  }

  /**
   * @param context
   * @param message
   * @throws MessagingException
   */
  public static void updateContextWithSubjectAndRecipients(Map<String, Object> context,
      final Message message) throws MessagingException {
    // Puts the subject, filtered through CharTypeFilter and possibly null, and four sanitized,
    // deduplicated address arrays under toAddresses, ccAddresses, bccAddresses and allAddresses; a
    // header with no recipients gives the shared empty array.
    String subject = message.getSubject();
    if (subject != null) {
      subject = CharTypeFilter.filterText(subject);
    }
    context.put("subject", subject);

    InternetAddress[] toArray =
        addressToInternetAddress(message.getRecipients(Message.RecipientType.TO));
    context.put("toAddresses", toArray);

    InternetAddress[] ccArray =
        addressToInternetAddress(message.getRecipients(Message.RecipientType.CC));
    context.put("ccAddresses", ccArray);

    InternetAddress[] bccArr =
        addressToInternetAddress(message.getRecipients(Message.RecipientType.BCC));
    context.put("bccAddresses", bccArr);

    InternetAddress[] allArr =
        addressToInternetAddress(message.getAllRecipients());
    context.put("allAddresses", allArr);
  }

  /**
   * Returns true only when the named user exists, unprivileged users are treated as non-Jira, the
   * unprivileged reporter action is nonJira, and the condition holds: noGroups needs no group
   * memberships, noAccess needs access to neither the Software nor the Core application. Settings
   * are compared with enum names ignoring case, and any other condition gives false.
   */
  public boolean overrideUnprivSenderReporter(String userName) {
    boolean overrideUnprivSenderReporter = false;
    if (userName != null) {
      ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(userName);
      if (user != null) {
        boolean treatUnprivilegedAsNonJira = fConfig.isTreatUnprivilegedAsNonJira();
        if (treatUnprivilegedAsNonJira) {
          String unprivReporterAction = fConfig.getUnprivReporterAction();
          if (unprivReporterAction != null
            && unprivReporterAction.equalsIgnoreCase(IJEMHDataTypes.UnprivilegedReporterAction.nonJira.name())) {

            String unprivReporterCondition = fConfig.getUnprivReporterCondition();
            if (unprivReporterCondition != null) {
              if (unprivReporterCondition.equalsIgnoreCase(IJEMHDataTypes.UnprivilegedReporterCondition.noGroups.name())) {
                overrideUnprivSenderReporter = userHasNoGroups(user);
              } else if (unprivReporterCondition
                  .equalsIgnoreCase(IJEMHDataTypes.UnprivilegedReporterCondition.noAccess.name())) {
                overrideUnprivSenderReporter = userHasNoApplicationAccess(user);
              }
            }
          }
        }
      }
    }
    return overrideUnprivSenderReporter;
  }

  private boolean userHasNoGroups(ApplicationUser user) {
    boolean hasNoGroups = false;

    if (ComponentAccessor.getGroupManager().getGroupsForUser(user).isEmpty()) {
      hasNoGroups = true;
    }
    return hasNoGroups;
  }

  /**
   * Access to either application is enough to count as having access.
   */
  private boolean userHasNoApplicationAccess(ApplicationUser user) {
    boolean hasNoAccess = false;

    ApplicationAuthorizationService appAuthService = 
        ComponentAccessor.
        getComponentOfType(ApplicationAuthorizationService.class);

    boolean canUseSoftware = appAuthService.canUseApplication(user, ApplicationKeys.SOFTWARE);
    boolean canUseCore = appAuthService.canUseApplication(user, ApplicationKeys.CORE);

    if (!canUseSoftware && !canUseCore) {
      hasNoAccess = true;
    }
    return hasNoAccess;
  }
}
