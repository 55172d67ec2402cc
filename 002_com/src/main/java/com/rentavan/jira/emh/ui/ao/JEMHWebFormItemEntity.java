package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.Table;

/**
 * Each item links to one web form config through a foreign key. Template id is a plain int, not an
 * entity link.
 */
@Table("webformitem")
public interface JEMHWebFormItemEntity extends JEMHEntity {

	/**
	 * @param value the web form config setter
	 */
	public void setWebFormConfig(JEMHWebFormConfigEntity value);

	/**
	 * @return the config entity
	 */
	public JEMHWebFormConfigEntity getWebFormConfig();

	/**
	 * @param value the title setter
	 */
	public void setTitle(String value);
	
	/**
	 * @return the webform item title
	 */
	public String getTitle();
	
	/**
	 * @param value the template setter
	 */
	public void setTemplateId(int value);
	
	/**
	 * @return the template id
	 */
	public int getTemplateId();
	
	/**
	 * @param value an issue type to set
	 */
	public void setIssueType(String value);
	
	/**
	 * @return the raw issue type used in config
	 */
	public String getIssueType();

	/**
	 * @param value the reporter setter
	 */
	public void setReporter(String value);
	/**
	 * @return the reporter to use
	 */
	public String getReporter();
	
	/**
	 * @param value the project setter
	 */
	public void setProject(String value);
	
	/**
	 * @return the raw project mapping
	 */
	public String getProject();
	
}
