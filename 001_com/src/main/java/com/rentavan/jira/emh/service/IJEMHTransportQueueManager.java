package com.rentavan.jira.emh.service;

import com.rentavan.jira.emh.api.extension.transport.ITransportNotificationItem;

/**
 * This interface defines the methods to be implemented etc
 * for an instance of a manager for the transport queue to handle processing
 * of Transport requests that have been deferred (dispatched) rather than
 * processed directly.
 * 
 */

public interface IJEMHTransportQueueManager {
	/**
	 * Adds the item for later processing; per the interface note, deferred requests are not
	 * processed directly.
	 */
	void addItem(ITransportNotificationItem item);
}
