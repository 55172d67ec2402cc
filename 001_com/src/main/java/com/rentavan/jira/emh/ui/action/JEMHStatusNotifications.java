/*
 * Serves the admin page where a single stored status-notification configuration is viewed, edited,
 * cleared and flushed. Request setters first fill the form fields, turning blank input into null
 * or a default. doUpdateConfig then copies those fields into fConfig and saves it. setupView loads
 * or creates fConfig, fills the custom-field and addressee collections from the profiles, and
 * renders the issue query as text for preview. doFlushNow sends notifications either to one test
 * address or to the normal recipients, in both cases with a limit of 10, the same value
 * getNotificationLimit reports.
 */
package com.rentavan.jira.emh.ui.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.notification.NotificationRecipient;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.query.Query;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.rentavan.jira.emh.api.export.beans.TemplateSetBean.TemplateSetType;
import com.rentavan.jira.emh.api.integration.beans.StatusNotificationFlushStatusBean.FlushSendStatus;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.service.IJEMHRemoteUserIssueStatusManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ResourceBundleMessageSourceExtension;
import com.rentavan.jira.emh.service.StatusNotificationRecipient;
import com.rentavan.jira.emh.service.StatusNotificationRecipient.ContentType;
import com.rentavan.jira.emh.service.StatusNotificationRecipient.UserType;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHStatusNotificationEntity;
import com.rentavan.jira.emh.ui.ao.JEMHStatusNotificationEntity.NotificationFormat;
import com.rentavan.jira.emh.ui.ao.JEMHStatusNotificationEntity.Schedule;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

/**
 * The class-level annotations admit GET and POST and put the action behind web sudo; each handler
 * narrows the allowed method further with its own SupportedMethods.
 */
@SupportedMethods(value = {RequestMethod.GET, RequestMethod.POST})
@WebSudoRequired
public class JEMHStatusNotifications extends JEMHTab
{
    private static final Logger LOG = Logger.getLogger(JEMHStatusNotifications.class);
    // Counted in days: the query subtracts it with Calendar.DAY_OF_YEAR, and setHistoryWindow
    // falls back to it for blank or non-positive input.
    private static final int DEFAULT_HISTORY_WINDOW = 30;
    private transient IJEMHActiveObjectService fAos;
    private transient IJEMHRemoteUserIssueStatusManager fRemoteUserStatusManager;
    private transient UserManager fUserManager;
    private transient List<Project> fProjectsForUpdate = new ArrayList<Project>();
    private transient JEMHStatusNotificationEntity fConfig;
    // The fields from here to fBlacklistRegexp hold submitted form values and reach storage only
    // when doUpdateConfig copies them into fConfig.
    private int fTemplateSetId;
    private String fWhitelistedProjectsStr;
    // Weekly stays in force when the request carries no schedule parameter.
    private Schedule fSchedulePeriod = Schedule.weekly;
    private int fHistoryWindow = DEFAULT_HISTORY_WINDOW;
    private String fContextUser;
    private NotificationFormat fNotificationFormat;
    // Set only by a valid setTestAddress; a non-null value makes doFlushNow send a single test
    // notification instead of a full run.
    private InternetAddress fTestAddress;
    private String fResolvedStatuses;
    private String fWhitelistRegexp;
    private String fBlacklistRegexp;
    private String fCustomJql;
    private boolean fUseEmailOnlyCustomFields;
    private boolean fUseJiraUserCustomFields;
    private Collection<String> fLabels = new HashSet<>();
    // These three sets start empty and are filled by updateCollectionsFromProfiles in setupView,
    // so they are only meaningful after setupView has run.
    private Collection<String> fEmailCustomFields = new HashSet<>();
    private Collection<String> fJiraUserCustomFields = new HashSet<>();
    private Collection<String> fJemhAddressees = new HashSet<>();
    // Written only by setupView, and only when a context user resolves and at least one profile
    // exists; otherwise it stays null.
    private String fQueryText;


