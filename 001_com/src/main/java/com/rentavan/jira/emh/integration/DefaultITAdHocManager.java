package com.rentavan.jira.emh.integration;

import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.rentavan.jira.emh.api.integration.ITAdHocManager;
import com.rentavan.jira.emh.api.integration.beans.AdHocDefaultsBean;
import com.rentavan.jira.emh.api.integration.beans.ProjectAdHocSecurityBean;
import com.rentavan.jira.emh.condition.AdHocNotificationComponentAccessor;
import com.rentavan.jira.emh.rest.ui.model.AdHocDefaults;
import com.rentavan.jira.emh.service.DefaultAdHocNotificationConfigManager;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHFeatureEnablementEntity;

import java.util.Collection;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Default implementations of the Ad-Hoc Notification Integration Test API.
 *
 */
@ExportAsService
@Component
public class DefaultITAdHocManager implements ITAdHocManager {

    /**
     * The ad hoc notification manager to use for plugin settings.
     */
    private final DefaultAdHocNotificationConfigManager fAdHocConfigManager;

    /**
     * Active objects service used to get/set if general ad hoc is enabled.
     */
    private final IJEMHActiveObjectService fAos;

    /**
     * Project role manager used to get all the roles defined in Jira.
     */
    private final ProjectRoleManager fProjectRoleManager;

    /**
     * Issue ad hoc utility component accessor.
     */
    private AdHocNotificationComponentAccessor fAdhocComponentAccessor;

    /**
     * Logger.
     */
    private static final Logger LOG = Logger.getLogger(DefaultITAdHocManager.class);

    /**
     * This is what makes spring DI work (auto-magic :)
     *
     * @param adHocNotificationConfigManager The ad hoc notification manager to use for plugin settings.
     * @param jemhActiveObjectService        Active objects service.
     * @param projectRoleManager             Project role manager.
     * @param adhocComponentAccessor         Issue ad hoc component accessor.
     */
    @Autowired
    DefaultITAdHocManager(DefaultAdHocNotificationConfigManager adHocNotificationConfigManager,
                          IJEMHActiveObjectService jemhActiveObjectService,
                          @ComponentImport ProjectRoleManager projectRoleManager,
                          AdHocNotificationComponentAccessor adhocComponentAccessor) {
        fAdHocConfigManager = adHocNotificationConfigManager;
        fAos = jemhActiveObjectService;
        fProjectRoleManager = projectRoleManager;
        fAdhocComponentAccessor = adhocComponentAccessor;
    }


    /**
     * Factory method for retrieving ad hoc global settings.
     *
     * @return An AdHocDefaultsBean object representing the global ad hoc settings.
     */
    public AdHocDefaultsBean getGlobalAdHocSettings() {
        // Returns null, not an empty bean, when no global settings are stored; callers must check
        // for null before reading fields.
        AdHocDefaultsBean defaultsBean = null;
        AdHocDefaults globalDefaults = fAdHocConfigManager.getGlobalSettings();

        if (globalDefaults != null) {
            defaultsBean = mapAdHocDefaultsToBean(globalDefaults);
        }

        return defaultsBean;
    }


    /**
     * Saves ad hoc global settings to plugin configuration.
     *
     * @param settingsToApply - The global ad hoc settings.
     */
    public void setGlobalAdHocSettings(AdHocDefaultsBean settingsToApply) {
        // Save
        if (settingsToApply != null) {
            // A null argument is ignored and leaves the stored settings unchanged.
            AdHocDefaults adHocDefaults = mapAdHocDefaultsBeanToDefaults(settingsToApply);
            try {
                // Save global settings
                fAdHocConfigManager.setGlobalSettings(adHocDefaults);
            } catch (JAXBException e) {
                // The JAXB failure is logged at warn and not rethrown, so the caller cannot tell
                // that the settings were not saved.
                LOG.warn("Exception parsing Ad-Hoc XML configuration", e);
            }
        }
    }


    /**
     * Indicates if ad hoc functionality is active.
     *
     * @return True if ad hoc functionality is active.
     */
    public boolean isAdHocEnabled() {
        JEMHFeatureEnablementEntity enabledFeatureConfig = fAos.getFeatureEnablement();
        // Reads the persisted flag each time, so a change made through setAdHocEnabled is seen on
        // the next call.
        return enabledFeatureConfig.isIssueAdHocEnabled();
    }


