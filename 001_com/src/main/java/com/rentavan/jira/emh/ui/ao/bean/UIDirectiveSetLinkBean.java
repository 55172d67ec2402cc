/*
 * Copies a directive set link entity's id, token, context user key, issue, profile, comment and
 * link group into a UI link bean; a null entity leaves every inherited value at its default.
 */
package com.rentavan.jira.emh.ui.ao.bean;

import com.rentavan.jira.emh.api.export.beans.DirectiveSetLinkBean;
import com.rentavan.jira.emh.ui.ao.JEMHDirectiveSetLinkEntity;

/**
 * A directive set link bean suitable for use with the UI
 */
public class UIDirectiveSetLinkBean extends DirectiveSetLinkBean {

	public UIDirectiveSetLinkBean(JEMHDirectiveSetLinkEntity e) {
		if (e != null) {
			this.setID(e.getID());
			this.setToken(e.getToken());
			this.setContextUserKey(e.getContextUserKey());
			this.setIssueId(e.getIssueId());
			this.setProfileId(e.getProfileId());
			this.setComment(e.getComment());
			this.setLinkGroupId(e.getLinkGroupId());
		}
	}
	
}
