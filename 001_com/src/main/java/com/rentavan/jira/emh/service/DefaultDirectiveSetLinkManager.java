/*
 * Creates directive-set links, each tying a run-as user, an issue, a directive set and a profile
 * to a group id, and returns a public invoke URL carrying the new link's token. Callers get a
 * group id from getDirectiveSetLinkGroupId and pass it into createDirectiveSetLink.
 * getPrivilegedUser resolves the privileged user key from the listener configuration.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.rentavan.jira.emh.api.util.IJEMHDirectiveSetLinkManager;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHDirectiveSetEntity;
import com.rentavan.jira.emh.ui.ao.JEMHDirectiveSetLinkEntity;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultDirectiveSetLinkManager implements IJEMHDirectiveSetLinkManager {

    private static final Logger LOG = Logger.getLogger(DefaultDirectiveSetLinkManager.class);
    private IJEMHActiveObjectService fAos;
    private ApplicationProperties fAp;
    private UserManager fUserManager;
    
    @Autowired
    public DefaultDirectiveSetLinkManager(IJEMHActiveObjectService aos) {
        this.fAos = aos;
        this.fAp = ComponentAccessor.getApplicationProperties();
        this.fUserManager = ComponentAccessor.getUserManager();
    }

    @Override
    public String getDirectiveSetLinkGroupId() {        
        // Each call returns a new random value, so links that should share a group must all be
        // created with the same returned id.
        return UUID.randomUUID().toString();
    }

    @Override
    public String createDirectiveSetLink(String linkGroupId, String runAsUser, Issue issue, int directiveSetId, int profileId) {
        // Null, empty and whitespace-only group ids are all rejected before anything is looked up.
        if (linkGroupId == null || linkGroupId.trim().length() == 0) {
            String msg = "The provided linkGroupId was null/empty";
            LOG.error(msg);
            throw new IllegalArgumentException(msg);
        }
        
        JEMHDirectiveSetEntity directiveSet = fAos.getDirectiveSet(directiveSetId);
        if (directiveSet == null) {
            String msg = "The provided directiveSetId [" + directiveSetId + "] could not be found";
            LOG.error(msg);
            throw new IllegalArgumentException(msg);
        }
        
        // The run-as user is looked up by key, not by username.
        ApplicationUser runAsUserEntity = fUserManager.getUserByKey(runAsUser);
        if (runAsUserEntity == null) {
            String msg = "The provided runAsUser [" + runAsUser + "] could not be found by KEY";
            LOG.error(msg);
            throw new IllegalArgumentException(msg);
        }
        
        JEMHDirectiveSetLinkEntity ds = fAos.createDirectiveSetLink(linkGroupId, runAsUserEntity, issue, directiveSet, profileId);
        
        // A null result from the entity service is reported with the same exception type as bad
        // input.
        if (ds == null) {
            String msg = "The directiveSetLink could not be created for some reason, please check logs/raise a bug report.";
            LOG.error(msg);
            throw new IllegalArgumentException(msg);
        }
        
        String baseUrl = fAp.getString(APKeys.JIRA_BASEURL);
        
        // With a base URL B, the result is B followed by the invoke path and the link's token as
        // the only query parameter.
        return baseUrl + "/rest/jemh/latest/public/directiveset/invoke?token=" + ds.getToken();
    }

    @Override
    public ApplicationUser getPrivilegedUser() {
        // Use the configured privileged user
        String fallbackUserKey = fAos.getListenerConfiguration().getPrivilegedUser();
        ApplicationUser fallbackUser = null;
        
        // A null or empty key logs at info level and returns null. A key that matches no user also
        // returns null, but without logging.
        if (StringUtils.isNotEmpty(fallbackUserKey)) {
            fallbackUser = fUserManager.getUserByKey(fallbackUserKey);
        }
        else {
            LOG.info("No JEMH > Notifications > Issue Events > Privileged User is defined, without this DirectiveSet failure message will not render correctly.");
        }
        
        return fallbackUser;
    }

}
