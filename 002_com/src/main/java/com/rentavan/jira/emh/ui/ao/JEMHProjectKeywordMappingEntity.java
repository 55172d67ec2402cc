/*
 * Maps a project-mapping rule that matches on an unbounded keywords string, with a flag choosing
 * whether the body is included.
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("prjkywrdmap")
public interface JEMHProjectKeywordMappingEntity extends IJEMHMetaProjectMappingRule, JEMHEntity {
    @StringLength(StringLength.UNLIMITED)
    public void setKeywords(String keywords);
    public String getKeywords();

    public boolean isIncludeBody();
    public void setIncludeBody(boolean includeBody);
}
