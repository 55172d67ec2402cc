/*
 * Checks which addresses the event listener mails for an issue event, and whether each gets the
 * html form or the text form. One issue is created for the whole class, with a participants value
 * of three addresses, and its creation event is kept. Before each test a new text-format project
 * mapping is made and the listener's disabled domains are cleared, so one test's settings do not
 * carry into the next. `recipients` renders the mails for an event through the current mapping and
 * reduces them to address → form. The tests then vary the group restriction, the disabled domains,
 * the comment requirement and comment visibility.
 */
package com.rentavan.jira.emh.service.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rentavan.jira.emh.IssueEventMail;
import com.rentavan.jira.emh.StartedHost;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHLsnConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLsnProjMapping;
import com.rentavan.jira.emh.ui.ao.JEMHLsnProjMapping.GroupRestrictionCondition;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;

import java.util.Map;
import java.util.TreeMap;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Recipient selection: which Jira users (the notification scheme's, filtered by the mapping's
 * group restriction, the disabled domains and the comment's visibility) and which non-Jira users
 * (the participants field, filtered the same way and by the comment rule) are mailed, and in
 * which form.
 */
public class RecipientSelectionTest
{
	/**
	 * Created once in `createIssue` and used as the comment target in the later tests.
	 */
	private static Issue gIssue;
	/**
	 * The creation event, replayed by several tests against differently configured mappings.
	 */
	private static IssueEvent gCreated;
	private JEMHLsnProjMapping fMapping;

	@BeforeClass
	public static void createIssue() throws Exception
	{
		StartedHost.fresh();
		IssueEventMail.mapProject(IJEMHDataTypes.EmailFormatTypes.text);
		// `raised` returns the event fired while the lambda runs. The checked exception is wrapped
		// because the lambda cannot throw it.
		gCreated = IssueEventMail.raised(() -> {
			try
			{
				// The participants are split by "; " and by a line break. The second test expects
				// all three addresses, so both separators are read as separators.
				gIssue = IssueEventMail.createIssue("Heating off", "one@example.org; two@blocked.org\nthree@example.org");
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		});
	}

	@Before
	public void mapProject() throws Exception
	{
		// A new mapping per test; `restrict` and the setters below change only this one.
		fMapping = IssueEventMail.mapProject(IJEMHDataTypes.EmailFormatTypes.text);
		JEMHLsnConfigEntity config = StartedHost.component(IJEMHActiveObjectService.class).getListenerConfiguration();
		// Clears the disabled domains, which the second test sets on the shared listener
		// configuration.
		config.setDisabledDomains(null);
		config.save();
	}

	/** Each recipient's address and the form of the mail: html (a Jira user's) or text (a non-Jira user's). */
	private Map<String, String> recipients(IssueEvent event) throws Exception
	{
		Map<String, String> ret = new TreeMap<>();
		for (MimeMessage mail : IssueEventMail.notify(event, fMapping))
		{
			// The first body part's content type decides the form: text/html counts as html, and
			// any other type counts as text.
			String type = ((Multipart) mail.getContent()).getBodyPart(0).getContentType();
			// Keyed on the first recipient only, so each mail is expected to go to one address. A
			// second mail to the same address would replace the first in the map.
			ret.put(mail.getAllRecipients()[0].toString(), type.startsWith("text/html") ? "html" : "text");
		}
		return ret;
	}

	private void restrict(GroupRestrictionCondition condition, String groups)
	{
		fMapping.setGroupRestrictionCond(condition);
		fMapping.setGroupRestriction(groups);
		fMapping.save();
	}

	@Test
	public void groupRestrictionSelectsOrHandsJiraUsersToTheNonJiraForm() throws Exception
	{
		// "none" turns off the participants field, leaving only the two Jira users from the
		// notification scheme.
		fMapping.setNonJiraUserCF("none");
		fMapping.save();
		assertEquals(Map.of("admin@example.com", "html", "fred@example.com", "html"), recipients(gCreated));

		restrict(GroupRestrictionCondition.mustHaveGroupToNotify, "jira-administrators");
		assertEquals(Map.of("admin@example.com", "html"), recipients(gCreated));

		restrict(GroupRestrictionCondition.mustNotHaveGroupToNotify, "jira-administrators");
		assertEquals(Map.of("fred@example.com", "html"), recipients(gCreated));

		// a member of the group is mailed as a non-Jira user
		restrict(GroupRestrictionCondition.groupMemberIsNonJira, "jira-administrators");
		// With groupMemberIsNonJira, admin, a jira-administrators member, is still mailed but in
		// the text form.
		assertEquals(Map.of("admin@example.com", "text", "fred@example.com", "html"), recipients(gCreated));

		// without the right to use Jira (the host's licence check refuses every user), each user is mailed as a non-Jira user
		restrict(GroupRestrictionCondition.ifJiraSoftwareNoProductAccessIsNonJira, null);
		assertEquals(Map.of("admin@example.com", "text", "fred@example.com", "text"), recipients(gCreated));
	}

	@Test
	public void nonJiraUsersComeFromTheParticipantsFieldLessTheDisabledDomains() throws Exception
	{
		// The default mapping adds the three participants in text form next to the two Jira users.
		assertEquals(Map.of("admin@example.com", "html", "fred@example.com", "html", "one@example.org", "text", "two@blocked.org", "text",
				"three@example.org", "text"), recipients(gCreated));

		JEMHLsnConfigEntity config = StartedHost.component(IJEMHActiveObjectService.class).getListenerConfiguration();
		config.setDisabledDomains(".*@blocked\\.org,fred@example.com");
		config.save();
		assertEquals(Map.of("admin@example.com", "html", "one@example.org", "text", "three@example.org", "text"), recipients(gCreated));
	}

	@Test
	public void nonJiraUsersWaitForACommentWhereTheMappingRequiresOne() throws Exception
	{
		fMapping.setNonJiraReqCommentToNotify(true);
		// Non-Jira users are held back for events outside this list. The creation event yields
		// only the two Jira users, while the comment event yields all five.
		fMapping.setNonJiraReqCommentEvents("1, 3");
		fMapping.save();
		assertEquals(Map.of("admin@example.com", "html", "fred@example.com", "html"), recipients(gCreated));
		IssueEvent commented = IssueEventMail.raised(() -> ComponentAccessor.getCommentManager().create(gIssue, IssueEventMail.user("fred"),
				"On it", true));
		assertEquals(5, recipients(commented).size());
	}

	@Test
	public void restrictedCommentReachesOnlyTheUsersWhoMaySeeIt() throws Exception
	{
		// The comment is visible only to the jira-administrators group, so fred and the three
		// non-Jira participants receive nothing.
		IssueEvent commented = IssueEventMail.raised(() -> ComponentAccessor.getCommentManager().create(gIssue, IssueEventMail.user("admin"),
				"Administrators only", "jira-administrators", null, true));
		assertEquals(Map.of("admin@example.com", "html"), recipients(commented));
	}
}
