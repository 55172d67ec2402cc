/*
 * Renders one issue's notification history as HTML through a Velocity template. The same object is
 * passed to the template as "action" so the template can call its public helpers. getHtml builds
 * the template context from the bean array, an XSRF token for the current request and Jira
 * components. The template then calls helpers to resolve users, event names, comments, dates,
 * avatars and response times. Event types are fetched once and cached, and setLastDate/getLastDate
 * carry a date between template calls, so each instance holds state for one render.
 */
package com.rentavan.jira.emh.issuetabpanels.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.template.TemplateSources;
import com.atlassian.jira.template.VelocityTemplatingEngine;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.rentavan.jira.emh.api.integration.beans.NotificationHistoryIssueTabBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.KeyValueBean;
import com.rentavan.jira.emh.service.velocity.JEMHStatusNotificationHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.velocity.exception.VelocityException;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

import webwork.action.ServletActionContext;

public class JEMHNotificationHistoryAction  implements IssueAction {
	
	private static final Logger LOG = Logger.getLogger(JEMHNotificationHistoryAction.class);
	/**
	 * Joined with the template name to give
	 * templates/com/rentavan/jira/jemh/issuetabpanels/notification/history.vm.
	 */
	private static final String PLUGIN_TEMPLATES = "templates/com/rentavan/jira/jemh/issuetabpanels";
	
	private NotificationHistoryIssueTabBean[] fData;
	private ApplicationProperties fAppProps;
	private String fDateFormat;
	private SimpleDateFormat fDateFormatter;
	private JiraDataAccessor fAccessor;
	private KeyValueBean[] fEvents;
	private XsrfTokenGenerator fXsrf;
	/**
	 * Holds the last non-null date passed to setLastDate during a render, for the template to read
	 * back.
	 */
	private java.util.Date fTmpDate;
	private JEMHStatusNotificationHelper fTimeStyler;
	private final UserManager fUserManager;
	
	public JEMHNotificationHistoryAction(JiraDataAccessor accessor,
			XsrfTokenGenerator xsrf,
			NotificationHistoryIssueTabBean[] data) {
		fAccessor = accessor;
		fData = data;
		fXsrf = xsrf;
		fAppProps = ComponentAccessor.getApplicationProperties();
		// The pattern is Jira's date-time picker Java format, so renderDate output matches dates
		// shown elsewhere in Jira.
		fDateFormat = fAppProps.getDefaultBackedString(APKeys.JIRA_DATE_TIME_PICKER_JAVA_FORMAT);
		fDateFormatter = new SimpleDateFormat(fDateFormat);		
		fTimeStyler = new JEMHStatusNotificationHelper();
		fUserManager = ComponentAccessor.getUserManager();
	}
		
