package com.rentavan.jira.emh.ui.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugins.mail.ServiceConfiguration;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.service.JiraServiceContainer;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.engine.ProfileGroupHelper;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ResourceBundleMessageSourceExtension;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.bean.UIProfileBean;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import webwork.action.ActionContext;

/**
 * Support the configuration editor popup, for inbound mail handler configuration.
 * 
 * 
 */
@WebSudoRequired
@SupportedMethods({ RequestMethod.GET })
public class JEMHConfigEditorPopup extends JEMHActionSupport {

    /** Log4j Logger for the class. */
    private static final Logger LOG = Logger.getLogger(JEMHConfigEditorPopup.class);

    private static final long serialVersionUID = 1L;

    /** active object service. */
    private transient IJEMHActiveObjectService fActiveObjectService;

    /** profile group data helper. */
    private transient ProfileGroupHelper.ProfileEntityGroupData fProfileData;

    /**
     * Construct the action for editing JEMH tab configuration information.
     * 
     * @param accessor static access class
     * @param dataService data accessor service
     * @param aos JEMH active objects service
     * @param jiraDataAccessor JIRA component accessor
     * @param pluginLicenseManager license manager for JEMH if ext is present, nullable
     */
    public JEMHConfigEditorPopup(final JiraStaticAccessor accessor, final JEMHDataService dataService,
            final IJEMHActiveObjectService aos, final JiraDataAccessor jiraDataAccessor,
            @ComponentImport final PluginLicenseManager pluginLicenseManager,
            final ResourceBundleMessageSourceExtension resourceBundleMessageSourceExtension,
            final IJEMHVelocityManager velocityManager) {
        super(aos, accessor, dataService, jiraDataAccessor, pluginLicenseManager, resourceBundleMessageSourceExtension,
                velocityManager);
        // Kept so that doExecute can build a fresh ProfileGroupHelper on each request.
        fActiveObjectService = aos;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SupportedMethods({ RequestMethod.GET })
    public String doExecute() {

        // Profile data loads only when support is enabled. Otherwise fProfileData stays null,
        // every profile list getter returns an empty list, and hasProfiles returns false.
        if (isSupportEnabled()) {

            // load profile information
            final ProfileGroupHelper pgh = new ProfileGroupHelper(fActiveObjectService);

            fProfileData = pgh.getGroupedProfileMap();

        }

        // Returns "success" whether or not profile data was loaded.
        return "success";

    }

    /**
     * Handle config save.
     * 
     * @return result key
     */
    @SupportedMethods({ RequestMethod.GET })
    public String doSave() {
        // Nothing is persisted here; the result is always "success".
        return "success";
    }

    /**
     * Convenience method, inspect the handler parameters, to return the profileId value, that may (or may not exist).
     * 
     * @return the profile id, 0 if none
     */
    public int getServiceParamProfileId() {

        // 0 means "no profile". It is returned when there are no handler params or when they are
        // not in the expected shape.
        int profileId = 0;

        String handlerParams = getHandlerParams();
        if (handlerParams != null) {
            // Expects exactly one "=". For example, "profileId=12" splits into ["profileId", "12"]
            // and gives 12. Any other number of parts, such as "a=b=c", is logged and 0 is
            // returned. The key text itself is not checked.
            String[] split = handlerParams.split("=");
            if (split.length == 2) {
                // A non-numeric value throws NumberFormatException out of this getter.
                profileId = Integer.parseInt(split[1]);
            } else {
                LOG.error("Expected handlerParams profileId=value, got: " + handlerParams);
            }
        }

        return profileId;
    }

    /**
     * Convenience method, get the handler parameters of the current service configuration.
     * 
     * @return the handler parameters
     */
    public String getHandlerParams() {

        PropertySet ps = getServiceConfig();
        String handlerParams = null;
        if (ps != null) {
            // Null when no service configuration is in the session or its properties could not be
            // read.
            handlerParams = ps.getString("handler.params");
        }

        return handlerParams;
    }

    /**
     * Convenience method, attempt to get the ServiceConfiguration by scraping the session, the end result of which is to be working with the
     * PropertySet that is held with in the ServiceConfiguration.
     * 
     * @return the property set for the configuration of the enclosing content
     */
    private PropertySet getServiceConfig() {
        PropertySet ps = null;
        // The service configuration is read from the web session under ServiceConfiguration.ID,
        // not from request parameters. It is absent outside the mail handler configuration flow.
        final ServiceConfiguration sc = (ServiceConfiguration) ActionContext.getSession().get(ServiceConfiguration.ID);

        if (sc != null) {
            final Long serviceId = sc.getServiceId();

            // Any failure while looking up the service or its properties is logged at info level
            // and leaves ps null instead of propagating.
            try {
                final JiraServiceContainer serviceContainer = ComponentAccessor.getServiceManager()
                        .getServiceWithId(serviceId);

                ps = serviceContainer.getProperties();
            } catch (Exception e) {
                LOG.info("No config found for current service (perhaps there wasn't one): "
                        + e.getLocalizedMessage());
            }
        } else {
            LOG.error("No service configuration found");
        }

        return ps;
    }

    /**
     * Get the subordinate profiles of the given default profile.
     * 
     * @param defaultProfile the default profile
     * @return list of profiles that make up the group when profiles are enabled, never null
     */
    public List<UIProfileBean> getGroupProfileMembers(UIProfileBean defaultProfile) {

        // Never null. The list stays empty when profile data is not loaded, when there is no group
        // map, or when no default profile matches.
        List<UIProfileBean> ret = new ArrayList<UIProfileBean>();
        if (fProfileData != null) {

            if (fProfileData.getGroupEntitiesMap() != null) {

                // get default entity profiles, exit if there are none
                Set<JEMHProfileEntity> profileGroupDefaults = fProfileData.getGroupEntitiesMap().keySet();

                Iterator<JEMHProfileEntity> iterator = profileGroupDefaults.iterator();
                outerloop: while (iterator.hasNext()) {

                    JEMHProfileEntity jemhProfileEntity = iterator.next();
                    // Matched by numeric ID, not by entity equality. defaultProfile must not be
                    // null. The first match ends the search.
                    if (jemhProfileEntity.getID() == defaultProfile.getProfileId()) {

                        List<JEMHProfileEntity> subordinateProfiles = fProfileData.getGroupEntitiesMap().get(
                                jemhProfileEntity);

                        for (JEMHProfileEntity aSubordinateProfile : subordinateProfiles) {
                            UIProfileBean aBean = new UIProfileBean(aSubordinateProfile);
                            ret.add(aBean);
                        }

                        break outerloop;

                    }
                }
            }
        }
        return ret;
    }

    /**
     * Get just the profiles that do not have any subordinate members.
     * 
     * @return profiles for select list for single members, never null
     */
    public List<UIProfileBean> getSingleProfilesForSelect() {

        List<UIProfileBean> ret = new ArrayList<UIProfileBean>();
        if ((fProfileData != null) && (fProfileData.getSingleEntityProfiles() != null)) {

            List<JEMHProfileEntity> singleProfiles = fProfileData.getSingleEntityProfiles();
            for (JEMHProfileEntity jemhProfileEntity : singleProfiles) {
                final UIProfileBean aBean = new UIProfileBean(jemhProfileEntity);
                ret.add(aBean);
            }
        }
        return ret;
    }

    /**
     * Get just the profiles that are default profiles.
     * 
     * @return profiles for select list for default profiles, never null
     */
    public List<UIProfileBean> getGroupProfilesForSelect() {

        List<UIProfileBean> ret = new ArrayList<UIProfileBean>();
        if ((fProfileData != null) && (fProfileData.getDefaultEntityProfiles() != null)) {

            List<JEMHProfileEntity> defaultProfiles = fProfileData.getDefaultEntityProfiles();
            for (JEMHProfileEntity aProfileEntity : defaultProfiles) {
                final UIProfileBean aBean = new UIProfileBean(aProfileEntity);
                ret.add(aBean);
            }

        }
        return ret;
    }

    /**
     * Are there any profiles at all, either defaults or singles?
     * 
     * @return true if there are profiles
     */
    public Boolean hasProfiles() {

        boolean ret = Boolean.FALSE;

        // Only the default and single profile lists count here; the group map is not consulted.
        if (fProfileData != null) {

            // are there default entity profiles
            boolean hasDefaults = ((fProfileData.getDefaultEntityProfiles() != null) && (!fProfileData
                    .getDefaultEntityProfiles().isEmpty()));

            // those that are singles
            boolean hasSingle = ((fProfileData.getSingleEntityProfiles() != null) && (!fProfileData
                    .getSingleEntityProfiles().isEmpty()));

            // any profiles at all available
            if (hasDefaults || hasSingle) {
                ret = Boolean.TRUE;
            }

        }

        return ret;
    }

}
