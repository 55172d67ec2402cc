/*
 * Serves as the XML root Entries, holding a list of key/values entries, each written as an Entry
 * element.
 */
package com.rentavan.jira.emh.api.export.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name="Entries")
public class XmlEntries {
	/**
	 * Starts empty, so getEntries is non-null until setEntries is given null.
	 */
	@XmlElement(name="Entry", type=XmlEntry.class)
	private List<XmlEntry> entries = new ArrayList<XmlEntry>();

	public void setEntries( final List<XmlEntry> entries) {
		this.entries = entries;
	}

	public List<XmlEntry> getEntries() {
		return entries;
	}
}
