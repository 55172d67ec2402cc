/*
 * Builds REST beans from profile audit entities in two sizes. The full bean carries the profile
 * XML as it was before and after the update, and the minimal one carries the profile id and
 * revision instead. Both sizes format the creation time through EMHDateUtils. Both attach a
 * minimal profile bean when the profile can still be found by id, and the updating user when the
 * stored user key resolves. The full bean also counts the lines of each XML snapshot and keeps the
 * XML itself only when it is within the line limit.
 */
package com.rentavan.jira.emh.rest.ui.factory;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.rentavan.jira.emh.engine.support.EMHDateUtils;
import com.rentavan.jira.emh.rest.ui.model.ApplicationUserBean;
import com.rentavan.jira.emh.rest.ui.model.MinimalProfileAuditBean;
import com.rentavan.jira.emh.rest.ui.model.MinimalProfileBean;
import com.rentavan.jira.emh.rest.ui.model.ProfileAuditBean;
import com.rentavan.jira.emh.service.ProfileService;
import com.rentavan.jira.emh.ui.ao.JEMHProfileAuditEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Objects;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultProfileAuditBeanFactory implements ProfileAuditBeanFactory {

    /**
     * Alternation order matters: \r\n is tried first, so a Windows line break counts as one
     * separator, not two.
     */
    private static final String NEW_LINE_REGEX = "\r\n|\r|\n";
    private static final int MAX_XML_LINES = 10000; // XML with more lines than this is left out of the bean

    private final ApplicationProperties fApplicationProperties;
    private final TimeZoneManager fTimeZoneManager;
    private final ProfileService fProfileService;
    private final UserManager fUserManager;

    @Autowired
    public DefaultProfileAuditBeanFactory(@ComponentImport ApplicationProperties applicationProperties,
                                          @ComponentImport TimeZoneManager timeZoneManager,
                                          ProfileService profileService) {
        fApplicationProperties = applicationProperties;
        fTimeZoneManager = timeZoneManager;
        fProfileService = profileService;
        // The user manager comes from ComponentAccessor at construction instead of being injected
        // like the other three.
        fUserManager = ComponentAccessor.getUserManager();
    }

    @Override
    public ProfileAuditBean getBeanForEntity(JEMHProfileAuditEntity entity) {
        // A null entity fails fast with NullPointerException.
        Objects.requireNonNull(entity);
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                fApplicationProperties.getDefaultBackedString(APKeys.JIRA_LF_DATE_COMPLETE));

        final ProfileAuditBean bean = new ProfileAuditBean();
        bean.setId(entity.getID());
        bean.setEventType(entity.getEventType());
        bean.setCreated(EMHDateUtils.formatForUserLocale(entity.getCreated()));
        int xmlLinesBeforeUpdate = 0;
        int xmlLinesAfterUpdate = 0;
        if (entity.getProfileXmlBeforeUpdate() != null) {
            // String.split drops trailing empty strings, so "a\nb\n" counts 2 lines, while an
            // empty string counts 1.
            xmlLinesBeforeUpdate = entity.getProfileXmlBeforeUpdate().split(NEW_LINE_REGEX).length;
            // At exactly 10000 lines the XML is kept. At 10001 only the line count is set and the
            // XML field stays unset.
            if (xmlLinesBeforeUpdate <= MAX_XML_LINES) {
                bean.setProfileXmlBeforeUpdate(entity.getProfileXmlBeforeUpdate());
            }
            bean.setProfileXmlLinesBeforeUpdate(xmlLinesBeforeUpdate);
        }
        if (entity.getProfileXmlAfterUpdate() != null) {
            xmlLinesAfterUpdate = entity.getProfileXmlAfterUpdate().split(NEW_LINE_REGEX).length;
            if (xmlLinesAfterUpdate <= MAX_XML_LINES) {
                bean.setProfileXmlAfterUpdate(entity.getProfileXmlAfterUpdate());
            }
            bean.setProfileXmlLinesAfterUpdate(xmlLinesAfterUpdate);
        }

        // If the profile no longer exists, the profile field is simply left unset and the audit
        // bean is still returned.
        Optional<JEMHProfileEntity> profileEntity = fProfileService.getProfileById(entity.getProfileId());
        if (profileEntity.isPresent()) {
            MinimalProfileBean profileBean = new MinimalProfileBean(profileEntity.get());
            bean.setProfile(profileBean);
        }

        // An update user key that no longer resolves leaves the user field unset.
        ApplicationUser updateUser = fUserManager.getUserByKey(entity.getUpdateUserKey());
        if (updateUser != null) {
            bean.setUpdateUser(ApplicationUserBean.forApplicationUser(updateUser));
        }
        return bean;
    }

    @Override
    public MinimalProfileAuditBean getMinimalBeanForEntity(JEMHProfileAuditEntity entity) {
        Objects.requireNonNull(entity);
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                fApplicationProperties.getDefaultBackedString(APKeys.JIRA_LF_DATE_COMPLETE));

        final MinimalProfileAuditBean bean = new MinimalProfileAuditBean();
        bean.setId(entity.getID());
        bean.setProfileId(entity.getProfileId());
        bean.setCreated(EMHDateUtils.formatForUserLocale(entity.getCreated()));
        bean.setEventType(entity.getEventType());
        bean.setProfileRevision(entity.getProfileRevision());

        Optional<JEMHProfileEntity> profileEntity = fProfileService.getProfileById(entity.getProfileId());
        if (profileEntity.isPresent()) {
            MinimalProfileBean profileBean = new MinimalProfileBean(profileEntity.get());
            bean.setProfile(profileBean);
        }

        ApplicationUser updateUser = fUserManager.getUserByKey(entity.getUpdateUserKey());
        if (updateUser != null) {
            bean.setUpdateUser(ApplicationUserBean.forApplicationUser(updateUser));
        }
        return bean;
    }

    /**
     * Formats a timestamp with the given pattern in the logged-in user's time zone, returning an
     * empty string for null. Setting the zone changes the formatter that was passed in.
     */
    private String getFormattedCreatedDate(SimpleDateFormat simpleDateFormat, Timestamp timestamp) {
        String formattedDate = "";
        if (timestamp != null) {
            simpleDateFormat.setTimeZone(fTimeZoneManager.getLoggedInUserTimeZone());
            formattedDate = simpleDateFormat.format(timestamp);
        }
        return formattedDate;
    }
}
