/*
 * Maps a project-mapping rule that matches on domain by regular expression, plus group-joining
 * settings. Like the group, keyword and script rules it also extends IJEMHMetaProjectMappingRule,
 * so all four can be handled through that shared interface.
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("prjdommap")
public interface JEMHProjectDomainMappingEntity extends IJEMHMetaProjectMappingRule, JEMHEntity {

    @StringLength(StringLength.UNLIMITED)
    public void setDomainRegexp(String domainRegexp);
    public String getDomainRegexp();

    public void setAddressee(boolean addressee);
    public boolean isAddressee();

    /**
     * Group list, audience and both conditions mirror the same-named columns on
     * JEMHProjectMappingEntity and JEMHProjectScriptMappingEntity, so each rule row carries its
     * own copy of these settings.
     */
    @StringLength(StringLength.UNLIMITED)
    public void setAutoJoinGroups(String autoJoinGroups);
    public String getAutoJoinGroups();

    public void setAutoJoinGroupsAudience(String joinAudience);
    public String getAutoJoinGroupsAudience();

    public void setJoinNewUsersCondition(String condition);
    public String getJoinNewUsersCondition();

    public void setAutoJoinGroupsCondition(String condition);
    public String getAutoJoinGroupsCondition();

    public String getIncludeAutoCreatedUsers();
    public void setIncludeAutoCreatedUsers(String value);
}
