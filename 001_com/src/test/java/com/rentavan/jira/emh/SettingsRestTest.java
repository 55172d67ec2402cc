/*
 * Exercises settings both over HTTP through StartedHost and by calling host components looked up
 * by type. A fresh host is started once and admin is signed in. The admin user, the active-object
 * service and one profile named Support are kept in static fields for every test. put sends a JSON
 * body with PUT, and limit scans the limits listing for a single key. Changes that a test stores,
 * such as limits, feature flags, catch addresses, listener mappings and test cases, remain for the
 * rest of the class. Only the advisor test restores its change, doing so in a finally block.
 */
package com.rentavan.jira.emh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rentavan.jira.emh.api.export.beans.AdvisoryBean;
import com.rentavan.jira.emh.api.export.beans.FeatureEnablementBean;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.integration.beans.ScriptBean;
import com.rentavan.jira.emh.api.preproc.ScriptPreProcResultBean;
import com.rentavan.jira.emh.engine.support.RegexpFieldProcessorRenderHelper;
import com.rentavan.jira.emh.api.integration.ITStaticResourceManager;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.service.IJEMHAdviceManager;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.IJEMHScriptEngineManager;
import com.rentavan.jira.emh.service.IJEMHSupportZIPManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ProfileService;
import com.rentavan.jira.emh.service.ResourceBundleMessageSourceExtension;
import com.rentavan.jira.emh.service.TestCaseService;
import com.rentavan.jira.emh.service.TestCaseService.TestCaseCreationParameters;
import com.rentavan.jira.emh.service.TestCaseService.TestCaseCreationValidationResult;
import com.rentavan.jira.emh.testcase.TestCase;
import com.rentavan.jira.emh.testcase.TestCaseNotFoundException;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHCatchAddressEntity;
import com.rentavan.jira.emh.ui.ao.JEMHConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLsnConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLsnProjMapping;
import com.rentavan.jira.emh.ui.ao.JEMHStaticResourceEntity;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import java.io.File;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.script.ScriptException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Settings: limits, features, the React screens' texts, the welcome check, a profile's catch
 * addresses, the support ZIP, the advisor, script contexts and field processor previews, static
 * resources, the event listener settings and test case records, through the calls the resources
 * make once their licence check has passed, and over HTTP where a resource checks only the caller.
 */
public class SettingsRestTest
{
	private static IJEMHActiveObjectService gAos;
	/**
	 * This is the entity of the one profile created in setup. Tests read its profile ID and its
	 * configuration ID from it.
	 */
	private static JEMHProfileEntity gProfile;
	private static ApplicationUser gAdmin;

	@BeforeClass
	public static void createProfile() throws Exception
	{
		StartedHost.fresh();
		ConfigFixture.signIn("admin");
		gAdmin = ComponentAccessor.getUserManager().getUserByName("admin");
		gAos = StartedHost.component(IJEMHActiveObjectService.class);
		// createProfile returns a bean, and its ID is used to load the stored entity that the
		// tests change.
		gProfile = gAos.getProfileById(ConfigFixture.createProfile("Support", "jira@example.com").getProfileId());
	}

	private static HttpResponse<String> put(String path, String json) throws Exception
	{
		// The caller's user name is passed to StartedHost.request, and a JSON content type is
		// added before the PUT body.
		return StartedHost.send(StartedHost.request(path, "admin").header("Content-Type", "application/json")
				.PUT(HttpRequest.BodyPublishers.ofString(json)));
	}

	/** A limit as the limits screen lists them all (its current values). */
	private static JsonNode limit(String key) throws Exception
	{
		// The listing is an array of sections, each with a limits array. The first limit whose key
		// matches is returned, and null is returned when no section holds the key.
		HttpResponse<String> items = StartedHost.get("/rest/jemh/1.0/limits/items", "admin");
		assertEquals(200, items.statusCode());
		for (JsonNode aSection : new ObjectMapper().readTree(items.body()))
		{
			for (JsonNode aLimit : aSection.get("limits"))
			{
				if (key.equals(aLimit.get("key").getTextValue()))
				{
					return aLimit;
				}
			}
		}
		return null;
	}

