package com.rentavan.jira.emh.ui.action;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHFieldProcessorKeys;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHCatchAddressEntity;
import com.rentavan.jira.emh.ui.ao.JEMHColonSuffixFPEntity;
import com.rentavan.jira.emh.ui.ao.JEMHConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHFieldProcessorEntity;
import com.rentavan.jira.emh.ui.ao.JEMHNagiosConfigurationEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.JEMHRegexpConfigurationEntity;
import com.rentavan.jira.emh.ui.ao.JEMHScriptFPEntity;
import com.rentavan.jira.emh.ui.ao.JEMHWebFormConfigEntity;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Every request to this action needs a WebSudo session, whether it is a GET or a POST.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
@WebSudoRequired
public class JEMHConfiguration extends JEMHTab
{
    /**
     * Deletes the default configuration that belongs to the given field processor, if there is one.
     */
    private void hookRelatedRemoval(JEMHFieldProcessorEntity aProcessor) {
        // Only the first branch whose processor name and existing config both match will run.
        // Names are compared case-sensitively against the enum constant name.
        if (aProcessor.getName().equals(IJEMHFieldProcessorKeys.AvailableProcessors.webform.name()) &&
                (fConfiguration.getWebFormConfiguration() != null)) {
            deleteWebFormProcessorDefaultConfig();
        } else if (aProcessor.getName().equals(IJEMHFieldProcessorKeys.AvailableProcessors.colonsuffix.name()) &&
                (fConfiguration.getColonSuffixProcConfig() != null)) {
            deleteColonSuffixProcessorDefaultConfig();
        } else if (aProcessor.getName().equals(IJEMHFieldProcessorKeys.AvailableProcessors.regexp.name()) &&
                (fConfiguration.getRegexpProcConfig() != null)) {
            deleteRegexpProcessorDefaultConfig();
        } else if (aProcessor.getName().equals(IJEMHFieldProcessorKeys.AvailableProcessors.nagios.name()) &&
                (fConfiguration.getNagiosConfiguration() != null)) {
            deleteNagiosProcessorDefaultConfig();
        } else if (aProcessor.getName().equals(IJEMHFieldProcessorKeys.AvailableProcessors.script.name()) &&
                (fConfiguration.getScriptConfiguration() != null)) {
            deleteScriptProcessorDefaultConfig();
        }
    }

    // This method has no null check of its own, so callers must first make sure the script
    // configuration exists, as hookRelatedRemoval does.
    private void deleteScriptProcessorDefaultConfig() {
        JEMHScriptFPEntity scriptConfig = fConfiguration.getScriptConfiguration();
        fActiveObjectService.delete(scriptConfig);
    }

    private void deleteColonSuffixProcessorDefaultConfig() {
        JEMHColonSuffixFPEntity colonSuffixConfig = fConfiguration.getColonSuffixProcConfig();
        if (colonSuffixConfig != null) {
            fActiveObjectService.delete(colonSuffixConfig);
        }
    }

    private void deleteWebFormProcessorDefaultConfig() {
        JEMHWebFormConfigEntity webformConfig = fConfiguration.getWebFormConfiguration();
        if (webformConfig != null) {
            fActiveObjectService.delete(webformConfig);
        }
    }

    private void deleteRegexpProcessorDefaultConfig() {
        // Regexp configuration is held as an array, and every entry is deleted one at a time. An
        // empty array deletes nothing.
        JEMHRegexpConfigurationEntity[] regexpConfig = fConfiguration.getRegexpProcConfig();
        if (regexpConfig != null) {
            for (JEMHRegexpConfigurationEntity jemhRegexpConfigurationEntity : regexpConfig) {
                fActiveObjectService.delete(jemhRegexpConfigurationEntity);
            }
        }
    }

    private void deleteNagiosProcessorDefaultConfig() {
        JEMHNagiosConfigurationEntity nagiosConfig = fConfiguration.getNagiosConfiguration();
        if (nagiosConfig != null) {
            fActiveObjectService.delete(nagiosConfig);
        }
    }
    /**
     * Returns true if the field processor is enabled
     */
    private boolean isProcessorEnabled(JEMHFieldProcessorEntity[] procs, IJEMHFieldProcessorKeys.AvailableProcessors aProc) {
        // A processor counts as enabled if an entity with its exact name is present. An empty
        // array gives false, and a null array would throw.
        boolean isEnabled = false;
        for (JEMHFieldProcessorEntity proc : procs) {
            if (proc.getName().equals(aProc.name())) {
                isEnabled = true;
                break;
            }
        }
        return isEnabled;
    }

