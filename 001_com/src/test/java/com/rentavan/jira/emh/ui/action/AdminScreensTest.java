/*
 * Exercises the plug-in's admin actions and project tabs, both over HTTP against the started host
 * and directly on action objects built by `Screens`. A class fixture creates one profile mapped to
 * project TEST, a forward template set and a header pre-processing task; their ids fill the query
 * string given to every action alias. The host has no valid licence, so screens behind the licence
 * check are reached by calling the step that follows the check (`Screens.call`, or rendering the
 * "success" view) rather than the entry command. Form-posting tests then read back what
 * `ConfigFixture.aos()` stored.
 */
package com.rentavan.jira.emh.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.rentavan.jira.emh.AuditedMail;
import com.rentavan.jira.emh.ConfigFixture;
import com.rentavan.jira.emh.InboundMail;
import com.rentavan.jira.emh.StartedHost;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.export.beans.TemplateSetBean;
import com.rentavan.jira.emh.api.extension.preproctask.IJEMHMailHeaderPreProcTask;
import com.rentavan.jira.emh.api.integration.ITStaticResourceManager;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.service.IJEMHTemplateManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.action.project.JEMHAdhocProjectTab;
import com.rentavan.jira.emh.ui.action.project.JEMHAuditingProjectTab;
import com.rentavan.jira.emh.ui.action.project.JEMHBlacklistingProjectTab;
import com.rentavan.jira.emh.ui.action.project.JEMHProjectConfig;
import com.rentavan.jira.emh.ui.action.project.JEMHStaticResourcesProjectTab;
import com.rentavan.jira.emh.ui.action.project.JEMHTestCaseProjectTab;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHBlacklistingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLDAPConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectEmailConfEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHPropertyEntity;
import com.rentavan.jira.emh.ui.ao.JEMHStaticResourceEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;

import java.lang.reflect.Field;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.dom4j.Element;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The admin screens and project tabs: each one opens from the started host (or sends an
 * unlicensed admin to the licensing screen where its command checks the licence), their views
 * render the plug-in's data from behind the check, and their commands change the settings.
 */
public class AdminScreensTest
{
	/** The aliases whose entry command checks the licence and sends an unlicensed admin to the licensing screen. */
	private static final Set<String> LICENCE_CHECKED = Set.of("JEMHCharts", "JEMHEventListener", "JEMHLdapConf", "JEMHLimits",
			"JEMHRegexpFP", "JEMHStatusNotifications", "JEMHTestCases");

	/**
	 * The fixture profile. Its id and configuration id go into the alias URLs and several screen
	 * parameters.
	 */
	private static JEMHProfileEntity gProfile;
	/**
	 * The profile's default mapping, edited by the mapping tests and rendered by the mapping view.
	 */
	private static int gMappingId;
	/**
	 * The fixture pre-processing task's id and key, sent as entityId and key to every alias so the
	 * task property screens find an entity.
	 */
	private static int gPreProcTaskId;
	private static String gPreProcTaskKey;