	@Test
	public void unlicensedTheSettingsResourcesRefuse() throws Exception
	{
		// Admin is signed in, so this 401 comes from the licence check and not from the caller's
		// rights.
		assertEquals(401, StartedHost.get("/rest/jemh/1.0/api/config/customFields", "admin").statusCode());
	}

	@Test
	public void limitsAreListedAndUpdatedOverHttp() throws Exception
	{
		// These are the defaults before any update: 500 for the template cache and 200 for the
		// user macro cache.
		assertEquals(500, limit("templateCache").get("value").getIntValue());
		assertEquals(200, limit("userMacroCache").get("value").getIntValue());
		// The body is a JSON array of changes, each naming section, key, value and expiry. Both
		// the value 600 and the expiry 12 are read back below.
		assertEquals(200, put("/rest/jemh/1.0/limits/update",
				"[{\"section\":\"cache\",\"key\":\"templateCache\",\"value\":600,\"expiry\":12}]").statusCode());
		assertEquals(600, limit("templateCache").get("value").getIntValue());
		assertEquals(12, limit("templateCache").get("expiry").getIntValue());
		// an empty update, and a caller who is no administrator
		assertEquals(400, put("/rest/jemh/1.0/limits/update", "[]").statusCode());
		assertEquals(401, StartedHost.get("/rest/jemh/1.0/limits/items", "fred").statusCode());
	}

	@Test
	public void anUnknownLimitKeyAddsNoSecondCopyOfTheLimits() throws Exception
	{
		// The size is taken after a first lookup of the unknown key. A second lookup must then
		// return null and leave the limit count unchanged.
		gAos.getLimitByKey("node.unknown");
		int limits = gAos.getAllLimits().size();
		assertNull(gAos.getLimitByKey("node.unknown"));
		assertEquals(limits, gAos.getAllLimits().size());
	}

	@Test
	public void reactTextsComeFromTheBundleTheResourceListNames() throws Exception
	{
		ResourceBundleMessageSourceExtension texts = StartedHost.component(ResourceBundleMessageSourceExtension.class);
		// what I18nResource.getI18nResources serves for locale "en"
		Map<String, String> english = texts.getKeyValues("en_ui2");
		assertEquals("Welcome", english.get("welcome.title"));
		assertEquals("{{_0}} profiles", english.get("profiles.count"));
		// a locale the list does not name gets the default texts
		assertEquals(english, texts.getKeyValues("xx_ui2"));
	}

	@Test
	public void featuresAndTheWelcomeCheckFollowWhatIsStored() throws Exception
	{
		IJEMHCacheManager cache = StartedHost.component(IJEMHCacheManager.class);
		// The flag is off on a fresh host. After saveFeatureEnablement the cache answers with the
		// saved values.
		assertFalse(cache.getFeatureEnablement().isIssueAdHocEnabled());
		FeatureEnablementBean features = new FeatureEnablementBean();
		features.setIssueAdHocEnabled(true);
		features.setNewUIEnabled(true);
		gAos.saveFeatureEnablement(features);
		assertTrue(cache.getFeatureEnablement().isIssueAdHocEnabled());
		assertTrue(cache.getFeatureEnablement().isNewUIEnabled());
		// WelcomeResource.anyExistingProfiles
		assertEquals(1, cache.getProfileCount());
	}

