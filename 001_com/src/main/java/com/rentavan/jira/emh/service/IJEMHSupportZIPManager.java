package com.rentavan.jira.emh.service;

import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.export.ProfileExporter;

import java.io.File;

/**
 * interface defines behaviour required to export the all of the required files
 * for problem analysis.
 */
public interface IJEMHSupportZIPManager {

    /**
     * Build the support zip file from the given audit event, profile and
     * selected content options.
     * 
     * @param auditEvent
     * @param user
     * @param exporter
     * @param profile
     * @param addResources
     * @param addProperties
     * @param includeAuditeventHintogram
     * @param hintogramHtml
     * @param addInboundReport
     * @return
     */
    File getSupportZip(final JEMHAuditEventEntity auditEvent,
        final ApplicationUser user, 
        final ProfileExporter exporter, final JEMHProfileEntity profile,
        final boolean addResources, final boolean addProperties,
        boolean includeAuditeventHintogram,
        final String hintogramHtml, final boolean addInboundReport);

    /**
     * function returns a name that has had all the file reserved name have been
     * replaced with the - sign
     * 
     * @param profileId
     * @return
     */
    String filterForFileName(final String profileId);

}
