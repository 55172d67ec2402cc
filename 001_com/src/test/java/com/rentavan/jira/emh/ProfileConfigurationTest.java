/*
 * Exercises profile configuration on a started host, with admin signed in and profile auditing
 * switched on in the class setup. The admin-only list, XML update, create and upload endpoints are
 * called over HTTP through ConfigFixture. Copying, deleting, exporting, validating and the
 * auditing filter are driven directly through IJEMHActiveObjectService, ProfileService and the
 * modules the host creates. exportOf picks one profile's XML out of the full export by its id
 * prefix, and withoutIds strips row ids and the revision, so an exported profile and its import
 * can be compared as text. Profiles pile up across tests in the shared host, so assertions check
 * containment or filter by profile id instead of counting all profiles.
 */
package com.rentavan.jira.emh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.rest.ui.model.ProfileCreationBean;
import com.rentavan.jira.emh.rest.ui2.profiles.ProfilesResource;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.service.IJEMHAdviceManager;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.ImportExportHelper;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ProfileService;
import com.rentavan.jira.emh.servlet.ProfileAuditingServletFilter;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHProfileAuditEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.export.ProfileHydrationManager;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Profiles over REST: listed, created, edited, copied, deleted, exported to a ZIP and imported
 * back, each change audited. The resources that check only for an admin are called over HTTP; the
 * others from behind their licence check, through the services they call.
 */
public class ProfileConfigurationTest
{
	/**
	 * Base of every plugin REST path used here.
	 */
	private static final String REST = "/rest/jemh/1.0";

	/**
	 * The active objects service, looked up once after the host starts and shared by the tests and
	 * helpers.
	 */
	private static IJEMHActiveObjectService sAos;

	@BeforeClass
	public static void startHost() throws Exception
	{
		StartedHost.fresh();
		ConfigFixture.signIn("admin");
		sAos = StartedHost.component(IJEMHActiveObjectService.class);
		// Auditing must be on before any profile changes, or the audit test would find no rows for
		// its profile.
		ConfigFixture.saveAuditConfig(config -> config.setProfileAuditingEnabled(true));
	}

	@Test
	public void licensedResourcesRefuseWithoutLicence() throws Exception
	{
		// The public profile list sits behind the licence check, so even admin is refused on this
		// unlicensed host.
		assertEquals(401, StartedHost.get(REST + "/public/profile/list", "admin").statusCode());
	}

