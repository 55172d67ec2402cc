/*
 * Maps one project's email-handling configuration: project key, default flag, owning JEMH
 * configuration, group-joining settings, comment visibility for agents and collaborators, sort
 * method, label handling and filter settings. The @OneToMany getters expose child rows that point
 * back at this mapping: custom field defaults, workflow rules, the four rule kinds, and
 * body-delimiter and cleanup regexps. Changing which entity holds a back reference changes what
 * these arrays return.
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.OneToMany;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("projconfig")
public interface JEMHProjectMappingEntity extends IJEMHMetaProjectMapping,
      JEMHEntity {
   /**
    * Nothing at this layer stops several mapping rows from setting this flag at once.
    */
   public boolean isDefault();

   public void setDefault(boolean isDefault);

   public void setConfiguration(JEMHConfigEntity config);

   public JEMHConfigEntity getConfiguration();

   public void setProjectKey(String key);

   public String getProjectKey();

   public void setJoinGroupFromDomain(boolean joinGroupFromDomain);

   public boolean isJoinGroupFromDomain();

   public void setAddGroupToRole(String projectRole);

   public String getAddGroupToRole();

   public void setJoinGroupToCustomField(String customFieldId);

   public String getJoinGroupToCustomField();

   @StringLength(StringLength.UNLIMITED)
   public void setAutoJoinGroups(String autoJoinGroups);

   public String getAutoJoinGroups();

   public void setAutoJoinGroupsAudience(String joinAudience);

   public String getAutoJoinGroupsAudience();

   public void setAutoJoinGroupsCondition(String condition);

   public String getAutoJoinGroupsCondition();

   public void setJoinNewUsersCondition(String condition);

   public String getJoinNewUsersCondition();

   /**
    * Active Objects fills each array by querying the child table for rows whose reference column
    * holds this mapping's ID; since there are no setters here, children are linked or unlinked by
    * setting that reference on the child row.
    */
   @OneToMany
   public JEMHProjectCfDefault[] getProjectCustomFields();

   @OneToMany
   public JEMHWorkflowRuleEntity[] getProjectWorkflowRules();

   @OneToMany
   public JEMHProjectScriptMappingEntity[] getProjectScriptMappings();

   @OneToMany
   public JEMHProjectDomainMappingEntity[] getProjectDomainMappings();

   @OneToMany
   public JEMHProjectGroupMappingEntity[] getProjectGroupMappings();

   @OneToMany
   public JEMHProjectKeywordMappingEntity[] getProjectKeywordMappings();

   public void setAgentCommentVisibility(String value);

   public String getAgentCommentVisibility();
   
   public void setSortMethod(String value);
   
   public String getSortMethod();
   
   public void setDefaultLabelHandling(String value);
   
   public String getDefaultLabelHandling();
   
   @StringLength(StringLength.UNLIMITED)
   public void setAttFilters(String value);
   
   public String getAttFilters();   
   
   @OneToMany
   public JEMHProjectBodyDelimiterRegexpEntity[] getBodyDelimiterRegexps();
   
   @OneToMany
   public JEMHProjectCleanupRegexpEntity[] getCleanupRegexps();   

   public void setCollabCommentVisibility(String value);

   public String getCollabCommentVisibility();

   public boolean isAddUninvolvedSenders();

   public void setAddUninvolvedSenders(boolean value);
}
