package com.rentavan.jira.emh.api.integration.beans;

/**
 * Bean class to hold an SMS configuration field. SMS configuration fields have 
 * an ID (entity ID) and a String value associated with them. SMS configuration fields 
 * are not strongly typed.
 */
public class SMSConfigValueBean {

	private int fId; 
	private String fValue;
	
	/**
	 * Both values are fixed at construction. The value stays an untyped String that callers parse
	 * themselves.
	 */
	public SMSConfigValueBean(int valueEntityId, String value){
		this.fId = valueEntityId;
		this.fValue = value;
	}
	
	public int getEntityId(){
		return this.fId;
	}
	
	public String getValue(){
		return this.fValue;
	}
	
}