	@Test
	public void catchAddressesOfAProfileAreReadChangedAndChecked() throws Exception
	{
		// as ConfigResource.setCatchEmails adds a new address to the profile's configuration
		JEMHConfigEntity config = gAos.getConfigurationById(gProfile.getConfiguration().getID());
		JEMHCatchAddressEntity added = gAos.createCatchAddressEntity();
		added.setValue("help@example.com");
		added.setPlain(true);
		added.setConfiguration(config);
		added.save();
		// The values are collected after re-reading the configuration, which must hold both the
		// address given at profile creation and the one added here.
		List<String> values = new ArrayList<>();
		for (JEMHCatchAddressEntity address : gAos.getConfigurationById(config.getID()).getCatchAddressValues())
		{
			values.add(address.getValue());
		}
		assertTrue(values.toString(), values.contains("jira@example.com") && values.contains("help@example.com"));
		// ConfigResource.validateCatchEmails lists what neither check accepts
		ProfileService profiles = StartedHost.component(ProfileService.class);
		// These are the two checks. "help at example" is not an internet address, and
		// "help[@example.com" has an unclosed bracket, so it is not a valid regular expression.
		assertTrue(profiles.isValidInternetAddress("help@example.com"));
		assertFalse(profiles.isValidInternetAddress("help at example"));
		assertTrue(profiles.isValidRegExp("help.*@example\\.com"));
		assertFalse(profiles.isValidRegExp("help[@example.com"));
	}

	@Test
	public void supportZipHoldsTheMailItsReportTheProfileAndTheDescription() throws Exception
	{
		// AuditedMail.run processes the mail and returns its audit event, which the ZIP is then
		// built from.
		JEMHAuditEventEntity event = AuditedMail.run("From: jane@example.com\r\nTo: jira@example.com\r\nSubject: Broken\r\n"
				+ "Message-ID: <zip@example.com>\r\n\r\nIt is broken.\r\n");
		IJEMHSupportZIPManager zips = StartedHost.component(IJEMHSupportZIPManager.class);
		// The ZIP is built from the event, the admin, the profile exporter, the profile and the
		// description. The entries read below must hold the mail, the HTML report, the profile
		// export and the description text.
		File zip = zips.getSupportZip(event, gAdmin, ConfigFixture.profileExporter(), gProfile, true, true, true, "It broke on Monday", true);
		// where AuditEventResource.getJemhSupportZip finds it for the admin
		assertEquals(new File(StartedHost.component(JEMHDataService.class).getSupportHome(), zips.filterForFileName(gAdmin.getKey()) + ".zip"), zip);
		// try-with-resources closes the ZipFile after the entries have been read.
		try (ZipFile entries = new ZipFile(zip))
		{
			assertTrue(read(entries, "testCase.eml").contains("Subject: Broken"));
			assertTrue(read(entries, "htmlReport.html").contains("<td>Broken</td>"));
			assertTrue(read(entries, "jemhProfile.xml").contains("Support"));
			assertEquals("It broke on Monday", read(entries, "IssueDescription.txt"));
		}
		// filterForFileName drops the dot and the hyphen, so "jira.user-1" becomes "jirauser1".
		// The ZIP's file name is the admin's key filtered the same way.
		assertEquals("jirauser1", zips.filterForFileName("jira.user-1"));
	}