    private void validateFieldProcessorEnablement() {
        // An error is raised only when no processor at all is enabled, third-party ones included.
        // Any single enabled processor satisfies the rule, even though the message names the basic
        // one.
        boolean hasThirdParty = (!fThirdPartyFieldProcEnablement.isEmpty()) ? true : false;
        if (!(hasThirdParty) && !(fBasicProcessorEnabled) &&
                !(fAtPrefixProcessorEnabled) &&
                !(fColonSuffixProcessorEnabled) &&
                !(fSubjectProcessorEnabled) &&
                !(fRegexpProcessorEnabled) &&
                !(fXmlProcessorEnabled) &&
                !(fCsvProcessorEnabled) &&
                !(fNagiosProcessorEnabled) &&
                !(fWufooProcessorEnabled) &&
                !(fScriptProcessorEnabled) &&
                !(fXheaderProcessorEnabled)) {
            addError("basicProcessorEnabled", "The basic field processor must be enabled at the least.");
        }
    }

    // Each update method copies its own tab's fields and then saves the whole config entity for
    // the current profile.
    private void updateDirectivesConfig() {
        fConfiguration.setDirectiveProcessingBehaviour(fDirectiveProcessingBehaviour);
        fConfiguration.setUseTranslatedFieldNames(fUseTranslatedFieldNames);
        fConfiguration.setBlacklistDirectives(fBlacklistDirectives);
        fConfiguration.setWhitelistDirectives(fWhitelistDirectives);
        fConfiguration.setDirectiveGroups(fDirectiveGroups);
        // save
        fActiveObjectService.saveJEMHConfigEntity(fConfiguration, fProfile);
    }

    private void validateDirectivesConfig() {
        if (fDirectiveProcessingBehaviour != null) {
            boolean match = false;
            String [] arr = IJEMHDataTypes.KEY_DEFAULT_DIRECTIVE_PROCESSING_BEHAVIOUR_OPTIONS.VALUES;
            for (String s : arr) {
                // The choice is matched case-insensitively, but the value is stored as the user
                // typed it. A null value skips this check.
                if (fDirectiveProcessingBehaviour.equalsIgnoreCase(s)) {
                    match = true;
                    break;
                }
            }
            if (!match) {
                addError("defaultDirectiveProcessingBehaviour", "The value '" +
                    fDirectiveProcessingBehaviour + "' is invalid, choices: " + EMHStringUtils.toCSV(arr));
            }
        }
        if (fDirectiveGroups != null) {
            // Each comma-separated group is trimmed and checked on its own, and each missing group
            // adds its own error. An empty string yields one empty name, which is checked too.
            String[] values = fDirectiveGroups.split(",");
            for (String value : values) {
                if (!fGroupManager.groupExists(value.trim())) {
                    addError("directiveGroups", "The group '" + value.trim() + "' cannot be found.");
                }
            }
        }
    }

    private void updateDevelopmentConfig() {
        fConfiguration.setDebugPrintEmail(fDebugPrintEmail);
        // save
        fActiveObjectService.saveJEMHConfigEntity(fConfiguration, fProfile);
    }


    private void validateDevelopmentConfig() {
        // nothing to validate
    }

