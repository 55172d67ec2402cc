package com.rentavan.jira.emh.api.extension.fieldproc.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * bean used by out of process field processor servers which return jemh key / value map xml docs
 * 
 */
public class Entry {

	private String		 Key;

	private List<String> Values;

	/**
	 * bean used by out of process field processor servers which return jemh key / value map xml docs
	 */
	public Entry() {
		// Key and Values both stay null here, and only the other constructors supply a Values
		// list.
		super();
	}
	
	/**
	 * bean used by out of process field processor servers which return jemh key / value map xml docs
	 * @param key string
	 */
	public Entry(String key) {
		// Starts with an empty mutable list so addValue can append.
		this(key, new ArrayList<>());
	}
	
	/**
	 * bean used by out of process field processor servers which return jemh key / value map xml docs
	 * @param key string
	 * @param values list of strings
	 */
	public Entry(String key, List<String> values) {
		this.Key = key;
		// The caller's list is stored, not copied. It must be mutable for addValue, and later
		// changes show up on both sides.
		this.Values = values;
	}

	/**
	 * Get the "Key" property.
	 * 
	 * @return String
	 */
	public String getKey() {
		return this.Key;
	}

	/**
	 * Set the "Key" property.
	 * 
	 * @param key
	 */
	public void setKey(String key) {
		this.Key = key;
	}

	/**
	 * Add a value to key
	 * @param value string
	 */
	public void addValue(String value) {
		this.Values.add(value);
	}
	
	/**
	 * Get the "Values" property.
	 * 
	 * @return List<String>
	 */
	public List<String> getValues() {
		return this.Values;
	}

}
