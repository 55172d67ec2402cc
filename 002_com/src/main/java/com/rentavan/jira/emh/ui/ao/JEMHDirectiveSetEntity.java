/*
 * Persists a named directive set whose directives sit in one unbounded text column, along with its
 * status, description, last-used timestamp, template set id and to-address. Links to the set are
 * separate JEMHDirectiveSetLinkEntity rows that reference it, and getLinks gathers them.
 */
package com.rentavan.jira.emh.ui.ao;

import java.sql.Timestamp;

import net.java.ao.OneToMany;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("dirset")
public interface JEMHDirectiveSetEntity extends JEMHEntity {

	@StringLength(StringLength.UNLIMITED)
	public String getDirectives();

	public void setDirectives(String directives);

	@OneToMany
	public JEMHDirectiveSetLinkEntity[] getLinks();

	public String getName();

	public void setName(String name);

	public String getDescription();

	public void setDescription(String description);

	public String getStatus();

	public void setStatus(String status);

	/**
	 * java.sql.Timestamp is an object type, so the last-used date can be null, for example for a
	 * set that has never been used.
	 */
	public Timestamp getLastUsedDate();

	public void setLastUsedDate(Timestamp timestamp);

	public int getTemplateSetId();

	public void setTemplateSetId(int templateSetId);
	
	public void setToAddress(String toAddress);
	
	public String getToAddress();
	
}
