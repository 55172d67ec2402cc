package com.midalor.jemh.ao.transport;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

/**
 * Webhook and description use the default string column length.
 */
@Table("TRN_SLACK_CONFIG")
public interface SlackConfigEntity extends Entity {

	/**
	 * Description for this configuration
	 * @return description
	 */
	public String getDescription();

	/**
	 * Set the description for this configuration.
	 * @param value description
	 */
	public void setDescription(String value);
	
	/**
	 * @param value the webhook to set
	 */
	public void setWebhook(String value);
	/**
	 * @return the webhook
	 */
	public String getWebhook();


}
