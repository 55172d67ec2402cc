/*
 * Delivers transport notification items either at once on a worker pool or later from a persisted
 * queue. addItem either stores the item through the Active Objects service or hands it to a
 * five-thread executor. An immediate send that fails is stored as well. flushQueue later reads
 * every stored item, retries it through the same provider lookup in send, and deletes only the
 * items that went out. destroy shuts the executor down when the container disposes of the bean.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.rentavan.jira.emh.api.extension.transport.DefaultTransportNotificationItem;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider;
import com.rentavan.jira.emh.api.extension.transport.ITransportNotificationItem;
import com.rentavan.jira.emh.api.extension.transport.TransportException;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHTransportItemEntity;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultTransportQueueManager implements IJEMHTransportQueueManager, DisposableBean
{
    private final static Logger LOG = Logger.getLogger(DefaultTransportQueueManager.class);

    private int fSize = 0;
    private JEMHModuleFactory fModuleFactory;
    private IJEMHActiveObjectService fAos;
    /**
     * Fixed pool of five threads shared by every immediate send. Extra tasks wait in the
     * executor's queue, and tasks already submitted still run after shutdown.
     */
    private final ExecutorService fImmediateDeliveryExecutor = Executors.newFixedThreadPool(5);

    @Override
    public void destroy()
    {
        // After this call the executor rejects new submissions, so addItem with an immediate item
        // would throw a RejectedExecutionException.
        fImmediateDeliveryExecutor.shutdown();
    }

    @Autowired
    public DefaultTransportQueueManager(IJEMHActiveObjectService aos, @ComponentImport PluginAccessor pa)
    {
        fAos = aos;
        fModuleFactory = new JEMHModuleFactory(pa);
    }

    @Override
    public void addItem(final ITransportNotificationItem item)
    {
        LOG.debug("addItem()");
        // Items not flagged for immediate sending are only persisted here; they go out when
        // flushQueue next runs.
        if (!item.isSendImmediately())
        {
            final JEMHTransportItemEntity entity = fAos.createTransportNotificationItem(item);

            LOG.info("Enqueued a Transport notification [transport=" + item.getTransportKey() + ", configId=" + item.getTransportConfigId() + "], entityId: " + entity.getID());
        }
        else
        {
            LOG.info("Enqueuing for delivery [transport=" + item.getTransportKey() + ", configId=" + item.getTransportConfigId() + "]");
            // The send runs on a pool thread, so addItem returns before delivery and the caller
            // never learns the outcome.
            fImmediateDeliveryExecutor.submit(new Runnable()
            {
                @Override
                public void run()
                {
                    boolean sent;
                    try
                    {
                        sent = send(item);
                    }
                    catch (RuntimeException e)
                    {
                        // A RuntimeException from the provider is treated as a failed send, so the
                        // item still gets persisted below.
                        LOG.error("Message Send FAIL via Transport [" + item.getTransportKey() + "] : " + e.getLocalizedMessage());
                        sent = false;
                    }
                    if (!sent)
                    {
                        // Failed immediate items go into the same store as deferred ones, so
                        // flushQueue retries them.
                        final JEMHTransportItemEntity entity = fAos.createTransportNotificationItem(item);

                        LOG.info("Send Failed, saved TRANSPORT_ITEM as #" + entity.getID() + ", will retry later via periodic background job.");
                    }
                }
            });
        }
        LOG.debug("addItem() is done");
    }

    /**
     * Finds the first provider whose key equals the item's transport key and sends through it.
     * Returns true only when that provider's send completes without a TransportException. A
     * missing provider or a TransportException gives false, while other runtime exceptions
     * propagate to the caller.
     */
    private boolean send(ITransportNotificationItem item)
    {
        boolean wasSent = false;

        LOG.debug("Sending message via Transport [" + item.getTransportKey() + "]");
        IJEMHTransportProvider targetTransport = null;
        String templateSetTransportKey = item.getTransportKey();
        List<IJEMHTransportProvider> transportProviders = this.fModuleFactory.getTransportProviders();
        Iterator<IJEMHTransportProvider> iterator = transportProviders.iterator();
        while (iterator.hasNext())
        {
            IJEMHTransportProvider aTransportProvider = iterator.next();
            if (aTransportProvider.getKey().equals(templateSetTransportKey))
            {
                targetTransport = aTransportProvider;
                break;
            }
        }

        if (targetTransport != null)
        {
            try {
                targetTransport.send(item);
                wasSent = true;

                LOG.debug("Message sent via Transport [" + item.getTransportKey() + "]");
            } catch (TransportException te)
            {
                LOG.error("Message Send FAIL via Transport [" + item.getTransportKey() + "] : " + te.getLocalizedMessage());
            }
        } else
        {
            LOG.error("Message Send FAIL.  The Transport [" + item.getTransportKey() + " could not be found at this time, the message will be ignored and purged after 7days");
        }
        return wasSent;
    }

    public void flushQueue()
    {
        LOG.info("Flushing JEMH Transport Queue");
        // Processes every stored item in one pass; an item that fails stays stored and is tried
        // again on the next flush.
        final JEMHTransportItemEntity[] allItems = fAos.getAllQueuedTransportNotificationItems();
        for (int i = 0; i < allItems.length; i++)
        {
            try
            {
                // Each entity is wrapped back into a notification item, so queued and immediate
                // items share one send path.
                boolean wasSent = send(new DefaultTransportNotificationItem(allItems[i]));
                if (wasSent)
                {
                    LOG.info("deleting TransportItem #" + allItems[i].getID());
                    // The entity is removed only after send reports success.
                    fAos.delete(allItems[i]);
                }
                else
                {
                    LOG.info("failed to send TransportItem #" + allItems[i].getID());
                }
            }
            catch (Exception e)
            {
                LOG.info("failed to send TransportItem #" + allItems[i].getID() + " : " + e.getLocalizedMessage());
            }
        }
    }

    public int getQueueSize()
    {
        return fSize;
    }
}
