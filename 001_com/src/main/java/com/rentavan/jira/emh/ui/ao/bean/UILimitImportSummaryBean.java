package com.rentavan.jira.emh.ui.ao.bean;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * XML property names come from the public getter and setter pairs (PUBLIC_MEMBER), so keys and
 * changes appear as properties, not as private fields.
 */
@XmlRootElement(name = "LimitImportBean")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class UILimitImportSummaryBean {
	public UILimitImportSummaryBean() {
		super();
	}

	public UILimitImportSummaryBean(int keys, int changes) {
		super();
		this.keys = keys;
		this.changes = changes;
	}
	
	private int keys;
	/**
	 * @return the keys
	 */
	public int getKeys() {
		return keys;
	}
	/**
	 * @param keys the keys to set
	 */
	public void setKeys(int keys) {
		this.keys = keys;
	}
	/**
	 * @return the changes
	 */
	public int getChanges() {
		return changes;
	}
	/**
	 * @param changes the changes to set
	 */
	public void setChanges(int changes) {
		this.changes = changes;
	}
	private int changes;
}
