package com.rentavan.jira.emh.api.extension.cf;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.rentavan.jira.emh.api.extension.IJEMHModuleProvider;

/**
 * Interface used by a JIRA addon to provide values for a custom field
 * 
 */
public interface IJEMHCustomFieldAdapter extends IJEMHModuleProvider {

	/**
	 * get the value to use for a custom field of an issue
	 * 
	 * @param issue
	 * @param customField
	 * @param oldValue
	 * @return the value for the custom field
	 */
	public Object getCustomFieldValue(Issue issue, CustomField customField,
			String oldValue);
	
    /**
     * Allow the adapter to define field ids that the user has configured for pre/post update
     * 'skipping' of update. This will be specifically used by the JEMH update code.
     * Some adapters may need to programatically filter the field values out, so by adapters
     * 'declaring' the field they will NOT be used in the JEMH update, JEMH will not set them
     * to null in a pre update method. 
     * @return true is we want to skip the field
     */
    public boolean isSkipJemhUpdate();

}
