package com.midalor.jemh.transport;

import com.midalor.jemh.transport.sms.listener.JEMHSMSTransportProvider;
import com.rentavan.jira.emh.StartedHost;
import com.rentavan.jira.emh.api.config.ConfigField;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider;
import com.rentavan.jira.emh.api.extension.transport.TransportConfigWrapper;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.security.SecurityUtils;

import java.util.Arrays;
import java.util.Map;

/** The transports of the started host, as the module factory loads them, and their configs. */
public final class Transports
{
	private Transports()
	{
	}

	public static IJEMHTransportProvider provider(String key) throws Exception
	{
		for (IJEMHTransportProvider provider : StartedHost.component(JEMHModuleFactory.class).getTransportProviders())
		{
			if (provider.getKey().equals(key))
			{
				return provider;
			}
		}
		throw new AssertionError("No transport " + key);
	}

	/**
	 * A new config of the transport with the given values, saved as the transports screen saves it:
	 * the SMS provider chosen first brings its own fields, credentials are stored encrypted.
	 */
	public static int configure(IJEMHTransportProvider provider, Map<String, String> values) throws Exception
	{
		SecurityUtils security = new SecurityUtils(StartedHost.component(JEMHDataService.class));
		TransportConfigWrapper config = provider.createConfig();
		for (int pass = 0; pass < 2; pass++)
		{
			for (ConfigField field : config.getFields())
			{
				String value = values.get(field.getName());
				if (value != null)
				{
					boolean credential = Arrays.stream(JEMHSMSTransportProvider.USER_CREDENTIAL_KEYS.values()).anyMatch(k -> k.name().equals(field.getName()));
					field.setValue(credential ? security.encryptString(value) : value);
				}
			}
			provider.updateConfig(config);
			config = provider.getConfig(config.getConfigId());
		}
		return config.getConfigId();
	}
}
