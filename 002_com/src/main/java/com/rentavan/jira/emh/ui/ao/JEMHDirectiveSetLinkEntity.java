/*
 * Records one link to a directive set, carrying a token, user key, optional issue id, profile id,
 * comment and group id. setDirectiveSet stores the reference that JEMHDirectiveSetEntity.getLinks
 * reads back.
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.Table;

@Table("dirsetlink")
public interface JEMHDirectiveSetLinkEntity extends JEMHEntity {

	public String getToken();

	public void setToken(String token);

	public String getContextUserKey();

	public void setContextUserKey(String userKey);

	/**
	 * Long allows null here, while the int profile id below always holds a number.
	 */
	public Long getIssueId();

	public void setIssueId(Long issueId);

	public int getProfileId();

	public void setProfileId(int profileId);

	public void setDirectiveSet(JEMHDirectiveSetEntity directiveSet);

	public JEMHDirectiveSetEntity getDirectiveSet();

	public String getComment();

	public void setComment(String comment);

	public String getLinkGroupId();

	public void setLinkGroupId(String linkGroupId);

}
