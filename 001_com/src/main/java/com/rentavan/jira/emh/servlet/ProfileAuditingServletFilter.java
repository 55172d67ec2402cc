/*
 * Audits profile changes by exporting profiles as XML before and after each request that may
 * modify them. A request is audited when it is not a plain GET, or when its servlet path contains
 * "!delete". doFilter exports one profile, found from a profileId or configId parameter, or else
 * every profile. It then lets the chain run, exports the same scope again, and passes each profile
 * whose XML changed to the auditing service as a ProfileAuditTracker. All of this happens only
 * while profile auditing is enabled; other requests pass straight through.
 */
package com.rentavan.jira.emh.servlet;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.service.IJEMHAdviceManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ProfileAuditTracker;
import com.rentavan.jira.emh.service.ProfileAuditingService;
import com.rentavan.jira.emh.service.ProfileService;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.export.ProfileExporter;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

public class ProfileAuditingServletFilter implements Filter {
    private static final Logger LOG = Logger.getLogger(ProfileAuditingServletFilter.class);
    private static final String GET_METHOD = "GET";
    private static final String EXCLAMATION_DELETE = "!delete";
    private static final String PROFILE_ID_PARAM = "profileId";
    private static final String CONFIG_ID_PARAM = "configId";

    private final ProfileService fProfileService;
    private final ProfileAuditingService fProfileAuditingService;

    private final ProfileExporter fProfileExporter;

    /**
     * Used only to resolve a configId parameter to its owning profile.
     */
    private final IJEMHActiveObjectService fAos;

    public ProfileAuditingServletFilter(final ProfileService profileService,
                                        final ProfileAuditingService profileAuditingService,
                                        final IJEMHActiveObjectService activeObjectService,
                                        final JiraStaticAccessor jiraStaticAccessor,
                                        final JiraDataAccessor jiraDataAccessor,
                                        final JEMHDataService jemhDataService,
                                        @ComponentImport final PluginLicenseManager pluginLicenseManager,
                                        final JEMHModuleFactory moduleFactory,
                                        final IJEMHVelocityManager velocityManager,
                                        final IJEMHAdviceManager adviceManager) {
        fProfileService = profileService;
        fProfileAuditingService = profileAuditingService;
        fAos = activeObjectService;
        // The exporter is built here and produces the XML that is compared. Several constructor
        // arguments exist only to be passed to it.
        fProfileExporter = new ProfileExporter(activeObjectService, jiraStaticAccessor, pluginLicenseManager, jiraDataAccessor, jemhDataService, velocityManager, adviceManager);
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        String servPath = httpRequest.getServletPath();
        String method = httpRequest.getMethod();
        boolean isDelete = servPath != null && servPath.contains(EXCLAMATION_DELETE); // delete actions are audited even over GET
        boolean isCheck = true;
        // && binds tighter than ||, so the request is skipped when method or path is null, or when
        // it is a GET whose path lacks "!delete". Example: a GET whose path contains "!delete" is
        // checked, any POST is checked, and a plain GET is not.
        if (method == null || servPath == null || !isDelete && method.equalsIgnoreCase(GET_METHOD)) {
            isCheck = false;
        }
        if (isCheck && fProfileAuditingService.isProfileAuditingEnabled()) {
            LOG.debug("Profile Audit PRE filter: " + servPath);
            // A positive id limits both exports to that one profile. A result of zero, or a
            // negative parsed value, leads to exporting all profiles.
            int requestProfileId = attemptToDeriveProfileId(httpRequest);

            // Step 1. Export the profile(s) from the database prior to request that changes the profile e.g. add config,edit configuration etc
            Map<Integer,String> profileXmlsBeforeRequest = new ConcurrentHashMap<>();
            if (requestProfileId > 0) {
                LOG.debug("Exporting Profile #" + requestProfileId + " to audit changes [" + method + "] : " + servPath);
                exportProfileToMap(requestProfileId, profileXmlsBeforeRequest);
            } else {
                LOG.debug("Exporting all profiles to audit changes after [" + method + "] : " + servPath);
                exportAllProfileEntitiesToMap(profileXmlsBeforeRequest);
            }

            // Step 2. Continue processing the request
            chain.doFilter(request, response);

            // Step 3. Compare the XML prior export to existing XML after the request processed
            // (an audit entry is only recorded if the profile XML differs from before the request was handled)
            LOG.debug("Profile Audit POST filter:");
            // If the chain throws, this export and the comparison are never reached, so the
            // request records no audit entry. Both maps are concurrent because the all-profiles
            // export fills them from parallel threads.
            Map<Integer,String> profileXmlsAfterRequest = new ConcurrentHashMap<>();
            if (requestProfileId > 0) {
                exportProfileToMap(requestProfileId, profileXmlsAfterRequest);
            } else {
                exportAllProfileEntitiesToMap(profileXmlsAfterRequest);
            }

            // Only profiles in the before map are compared. A profile created by the request has
            // no before entry and one removed has no after entry, so neither produces an audit
            // record.
            profileXmlsBeforeRequest.forEach((profileId, profileXml) -> {
                String profileXmlAfterRequest = profileXmlsAfterRequest.get(profileId);

                if (profileXmlAfterRequest != null) {
                    // String equality of the exported XML decides whether a change is recorded.
                    // Identical XML produces no entry.
                    if (!profileXmlAfterRequest.equals(profileXml)) {
                        LOG.debug("Auditing changed profile #" + profileId);
                        ProfileAuditTracker profileAuditTracker = new ProfileAuditTracker();
                        profileAuditTracker.setProfileId(profileId);
                        profileAuditTracker.setProfileXmlBeforeUpdate(profileXml);
                        profileAuditTracker.setProfileXmlAfterUpdate(profileXmlAfterRequest);
                        fProfileAuditingService.auditProfileUpdate(profileAuditTracker);
                    }
                }
            });
            LOG.debug("Audit complete");
        } else {
            chain.doFilter(request, response); // Execute any other filters
        }
    }

