package com.rentavan.jira.emh.testcase;

import com.rentavan.jira.emh.rest.ui.model.TestCaseBean;
import com.rentavan.jira.emh.ui.ao.JEMHTestCaseEmailEntity;

/**
 * All three builders return null for null input rather than throwing. Only from() reads content
 * from the disk store. The other two leave it alone or take it from the bean.
 */
public interface TestCaseFactory {
	/**
	 * Build a TestCase object from a JEMHTestCaseEmailEntity. Includes content
	 * loaded from the disk store.
	 * 
	 * @param entity - the JEMHTestCaseEmailEntity to convert to a TestCase.
	 * 
	 * @return a TestCase or null, if entity is null.
	 */
	TestCase from(final JEMHTestCaseEmailEntity entity);
	
	/**
	 * Build a TestCase bean from a JEMHTestCaseEmailEntity. Excludes content
	 * loaded from the disk store.
	 * 
	 * @param entity - the JEMHTestCaseEmailEntity to convert to a TestCase.
	 * 
	 * @return a TestCase or null, if entity is null.
	 */
	TestCase fromExcludingContent(final JEMHTestCaseEmailEntity entity);
	
	/**
	 * Build a TestCase object from a TestCaseBean.  
	 * 
	 * @param bean - the TestCaseBean to convert to a TestCase.
	 * 
	 * @return a TestCase or null, if the bean is null.
	 */
	TestCase fromBean(final TestCaseBean bean);
}
