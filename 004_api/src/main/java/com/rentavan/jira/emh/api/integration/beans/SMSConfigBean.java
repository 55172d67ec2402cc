package com.rentavan.jira.emh.api.integration.beans;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
* Bean class to hold SMS configuration. Each saved config is identified by an integer Id
* the configuration fields are stored in a Map. The fields
* present within the Map are determined by the provider (sms service provider): e.g. 
* MessageBird, Twilio.
*/
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class SMSConfigBean{
	/**Id of the config*/
	private int fConfigId;
	/**The provider (service provider) of this SMS config.*/
	private String fProvider;
	/**Name used to identify the config to the end user (overrides the provider for identification purposes).*/
	private String fDisplayName;
	/**Type that describes the message contents*/
	private String fContentType;
	/**Configuration fields for this config*/
	private Map<String, SMSConfigValueBean> fFields;
	/**Time when this config was last checked*/
	private String fLastChecked;
	
	/**
	 * The last-checked time is not a constructor argument and stays null until setLastChecked is
	 * called.
	 */
	public SMSConfigBean(int id, String provider, String contentType, String displayName, 
														 Map<String, SMSConfigValueBean> fields){
		this.fConfigId = id;
		this.fProvider = provider;
		this.fContentType = contentType;
		this.fDisplayName = displayName;
		// The fields map is kept by reference, so changes made by the caller or through getFields
		// alter this config.
		this.fFields = fields;
	}
	
	/**
	 * Get Id of the config.
	 * @return config id
	 */
	public int getId(){
		// There is no setter for the id, so it is fixed when the bean is built.
		return this.fConfigId;
	}
	
	/**
	 * Get map of all configuration fields (field name as key) that are provider specific.
	 * @return a map where the key is the name of the configuration option field and the value
	 * holds the bean for the config field's value.
	 */
	public Map<String, SMSConfigValueBean> getFields(){
		return this.fFields;
	}
	
	/**
	 * Get the provider (service provider) of this SMS config.
	 * @return provider name
	 */
	public String getProvider(){
		return this.fProvider;
	}
	
	/**
	 * Set the provider of this SMS config.
	 * @param p provider
	 */
	public void setProvider(String p){
		this.fProvider = p;
	}
	
	/**
	 * Set type that describes the message content.
	 * @param p content type
	 */
	public void setContentType(String p){
		this.fContentType = p;
	}
	
	/**
	 * Get type that describes the message content.
	 * @return content type 
	 */
	public String getContentType(){
		return this.fContentType;
	}

	/**
	 * Get the time when the config was last checked.
	 * @return last checked time
	 */
	public String getLastChecked() {
		// Held as a String, so its format is whatever the caller stored. It is null if never set.
		return this.fLastChecked;
	}

	/**
	 * Set the time when this config was last checked.
	 * @param val last checked time
	 */
	public void setLastChecked(String val) {
		this.fLastChecked = val;
	}

	/**
	 * Set the display name for this config (overrides provider for display)
	 * @param name name to set
	 */
	public void setDisplayName(String name) {
		this.fDisplayName = name;
	}

	/**
	 * Get the display name for this config (name to override provider for display)
	 * @return display name
	 */
	public String getDisplayName() {
		// Returns null when no display name was given. This getter does not fall back to the
		// provider.
		return this.fDisplayName;
	}
}
