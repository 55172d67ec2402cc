/*
 * Runs checks not tied to one configuration section: validate calls checkForDeprecatedConfig,
 * which calls checkProjectSection. checkProjectSection has an empty body, so validate adds no
 * advice and reads no configuration.
 */
package com.rentavan.jira.emh.ui.action.advisor.configchecks;

import com.rentavan.jira.emh.api.export.beans.ConfigurationBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.ui.action.advisor.AbstractCheck;
import com.rentavan.jira.emh.ui.action.advisor.IAdviceStore;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

/**
 * This deals with all general config checks that are not specific to any section.
 *
 */
public class NonspecificSectionCheck extends AbstractCheck {

    public NonspecificSectionCheck(IJEMHActiveObjectService aos,
            JiraDataAccessor jda, IAdviceStore store, ConfigurationBean bean) {
        super(aos, jda, store, bean);
    }

    @Override
    public void validate() {
        checkForDeprecatedConfig();
    }

    public void checkForDeprecatedConfig() {

        checkProjectSection();

    }

    public void checkProjectSection() {
    }
}
