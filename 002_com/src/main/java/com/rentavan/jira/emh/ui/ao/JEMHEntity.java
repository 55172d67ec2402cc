package com.rentavan.jira.emh.ui.ao;

import com.rentavan.jira.emh.api.ao.IJEMHEntityLifecycle;

import net.java.ao.Entity;

/**
 * Active Objects {@link Entity} superinterface for JEMH entities with a lifecycle
 */
public interface JEMHEntity extends Entity, IJEMHEntityLifecycle
{

}
