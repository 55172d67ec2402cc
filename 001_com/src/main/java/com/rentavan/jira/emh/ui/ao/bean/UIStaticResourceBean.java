/*
 * Copies a static resource entity's id, project, image render size, file name, size, description,
 * content type and audit fields into a UI bean.
 */
package com.rentavan.jira.emh.ui.ao.bean;

import com.rentavan.jira.emh.api.export.beans.StaticResourceBean;
import com.rentavan.jira.emh.ui.ao.JEMHStaticResourceEntity;

public class UIStaticResourceBean extends StaticResourceBean {

	/**
	 * The entity must not be null; the first statement dereferences it.
	 */
	public UIStaticResourceBean(JEMHStaticResourceEntity e) {
		this.setID(e.getID());
		this.setProject(e.getProject());
		this.setImgRenderWidth(e.getImgRenderWidth());
		this.setImgRenderHeight(e.getImgRenderHeight());
		this.setFilename(e.getFilename());
		this.setFilesize(e.getFilesize());
		this.setDescription(e.getDescription());
		this.setContentType(e.getContentType());
		this.setCreatedBy(e.getCreatedBy());
		this.setCreated(e.getCreated());
		this.setUpdatedBy(e.getUpdatedBy());
		this.setUpdated(e.getUpdated());
	}

}
