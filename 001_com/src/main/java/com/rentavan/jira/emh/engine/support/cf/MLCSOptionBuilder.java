/*
 * Resolves an ordered list of option names into the matching Option objects of a custom field,
 * walking down the option tree one level per name.
 */
package com.rentavan.jira.emh.engine.support.cf;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MLCSOptionBuilder {

    private static final Logger LOG = Logger.getLogger(MLCSOptionBuilder.class);

    public Option[] getOptions(CustomField mlcsField, Issue issue, String[] optionNames) {

        FieldConfig relaventConfig = null;
        // With no issue, the field's global configuration supplies the options.
        if (issue != null) {
            relaventConfig = mlcsField.getRelevantConfig(issue);
        } else {
            relaventConfig = mlcsField.getRelevantConfig(IssueContext.GLOBAL);
        }

        Options allOptions = mlcsField.getOptions(null, relaventConfig, null);

        List<Option> l = new ArrayList<Option>();

        Option option;

        // Each name is looked up beneath the previously resolved option
        Long lastOptionIdLong = null;
        for (int i = 0; i < optionNames.length; i++) {

            // The first lookup passes a null parent, so the first name is matched among the
            // top-level options. For names {"A","B"}, A is found at the top and B is then found
            // among A's children.
            option = allOptions.getOptionForValue(optionNames[i], lastOptionIdLong);
            if (option != null) {
                lastOptionIdLong = option.getOptionId();
                l.add(option);
            } else {
                LOG.info("MLCS field [" + mlcsField.getId() + ":" + mlcsField.getName() + "] option not found [" + optionNames[i] + "], aborting.");
                // A missing name at any level discards the partial chain, and the method returns
                // null rather than a shorter array.
                return null;
            }
        }

        Option[] ret = null;
        // An empty optionNames array also yields null rather than an empty array.
        if (!l.isEmpty()) {
            ret = l.toArray(new Option[0]);
        }

        return ret;
    }
}
