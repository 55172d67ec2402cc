package com.rentavan.jira.emh.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.rentavan.jira.emh.StartedHost;
import com.rentavan.jira.emh.api.extension.cf.IJEMHCustomFieldAdapter;
import com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessor;
import com.rentavan.jira.emh.module.fieldproc.TestProvider;
import com.rentavan.jira.emh.service.JEMHLifecycleAwareApiManager;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

/**
 * The extension API: the services the plug-in exports are reachable from the host, and a field
 * processor and a custom field adapter that another plug-in (the test descriptor's) declares through
 * the plug-in's module types are found with the bundled ones.
 */
public class ExtensionApiTest
{
	@BeforeClass
	public static void freshHost() throws Exception
	{
		StartedHost.fresh();
	}

	@Test
	public void theExportedServicesAreReachableFromTheHost() throws Exception
	{
		ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
		scanner.addIncludeFilter(new AnnotationTypeFilter(ExportAsService.class));
		int exported = 0;
		for (BeanDefinition definition : scanner.findCandidateComponents("com.rentavan"))
		{
			assertNotNull(definition.getBeanClassName(), StartedHost.component(Class.forName(definition.getBeanClassName())));
			exported++;
		}
		assertTrue(exported > 20);
		assertNotNull(StartedHost.component(JEMHLifecycleAwareApiManager.class));
	}

	/**
	 * The other plug-in's processor comes after the bundled ones, by weight. (The engine takes pluggable
	 * processors only licensed: the check and the choice sit in one private method of ProcessorRunner.)
	 */
	@Test
	public void anotherPluginsFieldProcessorIsFoundAfterTheBundledOnes() throws Exception
	{
		List<IJEMHFieldProcessor> all = StartedHost.component(JEMHModuleFactory.class).getFieldProcessors();
		assertTrue(all.get(all.size() - 1) instanceof TestProvider);
		assertEquals(1, all.stream().filter(TestProvider.class::isInstance).count());
		assertEquals("basic", all.get(0).getKey());
	}

	/** The other plug-in's adapter is found for the custom field type its element names. */
	@Test
	public void anotherPluginsCustomFieldAdapterIsFoundForItsFieldType() throws Exception
	{
		Map<String, IJEMHCustomFieldAdapter> adapters = StartedHost.component(JEMHModuleFactory.class).getCustomFieldAdapterMap();
		assertTrue(adapters.toString(), adapters.get("com.example.RatingCFType") instanceof RatingAdapter);
	}

	/** The custom field adapter the test descriptor declares: it gives a field's old value unchanged. */
	public static class RatingAdapter implements IJEMHCustomFieldAdapter
	{
		@Override
		public Object getCustomFieldValue(Issue issue, CustomField customField, String oldValue)
		{
			return oldValue;
		}

		@Override
		public boolean isSkipJemhUpdate()
		{
			return false;
		}

		@Override
		public String getKey()
		{
			return "example-cf-adapter-test";
		}

		@Override
		public String getVendor()
		{
			return "Mystery Vendor";
		}

		@Override
		public String getVendorUrl()
		{
			return "https://vendor.example";
		}

		@Override
		public String getName()
		{
			return "Rating adapter";
		}

		@Override
		public String getDescription()
		{
			return "Gives a rating field its old value";
		}

		@Override
		public boolean isUsable()
		{
			return true;
		}

		@Override
		public String getStatus()
		{
			return null;
		}
	}
}
