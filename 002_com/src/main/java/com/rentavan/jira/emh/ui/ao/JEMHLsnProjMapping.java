/*
 * Declares a listener project mapping, which says which projects it covers or excludes. For Jira,
 * non-Jira and Jsd recipients it also holds sender and reply-to details, included headers,
 * selector scripts, comment handling, attachment limits, themes and template choices. It belongs
 * to one listener config through setConfig. It owns child rows for per-audience template mappings
 * and for transports, all reached through its @OneToMany getters, and the nested enums name the
 * values some of these settings take.
 */
package com.rentavan.jira.emh.ui.ao;

import com.rentavan.jira.emh.api.ao.deprecated.IEMQProjectMapping;

import net.java.ao.OneToMany;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Active Objects {@link Entity} for saving the project mapping level listener configuration entities.
 * Allows configuration of notifications for particular projects.
 *
 */
@Table("LSNR_PROJ")
public interface JEMHLsnProjMapping extends JEMHEntity, IEMQProjectMapping
{
    /**
     * Named render formats. getFormat stores the format as a plain String, so no column checks
     * that a value matches one of these constants.
     */
    public enum RenderFormats
    {
        html,
        text,
    }

    /**
     * Conditions for the group restriction, stored directly as an enum column through
     * setGroupRestrictionCond. The stored value comes from the constant, so renaming or reordering
     * constants can change how existing rows read back.
     */
    public enum GroupRestrictionCondition
    {
        mustHaveGroupToNotify,
        mustNotHaveGroupToNotify,
        groupMemberIsNonJira,
        noGroupsOrGroupMemberIsNonJira,
        ifJiraSoftwareNoProductAccessIsNonJira
    }

    /**
     * Header names that can appear in the Jira and non-Jira included-header strings. Those are
     * free-text columns, so the schema does not reject unknown names.
     */
    public enum IncludedHeaders
    {
    	issueEventId,
        projectKey,
        issueKey,
        issueType,
        priority,
        status,
        components,
        labels,
        reporter,
        assignee,
        watchers,
        affectsVersions,
        fixVersions,
        securityLevelId
    }

    /**
     * Sets the reference back to the owning listener config. That config's getProjectMappings
     * finds this row through this reference.
     */
    public void setConfig(JEMHLsnConfigEntity config);

    @Deprecated
    public String getProjectKey();
    @Deprecated
    public void setProjectKey(String sProjectKey);

    // projectKey replaced with projectKeys, so one mapping can cover zero, one or many projects
    @StringLength(StringLength.UNLIMITED)
    public String getProjectKeys();
    public void setProjectKeys(String sProjectKeys);

    /**
     * Project keys to exclude, kept in an unlimited text column like the covered keys.
     */
    @StringLength(StringLength.UNLIMITED)
    public String getBlacklistProjectKeys();
    public void setBlacklistProjectKeys(String sBlacklistProjectKeys);

    public String getNonJiraUserCF();
    public void setNonJiraUserCF(String s);

    public String getFormat();
    public void setFormat(String sFormat);

    public boolean getAssertSecurity();
    public void setAssertSecurity(boolean bAssertSecurity);

    public void setNotifyMeCondition(String sCond);
    public String getNotifyMeCondition();

    public void setNotifyMeEvents(String sEvents);
    public String getNotifyMeEvents();

    public int getNotificationSchemeId();
    public void setNotificationSchemeId(int iNotificationScheme);

    public boolean isStoreHistory();
    public void setStoreHistory(boolean bHistory);

    public String getGroupRestriction();
    public void setGroupRestriction(String sGroupRestriction);

    public void setGroupRestrictionCond(GroupRestrictionCondition groupRestrictionCond);
    public GroupRestrictionCondition getGroupRestrictionCond();

    public boolean isIncludeAttachments();
    public void setIncludeAttachments(boolean bIncludeAttachments);
    public boolean isInlineImageAttachments();
    public void setInlineImageAttachments(boolean inlineImageAttachments);
    public boolean isAttachInlinedImages();
    public void setAttachInlinedImages(boolean attachInlinedImages);

    /**
     * Attachment size limits are plain ints. The schema sets no unit or range, so zero or negative
     * values are stored as given.
     */
    public void setInclAttMaxSize(int iMax);
    public int getInclAttMaxSize();
    public void setInclAttMaxTotalSize(int iMax);
    public int getInclAttMaxTotalSize();

    public void setJiraExcSubPref(boolean bJiraExcSubPref);
    public boolean isJiraExcSubPref();
    public void setNonJiraExcSubPref(boolean bNonJiraExcSubPref);
    public boolean isNonJiraExcSubPref();
    public boolean isFilterSender();
    public void setFilterSender(boolean b);

    /**
     * Blind-copy address lists for each audience are unlimited text columns, so long lists fit.
     */
    @StringLength(StringLength.UNLIMITED)
    public void setBccNonJiraAddressees(String s);
    public String getBccNonJiraAddressees();

    @StringLength(StringLength.UNLIMITED)
    public void setBccJiraAddressees(String s);
    public String getBccJiraAddressees();

    /**
     * There are three template mapping tables, one each for non-Jira, Jira and Jsd. Each holds
     * pairs of event id and template set id that point back here through setJEMHListenerProjMap.
     */
    @OneToMany
    public JEMHLsnNonJiraProjTemplMapping[] getNonJiraTemplateMappings();

