/*
 * Maps a body-delimiter regular expression owned by a project mapping, with two flags choosing
 * whether it is used on create, on comment, or both.
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("pm_dlm_regexp")
public interface JEMHProjectBodyDelimiterRegexpEntity extends JEMHEntity {

    /**
     * This back reference places the row in JEMHProjectMappingEntity.getBodyDelimiterRegexps().
     */
    public void setProjectMapping(JEMHProjectMappingEntity mapping);
    public JEMHProjectMappingEntity getProjectMapping();

    public void setUseOnCreate(boolean useOnCreate);
    public boolean isUseOnCreate();

    public void setUseOnComment(boolean useOnComment);
    public boolean isUseOnComment();

    @StringLength(StringLength.UNLIMITED)
    public void setRegexp(String regexp);
    public String getRegexp();

}