	@Override
	public String getHtml() {
		final String baseurl =	fAppProps.getString(APKeys.JIRA_BASEURL);
		final String templateName = "/notification/history.vm";
		final VelocityTemplatingEngine templatingEngine = ComponentAccessor.getComponent(VelocityTemplatingEngine.class);
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			HttpServletRequest req = ServletActionContext.getRequest();

			params.put("req", req);
			// Without a servlet request the context gets no "atl_token" entry, while "req" is
			// still set to null.
			if (req != null) {
				String tokenValue = fXsrf.generateToken(req);
				params.put("atl_token", tokenValue);
			}
			params.put("webResourceManager", ComponentAccessor.getWebResourceManager());
			params.put("i18n", ComponentAccessor.getJiraAuthenticationContext().getI18nHelper());
			params.put("eventCount", fData != null ? fData.length : 0);
			params.put("events", fData);
			params.put("action", this);
			params.put("baseurl", baseurl);
			// The issue key is read from the first row; with no rows the template gets no
			// "issuekey" at all.
			if (fData != null && fData.length > 0) {
				params.put("issuekey", fData[0].getIssueKey());
			}
			return templatingEngine.render(TemplateSources.file(PLUGIN_TEMPLATES + templateName)).applying(params).asHtml();
		} catch (VelocityException e) {
			LOG.error("Error while rendering velocity template for '" + templateName + "'.", e);
			return "Velocity template generation failed.";
		}
	}
	
	public String getStyledTime(Date d) {
		// Passes epoch milliseconds to the styler; d must be non-null.
		return fTimeStyler.getStyledTime(d.getTime());
	}
	
	@Override
	public java.util.Date getTimePerformed() {
		// No time is supplied for this action, so any caller gets UnsupportedOperationException;
		// isDisplayActionAllTab returns false, so Jira does not merge it into the All tab.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isDisplayActionAllTab() {
		return false;
	}
	
	public String renderDate(java.util.Date d) {
		return fDateFormatter.format(d);
	}
	
	public KeyValueBean[] getEventTypesAsKeyValue() {
		// Fetched on first use and reused for every later getEventName call on this instance.
		if (fEvents == null) {
			fEvents = fAccessor.getEventTypesAsKeyValue(); 
		}
		return fEvents;
	}
	
	/**
	 * Return the event type name for a given id.
	 */
	public String getEventName(Long id) {
		String ret = null;
		if (id != null) {
			KeyValueBean[] events = getEventTypesAsKeyValue();
			// Each stored id string is parsed as an int, so a non-numeric id throws
			// NumberFormatException. The loop does not stop on a match, so with duplicate ids the
			// last one wins; an unknown or null id returns null.
			for (int i = 0; i < events.length; i++) {
				if (Integer.parseInt(events[i].getId()) == id.intValue()) {
					ret = events[i].getName();
				}
			}
		}
		return ret;
	}
	
	public String getUserAvatarUrl(String avatarUserId) {
		String ret = "";
		// A null or empty id returns "" rather than null. Otherwise the URL is built for viewing
		// by the logged-in user.
		if (avatarUserId != null && !avatarUserId.isEmpty()) {
			final ApplicationUser remoteUser = getRemoteUser();
			ret = fAccessor.getAvatarAbsoluteURL(remoteUser, avatarUserId);
		}
		return ret;
	}

	public ApplicationUser getUser(String key) {
		
		ApplicationUser user = null;
		if (key != null && !key.isEmpty()) {
			// The value is tried as a user key first and then as a username, so either form in
			// stored data resolves.
			user = fUserManager.getUserByKey(key);
			if (user == null) {
				user = fUserManager.getUserByName(key);
			}
		}
		return user;
	}
	
	public String[] getAddressees(String csvAddressees) {
		String[] ret = null;
		if (csvAddressees != null && csvAddressees.length() > 0) {
			// Returns null, not an empty array, for null or empty input. Parts are not trimmed, so
			// "a, b" yields "a" and " b".
			ret = csvAddressees.split(",");
		}
		return ret;
	}
	
	public ApplicationUser getRemoteUser() {
		return ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
	}

	public Comment getComment(Long id) {

		Comment c = null;
		if (id != null) {
			c = ComponentAccessor.getCommentManager().getCommentById(id);
		}
		return c;
	}

	public String renderComment(Long id) {
		Comment comment = getComment(id);
		String s = null;
		if (comment != null) { 
			Issue issue = comment.getIssue();
			FieldLayoutManager fieldLayoutManager = ComponentAccessor.getFieldLayoutManager();
			// Uses the renderer configured for the comment field in the layout of the issue's
			// project and issue type, so the comment body renders as it does on the issue.
			FieldLayoutItem fieldLayoutItem = fieldLayoutManager.getFieldLayout(issue.getProjectObject(), issue.getIssueType().getId()).getFieldLayoutItem("comment");
			RendererManager rendererManager = ComponentAccessor.getRendererManager();
			s = rendererManager.getRenderedContent(fieldLayoutItem.getRendererType(), comment.getBody(), issue.getIssueRenderContext());
		}
		return s;
	}

	public boolean isVisibleToLoggedInUser(NotificationHistoryIssueTabBean historyBean) {
		/*
		 * Visible only when the issue has a reporter and the entry has a comment that is not
		 * restricted to a group or project role, and either the reporter's email matches a
		 * Jira addressee or non-Jira addressees were notified.
		 */
		boolean canSee = false;
		// The issue is looked up again from the bean's key rather than passed in.
		final Issue issue = ComponentAccessor.getIssueManager().getIssueObject(historyBean.getIssueKey());

		final ApplicationUser reporter = issue.getReporter();
		if (reporter == null) return canSee;
		boolean projectRoleVeto = false;
		boolean groupRoleVeto = false;
		Long commentId = historyBean.getComment();
		Comment comment = null;
		if (commentId != null) {
			comment = getComment(commentId);
			if (comment != null) {
				// The role level is checked first, and the group level is only read when the
				// comment has no role restriction; either restriction vetoes visibility.
				ProjectRole projectRole = comment.getRoleLevel();
				if (projectRole != null) {
					projectRoleVeto = true;
				}
				else  {
					final String groupLevel = comment.getGroupLevel();
					if (groupLevel != null) {
						groupRoleVeto = true;
					}
				}
			}
		}
		if (comment != null && !groupRoleVeto && !projectRoleVeto) {
			final String reporterEmailAddress = issue.getReporter().getEmailAddress();
			final String jiraAddresseeUsers = historyBean.getJiraAddresseeUsers();
			final String nonJiraAddressees = historyBean.getNonJiraAddressees();
			if (jiraAddresseeUsers != null) {
				final String[] jiraUsers = jiraAddresseeUsers.split(",");
				for (int i = 0; i < jiraUsers.length; i++) {
					// Entries are resolved as user keys here. For example, "k1,k2" looks up k1 and
					// then k2, and the first whose email equals the reporter's email, ignoring
					// case, grants visibility.
					final ApplicationUser u = fUserManager.getUserByKey(jiraUsers[i]);
					if (u != null) {
						final String email = u.getEmailAddress();
						if (email != null && email.equalsIgnoreCase(reporterEmailAddress)) {
							canSee = true;
							break;
						}
					}
				}
			}
			// We're still here so let's check if any non-Jira users were sent notifications.
			// This simply denotes if a non-Jira user was part of the conversation - the
			// individual addresses are not parsed.
			if (!canSee && nonJiraAddressees != null) {
				canSee = true;
			}
		}
		return canSee;
	}

	/**
	 * Get an interval formatted as days, hours and minutes, e.g. "2 days and 5 minutes".
	 */
	public String getResponseTime(final Date startDate, final Date endDate) {
		String diff = null;
		if (startDate != null && endDate != null) {
			// Days, hours and minutes are printed, so 1 day, 2 hours and 5 minutes gives
			// "1 day, 2 hours and 5 minutes". Weeks are folded into days, so 10 days prints as
			// "10 days".
			final Period p = new Period(startDate.getTime(), endDate.getTime(), PeriodType.dayTime());
			final PeriodFormatter daysHoursMinutes = new PeriodFormatterBuilder()
			     .appendDays()
			     .appendSuffix(" day", " days")
			     .appendSeparator(", ", " and ")
			     .appendHours()
			     .appendSuffix(" hour", " hours")
			     .appendSeparator(", ", " and ")
			     .appendMinutes()
			     .appendSuffix(" minute", " minutes")
			     .toFormatter();
			diff = p.toString(daysHoursMinutes); 
		}
		return diff;
	}
	
	public void setLastDate(final Date d) {
		 // A null date leaves the previous value in place, so getLastDate returns the last
		 // non-null date set.
		 if (d != null) {
			 fTmpDate = d;
		 }
	}
	
	public Date getLastDate() {
		return fTmpDate;
	}
	
	public Issue getIssue(final String key) {
		return ComponentAccessor.getIssueManager().getIssueObject(key);
	}
	
	public Date getCreatedDate(final Issue issue) {
		// Copies the issue's creation timestamp into a plain Date.
		return new Date(issue.getCreated().getTime());
	}
	
	/*
	 * Checks whether the reporter's username appears in the Jira addressee CSV.
	 */
	public boolean isReporterAnAddressee(final NotificationHistoryIssueTabBean historyBean) {
		boolean matched = false;
		final String jiraAddresseeCsv = historyBean.getJiraAddresseeUsers();
		if (jiraAddresseeCsv != null) {
			Issue issue = ComponentAccessor.getIssueManager().getIssueObject(historyBean.getIssueKey());
			final ApplicationUser reporterUser = issue.getReporter();
			if (reporterUser != null) {
				// Unlike isVisibleToLoggedInUser, which resolves entries as keys and compares
				// emails, this compares the reporter's username directly with each CSV entry,
				// ignoring case. For example, "alpha,beta" matches a reporter named "Beta".
				final String id = reporterUser.getName();
				final String csvUserIds[] = jiraAddresseeCsv.split(",");
				for (int i = 0; i < csvUserIds.length; i++) {
					if (csvUserIds[i].equalsIgnoreCase(id)) {
						matched = true;
						break;
					}
				}
			}
		}
		return matched;
	}
}