    public JEMHStatusNotifications(final JiraStaticAccessor accessor, final JEMHDataService dataService, final IJEMHActiveObjectService aos,
        final JiraDataAccessor jiraDataAccessor, final IJEMHRemoteUserIssueStatusManager remoteUserStatusManager,
        @ComponentImport PluginLicenseManager plm, ResourceBundleMessageSourceExtension resourceBundleMessageSourceExtension,
        IJEMHVelocityManager velocityManager)
    {
        super(accessor, dataService, aos, jiraDataAccessor, plm, resourceBundleMessageSourceExtension, velocityManager);
        fAos = aos;
        fRemoteUserStatusManager = remoteUserStatusManager;
        // The user manager comes from ComponentAccessor rather than from the constructor
        // arguments.
        fUserManager = ComponentAccessor.getUserManager();
    }


    @Override
    public String getTabClassAddition(final String tabName)
    {
        // Returns "aui-nav-selected" only when support is enabled and the tab is
        // "statusnotification"; for example, tab "profiles" gives "" whether or not support is
        // enabled.
        return isSupportEnabled() ? (tabName.equals("statusnotification") ? "aui-nav-selected" : "") : "";
    }


    @Override
    @SupportedMethods(value = {RequestMethod.GET})
    public String doExecute() throws Exception
    {
        return doView();
    }


    @Override
    @SupportedMethods(value = {RequestMethod.GET})
    public String doView()
    {
        // setupView runs before the redirect test so the preview query text is already computed;
        // when testForRedirect reports a redirect, null is returned instead of a view name.
        setupView();
        if (testForRedirect())
        {
            return null;
        }
        return SUCCESS;
    }


    @RequiresXsrfCheck
    @SupportedMethods(value = {RequestMethod.GET})
    public String doEditConfig() throws Exception
    {
        // Loads the single config, creating one owned by the logged-in user's name the first time,
        // so the edit form always has an entity to bind to.
        fConfig = fAos.getStatusNotificationConfig();
        if (fConfig == null)
        {
            fConfig = fAos.createStatusNotificationConfig(getLoggedInUser().getName());
        }
        return SUCCESS;
    }


    public URI getProjectAvatarUri(String key)
    {
        return getJiraDataHelper().getProjectAvatarUri(key);
    }


    @RequiresXsrfCheck
    @SupportedMethods(value = {RequestMethod.POST})
    public String doUpdateConfig() throws Exception
    {
        // setupView guarantees fConfig is non-null before the field copies below.
        setupView();
        // Every field is copied unconditionally, so a form field left blank (stored as null by its
        // setter) clears the saved value.
        fConfig.setSchedule(fSchedulePeriod.name());
        fConfig.setHistoryWindow(fHistoryWindow);
        fConfig.setUseEmailOnlyCustomFields(fUseEmailOnlyCustomFields);
        fConfig.setUseJiraUserCustomFields(fUseJiraUserCustomFields);
        fConfig.setCustomJql(fCustomJql);
        fConfig.setWhitelistedProjects(fWhitelistedProjectsStr);
        fConfig.setTemplateSetId(fTemplateSetId);
        fConfig.setNotificationFormat(fNotificationFormat.name());
        fConfig.setResolvedStatuses(fResolvedStatuses);
        fConfig.setWhitelistAddresseeRegexps(fWhitelistRegexp);
        fConfig.setBlacklistAddresseeRegexps(fBlacklistRegexp);
        // The submitted user may be a key or a name; the key is stored so later lookups by key
        // succeed, and an unknown user stores null, which makes setupView skip building the query.
        ApplicationUser contextUser = this.getUserByKeyThenName(fContextUser);
        if (contextUser != null)
        {
            fConfig.setContextUser(contextUser.getKey());
        }
        else
        {
            fConfig.setContextUser(null);
        }
        fConfig.save();
        // INPUT re-renders the form with the saved values.
        return INPUT;
    }


