package com.rentavan.jira.emh.api.extension.fieldproc.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * bean used by out of process field processor servers which return jemh key / value map xml docs
 * 
 */
public class JemhXmlPayload {

	/**
	 * Starts as an empty list, so a new payload never returns null.
	 */
	private List<Entry> Entries = new ArrayList<>();
	
	/**
	 * bean used by out of process field processor servers which return jemh key / value map xml docs
	 *
	 */
	public JemhXmlPayload() {
		super();
	}

	/**
	 * get the jemh payload
	 * @return list of entries
	 */
	public List<Entry> getJemhPayload() {
		return this.Entries;
	}

	/**
	 * set the jemh payload
	 * @param jemhPayload paylod
	 */
	public void setJemhPayload(List<Entry> jemhPayload) {
		// Stores the given list itself, including null.
		this.Entries = jemhPayload;
	}

}
