package com.rentavan.jira.emh.api.extension.transport;

/**
 * 
 * Unique transport configuration field keys for those which the core plugin
 * needs to process values for.
 * 
 */
public interface IJEMHTransportConfigKeys {

	public String TOKEN_ID_KEY = "tokenId";

	public String TOKEN_SECRET_KEY = "tokenSecret";
	
	public String FROM_KEY = "from";

	public String TO_KEY = "to";
	
	/**
	 * Same separator the default notification item uses to split stored recipient keys.
	 */
	public String COMMA_STR = ",";
	
	public String BODY_KEY = "body";
}
