/*
 * Builds a UI blacklisting bean by copying the blacklisting entity's values into the inherited
 * setters. These include the identity and audit fields, rule type and project, subject and URL
 * patterns, attachment hash, size, name, content type, last-seen time and seen count.
 */
package com.rentavan.jira.emh.ui.ao.bean;

import com.rentavan.jira.emh.api.export.beans.BlacklistingBean;
import com.rentavan.jira.emh.ui.ao.JEMHBlacklistingEntity;

/**
 * UI bean for a blacklisting.
 */
public class UIBlacklistingBean extends BlacklistingBean {
	
	/**
	 * The entity must not be null; there is no guard, so a null argument throws
	 * NullPointerException on the first getter call.
	 */
	public UIBlacklistingBean(JEMHBlacklistingEntity b) {
		this.setID(b.getID());
		this.setCreated(b.getCreated());
		this.setUpdated(b.getUpdated());
		this.setCreatedBy(b.getCreatedBy());
		this.setUpdatedBy(b.getUpdatedBy());
		this.setBlacklistType(b.getBlacklistType());
		this.setProject(b.getProject());
		this.setSubjectRegexp(b.getSubjectRegexp());
		this.setIgnoreBelowSize(b.getIgnoreBelowSize());
		this.setAttachmentHash(b.getAttachmentHash());
		this.setUrlRegexp(b.getUrlRegexp());
		this.setSize(b.getSize());
		this.setFilename(b.getFilename());
		this.setDescription(b.getDescription());
		this.setContentType(b.getContentType());
		this.setLastSeen(b.getLastSeen());
		this.setSeenCount(b.getSeenCount());
	}
	
}
