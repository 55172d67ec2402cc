/*
 * Static helper that flushes Jira's mail queue. pushMailQueue first obtains the mail-queue service
 * container, retrying the lookup, and marks it as run. It then calls sendBuffer only when the
 * queue is not already sending, logging queue sizes before and after. Every failure is only
 * logged, so the call always returns normally.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.service.JiraServiceContainer;
import com.atlassian.jira.service.ServiceManager;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.MailQueueItem;

import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Queue;

import org.apache.log4j.Logger;

/**
 * Helper Util class for flushing Jira Mail Queue
 * 
 */

public class MailQueueUtil {

	private static final Logger LOG = Logger.getLogger(MailQueueUtil.class);

	private static final int MAX_TRY = 5;
	private static final long TRY_DELAY = 1000L; // 1s

	/**
	 * Throwing here means even a reflective instantiation fails, keeping the class static-only.
	 */
	private MailQueueUtil() {
		throw new IllegalStateException("Utility class");
	}

	public static void pushMailQueue() {
		JiraServiceContainer queueService = getMailQueueService();

		if (queueService == null) {
			// One lookup already ran, so i goes 1 to 4: at most five lookups in all, with a 1000
			// ms sleep after each failed retry, about four seconds at worst.
			for (int i=1; i<MAX_TRY && queueService == null; i++) {
				LOG.debug("Unable to get mailQueue, trying again "+ i + "/"
						+ MAX_TRY + " with " + TRY_DELAY + "mS delay");
				queueService = getMailQueueService();

				if (queueService == null) {
					try {
						Thread.sleep(TRY_DELAY);
					} catch (InterruptedException ie) {
						LOG.error("interrupted", ie);
						// Restoring the interrupt flag makes any later sleep in this loop throw at
						// once, so the remaining retries run without delay.
						Thread.currentThread().interrupt();
					}
				}
			}
		}

		if (queueService == null) {
			LOG.error("FAILED to get mail queue - cannot Flush Mail Queue, its service"
					+ " doesnt appear to be in a useable state.");
		} else {
			// The context class loader is swapped for the service class's loader while the queue
			// is used, and the finally block puts the old one back even on failure.
			ClassLoader old = Thread.currentThread().getContextClassLoader();
			try {
				Thread.currentThread().setContextClassLoader(queueService.getClass().getClassLoader());
				queueService.setLastRun();

				final MailQueue queue = ComponentAccessor.getMailQueue();
				final Queue<MailQueueItem> mainQueue = queue.getQueue();
				final Queue<MailQueueItem> errorQueue = queue.getErrorQueue();

				LOG.info("MailQueue: mailQueueSize=" +
						mainQueue.size() + ", errorQueueSize=" + errorQueue.size());

				// Skipping sendBuffer while a send is in progress avoids two flushes at once; a
				// ConcurrentModificationException is likewise read as a send already running.
				if (!queue.isSending()) {
					LOG.debug("Flushing Mail Queue Buffer");
					queue.sendBuffer();
					LOG.info("Post Mail Queue flush status - MailQueue: mailQueueSize="
							+ mainQueue.size() + ", errorQueueSize=" + errorQueue.size());
				} else {
					LOG.debug("MailQueue is in the process of flushing.  Not "
							+ "calling flush in parallel.");
				}			
			} catch (ConcurrentModificationException cme) {
				LOG.info("Concurrent Modification, queue must already be sending");
			} catch (Exception e) {
				LOG.error("Flush failed, curious, can't use ManagerFactory.getMailQueue(), got: " +
						e.getLocalizedMessage());
			} finally {
				Thread.currentThread().setContextClassLoader(old);
			}
		}

	}

	private static JiraServiceContainer getMailQueueService() {

		ServiceManager theServiceManager = ComponentAccessor.getServiceManager();

		Collection<JiraServiceContainer> services = theServiceManager.getServices();
		Iterator<JiraServiceContainer> iterator = services.iterator();

		while (iterator.hasNext()) {
			JiraServiceContainer aService = iterator.next();

			String serviceClass = aService.getServiceClass();
			// Matching is a plain suffix test on the class name, and the first matching service
			// that is usable and not running wins.
			if (serviceClass.endsWith("MailQueueService")) {
				LOG.debug("Found service: " + serviceClass +
						" , name=" + aService.getName() +
						", desc=" + aService.getDescription());

				// Ensure it is not currently running and is usable
				if (!aService.isRunning() && aService.isUsable()) {
					return aService;
				}
			}
		}
		return null;
	}
	
}
