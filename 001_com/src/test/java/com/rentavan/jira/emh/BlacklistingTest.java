/*
 * Checks blacklisting against a freshly started host. Global size-and-type entries and per-project
 * fingerprint and subject entries are created over REST, read back through the integration
 * manager, and removed as the blacklisting screen removes them. The project attachment filter is
 * then run on sample attachments before and after a removal. The setup stores the active object
 * service, the blacklisting manager and project TEST in static fields that every case shares.
 * Cases remove the entries that would otherwise leak into others.
 */
package com.rentavan.jira.emh;

import static org.junit.Assert.assertEquals;

import com.rentavan.jira.emh.api.integration.ITBlacklistingManager;
import com.rentavan.jira.emh.engine.CommentDto;
import com.rentavan.jira.emh.engine.support.ProjectAttachmentBlacklistFilter;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.mail.MailUtils.Attachment;

import java.io.IOException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Blacklisting, global and per project: entries added over REST, listed, removed, and the
 * attachment filter of inbound mail then dropping what they name.
 */
public class BlacklistingTest
{
	/**
	 * The same bytes are uploaded as a fingerprint and later sent as logo.txt with type
	 * text/plain; since that attachment is dropped, the fingerprint matches on content regardless
	 * of file name or MIME type.
	 */
	private static final byte[] LOGO = "a signature logo".getBytes(StandardCharsets.UTF_8);

	private static IJEMHActiveObjectService sAos;
	private static ITBlacklistingManager sBlacklists;
	private static Project sTest;

	@BeforeClass
	public static void startHost() throws Exception
	{
		// Starts the host before any component lookup, since each of the following lines asks the
		// started host for its components.
		StartedHost.fresh();
		sAos = StartedHost.component(IJEMHActiveObjectService.class);
		sBlacklists = StartedHost.component(ITBlacklistingManager.class);
		// Project TEST scopes the per-project entries and is the project the filter helper runs
		// for.
		sTest = ComponentAccessor.getProjectManager().getProjectObjByKey("TEST");
	}

	@Test
	public void licensedResourcesRefuseWithoutLicence() throws Exception
	{
		// The host holds no licence, so a resource that checks one answers 401 even to admin.
		assertEquals(401, StartedHost.get("/rest/jemh/1.0/blacklisting/wipeFromAllProjects/1", "admin").statusCode());
	}

	@Test
	public void entriesAreAddedListedAndRemovedAndTheFilterUsesThem() throws Exception
	{
		// global: images under 100 bytes; the project's: a logo's fingerprint and a subject
		assertEquals(200, ConfigFixture.postForm("/rest/jemh/1.0/blacklisting/createBySizeAndMimeType", "admin", "jemhIgnoreBelowSize", "100",
				"jemhContentType", "image/.*").statusCode());
		// The project key and description go in the query string because the body carries only the
		// multipart file part.
		assertEquals(200, ConfigFixture.postFile("/rest/jemh/1.0/project/blacklisting/createByAttachment?projectKey=TEST&blacklistDescription=logo",
				"admin", "file", "logo.gif", "image/gif", LOGO).statusCode());
		assertEquals(200, ConfigFixture.postForm("/rest/jemh/1.0/project/blacklisting/createBySubject", "admin", "projectKey", "TEST", "subjectRegexp",
				"Out of Office.*").statusCode());

		// A null project reads the global list, where the size rule created above is the only
		// entry.
		assertEquals(List.of("image/.*"), sBlacklists.getBlacklistSize(null).stream().map(b -> b.getMimeTypeRegexp()).collect(Collectors.toList()));
		assertEquals(List.of("logo"), sBlacklists.getBlacklistFingerprint(sTest).stream().map(b -> b.getDescription()).collect(Collectors.toList()));
		assertEquals("TEST", sBlacklists.getBlacklistFingerprint(sTest).get(0).getScopedProjectKey());
		// Counts only entries with the new regexp, so other subject entries of the project do not
		// affect the check.
		assertEquals(1, sBlacklists.getBlacklistSubjects(sTest).stream().filter(b -> "Out of Office.*".equals(b.getRegexp())).count());

		Attachment icon = new Attachment("image/png", "icon.png", new byte[50]);
		Attachment logo = new Attachment("text/plain", "logo.txt", LOGO);
		Attachment report = new Attachment("application/pdf", "report.pdf", new byte[50]);
		// icon.png is image/png at 50 bytes, under the 100-byte image rule, so it is dropped;
		// logo.txt matches the fingerprint; report.pdf is also 50 bytes but application/pdf does
		// not match image/.*, so only it is kept.
		assertEquals(List.of("report.pdf"), filtered(icon, logo, report));

		// removed, as the blacklisting screen removes an entry
		int id = sBlacklists.getBlacklistFingerprint(sTest).get(0).getId();
		// The stored file is deleted by id before the entity itself, while the entity can still be
		// looked up.
		StartedHost.component(JEMHDataService.class).deleteBlacklistFile(id);
		sAos.delete(sAos.getBlacklistEntity(id));
		assertEquals(0, sBlacklists.getBlacklistFingerprint(sTest).size());
		// With the fingerprint gone logo.txt is kept, while icon.png is still dropped by the
		// global size rule.
		assertEquals(List.of("logo.txt", "report.pdf"), filtered(icon, logo, report));
	}

