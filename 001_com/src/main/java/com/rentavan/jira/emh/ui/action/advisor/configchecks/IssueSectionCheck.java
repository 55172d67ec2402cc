/*
 * Compares the configured issue comment limit with Jira's jira.text.field.character.limit
 * application property, and adds one priority-3 advice item when the configured limit is larger. A
 * property value of 0 turns the comparison off.
 */
package com.rentavan.jira.emh.ui.action.advisor.configchecks;

import com.atlassian.jira.component.ComponentAccessor;
import com.rentavan.jira.emh.api.export.beans.ConfigurationBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.ui.action.advisor.AbstractCheck;
import com.rentavan.jira.emh.ui.action.advisor.IAdviceStore;
import com.rentavan.jira.emh.ui.action.advisor.PieceOfAdvice;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

/**
 * Checks the issue comment limit against the Jira text field character limit
 */
public class IssueSectionCheck extends AbstractCheck {

    public IssueSectionCheck(IJEMHActiveObjectService aos,
            JiraDataAccessor jda, IAdviceStore store, ConfigurationBean bean) {
        super(aos, jda, store, bean);
    }

    @Override
    public void validate() {
        ConfigurationBean config = getConfig();
        int maxCharacterLimit = config.getIssueCommentLimit();
        //Checking Jira property
        final String jiraCharacterLimitProperty = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.text.field.character.limit");
        // getDefaultBackedString falls back to Jira's default when the property is unset; the text
        // must parse as an int for the comparison below.
        final int jiraCharacterLimit = Integer.parseInt(jiraCharacterLimitProperty);
        // Example: a comment limit of 40000 against a Jira limit of 32767 gives advice. A limit of
        // 30000 does not, and no limit does when the Jira value is 0. Both numbers go into the
        // summary text as strings.
        if(jiraCharacterLimit != 0 && maxCharacterLimit > jiraCharacterLimit){
            final PieceOfAdvice a = new PieceOfAdvice();
            a.setPriority(3);
            a.setSummary(getI18nHelper().getText("advisory.characterLimit.summary",String.valueOf(maxCharacterLimit), String.valueOf(jiraCharacterLimit)));
            a.setSection(getI18nHelper().getText("advisory.characterLimit.section"));
            a.setImpact(getI18nHelper().getText("advisory.characterLimit.impact"));
            a.setNextSteps(getI18nHelper().getText("advisory.characterLimit.nextSteps"));
            a.setLearnMoreURL("https://docs.example/wiki/configuring");
            addAdvice(a);
        }
    }
}