    @Override
    public Collection<String> getErrorMessages()
    {
        // An empty error collection is turned into null, so callers see null rather than an empty
        // collection when nothing has failed.
        Collection<String> ret = super.getErrorMessages();
        if ((ret != null) && ret.isEmpty())
        {
            ret = null;
        }
        return ret;
    }


    @RequiresXsrfCheck
    @SupportedMethods(value = {RequestMethod.GET})
    public String doClearLastRun() throws Exception
    {
        fConfig = fAos.getStatusNotificationConfig();
        // The flush status and send detail are reset only when a last notification is recorded, so
        // clearing twice saves nothing the second time.
        if (fConfig.getLastNotification() != null)
        {
            fConfig.setFlushStatus(FlushSendStatus.notRunning.name());
            fConfig.setLastNotification(null);
            fConfig.setLastSendDetail(null);
            fConfig.save();
        }
        getRedirect("/secure/admin/jemh/JEMHStatusNotifications.jspa");
        // The redirect set on the line before is the response, so no view name is returned.
        return null;
    }


    @RequiresXsrfCheck
    @SupportedMethods(value = {RequestMethod.POST})
    public String doFlushNow() throws Exception
    {
        String ret = null;
        setupView();
        if (fTestAddress != null)
        {
            // An address that matches a Jira user is treated as an unprivileged user and gets HTML
            // unless that user's notification preference is text; an unknown address is an
            // email-only user and gets HTML.
            EMHMailAndUserUtils util = new EMHMailAndUserUtils(null);
            ApplicationUser u = util.getUserByEmailStr(fTestAddress.getAddress());
            ContentType contentType = ContentType.html;
            UserType userType = UserType.emailOnlyUser;
            if (u != null)
            {
                userType = UserType.unprivilegedJiraUser;
                if (!new NotificationRecipient(u).isHtml())
                {
                    contentType = ContentType.text;
                }
            }
            StatusNotificationRecipient snr = new StatusNotificationRecipient(fTestAddress, contentType, userType);
            fRemoteUserStatusManager.flushNotifications(snr, 10);
            // SUCCESS shows the page after a test send, while a full flush below redirects back to
            // the page and returns null.
            ret = SUCCESS;
        }
        else
        {
            // A null recipient asks for the normal, non-test flush.
            fRemoteUserStatusManager.flushNotifications(null, 10);
            getRedirect("/secure/admin/jemh/JEMHStatusNotifications.jspa");
        }
        return ret;
    }


    public JEMHTemplateSetEntity[] getStatusNotificationTemplates()
    {
        return fAos.getTemplateSets(null, TemplateSetType.statusNotification, 0);
    }


    public Schedule[] getScheduleOptions()
    {
        return Schedule.values();
    }


    public NotificationFormat[] getNotificationFormatOptions()
    {
        return NotificationFormat.values();
    }


    public JEMHStatusNotificationEntity getStatusConfig()
    {
        // Lazily loads the config, so template calls work even when no handler has set fConfig.
        if (fConfig == null)
        {
            fConfig = fAos.getStatusNotificationConfig();
        }
        return fConfig;
    }


    public JEMHTemplateSetEntity getTemplateSet(int id)
    {
        JEMHTemplateSetEntity ts = null;
        // An id of zero or less means no template set is chosen, and null is returned without a
        // lookup.
        if (id > 0)
        {
            ts = fAos.getTemplateSetById(id);
        }
        return ts;
    }


    public void setTemplateSetId(final String id)
    {
        // Non-numeric input throws NumberFormatException from Integer.parseInt.
        fTemplateSetId = Integer.parseInt(id);
    }


    // A value passes if it compiles as a regular expression or parses strictly as an address list;
    // only when both fail is a message returned, combining both errors. Null input yields null.
    public String getRegexpValidationResult(String regexp)
    {
        if (regexp != null)
        {
            regexp = regexp.trim();
            try
            {
                Pattern.compile(regexp);
            }
            catch (PatternSyntaxException pse)
            {
                try
                {
                    InternetAddress.parse(regexp, true);
                }
                catch (AddressException e)
                {
                    return "Not a regexp: " + pse.getLocalizedMessage() + " and not an address: " + e.getLocalizedMessage();
                }
            }
        }
        return null;
    }


