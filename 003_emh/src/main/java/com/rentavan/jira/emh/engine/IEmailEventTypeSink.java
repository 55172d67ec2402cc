/*
 * Receives event codes one at a time through addEvent; implementations decide how to use them.
 */
package com.rentavan.jira.emh.engine;

public interface IEmailEventTypeSink {

    public void addEvent(Long eventCode);
    
}
