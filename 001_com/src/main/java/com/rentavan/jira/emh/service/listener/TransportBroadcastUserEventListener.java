/*
 * Acts as a Jira user event listener that sends mail on account events. Each of the five callbacks
 * builds a notification tracker and reads the user event configuration. If the configured value
 * for its event is 0 it stops there; otherwise it hands the user to the message manager and logs
 * that transports are not handled. Mail failures are logged and swallowed, so a failed send never
 * propagates back to the event source. The bean registers itself with the event publisher after
 * construction and unregisters on destroy.
 */
package com.rentavan.jira.emh.service.listener;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.user.UserEventListener;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.rentavan.jira.emh.service.IJEMHMessageManager;
import com.rentavan.jira.emh.service.IJEMHNotificationSourceAuditingService;
import com.rentavan.jira.emh.service.NotificationTracker;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHUserEventConfigEntity;

import java.io.IOException;
import java.util.Map;

import javax.mail.MessagingException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TransportBroadcastUserEventListener implements UserEventListener, InitializingBean, DisposableBean
{
    private static final Logger LOG = Logger.getLogger(TransportBroadcastUserEventListener.class);
    private EventPublisher fEventPublisher;
    private IJEMHActiveObjectService fAos;
    private IJEMHMessageManager fMessageManager;
    private IJEMHNotificationSourceAuditingService fNotificationSourceAuditingService;

    /**
     * Used only to name the event in the transport debug line.
     */
    private enum USER_EVENT_TYPE
    {
        created,
        signup,
        forgotUsername,
        forgotPassword,
        cannotChangePassword
    }

    @Autowired
    public TransportBroadcastUserEventListener( @ComponentImport EventPublisher eventPublisher,
                                                JemhStaticAccessor staticAccessor,
                                                IJEMHMessageManager messageManager,
                                                IJEMHNotificationSourceAuditingService notificationSourceAuditingService    )
    {
        fEventPublisher = eventPublisher;
        fAos = staticAccessor.getAOService();
        fMessageManager = messageManager;
        fNotificationSourceAuditingService = notificationSourceAuditingService;
    }

    @Override
    public void afterPropertiesSet()
    {
        fEventPublisher.register( this );
    }

    @Override
    public void destroy()
    {
        fEventPublisher.unregister( this );
    }

    @Override
    public void init( Map<String, String> params )
    {
        // Nothing to initialise
    }

    @Override
    public String[] getAcceptedParams()
    {
        return new String[] {"recipient"}  ;
    }

    private JEMHUserEventConfigEntity getUserEventConfig()
    {
        // flushAll is called on every read, so each user event callback triggers it before the
        // listener configuration is looked up.
        fAos.flushAll();
        return fAos.getListenerConfiguration().getUserEventConfig();
    }

    @Override
    public boolean isInternal()
    {
        return false;
    }

    @Override
    public boolean isUnique()
    {
        return false;
    }

    @Override
    public String getDescription()
    {
        return "Transport Broadcast User Event Listener";
    }

    /**
     * Wraps sendEventEmail so that a MessagingException is logged with its stack trace and not
     * rethrown; the calling callback then carries on to the transport step.
     */
    private void sendUserEventEmailMessage(JEMHUserEventConfigEntity userEventConfig, int templateId, ApplicationUser user, NotificationTracker notificationTracker )
    {
        try
        {
            sendEventEmail(userEventConfig, templateId, user, notificationTracker);
        }
        catch( MessagingException e )
        {
            LOG.error("User Created Email notification failed: " + e.getLocalizedMessage(), e);
        }
    }
    // Sends the user event email through the message manager
    private void sendEventEmail(JEMHUserEventConfigEntity userEventConfig, int templateId, ApplicationUser user, NotificationTracker notificationTracker ) throws MessagingException
    {
        // An IOException is logged as an error and swallowed here. A MessagingException passes
        // up to the caller, which logs it as an error.
        try
        {
            fMessageManager.sendUserEventEmail(userEventConfig, templateId, user, notificationTracker );
        }
        catch( IOException e )
        {
            LOG.error("User event email notification failed: " + e.getLocalizedMessage(), e);
        }
    }
    // Sending user events to transports is not implemented yet
    private void sendUserEventTransportMessage(USER_EVENT_TYPE  type, com.atlassian.jira.event.user.UserEvent event )
    {
        LOG.debug("UserEvents [" + type.name() + "] -> Transports is not yet implemented.");
    }
     @Override
    public void userCreated(com.atlassian.jira.event.user.UserEvent event)
    {
        // The tracker, and with auditing on its audit entity, is built before the configuration
        // check, so it exists even when the method returns without sending.
        final NotificationTracker notificationTracker = getNotificationTrackerForEvent(event);
        final JEMHUserEventConfigEntity userEventConfig = getUserEventConfig( );
        int templateId = userEventConfig.getNotifyOnUserCreated();
        // A configured 0 turns this mail off, and any other value enables it; the number then
        // passed on is the fixed per-callback value: 0 here, 1 for signup, 2 for forgot username,
        // 3 for forgot password and 4 for cannot change password.
        if( templateId == 0 )
        {
            return;
        }

        sendUserEventEmailMessage( userEventConfig, 0, event.getUser(), notificationTracker );
        sendUserEventTransportMessage(USER_EVENT_TYPE.created, event);
    }

    @Override
    public void userSignup(com.atlassian.jira.event.user.UserEvent event)
    {
        final NotificationTracker notificationTracker = getNotificationTrackerForEvent(event);
        final JEMHUserEventConfigEntity userEventConfig = getUserEventConfig( );
        // Signup shares the user created configuration
        int templateId = userEventConfig.getNotifyOnUserCreated();
        if( templateId == 0 )
        {
            return;
        }
        sendUserEventEmailMessage( userEventConfig, 1, event.getUser(), notificationTracker );
        sendUserEventTransportMessage(USER_EVENT_TYPE.signup, event);
    }

    @Override
    public void userForgotUsername(com.atlassian.jira.event.user.UserEvent event)
    {
        final NotificationTracker notificationTracker = getNotificationTrackerForEvent(event);
        final JEMHUserEventConfigEntity userEventConfig = getUserEventConfig( );
        // Forgot-username mail reads its own setting, so it can be switched off separately from
        // the password mails.
        int templateId = userEventConfig.getNotifyOnForgotUser();
        if( templateId == 0 )
        {
            return;
        }

        sendUserEventEmailMessage( userEventConfig, 2, event.getUser(), notificationTracker );
        sendUserEventTransportMessage(USER_EVENT_TYPE.forgotUsername, event);
    }

    @Override
    public void userForgotPassword(com.atlassian.jira.event.user.UserEvent event)
    {
        final NotificationTracker notificationTracker = getNotificationTrackerForEvent(event);
        final JEMHUserEventConfigEntity userEventConfig = getUserEventConfig( );
        int templateId = userEventConfig.getNotifyOnForgotPass();
        if( templateId == 0 )
        {
            return;
        }

        sendUserEventEmailMessage( userEventConfig, 3, event.getUser(), notificationTracker );
        sendUserEventTransportMessage(USER_EVENT_TYPE.forgotPassword, event);
    }

    @Override
    public void userCannotChangePassword(com.atlassian.jira.event.user.UserEvent event)
    {
        final NotificationTracker notificationTracker = getNotificationTrackerForEvent(event);
        final JEMHUserEventConfigEntity userEventConfig = getUserEventConfig( );
        int templateId = userEventConfig.getNotifyOnCantChangePass();
        if( templateId == 0 )
        {
            return;
        }

        sendUserEventEmailMessage( userEventConfig, 4, event.getUser(), notificationTracker );
        sendUserEventTransportMessage(USER_EVENT_TYPE.cannotChangePassword, event);
    }

    /**
     * A fresh tracker is made per event; an audit entity built from the event type and user is
     * attached only while notification source auditing is enabled, otherwise the tracker carries
     * none.
     */
    private NotificationTracker getNotificationTrackerForEvent( com.atlassian.jira.event.user.UserEvent event )
    {
        NotificationTracker notificationTracker = new NotificationTracker();
        if( fNotificationSourceAuditingService.isNotificationSourceAuditingEnabled() )
        {
            notificationTracker.setNotificationSourceAuditEntity( fNotificationSourceAuditingService.createUserEventAuditEntity( event.getEventType(), event.getUser() ));
        }
        return notificationTracker;
    }
}