    /**
     * Sets ad hoc functionality to be active (or not).
     *
     * @param enabled True if ad hoc functionality is active.
     */
    public void setAdHocEnabled(boolean enabled) {
        // Check if we have global config, if not, init it ...
        if (enabled) {
            AdHocDefaults globalDefaults = fAdHocConfigManager.getGlobalSettings();
            if (globalDefaults == null) {

                // We don't - create and initialize from JIRA Project Roles.
                globalDefaults = new AdHocDefaults();
                Collection<ProjectRole> allRoles = fProjectRoleManager.getProjectRoles();

                // Each Jira project role ID becomes its decimal string, so roles with IDs 10000
                // and 10002 give {"10000", "10002"}. With no roles defined the array is empty and
                // the seeded settings grant no role.
                String[] rolesAsArray = allRoles.stream()
                        .map(role -> String.valueOf(role.getId()))
                        .toArray(String[]::new);

                globalDefaults.setSecurityRoles(rolesAsArray);

                // A failed save is only logged, so the feature flag below is still switched on
                // even though no global settings were stored.
                try {
                    // Save global settings
                    fAdHocConfigManager.setGlobalSettings(globalDefaults);
                } catch (JAXBException e) {
                    LOG.warn("Exception parsing Ad-Hoc XML configuration", e);
                }
            }
        }

        // The flag is written after any seeding, so the feature is never enabled before its
        // defaults exist. It is persisted through save() whether or not the settings save above
        // succeeded.
        JEMHFeatureEnablementEntity enabledFeatureConfig = fAos.getFeatureEnablement();
        enabledFeatureConfig.setIssueAdHocEnabled(enabled);
        enabledFeatureConfig.save();
    }


    /**
     * Maps an ad hoc defaults <code>com.rentavan.jira.emh.rest.ui.model.AdHocDefaults</code> object to an ad hoc bean <code>com.rentavan.jira.emh.api.integration.beans.AdHocDefaultsBean</code> object.
     *
     * @param toMap The global ad hoc settings <code>com.rentavan.jira.emh.rest.ui.model.AdHocDefaults</code>.
     * @return The global ad hoc settings <code>com.rentavan.jira.emh.api.integration.beans.AdHocDefaultsBean</code>.
     */
    private AdHocDefaultsBean mapAdHocDefaultsToBean(AdHocDefaults toMap) {
        // Never returns null: a null input yields a bean with every field at its default. This
        // mapping and mapAdHocDefaultsBeanToDefaults must list the same fields, or a field is lost
        // on a get/set round trip.
        AdHocDefaultsBean defaultsBean = new AdHocDefaultsBean();

        if (toMap != null) {
            // Each getter result goes straight to the matching setter, with no defaulting or
            // validation of values.
            defaultsBean.setTo(toMap.getTo());
            defaultsBean.setToCustField(toMap.getToCustField());
            defaultsBean.setToEntities(toMap.getToEntities());
            defaultsBean.setCc(toMap.getCc());
            defaultsBean.setCcCustField(toMap.getCcCustField());
            defaultsBean.setCcEntities(toMap.getCcEntities());
            defaultsBean.setBcc(toMap.getBcc());
            defaultsBean.setBccCustField(toMap.getBccCustField());
            defaultsBean.setBccEntities(toMap.getBccEntities());
            defaultsBean.setFromAddress(toMap.getFromAddress());
            defaultsBean.setFromPersonal(toMap.getFromPersonal());
            defaultsBean.setContentType(toMap.getContentType());
            defaultsBean.setTemplateSetId(toMap.getTemplateSetId());
            defaultsBean.setCustSubject(toMap.getCustSubject());
            defaultsBean.setCustContent(toMap.getCustContent());
            defaultsBean.setCommentSecurityLevel(toMap.getCommentSecurityLevel());
            defaultsBean.setAddContentAsComment(toMap.isAddContentAsComment());
            defaultsBean.setSendCommentEvent(toMap.isSendCommentEvent());
            defaultsBean.setImmediateDelivery(toMap.isImmediateDelivery());
            defaultsBean.setConfigSource(toMap.getConfigSource());
            defaultsBean.setUiKissMode(toMap.isUiKissMode());
            defaultsBean.setSecurityRoles(toMap.getSecurityRoles());
            defaultsBean.setSecurityGroups(toMap.getSecurityGroups());
            defaultsBean.setSecurityUsers(toMap.getSecurityUsers());
            defaultsBean.setSecurityConfigSource(toMap.getSecurityConfigSource());
            defaultsBean.setCustomContentMarkup(toMap.getCustomContentMarkup());
            defaultsBean.setReplyToAddress(toMap.getReplyToAddress());
            defaultsBean.setReplyToPersonal(toMap.getReplyToPersonal());
            defaultsBean.setShowAllCustomFields(toMap.isShowAllCustomFields());
            defaultsBean.setContentEditor(toMap.getContentEditor());
            defaultsBean.setTemplateSetOrder(toMap.getTemplateSetOrder());
            defaultsBean.setRemoveJiraFingerPrintHeader(toMap.isRemoveJiraFingerPrintHeader());
        }

        return defaultsBean;
    }


