/*
 * Creates the stored records for a newly registered field processor and, for several known
 * processor kinds, seeds a default configuration linked to the shared configuration entity.
 * createProcessor saves a processor entity whose name and key both take the processor's key.
 * hookRelatedCreation then matches that name against the known processor keys and calls one
 * private builder. Each builder creates entities through the active object service, stamps them
 * with the current time and the logged-in user's key, and saves each parent before linking
 * children to it. Failures in the script and nagios builders are logged rather than thrown, and a
 * failure to load the regexp example mail is also only logged.
 */
package com.rentavan.jira.emh.ui.action;

import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.api.IJEMHFieldProcessorKeys;
import com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessor;
import com.rentavan.jira.emh.api.integration.beans.ScriptBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.service.IJEMHScriptEngineManager;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHColonSuffixFPEntity;
import com.rentavan.jira.emh.ui.ao.JEMHConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHFieldProcessorEntity;
import com.rentavan.jira.emh.ui.ao.JEMHNagiosConfigurationEntity;
import com.rentavan.jira.emh.ui.ao.JEMHNagiosPhraseSetEntity;
import com.rentavan.jira.emh.ui.ao.JEMHNagiosRelatedPhraseEntity;
import com.rentavan.jira.emh.ui.ao.JEMHRegexpConfigurationEntity;
import com.rentavan.jira.emh.ui.ao.JEMHRegexpFieldMappingEntity;
import com.rentavan.jira.emh.ui.ao.JEMHScriptFPEntity;
import com.rentavan.jira.emh.ui.ao.JEMHWebFormConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHWebFormItemEntity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class FieldProcessorConfigIntitialiser
{
    private static final Logger LOG = Logger.getLogger(FieldProcessorConfigIntitialiser.class);

    private IJEMHActiveObjectService        fActiveObjectService;
    /**
     * Its key is recorded as creator on every entity and used as reporter in several defaults, so
     * it must not be null.
     */
    private ApplicationUser                 fLoggedInUser;
    /**
     * Parent configuration that every created entity is linked to, directly or through its parent;
     * hookRelatedCreation also reads it to avoid a second nagios or script config.
     */
    private JEMHConfigEntity                fConfiguration;
    private JiraDataAccessor                fJiraDataHelper;
    /**
     * Queried only when building the script default, to find an installed engine.
     */
    private IJEMHScriptEngineManager fScem;

    public FieldProcessorConfigIntitialiser(IJEMHActiveObjectService aos,
                                            JiraDataAccessor jiraHelper,
                                            ApplicationUser loggedInUser,
                                            JEMHConfigEntity config,
                                            IJEMHScriptEngineManager scem)
    {
        // Only stores the collaborators; nothing is created until createProcessor is called.
        fActiveObjectService = aos;
        fLoggedInUser = loggedInUser;
        fConfiguration = config;
        fJiraDataHelper = jiraHelper;
        fScem = scem;
    }

    public void createProcessor(IJEMHFieldProcessor aProc)
    {
        // The key is used as both name and key, and hookRelatedCreation compares the name. The
        // record is saved before the hook runs, so a key that matches no known processor still
        // leaves this bare record.
        JEMHFieldProcessorEntity fproc = fActiveObjectService.createFieldProcessorEntity();
        fproc.setName(aProc.getKey());
        fproc.setKey(aProc.getKey());
        fproc.setCreated(new Timestamp(System.currentTimeMillis()));
        fproc.setConfiguration(fConfiguration);
        fproc.setCreatedBy(fLoggedInUser.getKey());
        fproc.save();

        hookRelatedCreation(fproc);
    }

    /**
     * The comparison calls equals on the stored name, so the processor key must be non-null; at
     * most one branch runs.
     */
    private void hookRelatedCreation(JEMHFieldProcessorEntity aProcessor)
    {
        /*
         * this method will check if one of the processors is being registered, if so it will 
         * attempt to populate the sample data for it.
         */

        if (aProcessor.getName().equals(IJEMHFieldProcessorKeys.AvailableProcessors.webform.name()))
        {
            createWebFormProcessorDefaultConfig();
        }
        else if (aProcessor.getName().equals(IJEMHFieldProcessorKeys.AvailableProcessors.colonsuffix.name()))
        {
            createColonSuffixProcessorDefaultConfig();
        }
        else if (aProcessor.getName().equals(IJEMHFieldProcessorKeys.AvailableProcessors.regexp.name()))
        {
            createRegexpProcessorDefaultConfig();
        }
        else if (aProcessor.getName().equals(IJEMHFieldProcessorKeys.AvailableProcessors.nagios.name()))
        {
            // Nagios and script defaults are created only when the configuration has none yet, so
            // registering either again adds no second set; webform, colonsuffix and regexp get a
            // fresh set on every call.
            if (fConfiguration.getNagiosConfiguration() == null)
            {
                createNagiosProcessorDefaultConfig();
            }
        }
        else if (aProcessor.getName().equals(IJEMHFieldProcessorKeys.AvailableProcessors.script.name()))
        {
            if (fConfiguration.getScriptConfiguration() == null)
            {
                createScriptProcessorDefaultConfig();
            }
        }
    }

    private void createScriptProcessorDefaultConfig()
    {
        try
        {
            // by default attempt to find an ECMAScript engine; if none is found, null is passed on.
            String relatedEngine = null; 
            List<ScriptBean> installedScriptEngines = fScem.getInstalledScriptEngines();
            for(ScriptBean installedScriptEngine : installedScriptEngines)
            {
                // There is no break, so when several engines report ECMAScript the last one listed
                // wins; the language match is exact and case-sensitive.
                if (installedScriptEngine.getLanguage().equals("ECMAScript"))
                {
                    relatedEngine = installedScriptEngine.getEngine();
                }
            }
            // relatedEngine may still be null here and is handed to the service as is.
            JEMHScriptFPEntity scriptConfig = 
                fActiveObjectService.createScriptConfigEntity(relatedEngine);
            scriptConfig.setConfiguration(fConfiguration);
            scriptConfig.save();
        }
        catch(Exception e)
        {
            // Any failure, in the engine lookup or the save, is only logged, so createProcessor
            // returns normally with no script config stored.
            LOG.error("Unable to Create Script FP, an error occurred trying to find related Engine.", e);
        }
    }

    private void createColonSuffixProcessorDefaultConfig()
    {
        final Timestamp NOW = new Timestamp(System.currentTimeMillis());
        final String currentUser = fLoggedInUser.getKey();
        
        // No processor-specific settings are set here, only the configuration link and the audit
        // stamps.
        JEMHColonSuffixFPEntity fpconfig = fActiveObjectService.createColonSuffixConfigEntity();
        fpconfig.setConfiguration(fConfiguration);
        fpconfig.setCreated(NOW);
        fpconfig.setCreatedBy(currentUser);
        fpconfig.save();
    }

    private void createWebFormProcessorDefaultConfig()
    {
        // One timestamp is taken and shared by the config and its item, so both carry the same
        // creation time.
        final Timestamp NOW = new Timestamp(System.currentTimeMillis());
        final String currentUser = fLoggedInUser.getKey();

        JEMHWebFormConfigEntity webformConfig = fActiveObjectService.createWebFormConfigurationEntity();
        webformConfig.setConfiguration(fConfiguration);
        webformConfig.setCreated(NOW);
        webformConfig.setCreatedBy(currentUser);
        webformConfig.save();

        // The item is linked to the already saved form config and gets a fixed project, issue type
        // and template id, with the current user as reporter.
        JEMHWebFormItemEntity webformConfigItem = fActiveObjectService.createWebFormItemEntity();
        webformConfigItem.setWebFormConfig(webformConfig);
        webformConfigItem.setCreated(NOW);
        webformConfigItem.setCreatedBy(currentUser);
        webformConfigItem.setProject("TEST");
        webformConfigItem.setReporter(currentUser);
        webformConfigItem.setIssueType("webform");
        webformConfigItem.setTemplateId(1);

        webformConfigItem.save();
    }

    private void createRegexpProcessorDefaultConfig()
    {
        final Timestamp NOW = new Timestamp(System.currentTimeMillis());
        final String currentUser = fLoggedInUser.getKey();

        JEMHRegexpConfigurationEntity regexpConfig = fActiveObjectService.createRegexpFPConfigEntity();
        regexpConfig.setConfiguration(fConfiguration);
        regexpConfig.setCreated(NOW);
        regexpConfig.setCreatedBy(currentUser);
        regexpConfig.setName("new config");
        // Subject search is on and unquoting is off for subject and body at config level; each
        // mapping below sets its own search and quoting flags.
        regexpConfig.setSearchInSubject(true);
        regexpConfig.setUnquotedSubject(false);
        regexpConfig.setUnquotedBody(false);
        regexpConfig.setValueType(JEMHRegexpConfigurationEntity.ValueType.regexp);
        // Example: a subject "[#12345678] disk full" matches and group 1 captures "12345678", the
        // expected value set below; because the group is [0-9]*, "[#]" also matches with an empty
        // capture.
        regexpConfig.setValueRegexp("\\[#([0-9]*)\\].*");
        regexpConfig.setIssueAssociationCfId("bugzillaId");
        regexpConfig.setFromAddress("bugzilla-noreply@place.com");
        regexpConfig.setExpectedValue("12345678");
        regexpConfig.setReporter(currentUser);
        regexpConfig.setResolvedStatuses("Resolved,Closed");
        
        // The example mail is read from the classpath as UTF-8; a missing resource is turned into
        // an IOException so both cases share one handler.
        try (InputStream is = 
            this.getClass().getClassLoader().getResourceAsStream("com/rentavan/jira/jemh/example-regexp-matches/regexp-field-mapping-example.txt"))
        {
            if (is == null)
            {
                throw new IOException("Example regexp test case file not found");
            }
            regexpConfig.setTestCaseEmail(IOUtils.toString(is, StandardCharsets.UTF_8));
        } 
        catch (IOException e)
        {
            // Only the test case is lost on failure; the config is still saved below without it.
            LOG.error("IO problem loading example regexp test case", e);
        }
        
        // Saved before any mapping is linked to it, so each mapping points at a stored config.
        regexpConfig.save();

        // 1

        JEMHRegexpFieldMappingEntity mapping1 = fActiveObjectService.createRegexpFPFieldMappingEntity();

        mapping1.setSearchInSubject(false);
        mapping1.setQuotedBody(true);
        mapping1.setQuotedSubject(true);
        mapping1.setFieldName("custom field 1");
        // For a body line "significance=1234", group 1 captures "1234", the value this mapping's
        // test case expects; the class [a-zA-Z0-9] stops at the first space or punctuation.
        mapping1.setContentRegexp("significance=([a-zA-Z0-9]*)");
        mapping1.setTestCaseExpects("1234");
        mapping1.setCreated(NOW);
        mapping1.setCreatedBy(currentUser);
        mapping1.setRegexpConfig(regexpConfig);
        mapping1.save();

        // 2

        JEMHRegexpFieldMappingEntity mapping2 = fActiveObjectService.createRegexpFPFieldMappingEntity();

        mapping2.setSearchInSubject(false);
        mapping2.setQuotedBody(true);
        mapping2.setQuotedSubject(true);
        mapping2.setFieldName("custom field 2");
        // Same shape as the first mapping, but the literal text contains a space, so "another
        // field=" must appear exactly as written.
        mapping2.setContentRegexp("another field=([a-zA-Z0-9]*)");
        mapping2.setTestCaseExpects("56789");
        mapping2.setCreated(NOW);
        mapping2.setCreatedBy(currentUser);
        mapping2.setRegexpConfig(regexpConfig);
        mapping2.save();

        // 3

        JEMHRegexpFieldMappingEntity mapping3 = fActiveObjectService.createRegexpFPFieldMappingEntity();

        mapping3.setSearchInSubject(false);
        mapping3.setQuotedBody(true);
        mapping3.setQuotedSubject(true);
        mapping3.setFieldName("custom field 3");
        // Captures the whole line after an "Open Date" heading; \s* also spans spaces or blank
        // lines before the newline, and the trailing \n means the value line must end with a
        // newline to match.
        mapping3.setContentRegexp("Open Date\\s*\\n(.*)\\n");
        mapping3.setTestCaseExpects("04/18/2012 11:55:16");
        mapping3.setCreated(NOW);
        mapping3.setCreatedBy(currentUser);
        mapping3.setRegexpConfig(regexpConfig);
        mapping3.save();
    }

    private void createNagiosProcessorDefaultConfig()
    {
        // The key is read before the try, so a null user fails outside the catch and propagates to
        // the caller.
        final String currentUser = fLoggedInUser.getKey();

        try
        {
            // core
            JEMHNagiosConfigurationEntity e;
            e = fActiveObjectService.createNagiosConfigurationEntity();
            // Fixed starting values; ignored statuses and notification types are comma-separated
            // lists.
            e.setUnresolvedIssueTimeLimit("30d");
            e.setNagiosProject("FIXME - pick a project");
            e.setFromEmailAddressRegexps("nagios@localhost");
            e.setSearchFilterIgnoresStatuses("Resolved,Closed");
            e.setResolvedWorkflowAction("resolve");
            e.setResolvedWorkflowResolution("fixed");
            e.setNagiosReporter(currentUser);
            e.setNotificationTypes("PROBLEM,RECOVERY");
            e.setAutoCloseOrphanOkMessages(true);
            e.setConfiguration(fConfiguration);
            e.setCreated(new Timestamp(System.currentTimeMillis()));
            e.setCreatedBy(currentUser);
            // Each level is saved before the next links to it: config, then phrase set, then
            // phrases.
            e.save();

            // phrase set

            JEMHNagiosPhraseSetEntity ps = fActiveObjectService.createNagiosPhraseSetEntity();
            ps.setNagiosConfiguration(e);
            ps.setCreated(new Timestamp(System.currentTimeMillis()));
            ps.setCreatedBy(currentUser);
            ps.save();

            // ok phrase

            JEMHNagiosRelatedPhraseEntity ok;
            ok = fActiveObjectService.createNagiosRelatedPhraseEntity();
            ok.setPhrase("OK");
            ok.setCreated(new Timestamp(System.currentTimeMillis()));
            ok.setCreatedBy(currentUser);
            ok.setPhraseSet(ps);
            // OK is the only phrase flagged as an ok phrase, and it gets no priority mapping.
            ok.setIsOkPhrase(true);
            ok.save();

            // related phrases

            Priority majorPrio = fJiraDataHelper.getPriorityByNameOrId("major");
            Priority criticalPrio = fJiraDataHelper.getPriorityByNameOrId("critical");
            JEMHNagiosRelatedPhraseEntity rp1, rp2, rp3;
            rp1 = fActiveObjectService.createNagiosRelatedPhraseEntity();
            rp1.setPhraseSet(ps);
            rp1.setPhrase("WARNING");
            if (majorPrio != null)
            {
                rp1.setMappedPriority(majorPrio.getName());
            }
            rp1.setCreated(new Timestamp(System.currentTimeMillis()));
            rp1.setCreatedBy(currentUser);
            rp1.save();

            rp2 = fActiveObjectService.createNagiosRelatedPhraseEntity();
            rp2.setPhraseSet(ps);
            rp2.setPhrase("UNKNOWN");
            if (majorPrio != null)
            {
                rp2.setMappedPriority(majorPrio.getName());
            }
            rp2.setCreated(new Timestamp(System.currentTimeMillis()));
            rp2.setCreatedBy(currentUser);
            rp2.save();

            rp3 = fActiveObjectService.createNagiosRelatedPhraseEntity();
            rp3.setPhraseSet(ps);
            rp3.setPhrase("CRITICAL");
            if (criticalPrio != null)
            {
                rp3.setMappedPriority(criticalPrio.getName());
            }
            rp3.setCreated(new Timestamp(System.currentTimeMillis()));
            rp3.setCreatedBy(currentUser);
            rp3.save();
        }
        catch (Exception e)
        {
            // Any failure stops the remaining steps; entities saved before it are not removed
            // here, so part of a nagios config can remain.
            LOG.error("Problem creating new nagios field proc: "
                + e.getLocalizedMessage(), e);
        }
    }
}