    private void updateNotificationsConfig() {
        fConfiguration.setProjLeadForForward(fProjLeadForForward);
        // convert the user names to user keys
        List<String> allUsers = new ArrayList<String>();
        // If forwardUser is null, the stored forward user is cleared to null and the stored
        // forward email is left as it was.
        String allUserKeys = null;
        if (fForwardUser != null) {
            String[] split = fForwardUser.split(",");
            for (String s : split) {
                String userName = s.trim();
                ApplicationUser user = fUserManager.getUserByName(userName);
                if (user != null) {
                    // Unknown names are dropped without an error here, so "a, b" with only "a"
                    // known is stored as the key of "a" alone.
                    allUsers.add(user.getKey());
                }
            }
            // Keys are stored comma-joined in input order, with no surrounding spaces.
            allUserKeys = String.join(",", allUsers);
            fConfiguration.setForwardEmail(fForwardEmail);
        }
        fConfiguration.setForwardUser(allUserKeys);
        fConfiguration.setHintogramEnabled(fHintogramEnabled);
        fConfiguration.setOverrideHintEmlAddress(fOverrideHintOgramEmailAddress);

        fConfiguration.setNotifyOfCreationFailure(fNotifyOfAllIssueCreationFailure);
        fConfiguration.setUseGenericEventEnabled(fUseGenericEventEnabled);
        fConfiguration.setUpdateWithCommentsAreUpd(fUpdateWithCommentsAreUpdates);
        fConfiguration.setOnCommentEventBehaviour(fOnCommentEventBehaviour);
        fConfiguration.setCustomEventOnComment(fEmailCommentFireEvent);
        fConfiguration.setCustomEventOnCreate(fEmailCreateFireEvent);
        // The enum is stored by its name. It starts as BOTH unless the form sets another value.
        fConfiguration.setCustomEventFireMode(fCustomEventFireMode.name());
        // save
        fActiveObjectService.saveJEMHConfigEntity(fConfiguration, fProfile);
    }

    private void validateNotificationsConfig() {
        // forward user
        if (fForwardUser == null) {
            addError("forwardUser", "The forwardUser must be set.");
        } else if (fForwardUser != null) {
            // test if the user exists
            String[] splits = fForwardUser.split(",");
            // Each name is trimmed before lookup, and every missing user adds a separate error
            // under forwardUser.
            for (String split : splits) {
                String aUserName = split.trim();
                ApplicationUser u = fUserManager.getUserByName(aUserName);
                if (u == null) {
                    addError("forwardUser", "The forwardUser (" + aUserName + ") could not be found.");
                }
            }
        }
       if (fForwardEmail != null) {
           // Entries are not trimmed before parsing or before comparing with catch addresses, so a
           // space after a comma stays part of the next address.
           String[] forwardEmails = fForwardEmail.split(",");
           for (String forwardEmail : forwardEmails) {
               try {
                   InternetAddress emailAddr = new InternetAddress(forwardEmail);
                   emailAddr.validate();
               } catch (AddressException ae) {
                   // not a valid email address
                   addError("forwardEmail", "The forwardEmail (" + forwardEmail.trim() + ") is not a valid email");
               }
               // check if the email address matches a catch address
               if (fConfiguration.getCatchAddressValues() != null) {
                   JEMHCatchAddressEntity[] catchAddresses = fConfiguration.getCatchAddressValues();
                   boolean match = false;
                   for (JEMHCatchAddressEntity ent : catchAddresses) {
                       // A plain catch address matches case-insensitively. A regex catch address
                       // must match the whole forward address, because String.matches anchors at
                       // both ends.
                       if (ent.isPlain() && ent.getValue().equalsIgnoreCase(forwardEmail)) {
                           match = true;
                       } else if (ent.isRegex() && forwardEmail.matches(ent.getValue())) {
                           match = true;
                       }
                   }
                   if (match) {
                       addError("forwardEmail", "The forwardEmail (" + forwardEmail.trim() + ") matches a Catch Email Address");
                       // Checking stops at the first forward address that matches a catch address,
                       // so later entries get no catch-address check.
                       break;
                   }
               }
           }
       }
       if (fOverrideHintOgramEmailAddress != null) {
           try {
               // parse accepts a comma-separated list, so several override addresses are allowed.
               InternetAddress.parse(fOverrideHintOgramEmailAddress);
           } catch (AddressException ae) {
               addError("overrideHintOgramEmailAddress", "The overrideHintOgramEmailAddress ["+
                   fOverrideHintOgramEmailAddress+"] is not a valid address: "+ae.getLocalizedMessage());
           }
       }
       if (fOverrideHintOgramEmailAddress != null) {
           try {
               InternetAddress.parse(fOverrideHintOgramEmailAddress);
           } catch (AddressException ae) {
               addError("overrideHintOgramEmailAddress", "The overrideHintOgramEmailAddress ["+
                   fOverrideHintOgramEmailAddress+"] is not a valid address: "+ae.getLocalizedMessage());
           }
       }
    }

