/*
 * Maps a project-mapping rule driven by a script, storing the script text with its engine and
 * language, plus the same group-joining columns as the domain rule.
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("prjscriptmap")
public interface JEMHProjectScriptMappingEntity extends IJEMHMetaProjectMappingRule, JEMHEntity {

    /**
     * The script is unbounded because it can exceed the default column length; engine and language
     * stay bounded.
     */
    @StringLength(StringLength.UNLIMITED)
    public void setScript(String script);
    public String getScript();

    public void setEngine(String engine);
    public String getEngine();

    public void setLanguage(String language);
    public String getLanguage();

    @StringLength(StringLength.UNLIMITED)
    public void setAutoJoinGroups(String autoJoinGroups);
    public String getAutoJoinGroups();

    public void setAutoJoinGroupsAudience(String joinAudience);
    public String getAutoJoinGroupsAudience();

    public void setJoinNewUsersCondition(String condition);
    public String getJoinNewUsersCondition();

    public void setAutoJoinGroupsCondition(String condition);
    public String getAutoJoinGroupsCondition();

    /**
     * A String rather than a boolean, like the matching column on JEMHProjectDomainMappingEntity,
     * so the type allows more than two values.
     */
    public String getIncludeAutoCreatedUsers();
    public void setIncludeAutoCreatedUsers(String value);
}
