/*
 * Converts a directive set entity and its link entities into a UI bean, wrapping each link in a
 * UIDirectiveSetLinkBean so the UI can manage links alongside the set's own fields. A null entity
 * yields a bean with default values.
 */
package com.rentavan.jira.emh.ui.ao.bean;

import com.rentavan.jira.emh.api.export.beans.DirectiveSetBean;
import com.rentavan.jira.emh.ui.ao.JEMHDirectiveSetEntity;
import com.rentavan.jira.emh.ui.ao.JEMHDirectiveSetLinkEntity;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * A directive set bean suitable for use with UI handling (i.e. management of links etc)
 */
public class UIDirectiveSetBean extends DirectiveSetBean {

	public UIDirectiveSetBean(JEMHDirectiveSetEntity e) {
		if (e != null) {
			this.setId(e.getID());
			this.setDirectives(e.getDirectives());
			// directive set links
			if (e.getLinks() != null && e.getLinks().length > 0) {
				// The list is replaced only when the entity has at least one link. Otherwise the
				// empty list from the field initializer stays, so getLinks returns an empty list
				// rather than null.
				List<UIDirectiveSetLinkBean> linkBeans = new ArrayList<UIDirectiveSetLinkBean>();
				for (JEMHDirectiveSetLinkEntity link : e.getLinks()) {
					linkBeans.add(new UIDirectiveSetLinkBean(link));
				}
				this.setLinks(linkBeans);
			}
			this.setName(e.getName());
			this.setDescription(e.getDescription());
			this.setStatus(e.getStatus());
			this.setLastUsedDate(e.getLastUsedDate());
			this.setTemplateSetId(e.getTemplateSetId());
			this.setToAddress(e.getToAddress());
			this.setUpdated(e.getUpdated());
		}
	}

	private List<UIDirectiveSetLinkBean> fLinks = new ArrayList<UIDirectiveSetLinkBean>();
	private Timestamp fUpdated;
	
	public List<UIDirectiveSetLinkBean> getLinks() {
		return fLinks;
	}

	public void setLinks(List<UIDirectiveSetLinkBean> links) {
		this.fLinks = links;
	}

	/**
	 * The upper-case ID accessors are aliases for the inherited getId and setId, so both spellings
	 * read and write the same value.
	 */
	public int getID() {
		return super.getId();
	}

	public void setID(int id) {
		super.setId(id);
	}

	public Timestamp getUpdated() {
		return fUpdated;
	}

	public void setUpdated(Timestamp updated) {
		fUpdated = updated;
	}	

}
