/*
 * Builds one profile's project mappings and rules directly through the active-object service and
 * then reads them back through the cache. A fresh host is started once, and the test signs in as
 * admin. Three host components are kept in static fields that every test shares. The listed helper
 * copies the cached profile's mappings, sorts them with ProjectMappingSorter and converts them to
 * list beans, so the order it returns is the sorted one. Each test creates its own profile, so its
 * mappings and rule counts do not mix with another test's.
 */
package com.rentavan.jira.emh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.export.beans.ProjectDomainMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectKeywordMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingListBean;
import com.rentavan.jira.emh.engine.ProjectMappingSorter;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.ProjectMappingService;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectBodyDelimiterRegexpEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Project mappings of a profile and their domain, keyword and body delimiter rules: created,
 * ordered and deleted through the services the project mapping resources call once their licence
 * check has passed.
 */
public class ProjectMappingConfigurationTest
{
	/**
	 * The active-object service changes stored entities directly and looks them up again by ID,
	 * for example to check a deletion.
	 */
	private static IJEMHActiveObjectService sAos;
	/**
	 * The mapping beans that rules are attached to are taken from cached profile beans, and the
	 * stored results are later checked against them.
	 */
	private static IJEMHCacheManager sCache;
	private static ProjectMappingService sMappings;

	@BeforeClass
	public static void startHost() throws Exception
	{
		// The host has to be started before sign-in and before components are looked up, because
		// both need it running.
		StartedHost.fresh();
		ConfigFixture.signIn("admin");
		sAos = StartedHost.component(IJEMHActiveObjectService.class);
		sCache = StartedHost.component(IJEMHCacheManager.class);
		sMappings = StartedHost.component(ProjectMappingService.class);
	}

	@Test
	public void licensedResourcesRefuseWithoutLicence() throws Exception
	{
		// The caller is the signed-in admin, so this 401 comes from the resource's licence check
		// and not from the caller's rights.
		assertEquals(401, StartedHost.get("/rest/jemh/1.0/projectMapping/projectMappings?profileId=1", "admin").statusCode());
	}

	@Test
	public void mappingsAndRulesAreCreatedOrderedAndDeleted() throws Exception
	{
		int profileId = ConfigFixture.createProfile("Mapped", "mapped@example.com").getProfileId();
		// a mapping for the project, and a new default that replaces the profile's first one, which has no project
		ProjectMappingItemBean test = ConfigFixture.createMapping(profileId, "TEST", false).getCreatedProjectMappingBean();
		// The mapping with project "(none)" is created as the default. In the listed order it
		// comes before TEST, so its ID is expected first.
		ProjectMappingItemBean none = ConfigFixture.createMapping(profileId, "(none)", true).getCreatedProjectMappingBean();
		assertEquals(List.of(none.getId(), test.getId()), listed(profileId).stream().map(ProjectMappingListBean::getId).collect(Collectors.toList()));

		// rules ordered by their priority, as setEvaluationStrategy stores it, rather than by their index
		JEMHProfileEntity profile = sAos.getProfileById(profileId);
		JEMHConfigEntity config = profile.getConfiguration();
		// The strategy is stored as the enum constant's name. With rulePriority, example.org
		// (priority 1) must come back before example.com (priority 2), although their sort indexes
		// of 2 and 1 would put them the other way.
		config.setProjectMappingEvalStrategy(IJEMHDataTypes.ProjectMappingEvalStrategy.rulePriority.name());
		config.save();
		// rules, as createDomainRule and createKeywordRule add them to the cached profile's mapping
		ProfileBean cached = sCache.getProfile(profileId);
		test = mapping(cached, "TEST");
		// The rule is added to the cached profile's TEST mapping bean. The parent is set on the
		// rule as well as passed to the call.
		sAos.createProjectDomainMapping(cached, test, domainRule(test, "example\\.com", 2, 1));
		sAos.createProjectDomainMapping(cached, test, domainRule(test, "example\\.org", 1, 2));
		ProjectKeywordMappingBean keyword = new ProjectKeywordMappingBean();
		keyword.setKeywords("urgent");
		keyword.setParentMapping(test);
		sAos.createProjectKeywordMapping(cached, test, keyword);
		// a body delimiter, as the mapping screen links it
		JEMHProjectBodyDelimiterRegexpEntity delimiter = sAos.createProjectMappingBodyDelimiterRegexp("^--\\s*$", true, true);
		// The delimiter is linked to the stored mapping entity, found by the bean's ID. It is
		// saved before the profile save below, and the reread then includes it.
		delimiter.setProjectMapping(sAos.getProjectConfigById(test.getId()));
		delimiter.save();
		sAos.saveJEMHConfigEntity(null, profile);

		// The mapping is reread from the cache instead of reusing the earlier bean, so the
		// assertions see the rules in their stored order.
		test = mapping(sCache.getProfile(profileId), "TEST");
		assertEquals(List.of("example\\.org", "example\\.com"), domains(test));
		assertEquals("urgent", test.getProjectKeywordMappings().get(0).getKeywords());
		assertEquals("^--\\s*$", test.getBodyDelimiterRegexps().get(0).getRegexp());
		// Index 1 is TEST, because index 0 is the default mapping, as the first assertion showed.
		ProjectMappingListBean listed = listed(profileId).get(1);
		// The counts are two domain rules and one keyword rule. The delimiter adds to neither.
		assertEquals(2, listed.getDomainRuleCount());
		assertEquals(1, listed.getKeywordRuleCount());

		// deleted, as deleteEmptyProjectMappings removes a mapping with no project and no rules
		ProjectMappingItemBean empty = ConfigFixture.createMapping(profileId, "(none)", false).getCreatedProjectMappingBean();
		// The mapping has no project and no rules. Its entity is deleted and the profile is saved,
		// and then both the list and the store are checked.
		sAos.delete(sAos.getProjectConfigById(empty.getId()));
		sAos.saveJEMHConfigEntity(null, sAos.getProfileById(profileId));
		assertFalse(listed(profileId).stream().anyMatch(m -> m.getId() == empty.getId()));
		assertNull(sAos.getProjectConfigById(empty.getId()));
	}

