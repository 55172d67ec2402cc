package com.rentavan.jira.emh.api.export.beans;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A DTO to wrap a java.util.List<InstallHistoryBean> as the root element
 * in the marshalled xml.
 * 
 */
@XmlRootElement(name = "InstallHistoryBeanList")
public class InstallHistoryBeanList {
	
	private List<InstallHistoryBean> installHistoryBeans;
	
	/**
	 * Each list entry is written as a repeated InstallHistoryBean element directly under the root,
	 * with no wrapper; a null list writes none.
	 */
	@XmlElement(name = "InstallHistoryBean")
	public void setInstallHistoryBeans(List<InstallHistoryBean> beans) {
		// The caller's list is kept by reference, not copied.
		this.installHistoryBeans = beans; 
	}
	
	public List<InstallHistoryBean> getInstallHistoryBeans() {
		return this.installHistoryBeans;
	}
	
}