    // Returns null when the stored key or name resolves to a user, and a fixed INVALID message
    // otherwise.
    public String getUserValidationResult(String userKeyThatsStored)
    {
        String message = null;
        ApplicationUser user = this.getUserByKeyThenName(userKeyThatsStored);
        if (user == null)
        {
            message = "INVALID: user not found";
        }
        return message;
    }


    // Builds the same query as setupView, but with the supplied JQL instead of the stored one, and
    // reports any failure as a message. It reads fConfig, so setupView or getStatusConfig must
    // have set it first.
    public String getJqlValidationResult(String customJql)
    {
        String message = null;
        try
        {
            ApplicationUser u = getUserByKeyThenName(fConfig.getContextUser());
            if (u == null)
            {
                // This message is kept unless building the query fails, in which case the query
                // error replaces it.
                message = "User not found: " + fConfig.getContextUser();
            }
            Collection<String> notInStatuses = new ArrayList<String>();
            if (fConfig.getResolvedStatuses() != null)
            {
                String[] split = fConfig.getResolvedStatuses().split(",");
                Collections.addAll(notInStatuses, split);
            }
            Calendar c = Calendar.getInstance();
            // With the default window of 30, the start date is 30 days before now.
            c.add(Calendar.DAY_OF_YEAR, -fConfig.getHistoryWindow());
            Date startingResolutionDate = c.getTime();
            try
            {
                Query query = fRemoteUserStatusManager.getQuery(fEmailCustomFields, fJiraUserCustomFields, notInStatuses, getWhitelistProjects(),
                    startingResolutionDate, customJql);
                query.getWhereClause();
            }
            catch (Exception e)
            {
                message = "mergedQueryFail: " + e.getLocalizedMessage();
            }
        }
        catch (Exception e)
        {
            // Any other failure is turned into a message rather than propagating to the page.
            message = "Exception customJqlFail: " + e.getLocalizedMessage();
        }
        return message;
    }


    // Tries the value as a user key first, then as a user name, so stored values of either kind
    // resolve; returns null when neither matches.
    private ApplicationUser getUserByKeyThenName(String key)
    {
        ApplicationUser user = fUserManager.getUserByKey(key);
        if (user == null)
        {
            user = fUserManager.getUserByName(key);
        }
        return user;
    }


    // HtmlSafe tells the Velocity renderer to output this text without HTML-escaping it.
    @HtmlSafe
    public String getCombinedQueryAsString()
    {
        return fQueryText;
    }


    private Collection<String> getWhitelistProjects()
    {
        // Blank or missing config yields an empty set; for example " abc, Def ,abc" gives
        // {"ABC","DEF"}, with duplicates collapsing in the set.
        Collection<String> whitelistedProjects = new HashSet<String>();
        if (fConfig != null)
        {
            String whitelistedProjectCsv = fConfig.getWhitelistedProjects();
            if (whitelistedProjectCsv != null && whitelistedProjectCsv.trim().length() > 0)
            {
                String[] csv = whitelistedProjectCsv.split(",");
                for (int i = 0; i < csv.length; i++)
                {
                    whitelistedProjects.add(csv[i].toUpperCase().trim());
                }
            }
        }
        return whitelistedProjects;
    }