	@Test
	public void mistakesAreAnsweredWithTheCodesOwnErrors() throws Exception
	{
		// an upload without its file
		HttpResponse<String> noFile = StartedHost.send(StartedHost.request("/rest/jemh/1.0/blacklisting/createByAttachment", "admin")
				.header("Content-Type", "multipart/form-data; boundary=b")
				.POST(HttpRequest.BodyPublishers.ofString("--b\r\nContent-Disposition: form-data; name=\"atl_token\"\r\n\r\nno-check\r\n--b--\r\n")));
		// The multipart body holds only an atl_token field and no file part, so the resource
		// answers 400 with its own message.
		assertEquals(400, noFile.statusCode());
		assertEquals("Provided file for attachment upload was null", noFile.body());
		// neither an admin nor the project's admin
		assertEquals(401, ConfigFixture.postForm("/rest/jemh/1.0/project/blacklisting/createBySubject", "fred", "projectKey", "TEST", "subjectRegexp", "x")
				.statusCode());
	}

	@Test
	public void anUploadedFingerprintLeavesNoTempFileBehind() throws Exception
	{
		// larger than the upload's in-memory threshold, so it passes through a temp file
		byte[] banner = ("a company banner " + UUID.randomUUID() + "\n").repeat(400).getBytes(StandardCharsets.UTF_8);
		assertEquals(200, ConfigFixture.postFile("/rest/jemh/1.0/blacklisting/createByAttachment?blacklistDescription=banner", "admin", "file",
				"banner.png", "image/png", banner).statusCode());
		// removed again, as the blacklisting screen removes an entry, so the other cases see only theirs
		int id = sBlacklists.getBlacklistFingerprint(null).stream().filter(b -> "banner".equals(b.getDescription())).findFirst().get().getId();
		StartedHost.component(JEMHDataService.class).deleteBlacklistFile(id);
		sAos.delete(sAos.getBlacklistEntity(id));
		// Any file whose name starts with upload_ and has the banner's bytes would be a leftover
		// of the upload; try-with-resources closes the directory stream.
		try (Stream<Path> temp = Files.list(Path.of(System.getProperty("java.io.tmpdir"))))
		{
			assertEquals(List.of(), temp.filter(f -> f.getFileName().toString().startsWith("upload_")).filter(f -> sameBytes(f, banner))
					.collect(Collectors.toList()));
		}
	}

	private static boolean sameBytes(Path file, byte[] content)
	{
		try
		{
			return Arrays.equals(Files.readAllBytes(file), content);
		}
		catch (IOException e)
		{
			// A file that cannot be read, for example one removed between listing and reading,
			// counts as not matching.
			return false;
		}
	}

	/** The attachments of a mail for the project that the project attachment filter keeps, as issue creation runs it. */
	private static List<String> filtered(Attachment... attachments)
	{
		// A new processing report per call keeps one call's results apart from the next; the
		// comment body and the empty list are only the other inputs the filter needs.
		Attachment[] kept = new ProjectAttachmentBlacklistFilter(sAos, new InboundMailProcessingReport()).filter(sTest, new CommentDto("body"),
				attachments, List.of());
		// A null result from the filter is read as an empty list of kept names.
		return kept == null ? List.of() : Arrays.stream(kept).map(Attachment::getFilename).collect(Collectors.toList());
	}
}
