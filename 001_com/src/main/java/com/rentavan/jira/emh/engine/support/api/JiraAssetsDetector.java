/*
 * Implements IJiraAssetsDetector by looking up each Assets facade from the OSGi container through
 * ComponentAccessor on every call. No facade is cached, so each getter returns whatever the
 * container provides at that moment. Construction performs one lookup eagerly.
 */
package com.rentavan.jira.emh.engine.support.api;

import com.atlassian.jira.component.ComponentAccessor;
import com.riadalabs.jira.plugins.insight.channel.external.api.facade.ObjectFacade;
import com.riadalabs.jira.plugins.insight.channel.external.api.facade.ObjectSchemaFacade;
import com.riadalabs.jira.plugins.insight.channel.external.api.facade.ObjectTypeAttributeFacade;
import com.riadalabs.jira.plugins.insight.channel.external.api.facade.ObjectTypeFacade;

public class JiraAssetsDetector implements IJiraAssetsDetector {

    /**
     * Resolves the object facade up front so that missing Assets classes show on construction.
     */
    public JiraAssetsDetector() {
        getObjectFacade();
    }

    @Override
    public ClassLoader getJiraAssetsClassLoader() {
        // The loader comes from the facade's concrete runtime class, not from this class, so it is
        // the loader of the Assets implementation itself.
        return getObjectFacade().getClass().getClassLoader();
    }

    @Override
    public ObjectFacade getObjectFacade() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(ObjectFacade.class);
    }

    @Override
    public ObjectTypeFacade getObjectTypeFacade() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(ObjectTypeFacade.class);
    }

    @Override
    public ObjectSchemaFacade getObjectSchemaFacade() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(ObjectSchemaFacade.class);
    }

    @Override
    public ObjectTypeAttributeFacade getObjectTypeAttributeFacade() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(ObjectTypeAttributeFacade.class);
    }
}
