/*
 * Tests SubjectCleanupProcessor with a profile that overrides only its subject cleanup string and
 * its default mapping. One test covers the profile's own expressions, one the cleanups of a
 * mapping together with the default mapping's, and one the cut of an overlong subject. Each
 * processor writes its messages into the same report, fReport.
 */
package com.rentavan.jira.emh.engine.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rentavan.jira.emh.api.export.beans.ProjectMappingCleanupRegexpBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.service.DefaultConfigAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SubjectCleanupProcessorTest
{
	/**
	 * JUnit makes a new instance for each test method, so each test starts with an empty report.
	 */
	private final InboundMailProcessingReport fReport = new InboundMailProcessingReport();

	private SubjectCleanupProcessor processor(final String profileCleanups, final ProjectMappingItemBean defaultMapping)
	{
		return new SubjectCleanupProcessor(new DefaultConfigAdapter()
		{
			@Override
			public String getSubjectCleanupRegexps()
			{
				return profileCleanups;
			}

			@Override
			public ProjectMappingItemBean getDefaultMapping()
			{
				return defaultMapping;
			}
		}, fReport);
	}

	/**
	 * Arguments come in pairs of type and expression; an odd count would read past the end of the
	 * array.
	 */
	private static ProjectMappingItemBean mapping(boolean isDefault, String... typeAndRegexp)
	{
		List<ProjectMappingCleanupRegexpBean> cleanups = new ArrayList<>();
		for (int i = 0; i < typeAndRegexp.length; i += 2)
		{
			ProjectMappingCleanupRegexpBean bean = new ProjectMappingCleanupRegexpBean();
			bean.setType(typeAndRegexp[i]);
			bean.setRegexp(typeAndRegexp[i + 1]);
			cleanups.add(bean);
		}
		ProjectMappingItemBean mapping = new ProjectMappingItemBean();
		mapping.setDefault(isDefault);
		mapping.setCleanupRegexps(cleanups);
		return mapping;
	}

	@Test
	public void profileCleanupsRunInOrderAndRepeatUntilNoMatch()
	{
		// The string holds two comma-separated expressions; the first is applied until it no
		// longer matches, taking "RE: ", "Fwd: " and "re: " in turn, then the second turns "[EXT]
		// Printer on fire" into "[] Printer on fire".
		SubjectCleanupProcessor cleaner = processor("^(?:re|fwd?):\\s*,\\[(ext)\\]\\s*", null);

		// every leading reply/forward prefix goes, whatever its case; a group keeps the match minus the group's text
		assertEquals("[] Printer on fire", cleaner.applyProfileSubjectCleanups("RE: Fwd: re: [EXT] Printer on fire"));
		assertEquals("Unchanged", cleaner.applyProfileSubjectCleanups("Unchanged"));
		// A subject that changed leaves at least one message under the "Cleanup" key.
		assertTrue(fReport.getMessages().get("Cleanup").size() > 0);
	}

	@Test
	public void mappingCleanupsRunBeforeTheDefaultMappingsAndSkipBodyRules()
	{
		ProjectMappingItemBean defaultMapping = mapping(true, "subject", "\\s*\\(sent from my phone\\)");
		SubjectCleanupProcessor cleaner = processor(null, defaultMapping);
		// The body rule "Printer" must leave the subject alone; the subject rule matches "Ticket:
		// " in either case.
		ProjectMappingItemBean mapping = mapping(false, "body", "Printer", "subject", "^ticket:\\s*");

		// Traced: the mapping rule takes "Ticket: ", then the default mapping's rule takes " (sent
		// from my phone)", leaving "Printer on fire".
		assertEquals("Printer on fire",
				cleaner.applyProjectMappingSubjectCleanups(mapping, "Ticket: Printer on fire (sent from my phone)"));
		// without a mapping only the default mapping's rules apply
		assertEquals("Ticket: Printer on fire",
				cleaner.applyProjectMappingSubjectCleanups(null, "Ticket: Printer on fire (sent from my phone)"));
	}

	@Test
	public void longSubjectsAreCutToTheSummaryLimit()
	{
		SubjectCleanupProcessor cleaner = processor(null, null);
		char[] chars = new char[300];
		Arrays.fill(chars, 'x');

		String cut = cleaner.truncateSubjectIfNeeded(new String(chars));
		// A 300-character subject comes back 254 characters long, ending in "...", so 251 of the x
		// characters are kept.
		assertEquals(254, cut.length());
		assertTrue(cut.endsWith("x..."));
		assertEquals("short", cleaner.truncateSubjectIfNeeded("short"));
	}
}
