/*
 * Collects EMHEventWrapper events through addEvent and returns them together from getEvents.
 */
package com.rentavan.jira.emh.service;

import com.rentavan.jira.emh.engine.EMHEventWrapper;

import java.util.Collection;

public interface IEmailEventTypeSink {

    public void addEvent(EMHEventWrapper event);

    public Collection<EMHEventWrapper> getEvents();

}
