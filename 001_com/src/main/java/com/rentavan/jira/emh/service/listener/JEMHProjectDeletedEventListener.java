/*
 * Reacts to Jira project deletion by flushing the active object service, logging who deleted which
 * project and at what time, then removing the template set project links and sort order
 * configurations stored for that project. The bean registers with the event publisher after
 * construction and unregisters on destroy.
 */
package com.rentavan.jira.emh.service.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.ProjectDeletedEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.text.DateFormat;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JEMHProjectDeletedEventListener implements InitializingBean, DisposableBean
{
	private static final Logger LOG = Logger.getLogger(JEMHProjectDeletedEventListener.class);
	public final static int MAX_STANDARD_JIRA_EVENT_ID = 100;
	private final EventPublisher fEventPublisher;
	private IJEMHActiveObjectService  fAos;

	@Autowired
	public JEMHProjectDeletedEventListener( @ComponentImport EventPublisher eventPublisher, JemhStaticAccessor staticAccessor )
	{
		fEventPublisher = eventPublisher;
		// The service is taken from the static accessor once, at construction, and reused for
		// every later event.
		fAos = staticAccessor.getAOService();
	}

	@Override
	public void afterPropertiesSet() throws Exception
	{
		fEventPublisher.register( this );
	}

	@Override
	public void destroy() throws Exception
	{
		fEventPublisher.unregister ( this );
	}

	@EventListener
	public void onProjectDeletedEvent( ProjectDeletedEvent deleteEvent )
	{
		// Flush any caches that related to the project
		fAos.flushAll();
		// getTimeInstance formats only the time of day in the default locale, so the log line
		// carries no date.
		final DateFormat dateFormat = DateFormat.getTimeInstance();
		LOG.info("Project was deleted: " + deleteEvent.getKey() + " @ " + dateFormat.format( deleteEvent.getTime() ) + " by [key=" + deleteEvent.getUser().getKey() + ",name=" + deleteEvent.getUser().getName() + "]" );
		// Project links are removed by this project key, while the sort order configs below are
		// removed by the numeric project id from the same event.
		final String projectKey = deleteEvent.getKey();

		// Remove the Template Set Project Link configurations of the deleted project
		fAos.deleteTemplateSetProjectLinksForProject( projectKey );

		// Remove the Template Set sort order configurations of the deleted project
		fAos.deleteTemplateSetSortOrderConfigsForProject( deleteEvent.getId() );
	}
}
