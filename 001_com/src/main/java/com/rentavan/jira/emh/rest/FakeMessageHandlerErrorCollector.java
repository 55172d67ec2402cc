/*
 * Gathers handler errors, warnings and info messages in memory instead of reporting them. Plain
 * messages go into lists in call order. Messages that come with a throwable go into maps keyed by
 * the message text, so a repeated message keeps only its last throwable.
 */
package com.rentavan.jira.emh.rest;

import com.atlassian.jira.service.util.handler.MessageHandlerErrorCollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class FakeMessageHandlerErrorCollector implements MessageHandlerErrorCollector
{

    private List<String> fErrors;
    private List<String> fWarnings;
    private List<String> fInfos;
    private Map<String,Throwable> fErrorWithEx;
    private Map<String,Throwable> fInfoWithEx;

    public FakeMessageHandlerErrorCollector()
    {
        super();
        fErrors = new ArrayList<>();
        fWarnings = new ArrayList<>();
        fInfos = new ArrayList<>();
        fErrorWithEx = new HashMap<>();
        fInfoWithEx = new HashMap<>();
    }
    @Override
    public void error(String tMessage)
    {
        fErrors.add(tMessage);
    }

    @Override
    public void error(String tMessage, Throwable tThrowable)
    {
        // Stored apart from the plain errors. Calling this twice with the same text replaces the
        // earlier throwable.
        fErrorWithEx.put(tMessage, tThrowable);
    }

    public void info(String tMessage)
    {
        fInfos.add(tMessage);
    }

    public void info(String tMessage, Throwable tThrowable)
    {
        fInfoWithEx.put(tMessage, tThrowable);
    }

    public void warning(String tMessage)
    {
        fWarnings.add(tMessage);
    }

    /**
     * A warning that comes with a throwable is discarded completely. Only plain warnings reach
     * fWarnings.
     */
    public void warning(String tMessage, Throwable tThrowable)
    {
        //Not tracked
    }

}