    private void updateWhitelistConfig() {
        fConfiguration.setSenderMustHaveAcct(fSenderMustHaveAcct);
        fConfiguration.setWhitelistSenders(fWhitelistSenders);
        // The blacklist handling choice is stored by its enum name.
        fConfiguration.setBlacklistHandling(fBlacklistHandling.name());
        fConfiguration.setBlacklistRecipients(fBlacklistRecipients);
        fConfiguration.setBlacklistSenders(fBlacklistSenders);
        // save
        fActiveObjectService.saveJEMHConfigEntity(fConfiguration, fProfile);
    }

    private void validateWhitelistConfig() {
        if (fWhitelistSenders != null) {
            String[] whitelistAddresses = fWhitelistSenders.split(",");
            for (String whitelistAddress : whitelistAddresses) {
                try {
                    // Each comma-separated entry is compiled as a regular expression without
                    // trimming, and every invalid entry adds its own error.
                    Pattern.compile(whitelistAddress);
                } catch (PatternSyntaxException pse) {
                    addError("whitelistSenders", "The whitelist sender ["+whitelistAddress+"] is not a valid regexp: "
                        +pse.getLocalizedMessage());
                }
            }
        }
        if (fBlacklistSenders != null) {
            String[] blacklistSenders = fBlacklistSenders.split(",");
            for (String blacklistSender : blacklistSenders) {
                try {
                    Pattern.compile(blacklistSender);
                } catch (PatternSyntaxException pse) {
                    addError("blacklistSenders", "The blacklist sender ["+blacklistSender+"] is not a valid regexp: "
                        +pse.getLocalizedMessage());
                }
            }
        }
        if (fBlacklistRecipients != null) {
            String[] blacklistRecipients = fBlacklistRecipients.split(",");
            for (String blacklistRecipient : blacklistRecipients) {
                try {
                    Pattern.compile(blacklistRecipient);
                } catch (PatternSyntaxException pse) {
                    addError("blacklistRecipients", "The blacklist recipient ["+blacklistRecipient+"] is not a valid regexp: "
                        +pse.getLocalizedMessage());
                }
            }
        }
    }

    // These services are marked transient so they are not serialized with the action.
    private final transient IJEMHActiveObjectService fActiveObjectService;
    private final transient UserManager fUserManager;
    private final transient GroupManager fGroupManager;

	// entities
    private transient JEMHProfileEntity fProfile;

    private transient JEMHConfigEntity fConfiguration;

    // Starts empty, so if nothing is submitted, no third-party processor counts as enabled.
    private transient List<String> fThirdPartyFieldProcEnablement = new ArrayList<String>();

    private boolean fDebugPrintEmail;

    private String fBlacklistRecipients;
    private String fBlacklistSenders;

    private String fWhitelistSenders;

    private String fOverrideHintOgramEmailAddress;
    private String fForwardEmail;

    private boolean fUseGenericEventEnabled;
    private boolean fUpdateWithCommentsAreUpdates;
    private boolean fBasicProcessorEnabled, fAtPrefixProcessorEnabled,
    	fColonSuffixProcessorEnabled, fSubjectProcessorEnabled, fXmlProcessorEnabled,
    	fCsvProcessorEnabled, fNagiosProcessorEnabled, fWufooProcessorEnabled, fScriptProcessorEnabled;
    private String fDirectiveProcessingBehaviour;

    private boolean fHintogramEnabled;
    private boolean fNotifyOfAllIssueCreationFailure;
    private String fForwardUser;
    private boolean fProjLeadForForward;
    private boolean fXheaderProcessorEnabled;
    private boolean fRegexpProcessorEnabled;
    private int fEmailCommentFireEvent, fEmailCreateFireEvent;
    private String fOnCommentEventBehaviour;
    private IJEMHDataTypes.BlacklistOutcomeHandling fBlacklistHandling;
    private String fBlacklistDirectives;
    private String fWhitelistDirectives;
    private String fDirectiveGroups;

    private boolean fUseTranslatedFieldNames;
    private boolean fSenderMustHaveAcct;
    // Defaults to BOTH, so a form that omits this field still saves a fire mode.
    private IJEMHDataTypes.CustomEventFireMode fCustomEventFireMode = IJEMHDataTypes.CustomEventFireMode.BOTH;
}
