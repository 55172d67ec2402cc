/* Host stand-in (stubs/): Jira's IssueTemplateContext; only the members this plug-in calls. */
package com.atlassian.jira.mail;

public class IssueTemplateContext
{
	private final java.util.Locale fLocale;
	private final com.atlassian.jira.event.issue.IssueEvent fIssueEvent;
	private final TemplateIssueFactory fTemplateIssueFactory;
	private final com.atlassian.jira.event.type.EventTypeManager fEventTypeManager;
	private final com.atlassian.jira.config.properties.ApplicationProperties fApplicationProperties;
	private final com.atlassian.jira.util.I18nHelper.BeanFactory fBeanFactory;
	private final com.atlassian.jira.util.JiraDurationUtils fJiraDurationUtils;

	public IssueTemplateContext(java.util.Locale locale, com.atlassian.jira.event.issue.IssueEvent issueEvent, TemplateIssueFactory templateIssueFactory,
			com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager fieldLayoutManager, com.atlassian.jira.issue.RendererManager rendererManager,
			com.atlassian.jira.user.util.UserManager userManager, com.atlassian.jira.util.JiraDurationUtils jiraDurationUtils,
			com.atlassian.jira.event.type.EventTypeManager eventTypeManager, com.atlassian.jira.web.action.util.DiffViewRenderer diffViewRenderer,
			com.atlassian.plugin.webresource.WebResourceUrlProvider webResourceUrlProvider, com.atlassian.jira.config.properties.ApplicationProperties applicationProperties,
			com.atlassian.jira.util.I18nHelper.BeanFactory beanFactory, com.atlassian.jira.issue.changehistory.metadata.HistoryMetadataManager historyMetadataManager,
			com.atlassian.jira.issue.changehistory.metadata.renderer.HistoryMetadataRenderHelper historyMetadataRenderHelper,
			com.atlassian.jira.datetime.DateTimeFormatterFactory dateTimeFormatterFactory)
	{
		// Only these seven of the constructor's arguments are kept; the renderers, managers and
		// formatters that Jira's class uses are ignored here.
		fLocale = locale;
		fIssueEvent = issueEvent;
		fTemplateIssueFactory = templateIssueFactory;
		fEventTypeManager = eventTypeManager;
		fApplicationProperties = applicationProperties;
		fBeanFactory = beanFactory;
		fJiraDurationUtils = jiraDurationUtils;
	}

	/**
	 * The velocity parameters that a mail about the issue event is rendered with.
	 */
	public java.util.Map<String, Object> getTemplateParams()
	{
		// Jira's map holds more entries; here only these ten keys are set, plus eventTypeName when
		// the event type is known.
		java.util.Map<String, Object> params = new java.util.HashMap<String, Object>();
		params.put("event", fIssueEvent);
		params.put("issue", fTemplateIssueFactory.getTemplateIssue(fIssueEvent.getIssue()));
		params.put("remoteUser", TemplateUser.getUser(fIssueEvent.getUser()));
		params.put("comment", fIssueEvent.getComment());
		params.put("worklog", fIssueEvent.getWorklog());
		params.put("changelog", fIssueEvent.getChangeLog());
		params.put("params", fIssueEvent.getParams());
		params.put("i18n", fBeanFactory.getInstance(fLocale));
		params.put("jiraDurationUtils", fJiraDurationUtils);
		params.put("baseurl", fApplicationProperties.getString("jira.baseurl"));
		com.atlassian.jira.event.type.EventType eventType = fEventTypeManager.getEventType(fIssueEvent.getEventTypeId());
		if (eventType != null)
		{
			params.put("eventTypeName", eventType.getName());
		}
		return params;
	}
}