	@Test
	public void profilesAreCreatedListedEditedCopiedAndDeleted() throws Exception
	{
		ProfileBean support = ConfigFixture.createProfile("Support", "support@example.com");
		ProfileBean sales = ConfigFixture.createProfile("Sales", "sales@example.com");
		assertTrue(names().containsAll(List.of("Support", "Sales")));

		// edit: the profile's own XML with another name
		String xml = exportOf(support.getProfileId()).replace("<name>Support</name>", "<name>Support desk</name>");
		// The revision before the edit, so the check below can show that the update raised it.
		int revision = sAos.getProfileById(support.getProfileId()).getRevision();
		// updateFromXml takes the target id in the query and the XML as a multipart file; here the
		// XML's own profileId matches that id, so the update is accepted.
		HttpResponse<String> edited = ConfigFixture.postFile(REST + "/api/profile/updateFromXml?profileId=" + support.getProfileId(), "admin", "profileXml",
				"support.xml", "text/xml", xml.getBytes(StandardCharsets.UTF_8));
		// The response body is the assertion message, so a refusal shows its reason.
		assertEquals(edited.body(), 200, edited.statusCode());
		assertEquals("Support desk", sAos.getProfileById(support.getProfileId()).getName());
		assertTrue(sAos.getProfileById(support.getProfileId()).getRevision() > revision);

		// copy and delete, as the profiles resource does
		JEMHProfileEntity copy = sAos.getCopyOfProfileById(sAos.getProfileById(sales.getProfileId()), ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
		// The copy's name is the source name after the prefix Copy of:, it keeps the first catch
		// address, and it gets a new id.
		assertEquals("Copy of: Sales", copy.getName());
		assertEquals("sales@example.com", copy.getConfiguration().getCatchAddressValues()[0].getValue());
		assertNotEquals(sales.getProfileId(), copy.getID());
		int copyId = copy.getID();
		// the host's mail handler uses profile 1, which is therefore kept; the copy is used by none
		ProfilesResource resource = StartedHost.get().createModule(ProfilesResource.class);
		// Profile 1 is named in the host mail handler's handler.params, so exactly one handler
		// uses it.
		assertEquals(1, resource.getHandlersForProfile(1).size());
		assertEquals("profileId=1", resource.getHandlersForProfile(1).get(0).getProperty("handler.params"));
		assertTrue(resource.getHandlersForProfile(copyId).isEmpty());
		// The copy is dropped from the cache before its row is deleted, so no cached profile
		// outlives the stored one.
		StartedHost.component(IJEMHCacheManager.class).deleteProfileFromCache(copyId);
		sAos.delete(copy);
		assertNull(sAos.getProfileById(copyId));
		// The deleted copy no longer shows in the REST list either.
		assertFalse(names().contains("Copy of: Sales"));
	}

	@Test
	public void exportedZipImportsBackAsEqualProfiles() throws Exception
	{
		// These two are exported together with any profiles left by earlier tests.
		ConfigFixture.createProfile("Billing", "billing@example.com");
		ConfigFixture.createProfile("Orders", "orders@example.com");
		// as profiles/exportAllProfiles writes its ZIP
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// Closing the ZipOutputStream writes the ZIP's central directory, so the bytes are read
		// only after the try block.
		try (ZipOutputStream out = new ZipOutputStream(zip))
		{
			ImportExportHelper.getEntryBytes(StartedHost.component(ProfileService.class).exportAllProfiles(), out);
		}
		int imported = 0;
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray())))
		{
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry())
			{
				// Entry names start with the exported profile's id and a dash; a name such as
				// 12-Billing.xml gives 12.
				int originalId = Integer.parseInt(entry.getName().substring(0, entry.getName().indexOf('-')));
				// readAllBytes on a ZipInputStream reads only the current entry, which
				// getNextEntry positioned.
				HttpResponse<String> response = ConfigFixture.postFile(REST + "/profile/upload", "admin", "file", entry.getName(), "text/xml", in.readAllBytes());
				JsonNode result = ConfigFixture.json(response).get("results").get(0);
				int importedId = result.get("profileId").asInt();
				// An upload creates a new profile rather than overwriting the exported one.
				assertNotEquals(originalId, importedId);
				assertEquals(withoutIds(exportOf(originalId)), withoutIds(exportOf(importedId)));
				imported++;
			}
		}
		// At least two, because the export also holds profiles from other tests.
		assertTrue(imported >= 2);

		// one profile's XML, as profiles/exportSingleProfile gives it
		int single = ConfigFixture.createProfile("Single", "single@example.com").getProfileId();
		// The hydration manager is built by hand from the host's components to export one cached
		// profile as plain XML.
		String xml = new ProfileHydrationManager(StartedHost.component(JEMHModuleFactory.class), sAos, StartedHost.component(JiraStaticAccessor.class),
				ComponentAccessor.getJiraAuthenticationContext(), StartedHost.component(PluginLicenseManager.class),
				StartedHost.component(JiraDataAccessor.class), StartedHost.component(JEMHDataService.class), StartedHost.component(IJEMHVelocityManager.class),
				StartedHost.component(IJEMHAdviceManager.class), StartedHost.component(IJEMHCacheManager.class))
				.exportProfileBeanAsXml(StartedHost.component(IJEMHCacheManager.class).getProfile(single));
		JsonNode result = ConfigFixture.json(ConfigFixture.postFile(REST + "/profile/upload", "admin", "file", "single.xml", "text/xml", xml.getBytes(StandardCharsets.UTF_8)));
		// Upload accepts a single XML file as well as ZIP entries, and the result matches apart
		// from ids.
		assertEquals(withoutIds(exportOf(single)), withoutIds(exportOf(result.get("results").get(0).get("profileId").asInt())));
	}

	@Test
	public void eachProfileChangeIsAudited() throws Exception
	{
		ProfileBean profile = ConfigFixture.createProfile("Audited", "audited@example.com");
		int id = profile.getProfileId();
		// an update from XML over HTTP, and an XML install
		String xml = exportOf(id);
		// The rename over HTTP is the first audit row for this profile.
		ConfigFixture.postFile(REST + "/api/profile/updateFromXml?profileId=" + id, "admin", "profileXml", "a.xml", "text/xml",
				xml.replace("<name>Audited</name>", "<name>Audited once</name>").getBytes(StandardCharsets.UTF_8));
		// Installing the same XML again is audited as an IMPORT with no XML before the update,
		// which the last check looks for.
		assertEquals(200, ConfigFixture.postFile(REST + "/api/profile/create", "admin", "profileXml", "a.xml", "text/xml", xml.getBytes(StandardCharsets.UTF_8)).statusCode());
		// a screen's change through the auditing filter, as the profile screen makes it once its check has passed
		Filter filter = (Filter) StartedHost.get().createModule(ProfileAuditingServletFilter.class);
		// A POST to the profile update action: the rename made inside the chain becomes the second
		// audit row.
		filter.doFilter(request("/secure/admin/jemh/JEMHProfiles!update.jspa", "POST", id), null, (req, resp) -> {
			JEMHProfileEntity entity = sAos.getProfileById(id);
			entity.setName("Audited twice");
			entity.save();
		});
		// a read through the filter changes nothing and is not audited
		filter.doFilter(request("/secure/admin/jemh/JEMHProfiles.jspa", "GET", id), null, (req, resp) -> {
			// This save also writes to the profile, but a GET through the filter records no audit
			// row, which the count of two below confirms.
			JEMHProfileEntity entity = sAos.getProfileById(id);
			entity.setName("Not audited");
			entity.save();
		});

		// Only rows of this profile, sorted by row id; the before and after checks below rely on
		// that order.
		List<JEMHProfileAuditEntity> updates = Arrays.stream(sAos.getProfileAuditEntities()).filter(a -> a.getProfileId() == id)
				.sorted(Comparator.comparingInt(JEMHProfileAuditEntity::getID)).collect(Collectors.toList());
		// Exactly the XML update and the filtered POST; the GET adds none.
		assertEquals(2, updates.size());
		assertTrue(updates.get(0).getProfileXmlBeforeUpdate().contains("<name>Audited</name>"));
		assertTrue(updates.get(0).getProfileXmlAfterUpdate().contains("<name>Audited once</name>"));
		assertTrue(updates.get(1).getProfileXmlAfterUpdate().contains("<name>Audited twice</name>"));
		assertTrue(Arrays.stream(sAos.getProfileAuditEntities()).anyMatch(a -> "IMPORT".equals(a.getEventType()) && a.getProfileXmlBeforeUpdate() == null));
	}

	@Test
	public void mistakesAreAnsweredWithTheCodesOwnErrors() throws Exception
	{
		// creation without a name, with an address that is none
		ProfileService profiles = StartedHost.component(ProfileService.class);
		// An empty name and a mailbox address that is neither an Internet address nor a regular
		// expression; both errors come back, in this order.
		ProfileCreationBean bean = new ProfileCreationBean();
		bean.setMailboxAddress("not an address");
		bean.setMailboxAddressType("plain");
		List<String> errors = profiles.validateCreate(bean).getErrors().stream().map(e -> e.getMessage()).collect(Collectors.toList());
		assertEquals(List.of("Profile name should not be empty.", "This is not a valid Internet address or Regular Expression."), errors);

		ProfileBean first = ConfigFixture.createProfile("First", "first@example.com");
		ProfileBean second = ConfigFixture.createProfile("Second", "second@example.com");
		String xml = exportOf(first.getProfileId());
		// another profile's id than the XML's
		HttpResponse<String> mismatch = ConfigFixture.postFile(REST + "/api/profile/updateFromXml?profileId=" + second.getProfileId(), "admin", "profileXml",
				"f.xml", "text/xml", xml.getBytes(StandardCharsets.UTF_8));
		// updateFromXml refuses XML whose profileId differs from the id in the query.
		assertEquals(400, mismatch.statusCode());
		assertEquals("Profile ID (from XML) does not match against the Existing Profile", ConfigFixture.json(mismatch).get("message").asText());
		// an unknown id
		assertEquals(304, ConfigFixture.postFile(REST + "/api/profile/update", "admin", "profileXml", "f.xml", "text/xml",
				xml.replace("<profileId>" + first.getProfileId() + "</profileId>", "<profileId>999</profileId>").getBytes(StandardCharsets.UTF_8))
				.statusCode());
		// a file that is no profile
		JsonNode upload = ConfigFixture.json(ConfigFixture.postFile(REST + "/profile/upload", "admin", "file", "x.xml", "text/xml", "no profile".getBytes(StandardCharsets.UTF_8)));
		// An unparsable file is reported by the name of its XML binding exception, and nothing is
		// imported.
		assertTrue(upload.get("errorMessage").asText().startsWith("javax.xml.bind."));
		assertEquals(0, upload.get("results").size());
		// not an admin
		assertEquals(401, StartedHost.get(REST + "/api/profile/list", "fred").statusCode());
	}

	private static List<String> names() throws Exception
	{
		List<String> ret = new ArrayList<>();
		// Each list entry's profileName, in the order the admin REST list returns them.
		ConfigFixture.json(StartedHost.get(REST + "/api/profile/list", "admin")).forEach(p -> ret.add(p.get("profileName").asText()));
		return ret;
	}

	/** The profile's XML as the profiles resource exports it. */
	private static String exportOf(int profileId) throws Exception
	{
		// Export keys start with the profile id and a dash, so the prefix 1- never matches the key
		// of profile 12; get throws if the profile is absent.
		Map<String, String> all = StartedHost.component(ProfileService.class).exportAllProfiles();
		return all.entrySet().stream().filter(e -> e.getKey().startsWith(profileId + "-")).findFirst().get().getValue();
	}

	/** The XML without the ids of its rows, which differ between the exported profile and its import, and the revision. */
	private static String withoutIds(String xml)
	{
		// Drops each element whose tag ends in Id or id around a number, such as
		// <profileId>7</profileId>, the backreference making the closing tag match the opening
		// one, then the revision element.
		return xml.replaceAll("<(\\w*[iI]d)>\\d+</\\1>", "").replaceAll("<revision>\\d+</revision>", "");
	}

	private static HttpServletRequest request(String servletPath, String method, int profileId)
	{
		// A dynamic proxy answers only the calls the filter needs here; every other method returns
		// null, so a method returning a primitive would throw when null is unboxed.
		return (HttpServletRequest) Proxy.newProxyInstance(ProfileConfigurationTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, m, args) -> {
					switch (m.getName())
					{
						case "getServletPath":
							return servletPath;
						case "getMethod":
							return method;
						case "getParameter":
							// Only the profileId parameter has a value; every other name gives
							// null.
							return "profileId".equals(args[0]) ? String.valueOf(profileId) : null;
						default:
							return null;
					}
				});
	}
}
