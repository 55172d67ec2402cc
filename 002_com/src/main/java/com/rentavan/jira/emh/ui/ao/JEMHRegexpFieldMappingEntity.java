/*
 * Maps one field mapping of a regexp processing configuration: the field name, a content regexp,
 * subject and quoting flags, when it applies, and an unbounded test expectation string.
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("regexpprocmap")
public interface JEMHRegexpFieldMappingEntity extends JEMHEntity {

    /**
     * applyOn is a String column, so nothing at this layer limits it to these three names.
     */
    public static enum APPLY_ON {
        create, comment, createAndcomment
    };

    /**
     * This back reference places the row in JEMHRegexpConfigurationEntity.getFieldMappings().
     */
    public void setRegexpConfig(JEMHRegexpConfigurationEntity config);

    public JEMHRegexpConfigurationEntity getRegexpConfig();

    public String getApplyOn();

    public void setApplyOn(String applyOn);

    public void setFieldName(String fieldName);

    public String getFieldName();

    public void setContentRegexp(String contentRegexp);

    public String getContentRegexp();

    @StringLength(StringLength.UNLIMITED)
    public void setTestCaseExpects(String testCaseExpects);

    public String getTestCaseExpects();

    public void setSearchInSubject(boolean searchInSubject);

    public boolean isSearchInSubject();

    public void setQuotedSubject(boolean quotedSubject);

    public boolean isQuotedSubject();

    public void setQuotedBody(boolean quotedBody);

    public boolean isQuotedBody();
}
