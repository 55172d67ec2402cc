package com.rentavan.jira.emh.rest.requestbeans;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One page request of the profile audit list. page is 1-based; the filters list profile ids and
 * user keys, and an empty or missing filter does not narrow the search.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ProfileAuditPageRequestBean {

	private int page;
	private int pageSize;
	private List<Integer> filteredProfiles;
	private List<String> filteredUsers;

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public List<Integer> getFilteredProfiles() {
		return filteredProfiles;
	}

	public void setFilteredProfiles(List<Integer> filteredProfiles) {
		this.filteredProfiles = filteredProfiles;
	}

	public List<String> getFilteredUsers() {
		return filteredUsers;
	}

	public void setFilteredUsers(List<String> filteredUsers) {
		this.filteredUsers = filteredUsers;
	}
}
