package com.rentavan.jira.emh.engine.support.api;

/**
 * Provides access to the Jira Assets facades, returned untyped
 */
public interface IJiraAssetsDetector {

    ClassLoader getJiraAssetsClassLoader();

    /**
     * Each facade is returned as Object so this interface compiles without the Assets types;
     * callers must cast.
     */
    Object getObjectFacade();

    Object getObjectTypeFacade();

    Object getObjectSchemaFacade();

    Object getObjectTypeAttributeFacade();
}