    private void exportProfileToMap(int requestProfileId, Map<Integer, String> mapToExportTo) {
        if (mapToExportTo != null) {
            // An id with no matching profile leaves the map empty, so nothing is compared.
            Optional<JEMHProfileEntity> profileEntity = fProfileService.getProfileById(requestProfileId);
            profileEntity.ifPresent(jemhProfileEntity -> exportToMap(jemhProfileEntity, mapToExportTo));
        }
    }


    /**
     * A request may contain a profileId or a configId.
     * If found, the id of the related profile is returned.
     *
     * @param request  The current HttpServletRequest request on {@link ProfileAuditingServletFilter#doFilter(ServletRequest, ServletResponse, FilterChain)}
     * @return the found profileId or 0 if no profileId is found for request
     */
    private int attemptToDeriveProfileId(HttpServletRequest request) {
        // 0 is the not-found result, which doFilter turns into a full export.
        int profileId = 0;

        final String profileIdStr = request.getParameter(PROFILE_ID_PARAM);
        String configIdStr = request.getParameter(CONFIG_ID_PARAM);
        // profileId takes priority. configId is consulted only when profileId is absent, not when
        // it fails to parse. Example: profileId=abc together with configId=5 gives 0.
        if (profileIdStr != null) {
            try {
                profileId = Integer.parseInt(profileIdStr);
                LOG.debug("Found request profileId: " + profileId);
            } catch (NumberFormatException ignored) {
            }
        } else if (configIdStr != null) {
            try {
                final int configId = Integer.parseInt(configIdStr);
                // Non-positive config ids are never looked up.
                if (configId > 0) {

                    JEMHConfigEntity configEntity = fAos.getConfigurationById(configId);
                    if (configEntity != null) {
                        profileId = configEntity.getJEMHProfileEntity().getID();
                        LOG.debug("Found request configId: " + configEntity.getID() + " linking to profileId " + profileId);
                    }
                }
            } catch (NumberFormatException ignored) {}
        }

        // This only logs. A request with an "id" parameter has its value shown in the message, but
        // that parameter is not used to find a profile.
        if (profileId == 0) {
            LOG.info("ProfileAudit Method["+request.getMethod()+"] Request[" + request.getServletPath() + "] doesn't contain profileId/configId " +
                    (request.getParameter("id") != null ? " but has 'id' param, val: " + request.getParameter("id") : ""));
        }


        return profileId;
    }


    private void exportAllProfileEntitiesToMap(Map<Integer,String> mapToExportTo) {
        List<JEMHProfileEntity> profileEntities = fProfileService.getAllProfiles();

        // parallelStream makes several threads write into the map at once, which the
        // ConcurrentHashMap passed in by doFilter allows.
        profileEntities.parallelStream().forEach(profileEntity -> exportToMap(profileEntity, mapToExportTo));
    }

    /**
     * On a JAXBException the failure is logged and the profile is left out of the map, so it is
     * not compared for this request.
     */
    private void exportToMap(JEMHProfileEntity profileEntity, Map<Integer,String> mapToExportTo) {
        if (profileEntity != null && mapToExportTo != null) {
            try {
                mapToExportTo.put(profileEntity.getID(), fProfileExporter.exportForDiff(profileEntity));
            } catch (JAXBException e) {
                LOG.warn("Exception exporting",e);
            }
        }
    }

    @Override
    public void destroy() {

    }
}