	@BeforeClass
	public static void profileWithAMappingAndATemplate() throws Exception
	{
		StartedHost.fresh();
		gProfile = ConfigFixture.createProfileMappedToTest("Screens profile");
		gMappingId = ConfigFixture.defaultMapping(gProfile).getID();
		// The template set gets its name after creation and is saved, so the templates view can
		// list "Screens forward template".
		JEMHTemplateSetEntity template = StartedHost.component(IJEMHTemplateManager.class).createTemplateSetEntity(null,
				TemplateSetBean.TemplateSetType.forward, ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), 0);
		template.setName("Screens forward template");
		template.save();
		// Uses the first header pre-processing task the module factory registers. Its default
		// configuration becomes the stored task's properties.
		IJEMHMailHeaderPreProcTask task = StartedHost.component(JEMHModuleFactory.class).getMailHeaderPreProcTasks().get(0);
		gPreProcTaskKey = task.getKey();
		gPreProcTaskId = ConfigFixture.aos().createPreProcTask(gProfile.getConfiguration(), gPreProcTaskKey, task.getDefaultConfig()).getID();
	}

	@Test
	public void everyActionAliasOpensFromTheStartedHost() throws Exception
	{
		// Reads the actions of the first webwork1 module from the plug-in descriptor. The count is
		// pinned, so adding or removing an action changes this assertion.
		List<Element> actions = StartedHost.get().getPluginLoader().getModuleElements("webwork1").get(0).element("actions").elements("action");
		assertEquals(40, actions.size());
		int configId = gProfile.getConfiguration().getID();
		for (Element action : actions)
		{
			String alias = action.attributeValue("alias");
			// Project tabs are recognised by ".project." in the action class name and use the
			// project URL prefix instead of the admin one.
			boolean projectTab = action.attributeValue("name").contains(".project.");
			// Every alias receives the same full parameter set, whether or not it reads each
			// parameter.
			String path = (projectTab ? "/secure/jemh/project/" : "/secure/admin/jemh/") + alias + ".jspa?projectKey=TEST&configId=" + configId
					+ "&profileId=" + gProfile.getID() + "&entityId=" + gPreProcTaskId + "&key=" + gPreProcTaskKey;
			HttpResponse<String> page = StartedHost.get(path, "admin");
			if (projectTab)
			{
				// A project tab opened on its own redirects to TEST's project configuration page.
				assertEquals(alias, 302, page.statusCode());
				assertTrue(alias, page.headers().firstValue("Location").get().endsWith("/plugins/servlet/project-config/TEST"));
			}
			else if (LICENCE_CHECKED.contains(alias))
			{
				// Entry commands that check the licence redirect the unlicensed admin to the
				// licensing screen.
				assertEquals(alias, 302, page.statusCode());
				assertTrue(alias, page.headers().firstValue("Location").get().endsWith("/secure/admin/jemh/JEMHLicensing.jspa"));
			}
			else
			{
				// Every other alias must render a page with a title. The body is put in the
				// message to show why a non-200 came back.
				assertEquals(alias + ": " + page.body(), 200, page.statusCode());
				assertTrue(alias, page.body().contains("<title>"));
			}
		}
	}

	@Test
	public void licensingShowsNoLicenceAndRefusesAnInstall() throws Exception
	{
		HttpResponse<String> page = StartedHost.get("/secure/admin/jemh/JEMHLicensing.jspa", "admin");
		assertEquals(200, page.statusCode());
		assertTrue(page.body(), page.body().contains("No valid licence is installed"));
		// A pasted licence is refused with a pointer to the plugin manager; the page still reports
		// that no licence is installed.
		HttpResponse<String> install = ConfigFixture.postForm("/secure/admin/jemh/JEMHLicensing!updateLicense.jspa", "admin", "license", "not-a-licence");
		assertEquals(200, install.statusCode());
		assertTrue(install.body(), install.body().contains("installed through the plugin manager"));
		assertTrue(install.body().contains("No valid licence is installed"));
	}

	@Test
	public void viewsRenderTheDataFromBehindTheCheck() throws Exception
	{
		// `Screens.create` takes its parameters as strings, so the int id is turned into text.
		String profileId = "" + gProfile.getID();
		// the configuration overview, as doView goes on once the check has passed
		JEMHConfiguration configuration = Screens.create(JEMHConfiguration.class, "profileId", profileId);
		// The section chosen here decides what the configuration view renders; "summary" shows the
		// profile name and the mapping count.
		configuration.setJemhFormSection("summary");
		String html = Screens.render("JEMHConfiguration", "success", configuration);
		assertTrue(html, html.contains("<h2 id=\"profile-name\">Screens profile</h2>"));
		assertTrue(html, html.contains("Project mappings (1)"));
		JEMHProfiles profiles = Screens.create(JEMHProfiles.class);
		// The view name is whatever `doDefault` returns, rendered against the same action.
		html = Screens.render("JEMHProfiles", profiles.doDefault(), profiles);
		assertTrue(html, html.contains(">Screens profile</a>"));
		// a project mapping, as doViewMapping goes on once the check has passed
		JEMHProjectMapping mapping = Screens.create(JEMHProjectMapping.class, "projConfigId", "" + gMappingId);
		// Selects the project-mapping view, which shows the mapped project key.
		mapping.setCustomViewType("project-mapping");
		html = Screens.render("JEMHProjectMapping", "success", mapping);
		assertTrue(html, html.contains("<td id=\"mapping-project\">TEST</td>"));
		JEMHTemplates templates = Screens.create(JEMHTemplates.class);
		html = Screens.render("JEMHTemplates", templates.doExecute(), templates);
		assertTrue(html, html.contains("Screens forward template"));
		JEMHAuditing auditing = Screens.create(JEMHAuditing.class);
		html = Screens.render("JEMHAuditing", auditing.doExecute(), auditing);
		assertTrue(html, html.contains(">Screens profile</option>"));
		// the project tabs, each as its command runs once the check (the action's validation) has passed
		for (Class<? extends JiraWebActionSupport> tab : List.of(JEMHProjectConfig.class, JEMHAuditingProjectTab.class,
				JEMHAdhocProjectTab.class, JEMHBlacklistingProjectTab.class, JEMHStaticResourcesProjectTab.class, JEMHTestCaseProjectTab.class))
		{
			JiraWebActionSupport action = Screens.create(tab, "projectKey", "TEST");
			// the ad hoc tab's command checks the licence itself and has nothing more to do once it has passed
			String result = tab == JEMHAdhocProjectTab.class ? "success" : (String) tab.getMethod("doDefault").invoke(action);
			html = Screens.render(tab.getSimpleName(), result, action);
			// Every tab must show TEST's project name, "Test Project".
			assertTrue(tab.getSimpleName() + html, html.contains("Test Project"));
		}
	}

	@Test
	public void statusNotificationsSavedWithoutResolvedStatusesPassTheirJqlValidation() throws Exception
	{
		// Posting an empty resolvedStatuses must succeed and store null, not an empty string.
		HttpResponse<String> saved = ConfigFixture.postForm("/secure/admin/jemh/JEMHStatusNotifications!updateConfig.jspa", "admin", "schedule", "off",
				"historyWindow", "30", "contextUser", "admin", "notificationFormat", "text", "resolvedStatuses", "");
		assertEquals(saved.body(), 200, saved.statusCode());
		assertNull(ConfigFixture.aos().getStatusNotificationConfig().getResolvedStatuses());
		// the screen's view, as doView goes on once the check has passed
		JEMHStatusNotifications screen = Screens.create(JEMHStatusNotifications.class);
		Screens.call(screen, "setupView");
		// The custom JQL of the stored config must give a null validation result, which the test
		// treats as passing.
		assertNull(screen.getJqlValidationResult(screen.getStatusConfig().getCustomJql()));
	}

	@Test
	public void theAuditingTabKeepsToTheProjectsOwnEvents() throws Exception
	{
		// An audit event stored from a parsed mail, then assigned to project OTHER so the TEST tab
		// does not own it.
		JEMHAuditEventEntity event = AuditedMail.store(InboundMail.parse("From: jane@example.com\r\nTo: jira@example.com\r\nSubject: Other"
				+ " question\r\nMessage-ID: <other@example.com>\r\n\r\nThe body of other.\r\n"), new InboundMailProcessingReport());
		event.setProject("OTHER");
		event.save();
		// another project's event: neither downloaded nor deleted, as the tab's commands run once the check has passed
		JEMHAuditingProjectTab tab = Screens.create(JEMHAuditingProjectTab.class, "projectKey", "TEST", "id", "" + event.getID());
		try
		{
			// Downloading another project's event must throw SecurityException; reaching `fail`
			// means it was allowed.
			tab.doDownloadMail();
			fail("downloaded");
		}
		catch (SecurityException expected)
		{
			// the tab's own refusal
		}
		try
		{
			tab.doDelete();
			fail("deleted");
		}
		catch (SecurityException expected)
		{
			// The refused delete leaves the event in place.
			assertNotNull(ConfigFixture.aos().getAuditEventById(event.getID()));
		}
		// the project's own
		event.setProject("TEST");
		event.save();
		// Once the event belongs to TEST, the same delete succeeds and removes it.
		Screens.create(JEMHAuditingProjectTab.class, "projectKey", "TEST", "id", "" + event.getID()).doDelete();
		assertNull(ConfigFixture.aos().getAuditEventById(event.getID()));
	}

	@Test
	public void theBlacklistingTabShowsNoOtherProjectsEntry() throws Exception
	{
		// A subject blacklist entry that belongs to OTHER.
		JEMHBlacklistingEntity entry = ConfigFixture.aos().createBlacklistEntity();
		entry.setProject("OTHER");
		entry.setSubjectRegexp("Other secret.*");
		entry.setBlacklistType(IJEMHDataTypes.JEMHBlacklistingEntityTypes.subject.name());
		entry.save();
		// as the tab's edit command runs once the check has passed
		try
		{
			JEMHBlacklistingProjectTab tab = Screens.create(JEMHBlacklistingProjectTab.class, "projectKey", "TEST", "id", "" + entry.getID());
			// The page is rendered inside `fail` so the message shows what the tab would have
			// exposed.
			fail(Screens.render("JEMHBlacklistingProjectTab", tab.doEditSubjectBlacklist(), tab));
		}
		catch (SecurityException expected)
		{
			// the tab's own refusal
		}
		// a global entry, which the tab lists with the project's own
		entry.setProject(null);
		entry.save();
		JEMHBlacklistingProjectTab tab = Screens.create(JEMHBlacklistingProjectTab.class, "projectKey", "TEST", "id", "" + entry.getID());
		assertTrue(Screens.render("JEMHBlacklistingProjectTab", tab.doEditSubjectBlacklist(), tab).contains("value=\"Other secret.*\""));
		// Removed again so later tests see no extra blacklist entry.
		ConfigFixture.aos().delete(entry);
	}

	@Test
	public void theTestCaseTabEditsOneStarterTestCaseWhenNoneIsGiven() throws Exception
	{
		int before = ConfigFixture.aos().getAllTestCaseEmails().size();
		// as doEdit goes on once the check has passed, then its view, which reads the test case again
		JEMHTestCaseProjectTab tab = Screens.create(JEMHTestCaseProjectTab.class, "projectKey", "TEST", "testCaseId", "0");
		String html = Screens.render("JEMHTestCaseProjectTab", tab.doEdit(), tab);
		assertTrue(html, html.contains("This is a starting email template"));
		assertEquals(before + 1, ConfigFixture.aos().getAllTestCaseEmails().size());
	}

	@Test
	public void profileSettingIsSavedAndAnEmptyRequiredFieldShowsTheActionsError() throws Exception
	{
		String profileId = "" + gProfile.getID();
		// A checkbox posted as "on" in the development section must be stored as true.
		JEMHConfiguration configuration = Screens.create(JEMHConfiguration.class, "profileId", profileId, "section", "development",
				"debugPrintEmail", "on");
		// as doUpdate goes on once the check has passed
		Screens.call(configuration, "applySectionUpdate");
		assertFalse(configuration.getErrors().toString(), configuration.hasAnyErrors());
		assertTrue(ConfigFixture.aos().getProfileById(gProfile.getID()).getConfiguration().isDebugPrintEmail());
		// The notifications section posted with no fields fails validation, and the error must
		// appear in the rendered view.
		JEMHConfiguration mistaken = Screens.create(JEMHConfiguration.class, "profileId", profileId, "section", "notifications");
		Screens.call(mistaken, "applySectionUpdate");
		String html = Screens.render("JEMHConfiguration", "success", mistaken);
		assertTrue(html, html.contains("The forwardUser must be set."));
	}

	@Test
	public void emailSectionSavedWithoutACommentOnlyActionKeepsTheNonCatchmailAction() throws Exception
	{
		// The email section is posted without any comment-only action. The posted "ignore" must
		// land on the non-catchmail action, and the comment-only action must read "drop".
		JEMHConfiguration configuration = Screens.create(JEMHConfiguration.class, "profileId", "" + gProfile.getID(), "section", "email",
				"nonCatchmailMatchAction", "ignore", "fromAddressParseOrder", "", "commentHeaderCondition", "none", "autoLabelSenderStorage", "label",
				"autoLabellingMaxChars", "20", "autoLabellingMinChars", "3");
		// as doUpdate goes on once the check has passed
		Screens.call(configuration, "applySectionUpdate");
		assertFalse(configuration.getErrors().toString(), configuration.hasAnyErrors());
		assertEquals("ignore", ConfigFixture.aos().getProfileById(gProfile.getID()).getConfiguration().getNonCatchmailMatchAction());
		assertEquals("drop", ConfigFixture.aos().getProfileById(gProfile.getID()).getConfiguration().getNoIssOnCommentAction());
	}

	@Test
	public void mappingEditIsStored() throws Exception
	{
		// A successful update redirects (302). Every mapping of the profile is checked, and the
		// profile has just the fixture mapping.
		HttpResponse<String> saved = ConfigFixture.postForm("/secure/admin/jemh/JEMHProjectMapping!update.jspa", "admin", "projConfigId", "" + gMappingId,
				"section", "issue", "project", "TEST", "issueType", "Bug", "priority", "Low", "isDefaultMapping", "on");
		assertEquals(saved.body(), 302, saved.statusCode());
		for (JEMHProjectMappingEntity stored : ConfigFixture.aos().getProfileById(gProfile.getID()).getConfiguration().getProjectMappings())
		{
			assertEquals("TEST", stored.getProjectKey());
			assertEquals("Bug", stored.getIssueType());
			assertEquals("Low", stored.getPriority());
		}
	}

	@Test
	public void preProcTaskPropertiesAreSavedWhenADefaultFieldHasNoStoredPropertyYet() throws Exception
	{
		IJEMHMailHeaderPreProcTask task = StartedHost.component(JEMHModuleFactory.class).getMailHeaderPreProcTasks().get(0);
		List<String> names = task.getDefaultConfig().stream().map(field -> field.getName()).collect(Collectors.toList());
		// A second task is stored with only its first default field, so the second field has no
		// stored property when the form is posted.
		int taskId = ConfigFixture.aos().createPreProcTask(gProfile.getConfiguration(), gPreProcTaskKey, task.getDefaultConfig().subList(0, 1)).getID();
		HttpResponse<String> saved = ConfigFixture.postForm("/secure/admin/jemh/JEMHPreProcTaskProperties!update.jspa", "admin", "key", gPreProcTaskKey,
				"entityId", "" + taskId, "profileId", "" + gProfile.getID(), "field0", "cp932=MS932", "field1", "on");
		assertEquals(saved.body(), 302, saved.statusCode());
		// Map equality also proves no other property was stored.
		assertEquals(Map.of(names.get(0), "cp932=MS932", names.get(1), "true"), Arrays.stream(ConfigFixture.aos().getPreProcTask(taskId).getProperties())
				.collect(Collectors.toMap(JEMHPropertyEntity::getKey, JEMHPropertyEntity::getValue)));
	}

	@Test
	public void aMappingMadeTheDefaultKeepsItsDropGroupHeaders() throws Exception
	{
		int profileId = ConfigFixture.createProfile("New default", "new-default@example.com").getProfileId();
		// A new profile with one non-default mapping, so the update below is what makes it the
		// default.
		int mappingId = ConfigFixture.createMapping(profileId, "TEST", false).getCreatedProjectMappingBean().getId();
		JEMHProjectEmailConfEntity config = ConfigFixture.aos().getProjectConfigById(mappingId).getEmailConfig();
		config.setDropActionCustomHeaders("X-Drop");
		config.setDropGroupActionHeaders("X-Group");
		config.save();
		HttpResponse<String> saved = ConfigFixture.postForm("/secure/admin/jemh/JEMHProjectMapping!update.jspa", "admin", "projConfigId", "" + mappingId,
				"section", "issue", "project", "TEST", "issueType", "Task", "priority", "Medium", "isDefaultMapping", "on");
		assertEquals(saved.body(), 302, saved.statusCode());
		assertEquals("X-Group", ConfigFixture.aos().getProjectConfigById(mappingId).getEmailConfig().getDropGroupActionHeaders());
	}

	@Test
	public void ldapConfigIsSaved() throws Exception
	{
		// The LDAP values arrive as parameters; `updateLdapConfig` is the step after the licence
		// check.
		JEMHLdapConf ldap = Screens.create(JEMHLdapConf.class, "ldapConfigName", "Screens directory", "hostname", "127.0.0.1", "port", "10389",
				"username", "uid=admin,ou=system", "password", "secret", "baseDN", "dc=example,dc=com", "sortOrder", "1");
		// as doUpdate goes on once the check has passed
		Screens.call(ldap, "updateLdapConfig");
		JEMHLDAPConfigEntity[] configs = ConfigFixture.aos().getAllLdapConfigs();
		// Exactly one LDAP config, since no other test in the class creates one. The port string
		// "10389" must be stored as the int 10389.
		assertEquals(1, configs.length);
		assertEquals("Screens directory", configs[0].getLdapConfigName());
		assertEquals("dc=example,dc=com", configs[0].getBaseDN());
		assertEquals(10389, configs[0].getPort());
		String html = Screens.render("JEMHLdapConf", "success", ldap);
		assertTrue(html, html.contains("Screens directory"));
	}

	@Test
	public void featureToggleIsStored() throws Exception
	{
		// The ad hoc feature starts disabled; a 302 from the post means it was saved, and the
		// default view must then show true.
		assertFalse(ConfigFixture.aos().getFeatureEnablement().isIssueAdHocEnabled());
		HttpResponse<String> saved = ConfigFixture.postForm("/secure/admin/jemh/JEMHFeatures!update.jspa", "admin", "issueAdHocEnabled", "on");
		assertEquals(302, saved.statusCode());
		assertTrue(ConfigFixture.aos().getFeatureEnablement().isIssueAdHocEnabled());
		HttpResponse<String> page = StartedHost.get("/secure/admin/jemh/JEMHFeatures!default.jspa", "admin");
		assertTrue(page.body(), page.body().contains("<td id=\"issueAdHocEnabled\">true</td>"));
	}

	@Test
	public void staticResourcesExportedFromTheScreenAreRestoredThroughItsImportForm() throws Exception
	{
		ITStaticResourceManager resources = StartedHost.component(ITStaticResourceManager.class);
		// One resource has no project and holds the bytes 1, 2, 3; the other belongs to TEST and
		// holds the text "Terms".
		resources.createStaticResource(null, 1, 1, "A dot", "image/png", "dot.png", new byte[] {1, 2, 3});
		resources.createStaticResource(ComponentAccessor.getProjectManager().getProjectObjByKey("TEST"), 0, 0, "Terms", "text/plain", "terms.txt",
				"Terms".getBytes(StandardCharsets.UTF_8));
		// the screen's import view, as doImportAll goes on once the check has passed
		JEMHStaticResources screen = Screens.create(JEMHStaticResources.class);
		// The private flag is set by reflection so that rendering "success" shows the import view
		// with its export link and import form.
		Field importAction = JEMHStaticResources.class.getDeclaredField("fIsImportAction");
		importAction.setAccessible(true);
		importAction.set(screen, true);
		Document page = Jsoup.parse(Screens.render("JEMHStaticResources", "success", screen));
		// The page's links are absolute; cutting off the base URL's length gives the path that
		// `StartedHost.request` expects.
		int base = StartedHost.get().getBaseUrl().length();
		// the ZIP its export link gives, then both resources removed
		byte[] zip = HttpClient.newHttpClient().send(StartedHost.request(page.selectFirst("a[href*=exportAll]").attr("href").substring(base), "admin")
				.build(), HttpResponse.BodyHandlers.ofByteArray()).body();
		for (JEMHStaticResourceEntity resource : ConfigFixture.aos().getAllStaticResources())
		{
			ConfigFixture.aos().delete(resource);
		}
		// posted back as the import form sends it: its fields in the form's order, up to the file
		List<String> fields = new ArrayList<>();
		String file = null;
		// Collects name/value pairs of the form's inputs in page order and stops at the first file
		// input, whose name is used for the upload part.
		for (var input : page.select("#import-form input[name]"))
		{
			if (input.attr("type").equals("file"))
			{
				file = input.attr("name");
				break;
			}
			fields.addAll(List.of(input.attr("name"), input.attr("value")));
		}
		String action = page.selectFirst("#import-form").attr("action").substring(base);
		// A successful import answers 307.
		assertEquals(307, ConfigFixture.postFile(action, "admin", file, "static.zip", "application/zip", zip, fields.toArray(new String[0])).statusCode());
		JEMHDataService data = StartedHost.component(JEMHDataService.class);
		JEMHStaticResourceEntity[] restored = ConfigFixture.aos().getAllStaticResources();
		// Sorted by file name, dot.png comes before terms.txt, which fixes the indexes used below.
		Arrays.sort(restored, Comparator.comparing(JEMHStaticResourceEntity::getFilename));
		assertEquals(2, restored.length);
		// The bytes 01 02 03 form the bit groups 000000 010000 001000 000011, that is 0, 16, 8, 3,
		// which base64 writes as "AQID".
		assertEquals("data:image/png;base64,AQID", data.getInlineData(restored[0]));
		assertEquals("TEST", restored[1].getProject());
		assertEquals("Terms", new String(data.getStaticResourceData(ComponentAccessor.getProjectManager().getProjectObjByKey("TEST"),
				restored[1].getID()), StandardCharsets.UTF_8));
		// a file that is no zip imports nothing: the code's FileUploadException
		assertEquals(500, ConfigFixture.postFile(action, "admin", file, "notes.txt", "text/plain", "Notes".getBytes(StandardCharsets.UTF_8),
				fields.toArray(new String[0])).statusCode());
		// The rejected upload answered 500 and left the two restored resources untouched.
		assertEquals(2, ConfigFixture.aos().getAllStaticResources().length);
	}
}
