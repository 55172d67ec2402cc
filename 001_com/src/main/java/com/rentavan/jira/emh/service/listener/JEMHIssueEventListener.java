/*
 * Hooks into the Jira event publisher once the bean is built and turns mail-sending issue events
 * into work for the event processor. onIssueEvent drops an event if it sends no mail, if its issue
 * has no id, or if the stored listener configuration is missing or disabled. On service desk
 * projects it marks internal comments in the event's params and drops comment-deleted events. Each
 * remaining event is wrapped in a job that calls handleIssueEvent with the same configuration,
 * then queued on the pooled job runner or run at once. Bundles are only logged, and every
 * plugin-enabled event reinitialises the caches.
 */
package com.rentavan.jira.emh.service.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.DelegatingJiraIssueEvent;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.issue.IssueEventBundle;
import com.atlassian.jira.event.issue.JiraIssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.project.type.ProjectTypeKey;
import com.atlassian.jira.project.type.ProjectTypeKeys;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.rentavan.jira.emh.engine.support.EntityPropertyUtils;
import com.rentavan.jira.emh.service.DefaultJEMHAuditHistoryReprocessingManager;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHPooledJobRunner;
import com.rentavan.jira.emh.service.TypedRunnable;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHLsnConfigEntity;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JEMHIssueEventListener implements InitializingBean, DisposableBean
{
    private static final Logger LOG = Logger.getLogger(JEMHIssueEventListener.class);
    /**
     * Key put into the event's params map with the value "true" when a service desk comment is
     * internal; the flag travels on the same event object that the job later passes to the
     * processor.
     */
    public static final String JSD_COMMENT_IS_PRIVATE = "JSD_COMMENT_IS_PRIVATE";

    private final EventPublisher fEventPublisher;
    private JEMHEventProcessor fEventProcessor;
    private IJEMHPooledJobRunner fJobRunner;
    private IJEMHActiveObjectService fAos;
    private IJEMHCacheManager fCacheManager;
    private DefaultJEMHAuditHistoryReprocessingManager fReProcessingManager;

    @Autowired
    public JEMHIssueEventListener(@ComponentImport EventPublisher eventPublisher,
    		                      JEMHEventProcessor ep,
    		                      IJEMHPooledJobRunner jobRunner,
    		                      IJEMHActiveObjectService aos,
                                  DefaultJEMHAuditHistoryReprocessingManager reProcessingManager,
    		                      IJEMHCacheManager cacheManager )
    {
        fEventPublisher = eventPublisher;
        fEventProcessor = ep;
        fJobRunner = jobRunner;
        fAos = aos;
        fReProcessingManager = reProcessingManager;
        fCacheManager = cacheManager;
    }

    @Override
    public void afterPropertiesSet() throws Exception
    {
        LOG.debug("afterPropertiesSet() setting up JEMH event listeners");
        // Registering here, after Spring has injected every dependency, is what makes the
        // @EventListener methods below receive events; destroy must undo it.
        fEventPublisher.register(this);
    }

    @Override
    public void destroy() throws Exception
    {
        // Unregistering first stops new events reaching this bean before the job runner and the
        // reprocessing task are shut down.
        fEventPublisher.unregister(this);
        LOG.debug("Job Runner shutting down");
        fJobRunner.shutdown();
        LOG.debug("Shutting down long running ReProcessing task");
        fReProcessingManager.doStop();
    }


    @EventListener
    public void onPluginEnabledEvent( PluginEnabledEvent pde )
    {
        LOG.debug("onPluginEnabledEvent()");
        final String key = pde.getPlugin().getKey();
        // The key check only decides the info log line; initCaches runs for every plugin that gets
        // enabled, whatever its key.
        if( key != null && key.equals( "com.atlassian.servicedesk.application" ) )
        {
            LOG.info( "JSM Enabled: " + key );
        }
        fCacheManager.initCaches();
    }

    @EventListener
    public void onIssueEventBundle(IssueEventBundle bundle)
    {
        if( bundle != null ) {
            LOG.debug( "Got issue event bundle" );
            for( JiraIssueEvent event : bundle.getEvents() )
            {
                // Only delegating events can be turned back into an IssueEvent, and even those are
                // just logged; nothing in a bundle reaches the processor from this method.
                if( event instanceof DelegatingJiraIssueEvent )
                {
                    IssueEvent issueEvent = ((DelegatingJiraIssueEvent) event).asIssueEvent();
                    LOG.debug("Bundle contains event of type: " + issueEvent.getEventTypeId()  );
                }
            }
            LOG.debug("Ignoring bundled events for now: see, https://docs.example/wiki/spaces/KB/pages/3206152193/Updating+JEMH+s+issue+event+listener+to+listen+for+IssueEventBundle+s+JEMH-6994");
        }
    }
    @EventListener
    public void onIssueEvent( IssueEvent issueEvent )
    {
        if (!issueEvent.isSendMail())
        {
            return;			// don't process this event any further if no mail notifications should be sent
        }
        Issue issue = issueEvent.getIssue();
        // got an issue event for issue that has no id so it may not exist yet, ignore
        if( issue.getId() == null )
        {
            LOG.warn( "Issue associated with event [" + issueEvent + "] has no ID so may not exist yet! Ignoring event.");
            return;
        }


        // The configuration is fetched for every event, so a change takes effect on the next
        // event; a null configuration counts as disabled.
        JEMHLsnConfigEntity listenerConfig = fAos.getListenerConfiguration();
        if( listenerConfig == null || !listenerConfig.isListenerEnabled() )
        {
            LOG.debug( "Event Listener is disabled so it will not process event for issue ["+issue.getKey()+"]");
            return;
        }

        // Taken before the queueing choice, so the end log reports the full processing time when
        // the job runs inline but only the time to enqueue it when queued.
        final long start = System.currentTimeMillis();
        if( LOG.isDebugEnabled() )
        {
            LOG.debug( "---" );
            LOG.debug( "EventListener START for: " + issue.getKey() + " event #" + issueEvent.getEventTypeId() );
        }

        // A null project leaves ptk null, and SERVICE_DESK.equals(null) is false, so such events
        // skip the service desk checks entirely.
        ProjectTypeKey ptk = issueEvent.getProject() != null ? issueEvent.getProject().getProjectTypeKey() : null;
        if( ProjectTypeKeys.SERVICE_DESK.equals( ptk ) )
        {
            // Service desk projects: flag internal comments on the event so they are not sent externally
            final Comment actualComment = issueEvent.getComment();
            if( actualComment != null )
            {
                // Keep track of JSD comments on the event
                if( EntityPropertyUtils.isInternalComment( actualComment ) ) issueEvent.getParams().put( JSD_COMMENT_IS_PRIVATE, "true" );
            }
            else if( issueEvent.getEventTypeId().equals( EventType.ISSUE_COMMENT_DELETED_ID ) )
            {
                // Deleted comment events carry no comment, so ignore them to keep internal comments hidden
                LOG.info( "Ignoring issue comment deleted event on request [" + issue.getKey() + "] in order to safeguard possible internal comments from being seen externally" );
                return;
            }
        }
        // The anonymous job captures this final copy and listenerConfig, which must therefore stay
        // effectively final; reassigning either would stop this compiling.
        final IssueEvent jobIssueEvent = issueEvent;
        TypedRunnable eventJob =  new TypedRunnable( TypedRunnable.JobType.eventListener )
        {
            @Override
            public void run()
            {
                fEventProcessor.handleIssueEvent( jobIssueEvent, listenerConfig );
            }
        };

        // With queueing off the job runs synchronously inside this method, on the thread that
        // delivered the event, so slow processing holds that thread until it returns.
        final boolean isProcessQueueingEnabled = listenerConfig.isQueueingEnabled();

        // If processing is being queued, process via Job Runner.
        if( isProcessQueueingEnabled )
        {
            // startup is called before each enqueue, so the runner is started from this path on
            // demand and not in afterPropertiesSet.
            fJobRunner.startup();
            fJobRunner.enqueue( eventJob, issueEvent.getIssue(), issueEvent.getUser() );
        }
        else
        {
            // Otherwise just process here straight away.
            eventJob.run();
        }
        if( LOG.isDebugEnabled() )
        {
            LOG.debug( "EventListener END for: " + issue.getKey() + " event #" + issueEvent.getEventTypeId() + " took " + (System.currentTimeMillis() - start) + " mS" );
        }
    }
}
