/*
 * Builds notification-history records for issues and saves them through the active-object service,
 * but only for projects whose listener project mapping has history storage switched on. A bean is
 * first built from either an outgoing message or an issue event, which fills in the issue key,
 * project, date, direction, transport and a link to an audit entry. updateEmailAddresses then
 * sorts each final recipient into a Jira user key or a plain address, resolves the sender the same
 * way, and saves the bean. saveNotificationHistoryEntity reuses the stored entity when the bean
 * carries an ID; otherwise it creates one and writes the new ID back to the bean before copying
 * the bean's fields across. Whether a project is enabled is decided by matching its key against
 * comma-separated regexps in the listener configuration.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.jira.util.thread.JiraThreadLocalUtils;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHMessageMetaData;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.integration.beans.NotificationHistoryIssueTabBean;
import com.rentavan.jira.emh.api.ldap.IJEMHCachedLDAPDistGroupMembers;
import com.rentavan.jira.emh.engine.FromAddressExtractor;
import com.rentavan.jira.emh.engine.support.CharTypeFilter;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLsnConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLsnProjMapping;
import com.rentavan.jira.emh.ui.ao.JEMHNotificationHistoryEntity;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class DefaultNotificationHistoryManager implements INotificationHistoryManager {
	private static final Logger LOG = Logger.getLogger(DefaultNotificationHistoryManager.class);

	/**
	 * Used only to look up the members of LDAP distribution groups.
	 */
	private final IJEMHCacheManager fCacheManager;
	/**
	 * Used for history entities, for the listener configuration that decides enablement, and for
	 * recent audit events.
	 */
	private final IJEMHActiveObjectService fAos;
	
	public DefaultNotificationHistoryManager(final IJEMHCacheManager cacheManager, 
			final IJEMHActiveObjectService aos) {
		this.fCacheManager = cacheManager;
		this.fAos = aos;
	}
	
	/**
	 * The recipient lists are stored on the bean only when they are non-empty, so an empty list
	 * leaves any earlier value on the bean unchanged. From is the sender's user id when one is
	 * found, otherwise the raw sender address. The bean is saved at the end, and that save does
	 * nothing for projects with history disabled.
	 */
	@Override
    public void updateEmailAddresses(final NotificationHistoryIssueTabBean bean, 
    		final Message message, 
    		final EMHMailAndUserUtils emhMailUtils, 
    		final IJEMHRuntimeConfig config, 
    		final IJEMHMessageMetaData metaData) throws MessagingException {

	    final List<String> jiraUsers = new ArrayList<String>();
	    final List<String> nonJiraAddressees = new ArrayList<String>();
	    
	    final List<InternetAddress> allRecipients = metaData.getFinalRecipients();
	    for (final Iterator<InternetAddress> iterator = allRecipients.iterator(); iterator.hasNext();) {
	        final InternetAddress ia = iterator.next();
	        // Null entries in the recipient list are skipped rather than passed on for resolution.
	        if(ia != null) {
    		    updateForAddressees(emhMailUtils, ia, jiraUsers, nonJiraAddressees, config);
	        }
	    }
	    
	    if(!jiraUsers.isEmpty()) {
	        final String asCsv = EMHStringUtils.toCSV(jiraUsers);
	        bean.setJiraAddresseeUsers(asCsv);
	    }
	    if(!nonJiraAddressees.isEmpty()) {
	        final String asCsv = EMHStringUtils.toCSV(nonJiraAddressees);
	        bean.setNonJiraAddressees(asCsv);
	    }
	    // The sender comes from the fromThenReplyTo parse order. If no user owns that address, the
	    // address string itself is recorded as From.
	    final InternetAddress fromAddress = FromAddressExtractor.getFromAddress(message, IJEMHDataTypes.FromAddressParseOrder.fromThenReplyTo);
	    final String userId = emhMailUtils.getUserByEmail(fromAddress);
	    if(userId != null) {
	        bean.setFrom(userId);
	    } else {
	        bean.setFrom(fromAddress.getAddress());
	    }
	    
	    this.saveNotificationHistoryEntity(bean);
	}
	
    /**
     * Sorts one address into the two output lists. When an LDAP distribution-list config exists,
     * the address is treated as a distribution group. Each non-null member address is added to
     * jiraUsers as-is. Each null member adds the group's own address to nonJiraAddressees, once
     * per null member, so duplicates can appear. If the group lookup returns null, the address is
     * not recorded at all. Without that config, RFC 822 group addresses recurse into their
     * members, and plain addresses are resolved by email.
     */
    private void updateForAddressees(final EMHMailAndUserUtils mailUtils,
    		final InternetAddress ia, 
    		final List<String> jiraUsers,
    		final List<String> nonJiraAddressees,
    		final IJEMHRuntimeConfig config) {

	    if(config.getDlLdapConfig() != null) {
		    // expand the dist-list into members
		    final IJEMHCachedLDAPDistGroupMembers ret = this.fCacheManager.getLDAPDistGroupMembers(
		    		config.getDlLdapConfig().getID(), ia.getAddress());
		    if(ret != null) {
		        final Set<String> userKeys = ret.getMemberAddresses();
		        if(!userKeys.isEmpty()) {
		            for (final Iterator<String> userKeysItr = userKeys.iterator(); userKeysItr.hasNext();) {
			            String userKey = userKeysItr.next();
			            if(userKey != null) {
			                jiraUsers.add(userKey);
			            } else {
			                nonJiraAddressees.add(ia.getAddress());
			            }
		            }
		        }
		    }
	    } else{ 
	        if(!ia.isGroup()) {
	        	// Addresses matching a JEMH addressee are left out of both lists.
	        	if(!mailUtils.isAddressJemhAddresseeMatch(ia)) {
				    // preCall and postCall bracket the user lookup so Jira's thread-local state is
				    // set up before it. Because postCall sits in finally, that state is cleared
				    // even when the lookup throws.
				    JiraThreadLocalUtils.preCall();
				    ApplicationUser matchUser;
				    try {
				        matchUser = UserUtils.getUserByEmail(ia.getAddress());
				    } finally {
				        JiraThreadLocalUtils.postCall();
				    }
			    	if(matchUser != null) {
			    		jiraUsers.add(matchUser.getKey());
			    	} else {
			    		nonJiraAddressees.add(ia.getAddress());
			    	}
	        	}
	        } else {
	            try {
	                // getGroup(false) parses the members non-strictly, and each member goes back
	                // through this method, so nested groups are expanded too. If the group cannot
	                // be parsed, the error is logged and none of its members are recorded.
	                final InternetAddress[] groupRecipients = ia.getGroup(false);
	                for (int k=0; k < groupRecipients.length; k++) {
	                	InternetAddress aGroupRecipient = groupRecipients[k];
	                	updateForAddressees(mailUtils, aGroupRecipient, jiraUsers, nonJiraAddressees, config);
	                }
	            } catch (AddressException e) {
	                LOG.error("Problem processing group recipient addresses: " + e.getLocalizedMessage());
	            }    
	        }	        
	    }
	}
    
    /**
     * The project key comes from the bean's project field, or failing that from the issue key text
     * before the first hyphen. For example, "ABC-123" gives "ABC". "-5" or "ABC" (with no hyphen)
     * give no project, so the result is false. The result is also false when the bean is null or
     * no mapping matches.
     */
    @Override
    public boolean isNotificationHistoryEnabledForProject(final NotificationHistoryIssueTabBean historyBean) {
    	boolean isEnabled = false;
    	
    	if(historyBean != null) {
        	String projectKey = historyBean.getProject();
        	String issueKey = historyBean.getIssueKey();
        	
        	String targetProject = null;
        	
        	if(projectKey != null && !projectKey.isEmpty()) {
        		targetProject = projectKey;
        	} else if (issueKey != null && !issueKey.isEmpty()) {
        		int hyphenIndex = issueKey.indexOf('-');
        		if(hyphenIndex > 0) {
        			targetProject = issueKey.substring(0, hyphenIndex);
        		}
        	}
        	
        	if(targetProject != null) {
                JEMHLsnProjMapping jemhLsnProjectMapping = 
                		this.getListenerConfigurationForProject(targetProject);
                if(jemhLsnProjectMapping != null) {
                	isEnabled = jemhLsnProjectMapping.isStoreHistory();
                }
	    	}
    	}
    	
    	return(isEnabled);
    }

    /**
     * Each mapping's project keys are split on commas, and each piece is wrapped as the
     * case-insensitive regexp "(?i)(piece)". String.matches must then match the whole key. For
     * example, "abc,XY.*" matches "ABC" and "XYZ" but not "ABCD". Pieces are not trimmed. A piece
     * that is not a valid regexp makes matches throw PatternSyntaxException. Null or empty keys
     * return null.
     */
    private JEMHLsnProjMapping getListenerConfigurationForProject(final String projectKey) {
    	JEMHLsnProjMapping targetLsnProjMapping = null; 
    	
    	if(projectKey != null && !projectKey.isEmpty()) {
	    	final JEMHLsnConfigEntity listenerConfig = this.fAos.getListenerConfiguration();
	    	if(listenerConfig != null) {
	        	final JEMHLsnProjMapping[] lsnProjMappings = listenerConfig.getProjectMappings();
	        	if(lsnProjMappings != null) {
	        		for(int i=0; i<lsnProjMappings.length; i++) {
	        			final JEMHLsnProjMapping aMapping = lsnProjMappings[i];
	        			if(aMapping != null) {
	        				String projectKeysCSV = aMapping.getProjectKeys();
	        				if(projectKeysCSV != null) {
	        					String[] projectKeys = projectKeysCSV.split(",");
        	        			for(int ii=0; ii< projectKeys.length; ii++) {
        	        				String aProjectKeyRegexp = projectKeys[ii];
        	        				String regexpPattern = "(?i)(" + aProjectKeyRegexp + ")";
        		        			if(projectKey.matches(regexpPattern)) {
        		        				targetLsnProjMapping = aMapping;
        		        				// This break ends only the scan of the current mapping's
        		        				// keys. Later mappings are still checked, so the last
        		        				// matching mapping in array order is the one returned.
        		        				break;
        		        			}
        	        			}
	        				}
        				}
	        		}
	        	}
	    	}
    	}
    	
    	return(targetLsnProjMapping);
    }
    
	/**
	 * Does nothing for a null bean or a project whose history storage is off.
	 */
	@Override
	public void saveNotificationHistoryEntity(final NotificationHistoryIssueTabBean historyBean) {
		if(historyBean != null) {
            if(isNotificationHistoryEnabledForProject(historyBean)) {
    			JEMHNotificationHistoryEntity historyEntity = null;
    			// An ID below zero marks a bean that has never been saved. A non-negative ID whose
    			// entity no longer exists also falls through to creating a new entity.
    			if(historyBean.getID() > -1) {
    				historyEntity = this.fAos.getNotificationHistory(historyBean.getID());
    			}
    			if(historyEntity == null) {
    	    		historyEntity = this.fAos.createNotificationHistory();
    	    		// Writing the new ID back means a second save of the same bean, as
    	    		// updateEmailAddresses does, updates this entity instead of creating another.
    	    		historyBean.setID(historyEntity.getID());
    			}
    			
    			historyEntity.setSubject(historyBean.getSubject());
        		historyEntity.setJiraAddresseeUsers(historyBean.getJiraAddresseeUsers());
        		historyEntity.setNonJiraAddressees(historyBean.getNonJiraAddressees());
        		historyEntity.setDate(historyBean.getDate());
                historyEntity.setIssueKey(historyBean.getIssueKey());
                historyEntity.setProject(historyBean.getProject());
                historyEntity.setComment(historyBean.getComment());
                historyEntity.setEvent(historyBean.getEvent());
                // The direction and transport strings must exactly equal an enum constant name,
                // since valueOf is case-sensitive. An unknown value is logged at debug level and
                // leaves that entity field as it was.
                if(historyBean.getDirection() != null) {
                    try {
                    	JEMHNotificationHistoryEntity.NotificationDirection direction = 
                    			JEMHNotificationHistoryEntity.NotificationDirection.valueOf(historyBean.getDirection());
                        historyEntity.setDirection(direction);
                    } catch (IllegalArgumentException iae) {
                        LOG.debug("Failed to set provided Notification Direction [" + historyBean.getDirection() + "] due to IllegalArgumentException: " + iae.getLocalizedMessage());
                    }
                }                	    	
                if(historyBean.getTransportType() != null) {
                    try {
                    	JEMHNotificationHistoryEntity.TransportType transportType = 
                    			JEMHNotificationHistoryEntity.TransportType.valueOf(historyBean.getTransportType());
                        historyEntity.setTransportType(transportType);
                    } catch (IllegalArgumentException iae) {
                        LOG.debug("Failed to set provided Notification Transport Type [" + historyBean.getTransportType() + "] due to IllegalArgumentException: " + iae.getLocalizedMessage());
                    }
                }
                historyEntity.setAudit(historyBean.getAudit());
                historyEntity.setFrom(historyBean.getFrom());
                historyEntity.setAssignee(historyBean.getAssignee());
                historyEntity.setEventInitiator(historyBean.getEventInitiator());
    			historyEntity.save();
            }
		}
	}

	/**
	 * The message, audit and direction must be non-null, since each is dereferenced. The issue may
	 * be null, in which case key and project stay unset and the enablement check will find no
	 * project. The subject is the message subject passed through CharTypeFilter, or the issue
	 * summary when the message has none. The transport is always email.
	 */
	@Override
	public NotificationHistoryIssueTabBean createNotificationHistoryBean(
	        final Issue issue, 
	        final Message message, 
	        final JEMHAuditEventEntity audit, 
	        final JEMHNotificationHistoryEntity.NotificationDirection direction) {
	    NotificationHistoryIssueTabBean historyBean = new NotificationHistoryIssueTabBean();
        if(issue != null) {
            historyBean.setIssueKey(issue.getKey());
            historyBean.setProject(issue.getProjectObject().getKey());
        }
        historyBean.setDate(new Date(System.currentTimeMillis()));
        
        String decodedSubject = null;
        try {
            if(message.getSubject() != null) {
                decodedSubject = CharTypeFilter.filterText(message.getSubject());
            } else if(issue != null) {
                decodedSubject = issue.getSummary();
            }
        } catch (MessagingException me) {
            LOG.debug("Failed to extract subject from message during creation of Notification History due to Messaging Exception: " + me.getLocalizedMessage());
        }
        historyBean.setSubject(decodedSubject);
        
        historyBean.setTransportType(JEMHNotificationHistoryEntity.TransportType.email.name());
        historyBean.setDirection(direction.name());

        historyBean.setAudit(audit.getID());
	    
	    return historyBean;
	}

    /**
     * The issue fields, the event type, the initiator, the assignee and the comment id are copied
     * from the event. The bean is then linked to a recent audit event for the same issue, when one
     * exists.
     */
    @Override
    public NotificationHistoryIssueTabBean createNotificationHistoryBean(
            final IssueEvent event, 
            final JEMHNotificationHistoryEntity.NotificationDirection direction, 
            final JEMHNotificationHistoryEntity.TransportType transport) {
        NotificationHistoryIssueTabBean historyBean = new NotificationHistoryIssueTabBean();
        Issue issue = event.getIssue();
        
        // try and associate the notification history with the
        // latest audit event (if any is applicable)
        final String eventIssueKey = issue.getKey();
        historyBean.setIssueKey(issue.getKey());
        historyBean.setTransportType(transport.name());
        historyBean.setProject(issue.getProjectObject().getKey());
        historyBean.setDate(new Date(System.currentTimeMillis()));
        historyBean.setEvent(event.getEventTypeId());
        historyBean.setDirection(direction.name());
        
        final ApplicationUser remoteUser = event.getUser();
        if(remoteUser != null) {
            final String key = remoteUser.getKey();
            historyBean.setEventInitiator(key);
        }
        if(issue.getAssignee() != null) {
            historyBean.setAssignee(issue.getAssignee().getKey());
        }
        if(event.getComment() != null) {
            historyBean.setComment(event.getComment().getId());
        }
        
        // Fetches at most 10 audit events from the last 5000 ms before now. The first one in
        // returned order whose issue key equals this event's issue key becomes the bean's audit
        // link. If none matches, the audit link stays unset.
        final JEMHAuditEventEntity[] auditEvents = 
                this.fAos.getAuditEventEntities(new Timestamp(
                        System.currentTimeMillis()-5000), 10);
        
        for(int i=0; i<auditEvents.length; i++) {
            final String issueKey = auditEvents[i].getIssueKey();
            if(issueKey != null && issueKey.equals(eventIssueKey)) {
                historyBean.setAudit(auditEvents[i].getID());
                break;
            }
        }
        
        return(historyBean);
    }

}
