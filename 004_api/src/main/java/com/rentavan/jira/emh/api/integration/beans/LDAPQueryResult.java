package com.rentavan.jira.emh.api.integration.beans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * PUBLIC_MEMBER binds the public getter/setter pairs, so the XML names follow the accessors rather
 * than the private fields.
 */
@XmlRootElement(name = "ldapQueryResult")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class LDAPQueryResult {

	private String[] attributes;
	private Map<String, String[]> values;
	private List<LDAPQueryResult> subResults;
	/**
	 * Stays 0 unless setDepth runs. Nothing here ties it to how deeply subResults are actually
	 * nested.
	 */
	private int depth;
	
	/**
	 * Constructs an object with default values
	 */
	public LDAPQueryResult() {
	}
	
	/**
	 * Constructs an object with a map of values, the supplied keys are used as attributes names
	 * @param result the map from which the attributes and values will be derived
	 */
	public LDAPQueryResult(Map<String, String[]> result) {
		// Attributes are the map's keys in natural String order, whatever order the map iterates
		// in. Keys cn, uid and mail give [cn, mail, uid]. A null map throws NullPointerException,
		// and an empty map gives an empty array.
		List<String> allKeys = new ArrayList<String>();
		for (String m : result.keySet()) {
			allKeys.add(m);
		}
		Collections.sort(allKeys);
		attributes = allKeys.toArray(new String[allKeys.size()]);
		// The map is kept, not copied. Keys added to it later appear in values but not in
		// attributes.
		values = result;
	}

	/**
	 * @return the attributes
	 */
	public String[] getAttributes() {
		return attributes;
	}

	/**
	 * @param attributes the attributes to set
	 */
	public void setAttributes(String[] attributes) {
		this.attributes = attributes;
	}

	/**
	 * @return the values
	 */
	public Map<String, String[]> getValues() {
		return values;
	}

	/**
	 * @param values the values to set
	 */
	public void setValues(Map<String, String[]> values) {
		this.values = values;
	}

	/**
	 * Used to set a list of sub results
	 * @param subResultListDto
	 */
	public void setSubResults(List<LDAPQueryResult> subResultListDto) {
		subResults = subResultListDto;
	}

	/**
	 * @return sub results
	 */
	public List<LDAPQueryResult> getSubResults() {
		return subResults;
	}
	
	/**
	 * Indicates how deep in a tree this sub result is
	 * @param depth
	 */
	public void setDepth(int depth) {
		this.depth = depth;
	}
	
	/**
	 * @return depth within a tree
	 */
	public int getDepth() {
		return depth;
	}
	
}
