/*
 * Delegates every Jira message handler call to one EnterpriseMessageHandlerImpl that the
 * constructor builds from the injected services. The constructor must finish before init,
 * handleMessage, enabled or disabled are called, since all four forward to that instance with no
 * checks of their own. Logging around construction, init and handleMessage prefixes each line with
 * this proxy's identity, so the proxy and its delegate can be matched in the log.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.event.issue.IssueEventManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.service.util.handler.MessageHandlerContext;
import com.atlassian.jira.service.util.handler.MessageHandlerErrorCollector;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;

import java.util.Map;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.log4j.Logger;

/**
 * Proxy delegating all calls to an EnterpriseMessageHandlerImpl
 */
public class EnterpriseMessageHandlerProxy implements EnterpriseMessageHandler {
    private static final Logger LOG = Logger.getLogger(EnterpriseMessageHandlerProxy.class);
    /**
     * Assigned once in the constructor and never replaced, so all calls on this proxy reach the
     * same handler state.
     */
    private EnterpriseMessageHandler fMessageHandlerImpl;

    public EnterpriseMessageHandlerProxy(final JemhStaticAccessor jemhAccessor,
                                         final JiraStaticAccessor jiraAccessor,
                                         final IJEMHMessageManager mailManager,
                                         final IssueEventManager issueEventManager,
                                         final IJEMHCacheManager cacheManager,
                                         final JiraAuthenticationContext jac,
                                         final ProfileGroupRunner profileGroupRunner,
                                         final PluginLicenseManager plm,
                                         final MessageMgrUtils messageMgrUtils,
                                         final APIAccessor apiAccessor,
                                         final IJEMHGenericContextProvider genericContextProvider,
                                         final IJEMHReportManager reportManager
    ) {
        // Logs only whether the two accessors are non-null, not their contents.
        LOG.info(this + " JEMH Proxy called, jemhAccessor="+(jemhAccessor!=null)+", jiraAccessor="+(jiraAccessor!=null));

        // Every constructor argument is passed through in the same order; the proxy keeps no
        // reference to them itself.
        this.fMessageHandlerImpl = new EnterpriseMessageHandlerImpl(
                jemhAccessor, jiraAccessor, mailManager, issueEventManager, cacheManager, jac, profileGroupRunner, plm, messageMgrUtils, apiAccessor, genericContextProvider, reportManager
        );
        LOG.info(this + " Created new JEMH handler: " + this.fMessageHandlerImpl);
    }

    // proxy delegation
    @Override
    public void init(Map<String, String> params, MessageHandlerErrorCollector errorCollector) {
        LOG.info(this + " Calling init on " + this.fMessageHandlerImpl);
        this.fMessageHandlerImpl.init(params, errorCollector);
    }

    @Override
    public boolean handleMessage(final Message message, MessageHandlerContext context) throws MessagingException {
        LOG.info(this + " JEMH Proxy calling handleMessage() on " + this.fMessageHandlerImpl);
        // Any MessagingException or runtime exception from the delegate propagates to the caller,
        // and the second log line is not written.
        boolean delete = this.fMessageHandlerImpl.handleMessage(message, context);
        LOG.info(this + " Returning from handleMessage: delete=" + delete);
        return delete;
    }

    @Override
    public void enabled() {
        // Enable and disable notifications are forwarded without logging.
        this.fMessageHandlerImpl.enabled();
    }

    @Override
    public void disabled() {
        this.fMessageHandlerImpl.disabled();
    }

}
