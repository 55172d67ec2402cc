/*
 * Builds REST beans from template set history entities, in a full and a minimal form. The full
 * bean copies the stored subject, HTML and text, and turns the template set's numeric type into an
 * enum name. It also asks the transport provider whose key matches the template set's transport
 * key which of the three templates it needs. The minimal bean marks whether the row is the set's
 * current version and attaches the updating user when found. It also formats the creation time
 * with Jira's complete date pattern in the logged-in user's time zone.
 */
package com.rentavan.jira.emh.rest.ui.factory;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.rentavan.jira.emh.api.export.beans.TemplateSetBean;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.rest.ui.model.ApplicationUserBean;
import com.rentavan.jira.emh.rest.ui.model.MinimalTemplateSetHistoryBean;
import com.rentavan.jira.emh.rest.ui.model.TemplateSetHistoryBean;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateHistoryEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class DefaultTemplateSetHistoryBeanFactory implements TemplateSetHistoryBeanFactory {

    private final UserManager fUserManager;
    private final ApplicationProperties fApplicationProperties;
    private final TimeZoneManager fTimeZoneManager;
    private final JEMHModuleFactory fModuleFactory;

    public DefaultTemplateSetHistoryBeanFactory(
            @ComponentImport ApplicationProperties applicationProperties,
            @ComponentImport TimeZoneManager timeZoneManager, JEMHModuleFactory jemhModuleFactory) {
        // The user manager comes from ComponentAccessor; the other three dependencies are
        // injected.
        fUserManager = ComponentAccessor.getUserManager();
        fApplicationProperties = applicationProperties;
        fTimeZoneManager = timeZoneManager;
        fModuleFactory = jemhModuleFactory;
    }

    @Override
    public TemplateSetHistoryBean getBeanForEntity(JEMHTemplateHistoryEntity entity) {
        Objects.requireNonNull(entity);
        final TemplateSetHistoryBean historyBean = new TemplateSetHistoryBean();
        historyBean.setId(entity.getID());
        historyBean.setVersion(entity.getVersion());
        historyBean.setHtml(entity.getHtml());
        historyBean.setText(entity.getText());
        historyBean.setSubject(entity.getSubject());
        // getTemplateSet() is dereferenced without a check, so every history row must belong to a
        // template set.
        historyBean.setTemplateSetId(entity.getTemplateSet().getID());
        historyBean.setTemplateTransportKey(entity.getTransportKey());
        final JEMHTemplateSetEntity templateSetEntity = entity.getTemplateSet();
        final int templateType = templateSetEntity.getType();
        final TemplateSetBean.TemplateSetType[] types = TemplateSetBean.TemplateSetType.values();
        // The stored int indexes TemplateSetType.values(). For example, 1 yields the name of the
        // second declared constant, while a value at or past the constant count leaves the type
        // unset.
        if (templateType < types.length) {
            historyBean.setTemplateType(types[templateType].name());
        }
        // The transport is needed to determine whether the history accepts subject, html and text templates
        Optional<IJEMHTransportProvider> transportProvider =
                fModuleFactory.getTransportProviders().stream()
                        .filter(provider -> provider.getKey().equals(templateSetEntity.getTransportKey())).findFirst();
        // The match uses the template set's transport key, not the history row's own key copied
        // above. With no matching provider, the three needs flags keep the bean's defaults.
        if (transportProvider.isPresent()) {
            historyBean.setTemplateTransportNeedsHtml(transportProvider.get().needsHtmlTemplate());
            historyBean.setTemplateTransportNeedsText(transportProvider.get().needsTextTemplate());
            historyBean.setTemplateTransportNeedsSubject(transportProvider.get().needsSubjectTemplate());
        }
        return historyBean;
    }

    @Override
    public MinimalTemplateSetHistoryBean getMinimalBeanForEntity(JEMHTemplateHistoryEntity entity) {
        Objects.requireNonNull(entity);
        final MinimalTemplateSetHistoryBean historyBean = new MinimalTemplateSetHistoryBean();
        historyBean.setId(entity.getID());
        historyBean.setVersion(entity.getVersion());
        historyBean.setTemplateSetId(entity.getTemplateSet().getID());
        // A row is current when the two versions are equal. With the set at version 5, a history
        // row of version 5 is current and one of version 4 is not.
        historyBean.setCurrent(entity.getVersion() == entity.getTemplateSet().getVersion());

        final String updateUserKey = entity.getUpdateUserKey();
        // A missing key and an unknown user both leave the update user unset.
        if (updateUserKey != null) {
            final ApplicationUser updateUser = fUserManager
                    .getUserByKey(updateUserKey);
            if (updateUser != null) {
                historyBean.setUpdateUser(ApplicationUserBean.forApplicationUser(updateUser));
            }
        }

        // A fresh formatter is built on each call; getFormattedCreatedDate sets its time zone, so
        // a shared instance would carry that state from one call to the next.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                fApplicationProperties.getDefaultBackedString(APKeys.JIRA_LF_DATE_COMPLETE));

        historyBean.setCreated(getFormattedCreatedDate(simpleDateFormat, entity.getCreated()));

        return historyBean;
    }

    /**
     * A null timestamp gives an empty string; otherwise the date is rendered in the logged-in
     * user's time zone.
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
