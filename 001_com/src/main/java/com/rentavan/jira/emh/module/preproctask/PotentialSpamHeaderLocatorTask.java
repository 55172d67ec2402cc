package com.rentavan.jira.emh.module.preproctask;

import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.config.ConfigField;
import com.rentavan.jira.emh.api.extension.InitFailureException;
import com.rentavan.jira.emh.api.extension.preproctask.EmailHeaderUtil;
import com.rentavan.jira.emh.api.preproc.PreProcHeaderBean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Looks for a configured header carrying a configured value. On a match it inserts "X-Spam-Flag:
 * YES" before that header.
 */
public class PotentialSpamHeaderLocatorTask extends AbstractMailHeaderPreProcTask {

    private static final Logger LOG = Logger.getLogger(PotentialSpamHeaderLocatorTask.class);

    // define the configuration fields needed.
    private ConfigField spamHeaderConfig;
    private ConfigField spamHeaderValueConfig;

    private static enum CONFIG_KEYS {

        spamHeader,
        spamHeaderValue;
    }

    @Override
    public void init(IJEMHRuntimeConfig config, IJEMHInboundReport report, List<ConfigField> fields) throws InitFailureException {
        super.init(config, report, fields);

        // Fields are read by position: index 0 is the header name and index 1 the expected value,
        // matching the order in getDefaultConfig. The fields are per instance, so each instance
        // keeps the values from its own init.
        if (fields != null && !fields.isEmpty()) {

            // set the values of the config fields to the field instances
            spamHeaderConfig = fields.get(0);
            spamHeaderValueConfig = fields.get(1);
        }
    }

    @Override
    public List<ConfigField> getDefaultConfig() {

        List<ConfigField> configuration = new ArrayList<ConfigField>();

        // setup default values and field config for spamHeader
        ConfigField spamHeader = new ConfigField(
                CONFIG_KEYS.spamHeader.name(),
                "X-Spam-Flag",
                "",
                null, null);
        spamHeader.getAttributes().setFieldType(ConfigField.FieldType.text);
        spamHeader.getAttributes().setWeight(40);

        // setup default values and field config for spamHeaderValue
        ConfigField spamHeaderValue = new ConfigField(
                CONFIG_KEYS.spamHeaderValue.name(),
                "Yes",
                "",
                null, null);
        spamHeaderValue.getAttributes().setFieldType(ConfigField.FieldType.text);
        spamHeaderValue.getAttributes().setWeight(40);

        // add these default config fields to the original config list
        configuration.add(spamHeader);
        configuration.add(spamHeaderValue);

        return configuration;
    }

    @Override
    public List<ConfigField> getDefaultConfig(int profileID) {

        // no need for this
        return null;
    }

    /**
     * Post-processing runs only when both configured values are non-empty. A value of only spaces
     * passes this check but is rejected by the trimmed check in filterPostProcessedMail.
     */
    @Override
    public boolean isFilterPostProccessedMail() {
        
        // ensures that the config exists and has a value
        return (!spamHeaderConfig.getValue().isEmpty() && !spamHeaderValueConfig.getValue().isEmpty());
    }

    @Override
    public boolean filterPostProcessedMail(EmailHeaderUtil emu, String content) {

        boolean ret = false;

        if (!spamHeaderConfig.getValue().trim().equals("") && !spamHeaderValueConfig.getValue().trim().equals("")) {
            // builds the actual header for which we are looking
            String spamHeader = spamHeaderConfig.getValue().toLowerCase().trim();
            String headerValue = spamHeaderValueConfig.getValue().toLowerCase().trim();

            // The configured name is used as regex source, so characters like '.' keep their regex
            // meaning. Only the first match is used, and it may fall anywhere in the content. With
            // the defaults, "X-Spam-Flag: Yes\n" gives group 1 " Yes".
            String expression = spamHeaderConfig.getValue().trim() + ":(.*)\\n?";

            // compile a pattern from regex
            Pattern p = Pattern.compile(expression);

            // adds the pattern match to a "matcher"
            Matcher m = p.matcher(content);

            // if the header is found
            if (m.find()) {
                LOG.info(expression + " has matched against the mail");
                // After trimming, the whole captured value must equal the configured value,
                // ignoring case.
                if (m.group(1).trim().equalsIgnoreCase(headerValue)) {
                    LOG.info("Header value matched successfully on [" + headerValue + "]");
                    
                    /*
                     * Builds the header and force sets it to "YES", so that
                     * values such as "Yes, level=5" are still treated as spam.
                     */ 
                    
                    EmailHeaderUtil.HeaderData xspam = new EmailHeaderUtil.HeaderData();
                    // The inserted header is always named X-Spam-Flag, whatever header name is
                    // configured.
                    xspam.setHeaderName("X-Spam-Flag");
                    xspam.setHeaderValue("YES");
                    
                    // creates a set and adds the header to find in order to add
                    // the passed in header to be manipulated before it
                    HashSet<String> target = new HashSet<String>();
                    target.add(spamHeader);
                    
                    emu.addHeaderBefore(xspam, target);
                    ret = true;
                } else {
                    LOG.info("Header value did not match successfully on [" + headerValue + "]");
                }
            }
        }

        // True only when a header was added.
        return ret;
    }

    @Override
    public void filterHeaders(List<PreProcHeaderBean> headerBeans, byte[] mailContent, int profileId) {
        // we dont have anything to do without fully parsed headers
    }

    @Override
    public String getKey() {
        return "jemh-pontential-spam-header";
    }

    @Override
    public String getName() {
        return "Potential Spam Header Locator";
    }

    public String getDescription() {
        return "Allows the user to specify the a specific header and value in order to determine if the mail is a spam mail (potentially generated by an Automated Service/s)";
    }

    public String getWiki() {
        return "https://midalor.atlassian.net/wiki/spaces/JEMH/pages/18251785/How+To+Use+Pre-Processing+Tasks#Potential-Spam-Header-Locator";
    }
}
