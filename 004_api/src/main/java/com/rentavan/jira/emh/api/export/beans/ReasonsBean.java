/*
 * Wraps a list of ReasonBean items as the root reasons element, with each item written directly
 * under it and named by ReasonBean's own root element declaration.
 */
package com.rentavan.jira.emh.api.export.beans;

import java.util.List;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "reasons")
public class ReasonsBean {
	private List<ReasonBean> fReasons;

	@XmlElementRef(name = "reason")
	public List<ReasonBean> getReasons() {
		return fReasons;
	}

	public void setReasons(List<ReasonBean> reasons) {
		this.fReasons = reasons;
	}
}
