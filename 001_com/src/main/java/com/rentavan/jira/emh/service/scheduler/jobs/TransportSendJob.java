/*
 * Drains the queue of transport notification items held by the active-object service, handing each
 * item to the provider whose key matches the item's transport key. The constructor indexes the
 * given providers by key. run deletes an item only after its provider's send returns. Items whose
 * key is null or "default-email" are deleted without being sent. Items naming an unknown key are
 * logged and left in the queue. fItemsSent keeps a running total across every run of the same
 * instance.
 */
package com.rentavan.jira.emh.service.scheduler.jobs;

import com.rentavan.jira.emh.api.extension.transport.DefaultTransportNotificationItem;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHTransportItemEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class TransportSendJob implements Runnable {

    private final static Logger LOG = Logger.getLogger(TransportSendJob.class);
    private IJEMHActiveObjectService fAos;
    /**
     * Key-to-provider lookup filled once in the constructor. If two providers share a key, the one
     * later in the list replaces the earlier one.
     */
    private HashMap<String, IJEMHTransportProvider> fTransporterMap = new HashMap<String, IJEMHTransportProvider>();
    /**
     * Never reset in this class, so after two runs that send 3 and 2 items it holds 5.
     */
    private int fItemsSent = 0;

    /**
     * Sends any queued transport notification items.
     */
    public TransportSendJob(IJEMHActiveObjectService aos, List<IJEMHTransportProvider> transportProviders) {
        fAos = aos;

        for (Iterator<IJEMHTransportProvider> iterator = transportProviders.iterator(); iterator.hasNext(); ) {
            IJEMHTransportProvider aTransportProvider = iterator.next();
            fTransporterMap.put(aTransportProvider.getKey(), aTransportProvider);
        }
    }

    @Override
    public void run() {

        try {
            JEMHTransportItemEntity[] queuedItems = fAos.getAllQueuedTransportNotificationItems();

            // A null or empty queue skips the loop entirely and logs nothing.
            if (null != queuedItems && 0 < queuedItems.length) {

                LOG.debug("TRANSPORT SEND RUNNING, " + queuedItems.length + " need to be sent");

                for (int i = 0; i < queuedItems.length; i++) {

                    String itemTransport = queuedItems[i].getTransportKey();
                    // The null check comes before equals to avoid a NullPointerException; null
                    // keys and "default-email" keys both fall to the purge branch.
                    if (itemTransport != null && !itemTransport.equals("default-email")) { // default-email items are no longer handled here and get purged below

                        IJEMHTransportProvider targetTransportProvider = fTransporterMap.get(itemTransport);

                        if (null != targetTransportProvider) {
                            // The item is deleted only after send returns normally. If send
                            // throws, the item stays queued and the outer catch ends this run, so
                            // every later item in the array waits for the next run.
                            targetTransportProvider.send(new DefaultTransportNotificationItem(queuedItems[i]));
                            fAos.delete(queuedItems[i]);
                            fItemsSent++;
                        } else {

                            // Nothing is deleted here, so an item with an unregistered key is
                            // retried and logged on every run.
                            LOG.error("Unable to send item, cannot locate the related transport with key [" + queuedItems[i].getTransportKey() + "]");
                        }
                    } else {
                        LOG.debug("purged old invalid null/default-email transport message re: JEMH-5366, see: https://docs.example/wiki/spaces/KB/pages/3206053910/Stuck+emails+in+queues+after+post+condition+test+JEMH-5366");
                        fAos.delete(queuedItems[i]);
                    }
                }
            }
        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace.
            LOG.error("Unhandled exception during JEMH TransportSend: " + e.getLocalizedMessage());
        } finally {
            if (0 < fItemsSent) {
                LOG.debug("JEMHTansport sent " + fItemsSent + " notifications");
            }
        }
    }

    /**
     * Returns the cumulative count converted to a String.
     */
    public String getItemsSent() {
        return fItemsSent + "";
    }
}
