package com.rentavan.jira.emh.engine;

import static org.junit.Assert.assertEquals;

import com.rentavan.jira.emh.ConfigFixture;
import com.rentavan.jira.emh.StartedHost;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef.ProcessingOutcome;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.export.beans.ProjectDomainMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectKeywordMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.ProfileRun;

import com.atlassian.jira.bc.project.ProjectCreationData;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;


import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The project mapping that selects a new mail's project. The profile maps to
 * TEST by default, to OPS by a keyword rule ("outage", priority 2) and to WEB by a domain rule (the
 * admin's address, priority 1), made as the project mapping resource makes them; each mail runs
 * through the engine behind the licence checks.
 */
public class ProjectMappingSelectionTest
{
	private static ProfileRun gRun;

	@BeforeClass
	public static void setUp() throws Exception
	{
		StartedHost.fresh();
		gRun = new ProfileRun("selection").unprivilegedSendersCreate();
		gRun.save();
		ApplicationUser admin = ComponentAccessor.getUserManager().getUserByName("admin");
		ProjectService projects = ComponentAccessor.getComponent(ProjectService.class);
		for (String key : new String[] {"OPS", "WEB"})
		{
			projects.createProject(projects.validateCreateProject(admin, new ProjectCreationData.Builder().withKey(key).withName(key + " project")
					.withLead(admin).build()));
			ConfigFixture.createMapping(gRun.fProfile.getID(), key, false);
		}
		ProfileBean profile = StartedHost.component(IJEMHCacheManager.class).getProfile(gRun.fProfile.getID());
		for (ProjectMappingItemBean mapping : profile.getConfiguration().getProjectMappings())
		{
			if (mapping.getProjectKey().equals("OPS") && !mapping.isDefault())
			{
				ProjectKeywordMappingBean keyword = new ProjectKeywordMappingBean();
				keyword.setKeywords("outage");
				keyword.setParentMapping(mapping);
				keyword.setRulePriority(2);
				ConfigFixture.aos().createProjectKeywordMapping(profile, mapping, keyword);
			}
			if (mapping.getProjectKey().equals("WEB") && !mapping.isDefault())
			{
				ProjectDomainMappingBean domain = new ProjectDomainMappingBean();
				domain.setDomainRegexp("admin@example\\.com");
				domain.setParentMapping(mapping);
				domain.setRulePriority(1);
				ConfigFixture.aos().createProjectDomainMapping(profile, mapping, domain);
			}
		}
	}

	private static String projectOf(String from, String subject) throws Exception
	{
		MimeMessage mail = gRun.begin("From: " + from + "\r\nTo: jira@example.com\r\nSubject: " + subject + "\r\n\r\nSome words.\r\n");
		assertEquals(ProcessingOutcome.CAN_HANDLE, gRun.run(mail));
		return ComponentAccessor.getIssueManager().getIssueObject(gRun.fAuditEvent.getRelatedIssueId()).getProjectObject().getKey();
	}

	@Test
	public void aMatchingRuleSelectsItsMappingsProjectElseTheDefaultMappingApplies() throws Exception
	{
		assertEquals("TEST", projectOf("fred@example.com", "Printer broken"));
		assertEquals("OPS", projectOf("fred@example.com", "Network outage"));
		assertEquals("WEB", projectOf("admin@example.com", "Website down"));
	}

	@Test
	public void whereRulesOfTwoMappingsMatchTheStrategyDecides() throws Exception
	{
		// first match wins: the mappings in their order, OPS before WEB
		assertEquals("OPS", projectOf("admin@example.com", "Website outage"));
		// rule priority: the smaller priority wins, WEB's domain rule (1) before OPS's keyword rule (2)
		gRun.config().setProjectMappingEvalStrategy("rulePriority");
		gRun.save();
		try
		{
			assertEquals("WEB", projectOf("admin@example.com", "Website outage"));
		}
		finally
		{
			gRun.config().setProjectMappingEvalStrategy("firstMatchWins");
			gRun.save();
		}
	}

	/** A keyword expression anchored to the start of the subject matches a subject that starts with it. */
	@Test
	public void aKeywordAnchoredToTheSubjectsStartMatches() throws Exception
	{
		ProfileBean profile = StartedHost.component(IJEMHCacheManager.class).getProfile(gRun.fProfile.getID());
		for (ProjectMappingItemBean mapping : profile.getConfiguration().getProjectMappings())
		{
			if (mapping.getProjectKey().equals("OPS") && !mapping.isDefault())
			{
				ProjectKeywordMappingBean keyword = new ProjectKeywordMappingBean();
				keyword.setKeywords("^router");
				keyword.setParentMapping(mapping);
				keyword.setRulePriority(3);
				ConfigFixture.aos().createProjectKeywordMapping(profile, mapping, keyword);
			}
		}
		assertEquals("OPS", projectOf("fred@example.com", "Router down in hall B"));
	}
}
