/*
 * Maps per-project email handling settings: precedence actions, the X-Spam flag action,
 * fingerprint action, custom-header lists for forward and drop actions, group drop headers, an
 * autolink name and an archived-issue action. Like JEMHProjectCfDefault it belongs to a project
 * mapping and keeps separate reference columns for a domain, group, keyword and script rule row.
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("pm_email_config")
public interface JEMHProjectEmailConfEntity extends JEMHEntity {
    
    public void setProjectMapping(JEMHProjectMappingEntity mapping);
    public JEMHProjectMappingEntity getProjectMapping();

    public void setDomainRule(JEMHProjectDomainMappingEntity domainMapping);
    public JEMHProjectDomainMappingEntity getDomainRule();

    public void setGroupRule(JEMHProjectGroupMappingEntity groupMapping);
    public JEMHProjectGroupMappingEntity getGroupRule();

    public void setKeywordRule(JEMHProjectKeywordMappingEntity keywordMapping);
    public JEMHProjectKeywordMappingEntity getKeywordRule();

    public void setScriptRule(JEMHProjectScriptMappingEntity scriptMapping);
    public JEMHProjectScriptMappingEntity getScriptRule();

    
    /**
     * Action settings that can hold many entries are unbounded text columns; the X-Spam flag
     * action, autolink name and archived-issue action keep the default bounded length.
     */
    @StringLength(StringLength.UNLIMITED)
    public String getPrecedenceActions();
    public void setPrecedenceActions(String list);

    public String getXspamFlagAction();
    public void setXspamFlagAction(String action);
    
    @StringLength(StringLength.UNLIMITED)
    public String getFingerprintAction();
    public void setFingerprintAction(String value);

    @StringLength(StringLength.UNLIMITED)
    public String getForwardActionCustomHeaders();
    public void setForwardActionCustomHeaders(String value);

    @StringLength(StringLength.UNLIMITED)
    public String getDropActionCustomHeaders();
    public void setDropActionCustomHeaders(String value);
    
    @StringLength(StringLength.UNLIMITED)
    public String getDropGroupActionHeaders();
    public void setDropGroupActionHeaders(String value);

    public void setAutolinkName(String autolinkName);
    public String getAutolinkName();

    
    public void setArchivedIssueAction(String archivedIssueAction);
    public String getArchivedIssueAction();
}