    /**
     * Maps an ad hoc defaults bean <code>com.rentavan.jira.emh.api.integration.beans.AdHocDefaultsBean</code> object to an ad hoc defaults <code>com.rentavan.jira.emh.rest.ui.model.AdHocDefaults</code>object.
     *
     * @param toMap The global ad hoc settings <code>com.rentavan.jira.emh.api.integration.beans.AdHocDefaultsBean</code>.
     * @return The global ad hoc settings <code>com.rentavan.jira.emh.rest.ui.model.AdHocDefaults</code>.
     */
    private AdHocDefaults mapAdHocDefaultsBeanToDefaults(AdHocDefaultsBean toMap) {
        // Never returns null: a null input yields defaults with every field unset. A field added
        // here must also be added to mapAdHocDefaultsToBean to keep round trips lossless.
        AdHocDefaults adHocDefaults = new AdHocDefaults();

        if (toMap != null) {
            // Values are stored as given; whatever the bean holds, including nulls, replaces the
            // global settings when they are saved.
            adHocDefaults.setTo(toMap.getTo());
            adHocDefaults.setToCustField(toMap.getToCustField());
            adHocDefaults.setToEntities(toMap.getToEntities());
            adHocDefaults.setCc(toMap.getCc());
            adHocDefaults.setCcCustField(toMap.getCcCustField());
            adHocDefaults.setCcEntities(toMap.getCcEntities());
            adHocDefaults.setBcc(toMap.getBcc());
            adHocDefaults.setBccCustField(toMap.getBccCustField());
            adHocDefaults.setBccEntities(toMap.getBccEntities());
            adHocDefaults.setFromAddress(toMap.getFromAddress());
            adHocDefaults.setFromPersonal(toMap.getFromPersonal());
            adHocDefaults.setContentType(toMap.getContentType());
            adHocDefaults.setTemplateSetId(toMap.getTemplateSetId());
            adHocDefaults.setCustSubject(toMap.getCustSubject());
            adHocDefaults.setCustContent(toMap.getCustContent());
            adHocDefaults.setCommentSecurityLevel(toMap.getCommentSecurityLevel());
            adHocDefaults.setAddContentAsComment(toMap.isAddContentAsComment());
            adHocDefaults.setSendCommentEvent(toMap.isSendCommentEvent());
            adHocDefaults.setImmediateDelivery(toMap.isImmediateDelivery());
            adHocDefaults.setConfigSource(toMap.getConfigSource());
            adHocDefaults.setUiKissMode(toMap.isUiKissMode());
            adHocDefaults.setSecurityRoles(toMap.getSecurityRoles());
            adHocDefaults.setSecurityGroups(toMap.getSecurityGroups());
            adHocDefaults.setSecurityUsers(toMap.getSecurityUsers());
            adHocDefaults.setSecurityConfigSource(toMap.getSecurityConfigSource());
            adHocDefaults.setCustomContentMarkup(toMap.getCustomContentMarkup());
            adHocDefaults.setReplyToAddress(toMap.getReplyToAddress());
            adHocDefaults.setReplyToPersonal(toMap.getReplyToPersonal());
            adHocDefaults.setShowAllCustomFields(toMap.isShowAllCustomFields());
            adHocDefaults.setContentEditor(toMap.getContentEditor());
            adHocDefaults.setTemplateSetOrder(toMap.getTemplateSetOrder());
            adHocDefaults.setRemoveJiraFingerPrintHeader(toMap.isRemoveJiraFingerPrintHeader());
        }

        return adHocDefaults;
    }


    @Override
    public ProjectAdHocSecurityBean getGlobalSecurity() {
        return fAdHocConfigManager.getGlobalAdHocSecurity();
    }

    @Override
    public void setGlobalSecurity(ProjectAdHocSecurityBean config) {
        // A null project selects the global scope. The stored configuration is written first, then
        // the same object is handed to the component accessor so both hold identical global
        // security.
        fAdHocConfigManager.setProjectAdHocSecurity(null, config);
        fAdhocComponentAccessor.setGlobalAdHocSecurity(config);
    }
}
