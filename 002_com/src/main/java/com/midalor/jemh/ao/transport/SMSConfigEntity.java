package com.midalor.jemh.ao.transport;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.Table;

/**
 * The values are the rows whose SMSConfigValueEntity.getSMSConfigEntity points at this config.
 */
@Table("TRN_SMS_CONFIG")
public interface SMSConfigEntity extends Entity {

	/**
	 * Provider for this configuration
	 * @return provider
	 */
	public String getProvider();

	/**
	 * Set the provider for this configuration.
	 * @param value provider
	 */
	public void setProvider(String value);
	
	/**
	 * @param value the content type to set
	 */
	public void setContentType(String value);
	/**
	 * @return the content type
	 */
	public String getContentType();

	/**
	 * @return when the configuration was last checked
	 */
	public String getLastChecked();
	/**
	 * Last checked is stored as a string, not a timestamp, so any ordering or date math must parse
	 * it first.
	 */
	public void setLastChecked(String value);

	/**
	 * @param value the display name
	 */
	public void setDisplayName(String value);
	public String getDisplayName();
	
	/**
	 * @return the set of configured values on this provider
	 */
	@OneToMany
	public SMSConfigValueEntity[] getValues();
}
