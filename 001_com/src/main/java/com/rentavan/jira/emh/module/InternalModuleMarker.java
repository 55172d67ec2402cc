package com.rentavan.jira.emh.module;

/**
 * Marks a module that is bundled with the handler itself, as opposed to one that another plugin
 * adds through the module descriptors.
 */
public interface InternalModuleMarker {

}
