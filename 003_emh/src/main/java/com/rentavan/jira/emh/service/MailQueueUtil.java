/*
 * Triggers an immediate send of JIRA's outgoing mail queue outside its schedule. pushMailQueue()
 * first asks getMailQueueService() for an idle, usable MailQueueService, records a run on it, and
 * then flushes the queue obtained from ManagerFactory unless a send is already in progress. With
 * no such service it only logs an error and sends nothing.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.ManagerFactory;
import com.atlassian.jira.service.JiraServiceContainer;
import com.atlassian.jira.service.ServiceManager;
import com.atlassian.mail.queue.MailQueue;

import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class MailQueueUtil {

    private static final Logger LOG;
    static {
        LOG = Logger.getLogger(MailQueueUtil.class);
    }

    @SuppressWarnings("rawtypes")
    public static void pushMailQueue() {
        // The service serves only as a gate and to record the run; the flush itself goes straight
        // to the mail queue.
        JiraServiceContainer queueService = MailQueueUtil.getMailQueueService();
        if (queueService != null) {
            queueService.setLastRun();
            MailQueue queue = ManagerFactory.getMailQueue();
            LOG.info("MailQueue: mailQueueSize=" + queue.getQueue().size() + ", errorQueueSize=" + queue.getErrorQueue().size());
            // Skips the flush while the queue is already sending, so this call does not start a
            // second send alongside one in progress.
            if (!queue.isSending()) {
                LOG.info("Flushing Mail Queue Buffer");
                queue.sendBuffer();
                LOG.info("Post-flush MailQueue: mailQueueSize=" + queue.getQueue().size() + ", errorQueueSize=" + queue.getErrorQueue().size());
            } else {
                LOG.info("MailQueue is in the process of flushing.  Not calling flush in parallel.");
            }
        } else {
            LOG.error("Cant Flush Mail Queue, its service doesnt appear to be in a useable state.");
        }
    }

    /**
     * return the JiraServiceContainer that should process Mail queue flushing, or null if none is idle and usable
     */
    @SuppressWarnings("rawtypes")
    private static JiraServiceContainer getMailQueueService() {
        ServiceManager theServiceManager = (ServiceManager) ComponentManager.getComponentInstanceOfType(ServiceManager.class);
        Collection services = theServiceManager.getServices();
        for (Iterator iterator = services.iterator(); iterator.hasNext();) {
            JiraServiceContainer aService = (JiraServiceContainer) iterator.next();
            String serviceClass = aService.getServiceClass();
            // Matched by class-name suffix; the first idle, usable match is returned, and a busy
            // or unusable match is passed over in favour of later ones.
            if (serviceClass.endsWith("MailQueueService")) {
                LOG.info("Found service: " + serviceClass + " , name=" + aService.getName() + ", desc="
                         + aService.getDescription());
                if (!aService.isRunning() && aService.isUsable()) {
                    return aService;
                }
            }
        }
        // null when no service matched or every match was running or not usable.
        return null;
    }

}