	private static String read(ZipFile zip, String name) throws Exception
	{
		// getEntry returns null for a missing entry. The assertion carries the entry name as its
		// message, so a failure shows which entry was absent.
		ZipEntry entry = zip.getEntry(name);
		assertTrue(name, entry != null);
		// The whole entry is read and decoded as UTF-8.
		return new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void advisorChecksTheDefaultReporterOfAProfile() throws Exception
	{
		IJEMHAdviceManager advisor = StartedHost.component(IJEMHAdviceManager.class);
		IJEMHCacheManager cache = StartedHost.component(IJEMHCacheManager.class);
		// a new profile names no default reporter
		String notSet = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText("advisory.defaultReporterPriv.notSet.summary");
		ProfileBean profile = advisor.initAdvice(cache.getProfile(gProfile.getID()));
		// The total is taken before a reporter is set. A reporter who is no administrator must
		// remove exactly this one advisory.
		int advised = profile.getAdvisories().getTotalAdvisories();
		assertTrue(summaries(profile).contains(notSet));
		// one who is no administrator leaves nothing to advise
		JEMHConfigEntity config = gAos.getConfigurationById(gProfile.getConfiguration().getID());
		// fred is used in this class as a signed-in user who is no administrator. The limits and
		// listener calls refuse him with 401.
		config.setReporterUserName("fred");
		gAos.saveJEMHConfigEntity(config, gProfile);
		try
		{
			ProfileBean withReporter = advisor.initAdvice(cache.getProfile(gProfile.getID()));
			assertFalse(summaries(withReporter).contains(notSet));
			assertEquals(advised - 1, withReporter.getAdvisories().getTotalAdvisories());
		}
		finally
		{
			// The reporter is cleared in finally, so later tests see the profile without a
			// reporter even when an assertion fails.
			config.setReporterUserName(null);
			gAos.saveJEMHConfigEntity(config, gProfile);
		}
	}

	private static List<String> summaries(ProfileBean profile)
	{
		List<String> ret = new ArrayList<>();
		for (AdvisoryBean advice : profile.getAdvisories().getProfileAdvisories())
		{
			ret.add(advice.getSummary());
		}
		return ret;
	}

	@Test
	public void scriptContextAndFieldProcessorPreviews() throws Exception
	{
		// ScriptContextResource.getScriptFieldProcContext starts from the generic context
		Map<String, Object> context = StartedHost.component(IJEMHGenericContextProvider.class).getGenericScriptContext();
		// On a failure the assertion message lists the context's keys.
		assertTrue(context.keySet().toString(), context.containsKey("issueManager") && context.containsKey("jemhUtils"));
		// ScriptFPResource.renderPreview runs the script with a result map in that context
		Map<String, Object> resultMap = new HashMap<>();
		// The same context map carries resultMap into both script runs. The first script's put
		// must show up in resultMap after the run.
		context.put("resultMap", resultMap);
		IJEMHScriptEngineManager scripts = StartedHost.component(IJEMHScriptEngineManager.class);
		// The engine name and language are passed by name. print's output comes back with a
		// trailing newline.
		assertEquals("done\n", scripts.runScript("resultMap.put('priority', 'High'); print('done');", "OpenJDK Nashorn", "ECMAScript", context).getOutput());
		assertEquals(Map.of("priority", "High"), resultMap);
		try
		{
			// The call is left unterminated, so runScript throws the expected ScriptException.
			// fail() is reached only if the call returns.
			scripts.runScript("resultMap.put(", "OpenJDK Nashorn", "ECMAScript", context);
			fail();
		}
		catch (ScriptException expected)
		{
			// the preview answers "Script Execution failure: ..."
		}
		// RegexpFieldProcResource.renderPreview renders the value template over the matched text
		RegexpFieldProcessorRenderHelper regexp = new RegexpFieldProcessorRenderHelper(scripts,
				StartedHost.component(IJEMHGenericContextProvider.class), StartedHost.component(IJEMHVelocityManager.class));
		// The matched text "Order 1234" is bound to $body and the admin to $contextUser, so the
		// template renders "Order 1234 by admin".
		assertEquals("Order 1234 by admin", regexp.renderRegexpVelocityScript("$body by $contextUser.name", null, "Order 1234", gAdmin));
	}

	@Test
	public void staticResourcesAreCreatedAndEncoded() throws Exception
	{
		ITStaticResourceManager resources = StartedHost.component(ITStaticResourceManager.class);
		// The first resource has no project (null) and the second belongs to TEST. The global
		// lookup then yields the png resource as element 0.
		resources.createStaticResource(null, 1, 1, "A dot", "image/png", "dot.png", new byte[] {1, 2, 3});
		resources.createStaticResource(ComponentAccessor.getProjectManager().getProjectObjByKey("TEST"), 0, 0, "Terms", "text/plain", "terms.txt",
				"Terms".getBytes(StandardCharsets.UTF_8));
		assertEquals(2, gAos.getAllStaticResources().length);
		JEMHStaticResourceEntity dot = gAos.getGlobalStaticResources()[0];
		// what StaticResource.encode answers once its check has passed
		assertEquals("data:image/png;base64,AQID", StartedHost.component(JEMHDataService.class).getInlineData(dot));
		// over HTTP: the inline form needs the licence; an unknown resource is gone whoever asks
		assertEquals(403, StartedHost.get("/rest/jemh/1.0/staticresource/encode/" + dot.getID(), "admin").statusCode());
		assertEquals(410, StartedHost.get("/rest/jemh/1.0/staticresource/encode/999", "admin").statusCode());
	}

	@Test
	public void eventListenerSettingsAnswerOverHttp() throws Exception
	{
		// The authinfo reply for TEST, sent while the listener is off.
		assertEquals("{\"visible\":\"false\",\"admin\":\"true\"}",
				StartedHost.get("/rest/jemh/1.0/eventlistener/enablement/authinfo/TEST", "admin").body());
		// With the listener disabled, the project reply explains that before anything else.
		assertEquals("JEMH Event Listener is currently disabled", projectConfig().get("detail").getTextValue());
		// the listener on, with a mapping for other projects, then one for TEST (as the listener screen saves them)
		JEMHLsnConfigEntity listener = gAos.getListenerConfiguration();
		listener.setListenerEnabled(true);
		listener.save();
		// With the listener on and only an "OTHER.*" mapping, TEST matches nothing, so the detail
		// changes to the no-mapping message.
		JEMHLsnProjMapping others = gAos.createListenerProjectMapping("OTHER.*", null);
		others.setConfig(listener);
		others.save();
		assertEquals("No JEMH Event Listener Project Mapping is defined for this project: TEST", projectConfig().get("detail").getTextValue());
		// Once TEST has its own mapping, the reply names the project and that mapping's ID.
		JEMHLsnProjMapping test = gAos.createListenerProjectMapping("TEST", null);
		test.setConfig(listener);
		test.save();
		JsonNode mapped = projectConfig();
		assertEquals("TEST", mapped.get("projectKey").getTextValue());
		assertEquals(test.getID(), mapped.get("mappingId").getIntValue());
		// fred is refused with 401 where admin received 200.
		assertEquals(401, StartedHost.get("/rest/jemh/1.0/eventlistener/enablement/project/TEST", "fred").statusCode());
	}

	private static JsonNode projectConfig() throws Exception
	{
		// The status is asserted before parsing, so a refused call fails here and not as a JSON
		// error.
		HttpResponse<String> response = StartedHost.get("/rest/jemh/1.0/eventlistener/enablement/project/TEST", "admin");
		assertEquals(200, response.statusCode());
		return new ObjectMapper().readTree(response.body());
	}

	@Test
	public void testCaseRecordsAreCreatedCopiedAndDeleted() throws Exception
	{
		TestCaseService testCases = StartedHost.component(TestCaseService.class);
		// The count is taken first because other tests in this class also create test cases. The
		// later counts are checked against it.
		int before = testCases.getAllTestCasesExcludingContent().size();
		TestCase first = create(testCases, "From: jane@example.com\r\nTo: jira@example.com\r\nSubject: Case one\r\n\r\nOne.\r\n");
		TestCase second = create(testCases, "From: joe@example.com\r\nTo: jira@example.com\r\nSubject: Case two\r\n\r\nTwo.\r\n");
		assertEquals("Case one", first.getSubject());
		// The second test case is reloaded by ID and copied, which makes three added records.
		TestCase copy = testCases.copy(testCases.getTestCaseBydId(second.getId()));
		assertEquals("Case two", copy.getSubject());
		assertEquals(before + 3, testCases.getAllTestCasesExcludingContent().size());
		// what TestCaseResource.exportTestCase streams
		assertTrue(testCases.getTestCaseBydId(first.getId()).getContent().contains("Subject: Case one"));
		// Deleting the copy leaves two added records.
		testCases.deleteTestCase(testCases.getTestCaseBydId(copy.getId()));
		assertEquals(before + 2, testCases.getAllTestCasesExcludingContent().size());
		// running one changes state: a GET (as a cross-site link sends) does not reach the run
		assertEquals(405, StartedHost.get("/rest/jemh/1.0/testcase/run/" + first.getId(), "admin").statusCode());

		// the resource's own refusals: no recipient, no content (400), an unknown test case (404)
		assertEquals("Test Cases require at least one recipient (To,Cc,Bcc)",
				testCases.validateCreate(parameters("From: jane@example.com\r\nSubject: Nobody\r\n\r\nNone.\r\n"), false).getErrors().get(0).getMessage());
		// Empty content gives "Test Case contains no content" as the first error.
		assertEquals("Test Case contains no content", testCases.validateCreate(parameters(""), false).getErrors().get(0).getMessage());
		try
		{
			// An unknown ID throws TestCaseNotFoundException instead of returning null. fail() is
			// reached only if it returns.
			testCases.getTestCaseBydId(999);
			fail();
		}
		catch (TestCaseNotFoundException expected)
		{
			// 404
		}
	}

	@Test
	public void scriptPreProcessingRewritesTheHeadersOfATestCase() throws Exception
	{
		IJEMHScriptEngineManager scripts = StartedHost.component(IJEMHScriptEngineManager.class);
		TestCase testCase = create(StartedHost.component(TestCaseService.class),
				"From: jane@example.com\r\nTo: jira@example.com\r\nSubject: Original\r\n\r\nBody.\r\n");
		// as ScriptPreProcessingResource.renderHeaderPreview runs it with the test case's mail and an installed engine
		ScriptBean engine = scripts.getInstalledScriptEngines().get(0);
		// These are the stored mail bytes of the test case, looked up by its ID.
		byte[] mail = StartedHost.component(JEMHDataService.class).getTestMailContent(gAos.getTestCaseEmailById(testCase.getId()));
		String script = "headerBeans.get('subject').setUpdatedVal('Changed'); print('rewritten');";
		// The script replaces the Subject header bean's value. The result records the old and new
		// value for each header, together with the console output.
		ScriptPreProcResultBean result = scripts.runPreProcHeaderScript(script, "Subject", engine, mail, gProfile.getID(), new InboundMailProcessingReport());
		assertNull(result.getException());
		assertEquals(Map.of("Subject", "Original"), result.getHeaderOldValues());
		assertEquals(Map.of("Subject", "Changed"), result.getHeaderNewValues());
		assertEquals("rewritten\n", result.getConsoleLog());
		// a test case that names no profile
		assertTrue(scripts.runPreProcHeaderScript(script, "Subject", engine, mail, 0, new InboundMailProcessingReport()).getException()
				.startsWith("IllegalStateException: Profile ID invalid: 0"));
	}

	private static TestCaseCreationParameters parameters(String content)
	{
		// Every test case here belongs to the Support profile and carries the same comment. Only
		// the content differs.
		return new TestCaseCreationParameters.Builder().profileId(gProfile.getID()).comment("from a test").content(content).build();
	}

	/** As TestCaseResource.createTestCase creates one once its check has passed. */
	private static TestCase create(TestCaseService testCases, String content)
	{
		// Validation runs with false and must succeed, because createTestCase takes the validation
		// result rather than the parameters.
		TestCaseCreationValidationResult valid = testCases.validateCreate(parameters(content), false);
		assertTrue(valid.isValid());
		return testCases.createTestCase(valid).getTestCase();
	}
}
