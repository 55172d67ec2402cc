/*
 * Contract for loading, listing, creating, deleting and updating stored HipChat configuration
 * entities, keyed by integer configuration ID.
 */
package com.rentavan.jira.emh.transport.hipchat.ao;

import com.rentavan.jira.emh.api.extension.transport.TransportConfigWrapper;

public interface IHipChatAo 
{
	public HipChatConfigEntity getConfig(final int configId);
	
	public HipChatConfigEntity[] getAllConfigs();
	
	public HipChatConfigEntity createConfig();
	
	public void deleteConfig(final HipChatConfigEntity hipChatConfig);
	
	public void updateConfig(final TransportConfigWrapper configWrapper);
}
