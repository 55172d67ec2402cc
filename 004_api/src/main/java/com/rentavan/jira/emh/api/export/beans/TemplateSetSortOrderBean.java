/*
 * Records, for one project and one template type, the display order of templates as a single
 * comma-separated string; nothing here parses or checks that string.
 */
package com.rentavan.jira.emh.api.export.beans;

public class TemplateSetSortOrderBean {
	private long fProjectId;
	private String fTemplateType;
	private String fTemplateOrderCsv;

	public void setProjectId(long projectId) {
		fProjectId = projectId;
	}
	
	public long getProjectId() {
		return fProjectId;
	}

	public void setTemplateType(String templateType) {
		fTemplateType = templateType;
	}
	
	public String getTemplateType() {
		return fTemplateType;
	}

	public void setTemplateOrderCsv(String templateOrderCsv) {
		fTemplateOrderCsv = templateOrderCsv;
	}
	
	public String getTemplateOrderCsv() {
		return fTemplateOrderCsv;
	}
}
