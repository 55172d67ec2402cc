/*
 * Checks directive sets. A zip of two XML beans is imported over REST, and the stored entities are
 * filtered, sorted, edited and saved again. A link is created for a new issue and invoked through
 * the public endpoint without a licence, which uses up the token and leaves the issue's priority
 * as it was. Errors from an unknown token, an unknown set id, a non-admin import and an import
 * without a file are checked against the code's own messages. The setup signs admin in and keeps
 * the active object service in a static field that every case shares.
 */
package com.rentavan.jira.emh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rentavan.jira.emh.service.DefaultDirectiveSetLinkManager;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHDirectiveSetEntity;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Directive sets: imported over REST, edited, linked to an issue of the host and invoked through
 * the public API, which is refused without a licence.
 */
public class DirectiveSetTest
{
	private static IJEMHActiveObjectService sAos;

	@BeforeClass
	public static void startHost() throws Exception
	{
		StartedHost.fresh();
		// Signs admin in on the test thread, as profile, set and link creation here run through
		// services rather than through a signed-in request.
		ConfigFixture.signIn("admin");
		sAos = StartedHost.component(IJEMHActiveObjectService.class);
	}

	@Test
	public void directiveSetsAreImportedAndEdited() throws Exception
	{
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip))
		{
			for (String name : List.of("Raise", "Lower"))
			{
				// Each set becomes its own entry, Raise.xml and Lower.xml; Raise carries
				// @priority=High and Lower carries @priority=Low.
				out.putNextEntry(new ZipEntry(name + ".xml"));
				out.write(directiveSet(name, "@priority=" + (name.equals("Raise") ? "High" : "Low")).getBytes(StandardCharsets.UTF_8));
			}
		}
		// The atl_token form field is sent ahead of the file part.
		HttpResponse<String> imported = ConfigFixture.postFile("/rest/jemh/1.0/directiveset/import", "admin", "file", "sets.zip", "application/zip", zip.toByteArray(),
				"atl_token", "no-check");
		// A successful import is answered with a 307 redirect to the event listener screen rather
		// than with 200.
		assertEquals(307, imported.statusCode());
		assertTrue(imported.headers().firstValue("Location").get().endsWith("/secure/admin/jemh/JEMHEventListener.jspa"));
		// Only sets whose description ends with " the priority", as directiveSet writes it, are
		// kept, so sets from other cases are excluded; sorting by name puts Lower at index 0 and
		// Raise at index 1.
		List<JEMHDirectiveSetEntity> sets = Arrays.stream(sAos.getAllDirectiveSets()).filter(d -> d.getDescription().endsWith(" the priority"))
				.sorted(Comparator.comparing(JEMHDirectiveSetEntity::getName)).collect(Collectors.toList());
		assertEquals(List.of("Lower", "Raise"), sets.stream().map(JEMHDirectiveSetEntity::getName).collect(Collectors.toList()));
		assertEquals("@priority=High", sets.get(1).getDirectives());
		assertEquals("enabled", sets.get(1).getStatus());

		// edited, as the directive set screen saves it once its check has passed
		JEMHDirectiveSetEntity lower = sAos.getDirectiveSet(sets.get(0).getID());
		lower.setName("Lowest");
		lower.setDirectives("@priority=Lowest");
		lower.save();
		// Reading the set again by id shows that save() stored the edit.
		assertEquals("@priority=Lowest", sAos.getDirectiveSet(lower.getID()).getDirectives());
	}

	@Test
	public void invokedWithoutLicenceTheLinkIsUsedAndTheIssueUnchanged() throws Exception
	{
		Issue issue = IssueFixture.create("A directive target");
		int profileId = ConfigFixture.createProfile("Directives", "jira@example.com").getProfileId();
		JEMHDirectiveSetEntity set = sAos.createDirectiveSet("Escalate", "Escalates", "@priority=High", null);
		// createDirectiveSet is passed no status, so the status is set and saved separately before
		// the link is made.
		set.setStatus("enabled");
		set.save();
		DefaultDirectiveSetLinkManager links = StartedHost.component(DefaultDirectiveSetLinkManager.class);
		String link = links.createDirectiveSetLink(links.getDirectiveSetLinkGroupId(), "admin", issue, set.getID(), profileId);
		// The link is a full URL; keeping it from the invoke path onward leaves the token as the
		// path's only query parameter.
		String path = link.substring(link.indexOf("/rest/jemh/latest/public/directiveset/invoke?token="));

		// json=true asks for a JSON answer, and the null user sends the request without signing
		// in.
		JsonNode answer = ConfigFixture.json(StartedHost.get(path + "&json=true", null));
		assertEquals("true", answer.get("success").asText());
		assertEquals(issue.getKey(), answer.get("issueKey").asText());
		// The priority stays Medium rather than the High the set names, since without a licence
		// the directives are not applied.
		assertEquals("Medium", ComponentAccessor.getIssueManager().getIssueObject(issue.getKey()).getPriority().getName());
		// The text after the first '=' is the token; the link is gone after one use.
		assertNull(sAos.getDirectiveSetLink(path.substring(path.indexOf('=') + 1)));
	}

	@Test
	public void mistakesAreAnsweredWithTheCodesOwnErrors() throws Exception
	{
		// a used or unknown token
		JsonNode unknown = ConfigFixture.json(StartedHost.get("/rest/jemh/latest/public/directiveset/invoke?json=true&token=nosuch", null));
		// An unknown or used token is reported in the JSON body under jemhError.
		assertTrue(unknown.get("jemhError").asText().startsWith("Token not found: The supplied link seems to have been used."));
		// a link to a directive set that does not exist
		DefaultDirectiveSetLinkManager links = StartedHost.component(DefaultDirectiveSetLinkManager.class);
		try
		{
			links.createDirectiveSetLink(links.getDirectiveSetLinkGroupId(), "admin", IssueFixture.create("A directive target"), 999, 1);
			// This line is reached only if no exception was thrown; an AssertionError is not
			// caught by the IllegalArgumentException handler below.
			throw new AssertionError("linked to no directive set");
		}
		catch (IllegalArgumentException e)
		{
			assertEquals("The provided directiveSetId [999] could not be found", e.getMessage());
		}
		// not an admin
		assertEquals(401, StartedHost.send(StartedHost.request("/rest/jemh/1.0/directiveset/import", "fred")
				.header("Content-Type", "multipart/form-data; boundary=b").POST(HttpRequest.BodyPublishers.ofString("--b--\r\n"))).statusCode());
	}

	@Test
	public void anImportWithoutItsFileIsAnsweredAsFailed() throws Exception
	{
		HttpResponse<String> noFile = StartedHost.send(StartedHost.request("/rest/jemh/1.0/directiveset/import", "admin")
				.header("Content-Type", "multipart/form-data; boundary=b").POST(HttpRequest.BodyPublishers.ofString("--b--\r\n")));
		assertEquals(400, noFile.statusCode());
		// The same empty multipart body sent as admin gets 400 and the import's own message.
		assertEquals("Error importing DirectiveSet file", noFile.body());
	}

	private static String directiveSet(String name, String directives)
	{
		// Builds the XML bean text for one set; the description is the name plus " the priority",
		// which the import case filters on.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n<DirectiveSetBean><name>" + name + "</name><description>" + name
				+ " the priority</description><directives>" + directives + "</directives><status>enabled</status></DirectiveSetBean>";
	}
}