    private void setupView()
    {
        // Runs before the config is read, and the config is created for the logged-in user if none
        // exists yet.
        fAos.flushAll();
        fConfig = fAos.getStatusNotificationConfig();
        if (fConfig == null)
        {
            fConfig = fAos.createStatusNotificationConfig(getLoggedInUser().getName());
        }
        // Must precede the query build because the custom-field sets are passed into getQuery
        // below.
        fRemoteUserStatusManager.updateCollectionsFromProfiles(fJemhAddressees, fEmailCustomFields, fJiraUserCustomFields);
        Query query = null;
        ApplicationUser contextUser = this.getUserByKeyThenName(fConfig.getContextUser());
        // With no context user or no profiles the query is not built and fQueryText keeps its
        // previous value.
        if (contextUser != null && getProfileCount() > 0)
        {
            Collection<String> notInStatuses = new ArrayList<String>();
            if (fConfig.getResolvedStatuses() != null)
            {
                // The stored list needs no trimming, since setResolvedStatuses saves canonical
                // names joined by bare commas.
                String[] split = fConfig.getResolvedStatuses().split(",");
                Collections.addAll(notInStatuses, split);
            }
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_YEAR, -fConfig.getHistoryWindow());
            Date startingResolutionDate = c.getTime();
            try
            {
                String customJql = fConfig.getCustomJql();
                query = fRemoteUserStatusManager.getQuery(fEmailCustomFields, fJiraUserCustomFields, notInStatuses, getWhitelistProjects(),
                    startingResolutionDate, customJql);
            }
            catch (Exception e)
            {
                // A failed build is logged and leaves query null, so the preview becomes an empty
                // string instead of failing the page.
                LOG.error("Failed to build query: " + e.getLocalizedMessage(), e);
            }
            if (query != null)
            {
                // strip braces from the rendered where clause
                fQueryText = query.getWhereClause().toString().replaceAll("[{]", "").replaceAll("[}]", "");
            }
            else
            {
                fQueryText = "";
            }
        }
    }


    public void setCustomJql(String jql)
    {
        // The getNulled result is stored as is; a null here clears the stored JQL on save.
        fCustomJql = getNulled(jql);
    }


    public void setWhitelistAddresseeRegexps(String whitelistRegexps)
    {
        fWhitelistRegexp = getNulled(whitelistRegexps);
    }


    public void setBlacklistAddresseeRegexps(String blacklistRegexps)
    {
        fBlacklistRegexp = getNulled(blacklistRegexps);
    }


    public void setWhitelistedProjects(String whitelistedProjects)
    {
        fWhitelistedProjectsStr = getNulled(whitelistedProjects);
    }


    public void setSchedule(String schedulePeriod)
    {
        // Enum.valueOf needs an exact constant name and throws IllegalArgumentException otherwise,
        // for example for "Weekly".
        fSchedulePeriod = Schedule.valueOf(schedulePeriod);
    }


    public void setContextUser(String user)
    {
        fContextUser = getNulled(user);
    }


    public void setHistoryWindow(String value)
    {
        // For example "14" gives 14, while "0", "-5" or a null result from getNulled all give the
        // default of 30.
        String nullEmpty = getNulled(value);
        if (nullEmpty != null)
        {
            int val = Integer.parseInt(value);
            if (val > 0)
            {
                fHistoryWindow = val;
            }
            else
            {
                fHistoryWindow = DEFAULT_HISTORY_WINDOW;
            }
        }
        else
        {
            fHistoryWindow = DEFAULT_HISTORY_WINDOW;
        }
    }


    public void setNotificationFormat(String type)
    {
        // Like setSchedule, throws IllegalArgumentException for a name that is not an exact
        // constant.
        fNotificationFormat = JEMHStatusNotificationEntity.NotificationFormat.valueOf(type);
    }


    public void setTestAddress(String s)
    {
        String tmp = getNulled(s);
        if (tmp != null)
        {
            try
            {
                // The address is trimmed and strictly validated. An invalid address is logged and
                // reported as an error on the field, so the request stops at its input and nothing
                // is flushed.
                InternetAddress ia = new InternetAddress(tmp.trim());
                ia.validate();
                fTestAddress = ia;
            }
            catch (AddressException e)
            {
                LOG.error("Invalid SMTP address: " + s);
                addError("testAddress", "Invalid SMTP address: " + s);
            }
        }
        else
        {
            // An absent test address makes doFlushNow run the normal flush.
            fTestAddress = null;
        }
    }


    public void setResolvedStatuses(String s)
    {
        // ensure the system won't allow for different case variations of user-defined statuses
        fResolvedStatuses = getNulled(s);
        if (fResolvedStatuses != null)
        {
            // Builds a lower-cased, trimmed name-to-status map; if two statuses share a lower-case
            // name, the later one wins.
            Collection<Status> allStatuses = this.getAccessor().getConstantsManager().getStatuses();
            Map<String, Status> lcNameToStatus = new HashMap<String, Status>();
            Iterator<Status> iterator = allStatuses.iterator();
            while (iterator.hasNext())
            {
                Status aStatus = iterator.next();
                String lcName = aStatus.getName().trim().toLowerCase();
                lcNameToStatus.put(lcName, aStatus);
            }
            StringBuilder asCsv = new StringBuilder();
            String[] split = fResolvedStatuses.split(",");
            List<String> matched = new ArrayList<String>();
            for (int i = 0; i < split.length; i++)
            {
                // retrieve known status case-sensitive name, make sure we only retrieve one
                Status aStatus = lcNameToStatus.get(split[i].trim().toLowerCase());
                // Entries that match no status, or repeat one already kept, go to the logged
                // branch and are dropped. For example, " open,OPEN,Foo" with a status named "Open"
                // stores "Open".
                if (aStatus != null && !matched.contains(aStatus.getName()))
                {
                    if (asCsv.length() > 0)
                    {
                        asCsv.append(",");
                    }
                    asCsv.append(aStatus.getName());
                    matched.add(aStatus.getName());
                }
                else
                {
                    LOG.error("Unknown Status [" + split[i] + "], ignoring");
                }
            }
            // Becomes an empty string when no entry matched.
            fResolvedStatuses = asCsv.toString();
        }
    }


    public int getOptOutCount(JEMHStatusNotificationEntity sne)
    {
        int optOut = 0;
        if (sne != null)
        {
            if (sne.getOptOutUsers() != null)
            {
                // Counts comma-separated entries, so "u1,u2" gives 2.
                optOut = sne.getOptOutUsers().split(",").length;
            }
        }
        return optOut;
    }


    public boolean isAnyCustomFieldDefined()
    {
        // Reflects only the profile data loaded by setupView; before it runs, both sets are empty
        // and this is false.
        return !fEmailCustomFields.isEmpty() || !fJiraUserCustomFields.isEmpty();
    }


    public void setUseEmailOnlyCustomFields(String value)
    {
        // Only the exact checkbox value "on" turns the flag on.
        fUseEmailOnlyCustomFields = value.equals("on");
    }


    public void setUseJiraUserCustomFields(String value)
    {
        fUseJiraUserCustomFields = value.equals("on");
    }


    public Collection<String> getLabels()
    {
        return fLabels;
    }


    public Collection<String> getEmailOnlyUserCustomFields()
    {
        return fEmailCustomFields;
    }


    public Collection<String> getJiraUserCustomFields()
    {
        return fJiraUserCustomFields;
    }


    public Collection<String> getInboundAddresses()
    {
        return fJemhAddressees;
    }


    public List<Project> getMatchingProjects()
    {
        return fProjectsForUpdate;
    }


    public int getProfileCount()
    {
        // Queries every profile on each call, and setupView calls it as well.
        return fAos.getAllProfiles().size();
    }


    @Override
    public String getNameFromKey(String userKey)
    {
        String ret = null;
        // Uses the same key-then-name fallback as getUserByKeyThenName, but returns the user name,
        // or null when neither lookup matches.
        ApplicationUser user = fUserManager.getUserByKey(userKey);
        if (user == null)
        {
            // try user name next
            user = fUserManager.getUserByName(userKey);
        }
        if (user != null)
        {
            ret = user.getName();
        }
        return ret;
    }


    public int getNotificationLimit()
    {
        // Matches the limit of 10 passed to both flushNotifications calls in doFlushNow.
        return 10;
    }
}
