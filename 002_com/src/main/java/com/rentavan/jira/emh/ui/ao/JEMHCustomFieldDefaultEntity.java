/*
 * Stores one custom field default for a configuration. Each row points back to its
 * JEMHConfigEntity through the configuration reference, which
 * JEMHConfigEntity.getCustomFieldDefaults queries to collect the defaults.
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.Table;

@Table("cfdefault")
public interface JEMHCustomFieldDefaultEntity extends JEMHEntity {

	public void setConfiguration(JEMHConfigEntity config);

	public JEMHConfigEntity getConfiguration();

	public void setCustomFieldName(String customFieldName);

	public String getCustomFieldName();

	public void setCustomFieldDefault(String customFieldDefault);

	public String getCustomFieldDefault();

	public void setApplyRule(String applyRule);

	public String getApplyRule();

	public String getCustomFieldValueType();

	public void setCustomFieldValueType(String oneLineJson);

}
