/*
 * Sets up ad hoc notification settings on a fresh host, then asks the plug-in's web item
 * conditions and the ad hoc access check for a decision. TEST gets its own project settings
 * allowing admin only; OTHER has none saved, so it falls back to the global settings, which allow
 * fred only. The first test builds every condition the plug-in descriptor declares on a web item
 * and expects each to refuse; the second calls the private checkProject reflectively to reach the
 * decision behind the licence part. Both tests read the projects that the class setup stores in
 * static fields.
 */
package com.rentavan.jira.emh.condition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rentavan.jira.emh.ConfigFixture;
import com.rentavan.jira.emh.IssueFixture;
import com.rentavan.jira.emh.StartedHost;
import com.rentavan.jira.emh.api.condition.IJEMHAdHocNotificationAccessorMarker;
import com.rentavan.jira.emh.rest.ui.model.AdHocDefaults;
import com.rentavan.jira.emh.service.DefaultAdHocNotificationConfigManager;

import com.atlassian.jira.bc.project.ProjectCreationData;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.plugin.web.Condition;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web item conditions: created and asked as Jira asks a web item's conditions, and the ad hoc
 * condition's decision behind its licence part.
 */
public class ConditionsTest
{
	/**
	 * The TEST project, which holds its own ad hoc settings.
	 */
	private static Project gTest;
	/**
	 * The OTHER project, made in setup with no ad hoc settings of its own.
	 */
	private static Project gOther;

	/** TEST lets admin send ad hoc notifications; a project without settings takes the global ones, which let fred. */
	@BeforeClass
	public static void adHocSettings() throws Exception
	{
		StartedHost.fresh();
		ConfigFixture.signIn("admin");
		ProjectService projects = StartedHost.component(ProjectService.class);
		gOther = projects.createProject(projects.validateCreateProject(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(),
				new ProjectCreationData.Builder().withName("Other").withKey("OTHER").withLead(
						ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser()).build()));
		// TEST is looked up, not created: it exists on the fresh host.
		gTest = ComponentAccessor.getProjectManager().getProjectObjByKey("TEST");
		DefaultAdHocNotificationConfigManager adHoc = StartedHost.component(DefaultAdHocNotificationConfigManager.class);
		AdHocDefaults project = new AdHocDefaults();
		// Both sources set to "project" make TEST use its own security list, which holds only
		// admin.
		project.setConfigSource("project");
		project.setSecurityConfigSource("project");
		project.setSecurityUsers(new String[] { "admin" });
		adHoc.setProjectSettings(gTest, project);
		AdHocDefaults global = new AdHocDefaults();
		// The global list holds only fred, so the expected answers are crossed: admin may in TEST
		// but not in OTHER, fred in OTHER but not in TEST.
		global.setSecurityConfigSource("global");
		global.setSecurityUsers(new String[] { "fred" });
		adHoc.setGlobalSettings(global);
	}

	@Test
	public void theAdHocWebItemIsHiddenUnlicensed() throws Exception
	{
		Issue issue = IssueFixture.create("Printer on fire");
		Map<String, Object> context = new HashMap<>();
		context.put("issue", issue);
		context.put("project", gTest);
		int asked = 0;
		// Walks each web-item module in the descriptor and each condition child of it, creating
		// the condition through the host and calling init with an empty parameter map before
		// shouldDisplay, in that order.
		for (Element item : StartedHost.get().getPluginLoader().getModuleElements("web-item"))
		{
			for (Element element : item.elements("condition"))
			{
				Condition condition = (Condition) StartedHost.get().createModule(Class.forName(element.attributeValue("class")));
				condition.init(new HashMap<>());
				// The condition's class name is the assertion message, so a failure names the
				// condition that displayed.
				assertFalse(element.attributeValue("class"), condition.shouldDisplay(context));
				asked++;
			}
		}
		// Exactly two conditions are expected across all web items; a condition added to or
		// removed from the descriptor changes this count.
		assertEquals(2, asked);
	}

	/** Behind the licence part: the project's own settings decide, else the global ones. */
	@Test
	public void adHocAccessDecidedByTheProjectsSettingsElseTheGlobalOnes() throws Exception
	{
		Object accessor = StartedHost.component(IJEMHAdHocNotificationAccessorMarker.class);
		// checkProject is private and takes a JiraHelper, so it is reached through reflection with
		// setAccessible.
		Method checkProject = AdHocNotificationComponentAccessor.class.getDeclaredMethod("checkProject", JiraHelper.class);
		checkProject.setAccessible(true);
		ConfigFixture.signIn("admin");
		// JiraHelper gets no request, the project and an empty parameter map; only the project and
		// the signed-in user vary across the four calls.
		assertTrue((Boolean) checkProject.invoke(accessor, new JiraHelper(null, gTest, new HashMap<>())));
		assertFalse((Boolean) checkProject.invoke(accessor, new JiraHelper(null, gOther, new HashMap<>())));
		ConfigFixture.signIn("fred");
		assertFalse((Boolean) checkProject.invoke(accessor, new JiraHelper(null, gTest, new HashMap<>())));
		assertTrue((Boolean) checkProject.invoke(accessor, new JiraHelper(null, gOther, new HashMap<>())));
	}
}
