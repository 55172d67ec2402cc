package com.rentavan.jira.emh.testcase;

import com.rentavan.jira.emh.rest.ui.model.TestCaseBean;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTestCaseEmailEntity;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds TestCase objects from stored entities or REST beans. Profile id and name are filled only
 * when the profile still exists.
 */
@Component
public class DefaultTestCaseFactory implements TestCaseFactory {
	
	/** Logger. */
	private static final Logger LOG = Logger.getLogger(DefaultTestCaseFactory.class);


	/** Test case data service. */
	private final JEMHDataService jemhDataService;
	
	/** AO service. */
	private final IJEMHActiveObjectService jemhActiveObjectService;
	
	/**
	 * Constructor.
	 * 
	 * @param jemhDataService - test case data service.
	 * @param jemhActiveObjectService - AO service.
	 */
	@Autowired
	public DefaultTestCaseFactory(
			final JEMHDataService jemhDataService,
			final IJEMHActiveObjectService jemhActiveObjectService) {
		this.jemhDataService = jemhDataService;
		this.jemhActiveObjectService = jemhActiveObjectService;
	}
	
	/**
	 * Build a TestCase object from a JEMHTestCaseEmailEntity. Includes content
	 * loaded from the disk store.
	 * 
	 * @param entity - the JEMHTestCaseEmailEntity to convert to a TestCase.
	 * 
	 * @return a TestCase or null, if entity is null.
	 */
	@Override
	public TestCase from(final JEMHTestCaseEmailEntity entity) {
		TestCase testCase = null;
		if(entity != null) {
		   testCase = new TestCase();
		   copyEntityFieldsToTestCase(entity, testCase);
		   //add content
		   try {
			    final byte[] content = jemhDataService.getTestMailContent(entity);
			    // Decoded with the JVM default charset, so the same stored bytes can read
			    // differently on hosts with different defaults.
			    testCase.setContent(new String(content));
			} catch (final IOException e) {
				// A read failure is logged and the test case is still returned, with no content
				// set, rather than failing the call.
				final String error = String.format("Error loading test case content for test case ID: %d", entity.getID());
				LOG.warn(error, e);
			}
		}
		return testCase;
	}
	
	/**
	 * Build a TestCase bean from a JEMHTestCaseEmailEntity. Excludes content
	 * loaded from the disk store.
	 * 
	 * @param entity - the JEMHTestCaseEmailEntity to convert to a TestCase.
	 * 
	 * @return a TestCase or null, if entity is null.
	 */
	@Override
	public TestCase fromExcludingContent(final JEMHTestCaseEmailEntity entity) {
		TestCase testCase = null;
		if(entity != null) {
		   // Same field copy as from(), but no disk read, so it is cheaper and content is never
		   // set.
		   testCase = new TestCase();
		   copyEntityFieldsToTestCase(entity, testCase);
		} 
		return testCase;
	}
	
	/**
	 * Build a TestCase object from a TestCaseBean.  
	 * 
	 * @param bean - the TestCaseBean to convert to a TestCase.
	 * 
	 * @return a TestCase or null, if the bean is null.
	 */
	@Override
	public TestCase fromBean(final TestCaseBean bean) {
		TestCase testCase = null;
		if(bean != null) {
		   testCase = new TestCase();
		   testCase.setComment(bean.getComment());
		   // The profile id is taken as given, with no lookup, and the profile name is never set
		   // on this path.
		   testCase.setProfileId(bean.getProfileId());
		   testCase.setMessageSize(bean.getMessageSize());
		   testCase.setProjectKey(bean.getProjectKey());
		   testCase.setFromAddress(bean.getFromAddress());
		   testCase.setRecipients(bean.getRecipients());
		   testCase.setId(bean.getID());
		   testCase.setSubject(bean.getSubject());
		   testCase.setContent(bean.getContent());
		}
		return testCase;
	}
	
	/**
	 * Copy fields from entity to test case.
	 * 
	 * @param entity - the entity to copy from.
	 * @param testCase - the target test case.
	 */
	private void copyEntityFieldsToTestCase(final JEMHTestCaseEmailEntity entity, final TestCase testCase) {
		testCase.setComment(entity.getComment());
		testCase.setMessageSize(entity.getMessageSize());
		testCase.setProjectKey(entity.getProject());
		testCase.setFromAddress(entity.getFromAddress());
		testCase.setRecipients(entity.getRecipients());
		testCase.setId(entity.getID());
		testCase.setSubject(entity.getSubject());
		//find Profile
		final JEMHProfileEntity testCaseProfile = jemhActiveObjectService.getProfileById(entity.getProfileId());
		if(testCaseProfile != null) {
			//add id
			testCase.setProfileId(entity.getProfileId());
			//add name
			testCase.setProfileName(testCaseProfile.getName());
		}
	}
}
