/*
 * Checks that a custom field of the plug-in's transition attachments type stores the id of an
 * issue attachment picked through an ordinary issue edit, and hands that choice to its view. The
 * single test creates the field, an issue and one PDF attachment, updates the issue through
 * IssueService, then reloads the issue and compares the stored value with the Velocity parameters
 * the field type builds for it.
 */
package com.rentavan.jira.emh.cf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rentavan.jira.emh.IssueFixture;
import com.rentavan.jira.emh.StartedHost;

import com.atlassian.jira.bc.customfield.CustomFieldDefinition;
import com.atlassian.jira.bc.customfield.CustomFieldService;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParametersImpl;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The transition attachments field, a field of the plug-in's custom field type on an issue of the
 * host: the value an edit stores, and the field's view of it.
 */
public class TransitionAttachmentsCustomFieldTest
{
	@BeforeClass
	public static void freshHost() throws Exception
	{
		StartedHost.fresh();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void anAttachmentChosenOnTheIssueIsStoredAndShownAsTheSelection() throws Exception
	{
		ApplicationUser admin = ComponentAccessor.getUserManager().getUserByName("admin");
		// Admin is set as the current user in the authentication context as well as being passed
		// to each service call below.
		ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(admin);
		CustomFieldService fields = StartedHost.component(CustomFieldService.class);
		// validateCreate(...).get() yields the checked definition and create(...).get() the new
		// CustomField; the cfType is the plug-in key and the module key joined by a colon.
		CustomField field = fields.create(fields.validateCreate(admin, CustomFieldDefinition.builder()
				.cfType("com.rentavan.jira.jemh-ui:jemh-transition-attachments").name("Send attachments").build()).get()).get();
		IssueService issues = ComponentAccessor.getIssueService();
		Issue issue = IssueFixture.create("Invoice");
		File file = Files.createTempFile("invoice", ".pdf").toFile();
		// A few bytes are written so the temporary file has content to attach.
		Files.writeString(file.toPath(), "%PDF-1.4");
		ComponentAccessor.getAttachmentManager().createAttachment(new CreateAttachmentParamsBean.Builder(file, "invoice.pdf",
				"application/pdf", admin, issue).build());
		// Index 0 is the attachment just made, because the issue was created empty in this test.
		Attachment attachment = ComponentAccessor.getAttachmentManager().getAttachments(issue).get(0);

		IssueInputParametersImpl edit = new IssueInputParametersImpl();
		// The value goes in as the attachment id in string form, as a submitted edit form would
		// carry it.
		edit.addCustomFieldValue(field.getIdAsLong(), attachment.getId().toString());
		assertTrue(issues.update(admin, issues.validateUpdate(admin, issue.getId(), edit)).isValid());

		// The issue is read again because the object held since creation predates the update and
		// its stored field value.
		issue = ComponentAccessor.getIssueManager().getIssueObject(issue.getId());
		assertEquals(List.of(attachment.getId().toString()), field.getValue(issue));
		// The field layout item is passed as null; the map must hold the chosen id as selectedKey,
		// every attachment of the issue keyed by its id string as valuesMap, and the field type
		// itself as action, whose getAttachmentName turns an id back into a file name.
		Map<String, Object> view = field.getCustomFieldType().getVelocityParameters(issue, field, null);
		assertEquals(attachment.getId().toString(), view.get("selectedKey"));
		assertEquals(Map.of(attachment.getId().toString(), attachment), view.get("valuesMap"));
		assertEquals("invoice.pdf", ((JEMHTransitionAttachmentsCustomField) view.get("action")).getAttachmentName(attachment.getId().toString()));
	}
}
