/*
 * Active Objects maps this interface to the templateset_order table, keeping per project and
 * template type an ordering held as one text value.
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("templateset_order")
public interface JEMHTemplateSetSortOrderEntity extends JEMHEntity {
	void setProjectId(long projectId);
	long getProjectId();

	void setTemplateType(String templateType);
	String getTemplateType();
	
	/**
	 * UNLIMITED lifts the default column length cap, so a long comma-separated order fits.
	 */
	@StringLength(StringLength.UNLIMITED)
	void setTemplateOrderCsv(String templateOrderCsv);
	String getTemplateOrderCsv();
}
