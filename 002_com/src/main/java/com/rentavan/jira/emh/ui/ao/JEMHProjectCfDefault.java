/*
 * Maps a default value for one custom field within a project mapping. Besides the owning mapping
 * it holds separate reference columns for a domain, keyword, group and script rule, so the reading
 * code decides which of them counts. The apply rule, value type, and script language and engine
 * are stored as plain strings beside the default.
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("prjcfdefault")
public interface JEMHProjectCfDefault extends JEMHEntity {
    /**
     * Rows whose mapping is set here make up the array returned by
     * JEMHProjectMappingEntity.getProjectCustomFields().
     */
    public void setProjectMapping(JEMHProjectMappingEntity mapping);
    public JEMHProjectMappingEntity getProjectMapping();

    public void setDomainRule(JEMHProjectDomainMappingEntity rule);
    public JEMHProjectDomainMappingEntity getDomainRule();

    public void setKeywordRule(JEMHProjectKeywordMappingEntity rule);
    public JEMHProjectKeywordMappingEntity getKeywordRule();

    public void setGroupRule(JEMHProjectGroupMappingEntity rule);
    public JEMHProjectGroupMappingEntity getGroupRule();

    public void setScriptRule(JEMHProjectScriptMappingEntity rule);
    public JEMHProjectScriptMappingEntity getScriptRule();

    public void setCustomFieldId(String customFieldId);
    public String getCustomFieldId();

    /**
     * The default value is an unbounded text column, while the field ID and the other strings keep
     * the default bounded length.
     */
    @StringLength(StringLength.UNLIMITED)
    public void setCustomFieldDefault(String defaultValue);
    public String getCustomFieldDefault();

    public void setApplyRule(String applyRule);
    public String getApplyRule();

    public String getCustomFieldValueType();
    public void setCustomFieldValueType(String valueType);

    public String getScriptLanguage();
    public void setScriptLanguage(String language);

    public String getScriptEngine();
    public void setScriptEngine(String engine);
}
