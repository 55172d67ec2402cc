/*
 * Maps a cleanup regular expression attached to a project mapping, with a cleanup type string kept
 * beside the pattern.
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("pm_cln_regexp")
public interface JEMHProjectCleanupRegexpEntity extends JEMHEntity {
    /**
     * This back reference feeds JEMHProjectMappingEntity.getCleanupRegexps().
     */
    public void setProjectMapping(JEMHProjectMappingEntity entity);
    public JEMHProjectMappingEntity getProjectMapping();

    @StringLength(StringLength.UNLIMITED)
    public void setRegexp(String regexp);
    public String getRegexp();

    public String getCleanupType();
    public void setCleanupType(String cleanupType);
}
