package com.rentavan.jira.emh.service;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.RenderableTextCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.notification.NotificationRecipient;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.web.bean.I18nBean;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;
import com.rentavan.jira.emh.api.integration.beans.StatusNotificationFlushStatusBean;
import com.rentavan.jira.emh.api.integration.beans.StatusNotificationFlushStatusBean.FlushSendStatus;
import com.rentavan.jira.emh.engine.TimeLimitedMatcherFactory;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.service.StatusNotificationRecipient.ContentType;
import com.rentavan.jira.emh.service.StatusNotificationRecipient.UserType;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHCatchAddressEntity;
import com.rentavan.jira.emh.ui.ao.JEMHConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.JEMHStatusNotificationEntity;
import com.rentavan.jira.emh.ui.ao.JEMHStatusNotificationEntity.NotificationFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The <code>DefaultRemoteUserIssueStatusManager</code> is responsible for the
 * scanning of Jira Projects and then assembling messages to be sent to remote
 * terminal users.
 * <p>
 * This bean has access to the <code>IJEMHActiveObjectService</code> for the
 * extraction of the various configurations used in this runtime.
 * </p>
 * 
 */
@Component
public class DefaultRemoteUserIssueStatusManager
    implements IJEMHRemoteUserIssueStatusManager {

  private static final Logger LOG = Logger
      .getLogger(DefaultRemoteUserIssueStatusManager.class);

  // 10 seconds, 10 * 1000 milliseconds.
  private static final int REFRESH_PERIOD = 10000;
  
  // -1 means unlimited
  private static final int ALL_OF_THEM = -1;

  // last time that this service refreshed its contents.
  private long fQueryLastRefreshed = 0L;

  // last time that this service refreshed its flush status.
  private long fFlushStatusLastRefreshed = 0L;

  // active objects access
  private IJEMHActiveObjectService fAos;

  // custom field manager
  private CustomFieldManager fCfManager;

  // access issue manager to fetch issue value object to pass into velocity
  // renderer.
  private IssueManager fIssueManager;

  // search service to execute the issue searches.
  private SearchService fSearchService;

  // parses JQL strings into queries
  private JqlQueryParser fQueryParser;

  // message manager for generating the content of the user message
  private IJEMHMessageManager fMessageManager;

  // set that is filled in via profiles during the last refresh
  private HashSet<String> fJemhAddressees;

  // set that is filled in via profiles during the last refresh
  private HashSet<String> fEmailCustomFields;

  // set that is filled in via profiles during the last refresh
  private HashSet<String> fJiraUserCustomFields;

  // if empty, no white listing going on. If has values, then only project keys
  // listed
  // will be used for issue scanning.
  private Collection<String> fWhitelistedProjects;

  // the user context for the repeat searches.
  private ApplicationUser fContextUser;

  // list of the statuses that mean "Issue is complete".
  private Set<String> fResolvedStatuses;

  // current flush status
  private StatusNotificationFlushStatusBean fFlushStatusBean;

  // user lookup for the context user
  private UserManager fUserManager;


  /**
   * Create one instance of
   * {@link com.rentavan.jira.emh.service.DefaultRemoteUserIssueStatusManager}.
   * 
   * @param aos
   *          The mandatory <code>IJEMHActiveObjectService</code> that can be
   *          used by this service.
   */
  @Autowired
  public DefaultRemoteUserIssueStatusManager(
      IJEMHActiveObjectService aos,
      @ComponentImport CustomFieldManager cfManager,
      @ComponentImport IssueManager issueManager,
      @ComponentImport SearchService searchService,
      IJEMHMessageManager messageManager,
      @ComponentImport JqlQueryParser queryParser) {

    fAos = aos;
    fCfManager = cfManager;
    fIssueManager = issueManager;
    fSearchService = searchService;
    fMessageManager = messageManager;
    fQueryParser = queryParser;
    fUserManager = ComponentAccessor.getUserManager();

  }


  /**
   * Support both custom field key and name.
   * 
   * @param aCfNameOrKey value in a config that might be a field name, or may be a key.
   * @return CustomField with that "key" or name, or null if not found.
   */
  private CustomField getCustomField(String aCfNameOrKey) {
    // The value is tried as a field key first, then as a field name.
    CustomField cf = fCfManager.getCustomFieldObject(aCfNameOrKey);
    if (cf == null) {
      cf = fCfManager.getCustomFieldObjectByName(aCfNameOrKey);
    }
    return cf;
  }


  /**
   * Pairs the recipients found on one issue with that issue's id.
   */
  public class RecipientSetToIssueIdDto {

    private Set<StatusNotificationRecipient> recipients = null;
    private Long issueId;


    public RecipientSetToIssueIdDto(Set<StatusNotificationRecipient> addresses,
        Long issueId) {
      this.recipients = addresses;
      this.issueId = issueId;
    }


    public Set<StatusNotificationRecipient> getRecipients() {
      return this.recipients;
    }


    public Long getIssueId() {
      return this.issueId;
    }

  }


  /**
   * Builds the query that runs against projects and custom fields, matching
   * issues that are either unresolved, or were resolved into one of the
   * resolved statuses after the starting resolution date.
   * 
   * @param emailCustomFields
   *          for issues that have this reference field pointing at a email
   *          addressed account.
   * @param jiraUserCustomFields
   *          for issues that may have this reference field pointing at a jira
   *          usre account.
   * @param notInStatuses
   *          currently unused.
   * @param whitelistProjects
   *          filters the searches based on Project Key, an empty collection
   *          means whitelisting of projects is turned off.
   * @param startingResolutionDate
   *          lower limit for the resolution date of resolved issues.
   * @param customJql
   *          custom JQL to merge with the generated JQL. Ignored if 
   *          null or blank.
   * @return the generated query, merged with the custom JQL if given.
   * @throws JqlParseException if cannot parse generated, or user provided, JQL. 
   */
  @Override
  public Query getQuery(Collection<String> emailCustomFields,
      Collection<String> jiraUserCustomFields, Collection<String> notInStatuses,
      Collection<String> whitelistProjects, Date startingResolutionDate, String customJql) throws JqlParseException {
    JqlClauseBuilder query = JqlQueryBuilder.newBuilder().where().defaultAnd();

    // An empty whitelist adds no project clause, so every project the context user can see is
    // searched.
    if (!whitelistProjects.isEmpty()) {
      query.addClause(
          JqlQueryBuilder.newClauseBuilder().project().inStrings(whitelistProjects).buildClause());
    }

    // Issues must have at least one of the listed reference fields non-empty, since the fields are
    // ORed inside one sub-group.
    if (!emailCustomFields.isEmpty() || !jiraUserCustomFields.isEmpty()) {
      query = query.sub().defaultOr();
      if (!emailCustomFields.isEmpty()) {
        Iterator<String> cfNameIter = emailCustomFields.iterator();
        while (cfNameIter.hasNext()) {
          String aCfName = cfNameIter.next();
          // Fields are looked up by key, then by name, as in buildUserSet.
          CustomField aCF = getCustomField(aCfName);
          query.addClause(
              JqlQueryBuilder.newClauseBuilder().customField(aCF.getIdAsLong()).isNotEmpty().buildClause());
        }
      }
      if (!jiraUserCustomFields.isEmpty()) {
        Iterator<String> cfNameIter = jiraUserCustomFields.iterator();
        while (cfNameIter.hasNext()) {
          String aCfName = cfNameIter.next();
          CustomField aCF = getCustomField(aCfName);
          query
          .addClause(
              JqlQueryBuilder.newClauseBuilder().customField(aCF.getIdAsLong()).isNotEmpty().buildClause());
        }
      }
      query = query.endsub().defaultAnd();
    }

    Clause inRange = buildInRangeOrUnresolvedQueryClause(startingResolutionDate);
    Clause unresolved = JqlQueryBuilder.newClauseBuilder().resolutionDate().isEmpty().buildClause();
    // The final group admits issues with no resolution date, or issues resolved after the start
    // date whose status is one of the resolved statuses. Resolved issues in other statuses never
    // match.
    query = query.sub().defaultOr().addClause(unresolved).addClause(inRange).endsub();

    return mergeBasicQueryAndCustomJql(customJql, query.buildQuery());
  }


  /**
   * Matches resolved issues in one of the resolved statuses, resolved after
   * the start of the historical window.
   * @param startingResolutionDate date in the past used as a lower limit to searching.
   * @return Jql Clause searching for resolved issues that were in the resolution window. 
   */
  private Clause buildInRangeOrUnresolvedQueryClause(Date startingResolutionDate) {
    // The resolved statuses come from this cached field, filled on first use, by
    // getMatchingIssueCount, or from the config handed to
    // buildAggregatedNotificationMap.
    if (fResolvedStatuses == null) {
      fResolvedStatuses = getResolvedStatuses(fAos.getStatusNotificationConfig());
    }
    return JqlQueryBuilder.newClauseBuilder().sub().defaultAnd().resolutionDate().isNotEmpty()
    .resolutionDateAfter(startingResolutionDate)
    .status().inStrings(fResolvedStatuses)
    .endsub().buildClause();
  }

  /** 
   * This method merges the basic query and the custom JQL into one text and
   * reparses. 
   * 
   * @param customJql text to merge in using an AND clause
   * @param basicQuery the basic generated Query. 
   * @return Query that was combined via a Jql AND clause, or else the basicQuery if no modification needed. 
   */
  private Query mergeBasicQueryAndCustomJql(String customJql, Query basicQuery) throws JqlParseException {
    if (customJql != null && customJql.trim().length() > 0) { // we merge the query into the custom jql
      // as a sub-query that will be anded to the custom jql query
      Clause whereClause = basicQuery.getWhereClause();
      // curly braces in the clause text are replaced by parentheses so it can be parsed again.
      String asStr = whereClause.toString().replaceAll("[\\{]","(").replaceAll("[\\}]",")");
      // The generated clause and the custom JQL are each wrapped in parentheses before the AND.
      // Any OR inside the custom JQL then cannot escape its group. Curly braces from the clause
      // text become parentheses so the parser accepts the string again.
      String mergedQuery = "( " + asStr + " ) and (" + customJql + ")" ;
      try {
        basicQuery = fQueryParser.parseQuery(mergedQuery);   
      }
      catch (JqlParseException e) {
        // The parse error is logged and thrown, so a bad custom JQL fails the search rather than
        // widening it.
        LOG.error("JQL Parse problem with query ["+mergedQuery+"] : "+ e.getLocalizedMessage(), e);
        throw e;
      }
    }
    return basicQuery;
  }


  @Override
  public StatusNotificationFlushStatusBean getMatchingIssueCount() {
    StatusNotificationFlushStatusBean result = new StatusNotificationFlushStatusBean();

    // These defaults are used whenever the config block below does not run, for example when no
    // config is returned.
    int historyWindow = 30;
    String customJql = null;
    // refresh if never refreshed, or the refresh period has elapsed.
    if ((fQueryLastRefreshed == 0L)
        || (System.currentTimeMillis() - REFRESH_PERIOD > fQueryLastRefreshed)) {

      // With no config, the fields from the previous refresh, including fContextUser, stay in use.
      JEMHStatusNotificationEntity config = fAos.getStatusNotificationConfig();
      if (config != null) {
        // context user is the "execute as".
        fContextUser = getUserByKeyThenName(config.getContextUser());
        if (fContextUser != null) {
          fJemhAddressees = new HashSet<String>();
          fEmailCustomFields = new HashSet<String>();
          fJiraUserCustomFields = new HashSet<String>();

          historyWindow = config.getHistoryWindow();
          
          updateCollectionsFromProfiles(fJemhAddressees, fEmailCustomFields, fJiraUserCustomFields);

          fResolvedStatuses = getResolvedStatuses(config);

          fWhitelistedProjects = getWhitelistedProjects(config);
          
          customJql = config.getCustomJql();
          // Blank custom JQL is treated as none.
          if(customJql != null && customJql.trim().length() == 0) {
            customJql = null;
          }
        }
      }
    }

    if (fContextUser != null) {
      Calendar c = Calendar.getInstance();
      // The window goes back historyWindow days from now. With 30, only issues resolved in the
      // last 30 days are counted. No 0 to 90 range check applies here.
      c.add(Calendar.DAY_OF_YEAR, -historyWindow);
      Date startingResolutionDate = c.getTime();
      try {
        long queryStart = System.currentTimeMillis();
       Query mergedQuery = getQuery(fEmailCustomFields, fJiraUserCustomFields, fResolvedStatuses,
            fWhitelistedProjects, startingResolutionDate, customJql);
        SearchResults<Issue> searchResults = fSearchService.search(fContextUser, mergedQuery,
            PagerFilter.getUnlimitedFilter());
        long queryEnd = System.currentTimeMillis();
        result.setQueryString(mergedQuery.getQueryString());
        // getTotal is the full match count, taken from an unlimited search.
        result.setCount(searchResults.getTotal());
        result.setQueryDurationMillis(queryEnd - queryStart);
      } catch (SearchException se) {
        LOG.error(
            "SearchException Unable to getProjectIssues() : " + se.getLocalizedMessage(),
            se);
        result.setError(se.getLocalizedMessage());
      }
      catch (Exception e) {
        LOG.error(
            "Unhandled Exception: " + e.getLocalizedMessage(),
            e);
        result.setError(e.getLocalizedMessage());
      }
    } else {
      String msg = "No context user found, unable to run search";
      LOG.error(msg);
      result.setError(msg);
    }
    return result;
  }


  private Collection<String> getWhitelistedProjects(
      JEMHStatusNotificationEntity config) {
    HashSet<String> whitelistedProjects = new HashSet<String>();
    if (config != null) {
      String whitelistedProjectCsv = config.getWhitelistedProjects();
      if (whitelistedProjectCsv != null
          && whitelistedProjectCsv.trim().length() > 0) {
        // "abc, def" becomes {"ABC", "DEF"}, because project keys are upper-cased and trimmed.
        String[] csv = whitelistedProjectCsv.split(",");
        for (int i = 0; i < csv.length; i++) {
          whitelistedProjects.add(csv[i].toUpperCase().trim());
        }
      }
    }
    return whitelistedProjects;
  }


  /**
   * The configured value is tried as a user key first, then as a user name.
   */
  private ApplicationUser getUserByKeyThenName(String key) {
    ApplicationUser user = fUserManager.getUserByKey(key);
    if (user == null) {
      user = fUserManager.getUserByName(key);
    }
    return user;
  }


  private List<RecipientSetToIssueIdDto> getMatchingIssues(
      ContentType emailUserNotificationFormat,
      ApplicationUser contextUser,
      Collection<String> emailCustomFields,
      Collection<String> jiraUserCustomField,
      List<Project> projectsForUpdate,
      Query basicQuery,
      int notificationLimit) {
    List<RecipientSetToIssueIdDto> userIssueIdList = new ArrayList<RecipientSetToIssueIdDto>();
    try {
      SearchResults<Issue> searchResults = fSearchService.search(contextUser, basicQuery,
          notificationLimit == ALL_OF_THEM ? PagerFilter.getUnlimitedFilter() : PagerFilter.newPageAlignedFilter(0,  notificationLimit));
      List<Issue> issues = searchResults.getResults();  
        
      Iterator<Issue> iterator = issues.iterator();

      while (iterator.hasNext()) {
        Issue anIssue = iterator.next();
        // projectsForUpdate is an out parameter shared with the caller. Each project is added
        // once.
        if (!projectsForUpdate.contains(anIssue.getProjectObject())) {
          projectsForUpdate.add(anIssue.getProjectObject());
        }
        Set<StatusNotificationRecipient> userSet = buildUserSet(emailUserNotificationFormat, anIssue, emailCustomFields, jiraUserCustomField);

        // Issues with no usable recipient are dropped here.
        if (!userSet.isEmpty()) {
          userIssueIdList.add(new RecipientSetToIssueIdDto(userSet, anIssue.getId()));
        }
      }
      
      projectsForUpdate.sort(new Comparator<Project>() {
        @Override
        public int compare(Project o1, Project o2) {
          // Null projects sort first, and the rest sort by project key.
          if (o1 == null && o2 == null)
            return 0;
          if (o1 == null)
            return -1;
          if (o2 == null)
            return 1;
          return o1.getKey().compareTo(o2.getKey());
        }
      });
    } catch (SearchException se) {
      LOG.error("unable to getProjectIssues() : " + se.getLocalizedMessage(),
          se);
    }

    return userIssueIdList;
  }


  /**
   * @param emailUserNotificationFormat the default format when user does not have a preference.
   * @param anIssue the subject issue to scan
   * @param emailCustomFields custom fields that point to 1-n email addresses
   * @param jiraUserCustomFields custom fields that point to jira user accounts.
   * @return set that is full of zero or more addressees (Email-only Users/JIRA Users)
   */
  private Set<StatusNotificationRecipient> buildUserSet(ContentType emailUserNotificationFormat, Issue anIssue, Collection<String> emailCustomFields,
      Collection<String> jiraUserCustomFields) {
    Set<StatusNotificationRecipient> emails = new HashSet<StatusNotificationRecipient>();
    // For email CF type, all in the comma delimited list is scanned for
    // validity and if valid appended to the list of addressees.
    if (emailCustomFields != null) {
      Iterator<String> iterator = emailCustomFields.iterator();
      while (iterator.hasNext()) {
        String aCfNameOrKey = iterator.next();
        if (aCfNameOrKey != null && aCfNameOrKey.trim().length() > 0) {
          CustomField aCustomField = getCustomField(aCfNameOrKey);
          if (aCustomField != null) { 
            // An email field's value is read as a String, so the field must hold text.
            String cfValue = (String) aCustomField.getValue(anIssue);
            if(cfValue != null && !cfValue.trim().isEmpty()) {
              Collection<InternetAddress> rawEmails = getEmailAddressesFrom(anIssue, aCustomField, cfValue);
              Iterator<InternetAddress> iterator2 = rawEmails.iterator();
              while (iterator2.hasNext()) {
                InternetAddress anEmail = iterator2.next();
                StatusNotificationRecipient snr = new StatusNotificationRecipient(anEmail, emailUserNotificationFormat, UserType.emailOnlyUser);
                emails.add(snr);
              }
            }
          } else {
            LOG.info("Unable to find custom field [" + aCfNameOrKey + "]");
          }
        }
      }
    }
    // for Jira user CF type, the value is either a list of users or a text of email addresses.
    if (jiraUserCustomFields != null) {
      Iterator<String> iterator = jiraUserCustomFields.iterator();
      while (iterator.hasNext()) {
        String aCfNameOrKey = iterator.next();
        if (aCfNameOrKey != null && aCfNameOrKey.trim().length() > 0) {
          CustomField aCustomField = getCustomField(aCfNameOrKey);
          if (aCustomField != null) {
            CustomFieldType cfType =  aCustomField.getCustomFieldType();
            if(cfType instanceof MultiUserCFType) {
              Object o =  aCustomField.getValue(anIssue);
              if(o instanceof java.util.List) {
                @SuppressWarnings("unchecked")
                List<ApplicationUser> aValue = (List<ApplicationUser>) o;
                Iterator<?> iterator2 = aValue.iterator();
                while (iterator2.hasNext()) {
                  Object userObject  = iterator2.next();
                  ApplicationUser aUser = null;
                  if(userObject instanceof ApplicationUser) {
                    aUser = (ApplicationUser) userObject;
                    // Users without an email address are skipped silently.
                    if (aUser.getEmailAddress() != null) {
                      NotificationRecipient nr = new NotificationRecipient(aUser);
                      try {
                        InternetAddress nrAddress = new InternetAddress(aUser.getEmailAddress());
                        // use the Jira user's own notification format
                        ContentType jiraUserContentType = nr.getFormat().equals("text") ? ContentType.text : ContentType.html;
                        StatusNotificationRecipient  snr = new StatusNotificationRecipient(nrAddress, jiraUserContentType, UserType.unprivilegedJiraUser);
                        emails.add(snr);
                      } catch (AddressException e) {
                        LOG.error("Failed to create InternetAddress for: "+aUser.getEmailAddress());
                      }
                    }
                  } 
                  else {
                    LOG.error("API CHANGE!  Please report by raising a support ticket @ https://helpdesk.example/servicedesk/customer/portal/1/group/1/create/4 : status notification user user was null");
                  }
                }
              }
            }
            else if(cfType instanceof RenderableTextCFType) {
              String cfValue = (String) aCustomField.getValue(anIssue);
              if(cfValue != null && !cfValue.trim().isEmpty()) {
                Collection<InternetAddress> rawEmails = getEmailAddressesFrom(anIssue, aCustomField, cfValue);
                Iterator<InternetAddress> iterator2 = rawEmails.iterator();
                while (iterator2.hasNext()) {
                  InternetAddress anAddressee = iterator2.next();
                  StatusNotificationRecipient  snr = new StatusNotificationRecipient(anAddressee, emailUserNotificationFormat, UserType.emailOnlyUser);
                  emails.add(snr);
                }
              }
            }
              
          } else {
            LOG.info("Unable to find custom field [" + aCfNameOrKey + "]");
          }
        }
      }
    }
    return emails;
  }


  private Collection<InternetAddress> getEmailAddressesFrom(Issue anIssue,
      CustomField aCustomField, String cfValue) {
    Collection<InternetAddress> addresses = new ArrayList<InternetAddress>();
    String[] split = cfValue.split(",");
    for (int i = 0; i < split.length; i++) {
      String aVal = split[i].trim();
      if (!aVal.isEmpty()) {
        try {
          InternetAddress ia = new InternetAddress(aVal);
          ia.validate();
          addresses.add(ia);
        } catch (AddressException ae) {
          LOG.error("Issue[" + anIssue.getKey() + "] field["
              + aCustomField.getName() + "/" + aCustomField.getId()
              + "] contained an invalid address [" + aVal
              + "] that will be ignored: " + aVal);
        }
      }
    }
    return addresses;
  }


  /**
   * Builds a map from each user to 1-n issue ids in regards to their issues
   * that need attention.
   * 
   * @param contextUser impersonated user
   * @param projectsForUpdate out param, filled in
   * @param config used to figure out project scope.
   * @param notificationLimit maximum number of issues to search, or -1 for all.
   * @return User to Issue IDs map.
   * @throws JqlParseException if the search query cannot be parsed.
   */
  @Override
  public Map<StatusNotificationRecipient, Set<Long>> buildAggregatedNotificationMap(
      ApplicationUser contextUser,
      List<Project> projectsForUpdate,
      JEMHStatusNotificationEntity config,
      int notificationLimit) throws JqlParseException {

    // lower bound of the resolution date for resolved issues
    Calendar c = Calendar.getInstance();
    int days = config.getHistoryWindow();
    // The window must be 0 to 90 days inclusive. For example, 120 or -5 falls back to 30, and 90
    // is kept.
    if(!(days >= 0 && days <= 90)) {
      // input were invalid
      LOG.info("impractical range specified : "+days+" (0 > range < 90), defaulting to last 30 days.");
      c.add(Calendar.DAY_OF_YEAR, -30);
    }
    else {
      c.add(Calendar.DAY_OF_YEAR, -days);
    }
    
    Date startingResolutionDate = c.getTime();
    Set<String> resolvedStatuses = getResolvedStatuses(config);
    fResolvedStatuses = resolvedStatuses;
    Collection<String> emailCustomFields = new HashSet<String>();
    Collection<String> jiraUserCustomFields = new HashSet<String>();
    Collection<String> jemhAddressees = new HashSet<String>();
    Collection<String> whitelistProjects = new HashSet<String>();
    String whitelistedProjectCsv = config.getWhitelistedProjects();
    if (whitelistedProjectCsv != null && whitelistedProjectCsv.trim().length() > 0) {
      String[] csv = whitelistedProjectCsv.split(",");
      for (int i = 0; i < csv.length; i++) {
        whitelistProjects.add(csv[i].toUpperCase().trim());
      }
    }
    updateCollectionsFromProfiles(jemhAddressees, emailCustomFields, jiraUserCustomFields);

    Map<StatusNotificationRecipient, Set<Long>> aggregatedUserIssueIdList = new HashMap<StatusNotificationRecipient, Set<Long>>();

    String customJql = config.getCustomJql();
    int issueCount = 0;
    Query query = getQuery(emailCustomFields, jiraUserCustomFields,
        resolvedStatuses, whitelistProjects, 
        startingResolutionDate, customJql);
    // The same notification format string is also read as a NotificationFormat in
    // processAggregateUserToIssueIdMap and flushNotifications. It must name a constant in both
    // enums, or valueOf throws IllegalArgumentException.
    ContentType emailUserNotificationType = ContentType.valueOf(config.getNotificationFormat());
    List<RecipientSetToIssueIdDto> matchedIssues = getMatchingIssues(emailUserNotificationType, 
        contextUser, emailCustomFields, jiraUserCustomFields,
        projectsForUpdate, query, notificationLimit);

    Iterator<RecipientSetToIssueIdDto> iterator2 = matchedIssues.iterator();
    while (iterator2.hasNext()) {
      RecipientSetToIssueIdDto dto = iterator2.next();
      Set<StatusNotificationRecipient> referredNonJiraUserEmails = dto.getRecipients();
      if (!referredNonJiraUserEmails.isEmpty()) {
        Long issueId = dto.getIssueId();
        Iterator<StatusNotificationRecipient> iterator3 = referredNonJiraUserEmails.iterator();
        while (iterator3.hasNext()) {
          StatusNotificationRecipient aRecipient = iterator3.next();
          // Addresses that match a catch address, exactly or by regex, are never notified.
          boolean isJemhAddressee = isJemhAddressee(jemhAddressees, aRecipient.getEmailAddress());
          if (!isJemhAddressee) {
            Set<Long> userIssueIds = aggregatedUserIssueIdList
                .get(aRecipient);
            if (userIssueIds == null) {
              userIssueIds = new java.util.HashSet<Long>();
              aggregatedUserIssueIdList.put(aRecipient, userIssueIds);
            }

            // The size check runs before the add, so a recipient can reach 100 issue ids, and
            // the 101st and later are dropped and logged.
            if (userIssueIds.size() < 100) { // each user is notified about a limited number of issues.
              LOG.debug("Adding issueId ["+issueId+"] for " + aRecipient.getUserType().name()+ " : <" + aRecipient.getEmailAddress() + ">");
              userIssueIds.add(issueId);
              issueCount++;
            }
            else {
              LOG.info("Harcoded limit of per-user 100 issues to notify about was reached,"
                  + " NOT Adding issueId ["+issueId+"] for " + aRecipient.getUserType().name()+ " : <" + aRecipient.getEmailAddress() + ">");
            }
            
          }
        }
      }
      // This log line runs once per matched issue, with running totals.
      LOG.info("Issue search complete, found "+aggregatedUserIssueIdList.keySet().size()+" addressees to notify, and a total of "+issueCount+" referred issues");
    }

    return aggregatedUserIssueIdList;
  }


  private boolean isJemhAddressee(Collection<String> jemhAddressees,
      InternetAddress emailAddress) {
    boolean match = false;
    // The regex branch matches against the raw address. The exact branch before it compares the
    // raw address ignoring case.
    // The regex branch is case-sensitive.
    Iterator<String> iterator = jemhAddressees.iterator();
    while (iterator.hasNext()) {
      String anAddress = iterator.next();
      if (anAddress.equalsIgnoreCase(emailAddress.getAddress())) {
        match = true;
        break;
      } else {
        // we test for pattern-alikeness.. if the provided pattern can be
        // matched, then we will succeed.
        try {
          // This compile only screens the entry. A PatternSyntaxException skips to the next catch
          // address instead of failing the whole check.
          Pattern.compile(anAddress);
          if (Pattern.matches(anAddress, emailAddress.getAddress())) {
            match = true;
            break;
          }
        } catch (PatternSyntaxException pse) {
          // try the next one
        }
      }
    }
    return match;
  }


  /**
   * scans the various profiles and extracts the custom field names (or keys),
   * and also finds the catch addresses, which are excluded from being
   * notified.
   * 
   * @param jemhAddressees out param
   * @param emailCustomFields out param
   * @param jiraUserCustomField out param
   */
  @Override
  public void updateCollectionsFromProfiles(Collection<String> jemhAddressees,
      Collection<String> emailCustomFields, Collection<String> jiraUserCustomField) {
    // active objects to query and refresh vars:
    List<JEMHProfileEntity> allProfiles = fAos.getAllProfiles();
    Iterator<JEMHProfileEntity> iterator = allProfiles.iterator();
    while (iterator.hasNext()) {
      JEMHProfileEntity aProfile = iterator.next();
      JEMHConfigEntity aConfig = aProfile.getConfiguration();
      // Null field settings are skipped. Duplicates across profiles collapse only if the caller
      // passes sets.
      String aCf = aConfig.getAssignNonJiraUserEmailCF();
      if (aCf != null) {
        emailCustomFields.add(aCf);
      }
      String anotherCf = aConfig.getCCHandlingNonJiraUsersCF();
      if (anotherCf != null) {
        emailCustomFields.add(anotherCf);
      }
      String aJiraCf = aConfig.getAssignJiraUserNameCF();
      if (aJiraCf != null) {
        jiraUserCustomField.add(aJiraCf);
      }
      String anotherJiraCf = aConfig.getCCHandlingJiraUsersCF();
      if (anotherJiraCf != null) {
        jiraUserCustomField.add(anotherJiraCf);
      }
      // Catch addresses are collected from every profile, not just one.
      for (JEMHCatchAddressEntity addressEntity : aConfig.getCatchAddressValues()) {
        jemhAddressees.add(addressEntity.getValue());
      }
    }
  }


  private String notifyUser(StatusNotificationRecipient aRecipient,
      Set<Long> issueIds, NotificationFormat type, int templateSetId,
      int resolvedIssuePeriod, Set<String> resolvedStatuses) {
    String content = null;
    InternetAddress anAddress = aRecipient.getEmailAddress();
    Set<Issue> issues = loadIssues(issueIds);
    LOG.debug("Notify User: " + anAddress.getAddress()+ " about: " + toCsv(issues));
    Map<String, Object> contextMap = new HashMap<String, Object>();

    List<Issue> openIssues = new ArrayList<Issue>();
    List<Issue> resolvedIssues = new ArrayList<Issue>();

    for (Issue anIssue : issues) {
      // Status names are compared exactly and case-sensitively against the trimmed configured
      // names.
      String issStatus = anIssue.getStatus().getName();
      if (resolvedStatuses.contains(issStatus)) {
        resolvedIssues.add(anIssue);
      } else {
        openIssues.add(anIssue);
      }
    }

    // Keys compare as strings, so "ABC-10" sorts before "ABC-9".
    Comparator<Issue> issueComparator = new Comparator<Issue>() {
      @Override
      public int compare(Issue o1, Issue o2) {
        return o1.getKey().compareTo(o2.getKey());
      }
    };

    Collections.sort(openIssues, issueComparator);
    Collections.sort(resolvedIssues, issueComparator);

    contextMap.put("action", this);
    contextMap.put("openIssues", openIssues);
    contextMap.put("resolvedIssues", resolvedIssues);
    // The period is passed to the template as text.
    contextMap.put("resolvedDays", "" + resolvedIssuePeriod);
    contextMap.put("i18n", new I18nBean(Locale.getDefault()));
    
    SMTPMailServer server = ComponentAccessor.getMailServerManager().getDefaultSMTPMailServer();
    contextMap.put("incomingMailAddress", server.getDefaultFrom());    

    content = fMessageManager.createStatusNotification(anAddress,
        contextMap, type, templateSetId);

    return content;
  }


  private Set<Issue> loadIssues(Set<Long> issueIds) {
    Set<Issue> issues = new HashSet<Issue>();
    Iterator<Long> iterator = issueIds.iterator();
    while (iterator.hasNext()) {
      Long anIssueId = iterator.next();
      // Ids whose issue no longer loads are left out of the message.
      Issue i = fIssueManager.getIssueObject(anIssueId);
      if (i != null) {
        issues.add(i);
      }
    }
    return issues;
  }


  /**
   * Keys come out in the set's iteration order, comma separated.
   */
  private String toCsv(Set<Issue> set) {
    StringBuilder sb = new StringBuilder();
    for (Issue anIssue : set) {
      if (sb.length() > 0) {
        sb.append("," + anIssue.getKey());
      } else {
        sb.append(anIssue.getKey());
      }
    }
    return sb.toString();
  }


  @Override
  public void flushNotifications() {
    fAos.flushAll();
    JEMHStatusNotificationEntity config = fAos.getStatusNotificationConfig();
    // The context user is looked up by key only here, unlike getUserByKeyThenName. A missing user
    // throws before any search runs.
    ApplicationUser contextUser = ComponentAccessor.getUserManager().getUserByKey(config.getContextUser());
    if(contextUser == null) {
      throw new IllegalArgumentException("User not found: "+config.getContextUser());
    }
    Map<StatusNotificationRecipient, Set<Long>> aggregatedUsertoIssueMap = null;
    try {
      aggregatedUsertoIssueMap = buildAggregatedNotificationMap(contextUser, 
            new ArrayList<Project>(), config, ALL_OF_THEM);
      
      processAggregateUserToIssueIdMap(config, aggregatedUsertoIssueMap);
    }
    catch(JqlParseException jpe) {
      // A query that fails to parse is recorded on the config as an error status and saved, rather
      // than thrown.
      String msg = "Notifications Sent but problem rendering status: "+EMHStringUtils.getExceptionSnippet(jpe);
      LOG.error(msg);
      config.setLastSendDetail(msg);
      config.setFlushStatus(FlushSendStatus.error.name());
      config.save();
    }
  }


  private void processAggregateUserToIssueIdMap(
      JEMHStatusNotificationEntity config,
      Map<StatusNotificationRecipient, Set<Long>> aggregatedUsertoIssueMap) {
    
    NotificationFormat configFormat = NotificationFormat.valueOf(config.getNotificationFormat());
    int configTemplateSetId = config.getTemplateSetId();
    int configHistoryWindow = config.getHistoryWindow();
    Set<String> resolvedStatuses = getResolvedStatuses(config);
    String[] whitelists = null;
    String[]blacklists = null;
    if(config.getWhitelistAddresseeRegexps() != null) {
      whitelists = config.getWhitelistAddresseeRegexps().trim().split("\\s*,\\s*");
    }
    if(config.getBlacklistAddresseeRegexps() != null) {
      blacklists = config.getBlacklistAddresseeRegexps().trim().split("\\s*,\\s*");
    }
    Iterator<Entry<StatusNotificationRecipient, Set<Long>>> recipientIterator =  aggregatedUsertoIssueMap.entrySet().iterator();
  while (recipientIterator.hasNext()) {
        Entry<StatusNotificationRecipient, Set<Long>> aRecipientEntry = recipientIterator.next();
        StatusNotificationRecipient aRecipient =  aRecipientEntry.getKey();
        InternetAddress anAddress =  aRecipient.getEmailAddress();
        String anAddressStr = anAddress.getAddress();
        try {
          boolean isAllowed = false; // assume deny unless allowed by whitelist and blacklist
          if(whitelists != null) {
            
            for (int i = 0; i < whitelists.length; i++) {
              if (anAddressStr.equalsIgnoreCase(whitelists[i])) {
                LOG.debug(anAddress + " was whitelisted due to "+whitelists[i]);
                isAllowed = true;
                break;
              }
              // The case-insensitive full match runs after the exact comparison. An entry that is
              // not a valid regex throws PatternSyntaxException, which the catch below turns into
              // a skipped recipient.
              Pattern p = Pattern.compile(whitelists[i], Pattern.CASE_INSENSITIVE|Pattern.MULTILINE|Pattern.DOTALL|Pattern.UNICODE_CASE);
              Matcher m = TimeLimitedMatcherFactory.matcher(p, anAddressStr);
              if (m.matches()) {
                LOG.debug(anAddress + " was whitelisted due to "+whitelists[i]);
                isAllowed = true;
                break;
              }
            } 
            
            if(isAllowed) {
              // a whitelisted address may still be blacklisted
              for (int i = 0; blacklists != null && i < blacklists.length; i++) {
                if (anAddressStr.equalsIgnoreCase(blacklists[i])) {
                  LOG.debug(anAddress + " was then blacklisted due to "+blacklists[i]);
                  isAllowed = false;
                  break;
                }
                Pattern p = Pattern.compile(blacklists[i], java.util.regex.Pattern.CASE_INSENSITIVE|Pattern.MULTILINE|Pattern.DOTALL|Pattern.UNICODE_CASE);
                Matcher m = TimeLimitedMatcherFactory.matcher(p, anAddressStr);
                if (m.matches()) {
                  LOG.debug(anAddress + " was then blacklisted due to "+blacklists[i]);
                  isAllowed = false;
                  break;
                }
              }   
            }
            else {
              LOG.debug(anAddressStr+" failed whitelisting: "+toCsv(whitelists));
            }
          }
          else if(blacklists != null) {
            // only a blacklist is configured, allow unless blacklisted.
            isAllowed = true;
            for (int i = 0; i < blacklists.length; i++) {
              if (anAddressStr.equalsIgnoreCase(blacklists[i])) {
                LOG.debug(anAddress + " was blacklisted due to "+blacklists[i]);
                isAllowed = false;
                break;
              }
              Pattern p = Pattern.compile(blacklists[i], java.util.regex.Pattern.CASE_INSENSITIVE|Pattern.MULTILINE|Pattern.DOTALL|Pattern.UNICODE_CASE);
              Matcher m = TimeLimitedMatcherFactory.matcher(p, anAddressStr);
              if (m.matches()) {
                LOG.debug(anAddress + " was blacklisted due to "+blacklists[i]);
                isAllowed = false;
                break;
              }
            }            
          }
          else {
            // no whitelist or blacklist configured, we let it through.
            isAllowed = true;
          }
          if(isAllowed) {
            notifyUser(aRecipient, aggregatedUsertoIssueMap.get(aRecipient), configFormat, configTemplateSetId, 
                       configHistoryWindow, resolvedStatuses);
          }
        }
        catch(Exception e) {
          LOG.error("Failed to notify user ["+aRecipient.getEmailAddress()+"]", e);
        }
      }    
  }


  private String toCsv(String[] arr) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < arr.length; i++) {
      if(i>0) {
        sb.append(",");
      }
      sb.append(arr[i]);
    }
    return sb.toString();
  }


  /**
   * A null setting gives an empty set. Entries are trimmed but keep their case.
   */
  private Set<String> getResolvedStatuses(JEMHStatusNotificationEntity config) {
    Set<String> resolvedStatuses = new HashSet<String>();
    if (config.getResolvedStatuses() != null) {
      String[] asCsv = config.getResolvedStatuses().split(",");
      for (int i = 0; i < asCsv.length; i++) {
        resolvedStatuses.add(asCsv[i].trim());
      }
    }
    return resolvedStatuses;
  }


  @Override
  public void flushNotifications(StatusNotificationRecipient address, int notificationLimit) {
    JEMHStatusNotificationEntity config = fAos.getStatusNotificationConfig();
    ApplicationUser contextUser = ComponentAccessor.getUserManager().getUserByKey(config.getContextUser());
    if(contextUser == null) {
      throw new IllegalArgumentException("User not found: "+config.getContextUser());
    }
    Set<String> resolvedStatuses = getResolvedStatuses(config);
    Map<StatusNotificationRecipient, Set<Long>> aggregatedUsertoIssueIdMap = null;
    try {
      aggregatedUsertoIssueIdMap = buildAggregatedNotificationMap(contextUser,
              new ArrayList<Project>(), config, notificationLimit);
      if(address != null) {
        // A single address is notified only if the search produced issues for it. Otherwise
        // nothing is sent.
        if (aggregatedUsertoIssueIdMap.keySet().contains(address)) {
          notifyUser(address, aggregatedUsertoIssueIdMap.get(address), 
            NotificationFormat.valueOf(config.getNotificationFormat()), 
            config.getTemplateSetId(), 
            config.getHistoryWindow(),
            resolvedStatuses);
        }
      }
      else {
        Set<StatusNotificationRecipient> addressSet = aggregatedUsertoIssueIdMap.keySet();
        Iterator<StatusNotificationRecipient> addressIter = addressSet.iterator();
        int sent = 0;
        // sent counts the mails. With a limit of 2 and 3 recipients, two mails go out and sent
        // ends at 2. A limit of ALL_OF_THEM (-1) sends to every recipient.
        while (addressIter.hasNext() && (notificationLimit == ALL_OF_THEM || sent < notificationLimit)) {
          StatusNotificationRecipient anAddress = addressIter.next();
          sent++;
          notifyUser(anAddress, aggregatedUsertoIssueIdMap.get(anAddress), 
              NotificationFormat.valueOf(config.getNotificationFormat()), 
              config.getTemplateSetId(), 
              config.getHistoryWindow(), 
              resolvedStatuses);
        }        
        LOG.debug("Sent: "+sent);
      }
    }
    catch(JqlParseException jpe) {
      String msg = "Notifications Sent but problem rendering status: "+EMHStringUtils.getExceptionSnippet(jpe);
      LOG.error(msg);
      config.setLastSendDetail(msg);
      config.setFlushStatus(FlushSendStatus.error.name());
      config.save();
    }
  }


  @Override
  public StatusNotificationFlushStatusBean getFlushStatus() {
    // reload the flush status once the refresh period has elapsed
    if ((fFlushStatusLastRefreshed == 0L)
        || (System.currentTimeMillis() - REFRESH_PERIOD > fFlushStatusLastRefreshed)) {

      // The timestamp is set before reading, so the config is read at most once per ten-second
      // period. The same bean instance is updated and returned each time.
      fFlushStatusLastRefreshed = System.currentTimeMillis();
      if (fFlushStatusBean == null) {
        fFlushStatusBean = new StatusNotificationFlushStatusBean();
      }
      JEMHStatusNotificationEntity config = fAos.getStatusNotificationConfig();
      fFlushStatusBean.setFlushStatus(config.getFlushStatus());
      fFlushStatusBean.setFlushStartMillis(config.getFlushStarted().getTime());
    }
    return fFlushStatusBean;

  }

}