	@Test
	public void mistakesAreAnsweredWithTheCodesOwnErrors() throws Exception
	{
		int profileId = ConfigFixture.createProfile("Checked", "checked@example.com").getProfileId();
		ConfigFixture.createMapping(profileId, "TEST", false);
		// A second TEST mapping yields only the duplicate error, so the whole list is compared.
		// For the other two cases only the first message is checked.
		assertEquals(List.of("Profile already has a non-default Project Mapping with the Project key: [TEST]"), errors(profileId, "TEST"));
		assertEquals("Project with key [NOPE] was not found.", errors(profileId, "NOPE").get(0));
		assertEquals("Profile with ID: 999was not found.", errors(999, "TEST").get(0));
	}

	private static List<String> errors(int profileId, String projectKey)
	{
		// validateCreate checks the bean without creating anything. The messages are extracted so
		// that whole lists can be compared.
		return sMappings.validateCreate(ConfigFixture.projectMappingBean(profileId, projectKey, false)).getErrors().stream().map(e -> e.getMessage())
				.collect(Collectors.toList());
	}

	/** The mappings as projectMapping/projectMappings lists them. */
	private static List<ProjectMappingListBean> listed(int profileId)
	{
		// sortProjectMappings sorts the list it is given, so it gets a copy, and the cached
		// profile's own list keeps its order.
		List<ProjectMappingItemBean> items = new ArrayList<>(sCache.getProfile(profileId).getConfiguration().getProjectMappings());
		ProjectMappingSorter.sortProjectMappings(items);
		return sMappings.convertPmItemToListBeans(profileId, items);
	}

	private static ProjectMappingItemBean mapping(ProfileBean profile, String projectKey)
	{
		// findFirst takes the first mapping with the key. get() throws when none matches, which
		// fails the test at the lookup.
		return profile.getConfiguration().getProjectMappings().stream().filter(m -> projectKey.equals(m.getProjectKey())).findFirst().get();
	}

	private static ProjectDomainMappingBean domainRule(ProjectMappingItemBean parent, String regexp, int priority, int sortIndex)
	{
		ProjectDomainMappingBean ret = new ProjectDomainMappingBean();
		ret.setDomainRegexp(regexp);
		ret.setParentMapping(parent);
		ret.setRulePriority(priority);
		// Priority and sort index are set separately so that a test can give them opposite orders.
		ret.setSortIndex(sortIndex);
		return ret;
	}

	private static List<String> domains(ProjectMappingItemBean mapping)
	{
		return mapping.getProjectDomainMappings().stream().map(ProjectDomainMappingBean::getDomainRegexp).collect(Collectors.toList());
	}
}
