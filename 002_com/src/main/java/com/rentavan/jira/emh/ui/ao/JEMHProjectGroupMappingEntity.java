/*
 * Maps a project-mapping rule keyed by a single group name, usable through
 * IJEMHMetaProjectMappingRule.
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.Table;

@Table("prjgrpmap")
public interface JEMHProjectGroupMappingEntity extends IJEMHMetaProjectMappingRule, JEMHEntity {

    public void setGroup(String group);
    public String getGroup();
}
