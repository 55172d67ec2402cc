package com.rentavan.jira.emh;

import static org.junit.Assert.assertEquals;

import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.export.beans.NotificationProjectMappingBean;
import com.rentavan.jira.emh.api.integration.ITEventListenerManager;
import com.rentavan.jira.emh.api.integration.beans.NotificationHistoryIssueTabBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.service.IJEMHMessageManager;
import com.rentavan.jira.emh.service.IJEMHTemplateManager;
import com.rentavan.jira.emh.service.INotificationHistoryManager;
import com.rentavan.jira.emh.service.NotificationTracker;
import com.rentavan.jira.emh.service.listener.INotificationHandler;
import com.rentavan.jira.emh.service.listener.JiraUserNotifier;
import com.rentavan.jira.emh.service.listener.NonJiraUserNotifier;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHLsnProjMapping;
import com.rentavan.jira.emh.ui.ao.JEMHNotificationHistoryEntity;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.context.GlobalIssueContext;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.mail.internet.MimeMessage;

/**
 * Outbound mail of issue events from behind the licence check: the project mapping made through
 * the plug-in's listener service, the issue events the host raises, and the notification handlers
 * run as the event processor runs them once the check has passed; and the mails that land in the
 * host's outbox.
 */
public final class IssueEventMail
{
	/** The text custom field that holds an issue's email participants (non-Jira users). */
	public static final String PARTICIPANTS = "Email Participants";

	private IssueEventMail()
	{
	}

	/** Registered with the host's event publisher: keeps the issue events it gets. */
	public static class Capture
	{
		final List<IssueEvent> fEvents = new ArrayList<>();

		@EventListener
		public void onIssueEvent(IssueEvent event)
		{
			fEvents.add(event);
		}
	}

	/**
	 * Enables the event listener and maps project TEST with the default notification scheme, every
	 * standard event to the default template sets and the non-Jira users read from the
	 * participants field, which is made when missing; the mapping stores notification history.
	 */
	public static JEMHLsnProjMapping mapProject(IJEMHDataTypes.EmailFormatTypes nonJiraFormat) throws Exception
	{
		CustomFieldManager fields = ComponentAccessor.getCustomFieldManager();
		if (fields.getCustomFieldObjectByName(PARTICIPANTS) == null)
		{
			fields.createCustomField(PARTICIPANTS, null, fields.getCustomFieldType("com.atlassian.jira.plugin.system.customfieldtypes:textfield"),
					null, List.of(GlobalIssueContext.getInstance()), List.of());
		}
		ITEventListenerManager listener = StartedHost.component(ITEventListenerManager.class);
		listener.setEventListenerEnabled(true);
		NotificationProjectMappingBean bean = listener.createEventListenerEntry(ComponentAccessor.getProjectManager().getProjectObjByKey("TEST"));
		bean.setNonJiraUserCF(PARTICIPANTS);
		bean.setNonJiraEmailFormat(nonJiraFormat);
		listener.updateProjectMapping(bean);
		JEMHLsnProjMapping ret = StartedHost.component(IJEMHActiveObjectService.class).getListenerProjectMapping(bean.getId());
		ret.setStoreHistory(true);
		ret.save();
		return ret;
	}

	public static ApplicationUser user(String name)
	{
		return ComponentAccessor.getUserManager().getUserByName(name);
	}

	/** A new TEST issue reported by admin, assigned to fred, with the participants given. */
	public static Issue createIssue(String summary, String participants) throws Exception
	{
		CustomField field = ComponentAccessor.getCustomFieldManager().getCustomFieldObjectByName(PARTICIPANTS);
		return IssueFixture.create(summary, input -> input.setAssigneeId("fred").addCustomFieldValue(field.getId(), participants));
	}

	/** The one issue event the host raises while the action runs. */
	public static IssueEvent raised(Runnable action) throws Exception
	{
		Capture capture = new Capture();
		EventPublisher publisher = StartedHost.component(EventPublisher.class);
		publisher.register(capture);
		try
		{
			action.run();
		}
		finally
		{
			publisher.unregister(capture);
		}
		assertEquals(1, capture.fEvents.size());
		return capture.fEvents.get(0);
	}

	/**
	 * Runs the notification handlers on the event as the event processor does once its licence
	 * check has passed (history recorded when the mapping stores it, the non-Jira users first) and
	 * returns the mails that land in the outbox.
	 */
	public static List<MimeMessage> notify(IssueEvent event, JEMHLsnProjMapping mapping) throws Exception
	{
		File outbox = StartedHost.get().getSettings().getOutbox();
		Set<String> before = new HashSet<>(Arrays.asList(outbox.list()));
		IJEMHActiveObjectService aos = StartedHost.component(IJEMHActiveObjectService.class);
		INotificationHistoryManager history = StartedHost.component(INotificationHistoryManager.class);
		NotificationHistoryIssueTabBean bean = mapping.isStoreHistory() ? history.createNotificationHistoryBean(event,
				JEMHNotificationHistoryEntity.NotificationDirection.outbound, JEMHNotificationHistoryEntity.TransportType.email) : null;
		JiraDataAccessor accessor = StartedHost.component(JiraDataAccessor.class);
		PermissionManager permissions = StartedHost.component(PermissionManager.class);
		IJEMHTemplateManager templates = StartedHost.component(IJEMHTemplateManager.class);
		IJEMHMessageManager messages = StartedHost.component(IJEMHMessageManager.class);
		APIAccessor api = StartedHost.component(APIAccessor.class);
		NotificationTracker tracker = new NotificationTracker();
		for (INotificationHandler handler : new INotificationHandler[] {
				new NonJiraUserNotifier(accessor, permissions, templates, messages, aos, api, history),
				new JiraUserNotifier(accessor, permissions, templates, messages, aos, api, history) })
		{
			handler.handleNotification(event, aos.getListenerConfiguration(), mapping, bean, new HashSet<>(), tracker);
		}
		List<MimeMessage> ret = new ArrayList<>();
		for (File f : outbox.listFiles())
		{
			if (!before.contains(f.getName()))
			{
				try (InputStream in = new FileInputStream(f))
				{
					ret.add(new MimeMessage(null, in));
				}
			}
		}
		return ret;
	}

	/** Empties the host's outbox, so that a test sees the mails it sends. */
	public static void emptyOutbox() throws Exception
	{
		File[] sent = StartedHost.get().getSettings().getOutbox().listFiles();
		for (File mail : sent != null ? sent : new File[0])
		{
			mail.delete();
		}
	}

	/** The text of each mail in the host's outbox. */
	public static List<String> outbox() throws Exception
	{
		List<String> ret = new ArrayList<>();
		File[] sent = StartedHost.get().getSettings().getOutbox().listFiles();
		for (File mail : sent != null ? sent : new File[0])
		{
			ret.add(new String(Files.readAllBytes(mail.toPath()), StandardCharsets.UTF_8));
		}
		return ret;
	}

	/** The mail sent to the address, or null. */
	public static MimeMessage to(List<MimeMessage> mails, String address) throws Exception
	{
		for (MimeMessage mail : mails)
		{
			if (mail.getAllRecipients() != null && Arrays.stream(mail.getAllRecipients()).anyMatch(a -> a.toString().equals(address)))
			{
				return mail;
			}
		}
		return null;
	}

	/** The text of the mail's first part. */
	public static String body(MimeMessage mail) throws Exception
	{
		Object content = mail.getContent();
		while (content instanceof javax.mail.Multipart)
		{
			content = ((javax.mail.Multipart) content).getBodyPart(0).getContent();
		}
		return content.toString().replace("\r\n", "\n");
	}
}
