package com.rentavan.jira.emh.module.transport;

import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider;
import com.rentavan.jira.emh.module.AbstractBundledProvider;
import com.rentavan.jira.emh.module.InternalModuleMarker;

/**
 * Base JEMH Transport implementation for bundled transport providers.
 */
public abstract class AbstractJEMHTransport extends AbstractBundledProvider
		implements IJEMHTransportProvider, InternalModuleMarker
{

}
