/*
 * Active Objects maps each getter and setter pair here to a column of the testcase table, which
 * holds descriptive fields of a stored test email.
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("testcase")
public interface JEMHTestCaseEmailEntity extends JEMHEntity {

	public void setComment(String comment);
	public String getComment();
	
	public void setProfileId(int profileId);
	public int getProfileId();
	
	public void setMessageSize(int messageSize);
	public int getMessageSize();
	
	public void setProject(String project);
	public String getProject();
	
	public void setFromAddress(String fromAddress);
	public String getFromAddress();
	
	/**
	 * Recipients and subject get unbounded text columns, so long address lists or subjects are not
	 * cut at the default string length.
	 */
	@StringLength(StringLength.UNLIMITED)
	public void setRecipients(String recipients);
	public String getRecipients();
	
	@StringLength(StringLength.UNLIMITED)
	public void setSubject(String subject);
	public String getSubject();
	
}