    @OneToMany
    public JEMHLsnJiraProjTemplMapping[] getJiraTemplateMappings();

    @OneToMany
    public JEMHLsnJsdProjTemplMapping[] getJsdTemplateMappings();

    /**
     * Transports used by this mapping. Each transport row points back through setProjectMapping
     * and carries its own per-event template mappings.
     */
    @OneToMany
    public JEMHLsnTransportEntity[] getTransports();

    /**
     * From and reply-to settings come in parallel sets for non-Jira and Jira recipients. Each set
     * has a ...Cf column, a fixed address, and a personal name or ...PerCf column.
     */
    public String getNonJiraFromAddrCf();
    public void setNonJiraFromAddrCf(String s);
    public String getNonJiraFromAddress();
    public void setNonJiraFromAddress(String s);
    public boolean isNonJiraSysFromPers();
    public void setNonJiraSysFromPers(boolean b);
    public String getNonJiraFromPersonal();
    public void setNonJiraFromPersonal(String s);
    public String getNonJiraFromPerCf();
    public void setNonJiraFromPerCf(String s);

    public String getNonJiraReplyToAddrCf();
    public void setNonJiraReplyToAddrCf(String s);
    public String getNonJiraReplyToAddress();
    public void setNonJiraReplyToAddress(String s);
    public String getNonJiraReplyToPerCf();
    public void setNonJiraReplyToPerCf(String s);
    public String getNonJiraReplyToPersonal();
    public void setNonJiraReplyToPersonal(String s);

    public String getJiraReplyToAddrCf();
    public void setJiraReplyToAddrCf(String s);
    public String getJiraReplyToAddress();
    public void setJiraReplyToAddress(String s);
    public String getJiraReplyToPerCf();
    public void setJiraReplyToPerCf(String s);
    public String getJiraReplyToPersonal();
    public void setJiraReplyToPersonal(String s);

    // From...
    public String getJiraFromAddrCf();
    public void setJiraFromAddrCf(String s);
    public String getJiraFromAddress();
    public void setJiraFromAddress(String s);
    public String getJiraFromPerCf();
    public void setJiraFromPerCf(String s);
    public boolean isJiraSysFromPers();
    public void setJiraSysFromPers(boolean b);
    public String getJiraFromPersonal();
    public void setJiraFromPersonal(String s);

    public boolean isRequireBrowseIssue();
    public void setRequireBrowseIssue(boolean b);

    /**
     * Included headers for each audience are kept as unlimited text rather than as IncludedHeaders
     * enum columns.
     */
    @StringLength(StringLength.UNLIMITED)
    public void setJiraIncludedHeaders(String s);
    public String getJiraIncludedHeaders();

    @StringLength(StringLength.UNLIMITED)
    public void setNonJiraIncludedHeaders(String s);
    public String getNonJiraIncludedHeaders();

    /**
     * Selector scripts can be long, so they live in unlimited text columns.
     */
    @StringLength(StringLength.UNLIMITED)
    public String getNonJiraEventSelectorScript();
    public void setNonJiraEventSelectorScript(String s);

    @StringLength(StringLength.UNLIMITED)
    public String getJiraEventSelectorScript();
    public void setJiraEventSelectorScript(String s);

    /**
     * Int codes for how events with comments are treated. The schema does not limit which values
     * are allowed.
     */
    public void setJiraTreatEvWithCommentsAs(int i);
    public int getJiraTreatEvWithCommentsAs();

    public void setNonJiraTreatEvWithCmntAs(int i);
    public int getNonJiraTreatEvWithCmntAs();

    public void setJiraReqCommentToNotify(boolean b);
    public boolean isJiraReqCommentToNotify();
    public void setNonJiraReqCommentToNotify(boolean b);
    public boolean isNonJiraReqCommentToNotify();
    /**
     * Event lists that require a comment are kept per audience in unlimited text columns.
     */
    @StringLength(StringLength.UNLIMITED)
    public String getNonJiraReqCommentEvents();
    public void setNonJiraReqCommentEvents(String s);
    @StringLength(StringLength.UNLIMITED)
    public String getJiraReqCommentEvents();
    public void setJiraReqCommentEvents(String s);

    public void setUseJsdParticipants(boolean b);
    public boolean isUseJsdParticipants();
    public void setUseJsdOrganizations(boolean b);
    public boolean isUseJsdOrganizations();

    public void setNotifyJsdPartsNoComment(boolean b);
    public boolean isNotifyJsdPartsNoComment();

    public void setFilterMentionedUsers(boolean b);
    public boolean isFilterMentionedUsers();

    public void setCustomerTemplates(boolean b);
    public boolean isCustomerTemplates();

    /**
     * Default theme ids for each audience, stored as plain ints.
     */
    public void setJiraDefaultTheme(int i);
    public int getJiraDefaultTheme();

    public void setNonJiraDefaultTheme(int i);
    public int getNonJiraDefaultTheme();

    public void setJsdDefaultTheme(int i);
    public int getJsdDefaultTheme();

    public void setJiraFilterAttLinks(boolean b);
    public boolean isJiraFilterAttLinks();

    public void setNonJiraFilterAttLinks(boolean b);
    public boolean isNonJiraFilterAttLinks();
}
