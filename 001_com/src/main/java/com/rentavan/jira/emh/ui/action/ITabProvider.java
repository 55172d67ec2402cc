/*
 * Holds the string identifiers for the tabs of the system configuration and for the custom edit
 * types, plus one method that maps a tab name to an additional designation. Code comparing against
 * these values must use the exact, case-sensitive strings.
 */
package com.rentavan.jira.emh.ui.action;

/**
 * The constants in this class identify the various tabs that can make up the system configuration.
 */
public interface ITabProvider {

    /**
     * Values do not always follow the names: SUBJECT_BLACKLIST_TAB, ISSUE_LISTENER_TAB and
     * STATUS_NOTIFICATION_TAB drop the underscores, and NEW_UI has no _TAB suffix and the
     * mixed-case value newUI.
     */
    public static final String WELCOME_TAB          = "welcome";
    public static final String FEATURES_TAB         = "features";
    public static final String PROFILES_TAB         = "profiles";
    public static final String AUDITING_TAB         = "auditing";
    public static final String DIAGNOSTICS_TAB      = "diagnostics";
    public static final String CERTIFICATES_TAB     = "certificates";
    public static final String TRANSPORTS_TAB       = "transports";
    public static final String TESTCASES_TAB        = "testcases";
    public static final String WORKBENCH_TAB        = "workbench";
    public static final String TEMPLATES_TAB        = "templates";
    public static final String LDAPCONF_TAB         = "ldapconf";
    public static final String CHARTS_TAB           = "charts";
    public static final String LICENSING_TAB        = "licensing";
    public static final String SUBJECT_BLACKLIST_TAB= "subjectblacklist";                
    public static final String ISSUE_LISTENER_TAB   = "issuelistener";
    public static final String CREDITS_TAB          = "credits";
    public static final String REGEXP_TAB           = "regexp";
    public static final String TWITTER_TAB          = "twitter";
    public static final String EXTENSIONS_TAB       = "extensions";
    public static final String STATUS_NOTIFICATION_TAB= "statusnotification";
    public static final String STATIC_RESOURCES_TAB = "staticresources";
    public static final String NEW_UI               = "newUI";
    public static final String LIMITS_TAB           = "limits";
    

    /**
     * This method should give any additional designation for the denoted tab.
     * @param tabName the name of a 'tab'
     * @return the additional designation for the tab
     */
    String getTabClassAddition(String tabName);
    
    /**
     * Identifiers for the custom edit types.
     */
    public static final class CUSTOM_EDIT_TYPES
    {
        /**
         * SCRIPTFP maps to processor-script and PRJMAP_CF_DEFAULT to projmapcf, so the constant
         * name does not predict its string; others use lowercase words joined by hyphens.
         */
        public static final String ALIASES = "aliases";
        public static final String DEFAULTCF = "defaultcf";
        public static final String AUTOLABEL = "autolabel";
        public static final String PROJECT_MAPPING = "project-mapping";
        public static final String REGEXP_FIELD = "regexp-field";
        public static final String COLONSUFFIX = "colonsuffix";
        public static final String NAGIOS = "nagios";
        public static final String NAGIOS_RELATED_PHRASE = "nagios-related-phrase";
        public static final String SCRIPTFP = "processor-script";
        public static final String WORKFLOW_RULE = "workflow-rule";
        public static final String PRJMAP_CF_DEFAULT  = "projmapcf";
    }
}
