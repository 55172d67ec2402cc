/*
 * Records a message handler's monitor callbacks as text. A message paired with a throwable is
 * stored as the message, a comma, and the throwable's localized message. The message count and the
 * rejected messages with their reasons are also kept, while nextMessage and markMessageForDeletion
 * do nothing.
 */
package com.rentavan.jira.emh.rest;

import com.atlassian.jira.service.util.handler.MessageHandlerExecutionMonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Message;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class FakeMessageHandlerExecutionMonitor implements MessageHandlerExecutionMonitor
{

    private List<String>fErrors;
    private List<String>fWarnings;
    private List<String>fInfos;
    /**
     * Stays 0 until setNumMessages is called.
     */
    private int fNumMessages;
    private Map<Message, String>fRejected;

    public FakeMessageHandlerExecutionMonitor()
    {
        super();
        fErrors = new ArrayList<>();
        fWarnings = new ArrayList<>();
        fInfos = new ArrayList<>();
        fRejected = new HashMap<>();
    }

    public void error(String tError, Throwable tThrowable)
    {
        // For example, error("Bad header", new Exception("boom")) stores "Bad header,boom". With a
        // null throwable it stores "Bad header," with nothing after the comma.
        fErrors.add(tError + "," + ((tThrowable!=null) ? tThrowable.getLocalizedMessage() : ""));

    }

    public void error(String tError)
    {
        fErrors.add(tError);
    }

    public void warning(String tWarning)
    {
        fWarnings.add(tWarning);
    }

    public void warning(String tWarning, Throwable tThrowable)
    {
        fWarnings.add(tWarning + "," + ((tThrowable!=null) ? tThrowable.getLocalizedMessage() : ""));
    }

    public void info(String tInfo)
    {
        fInfos.add(tInfo);
    }

    public void info(String tInfo, Throwable tThrowable)
    {
        fInfos.add(tInfo + "," + ((tThrowable!=null) ? tThrowable.getLocalizedMessage() : ""));
    }

    public void setNumMessages(int tCount)
    {
        fNumMessages = tCount;
    }

    public int getNumMessages() {
        return fNumMessages;
    }

    public void nextMessage(Message tMessage)
    {

    }

    public void markMessageForDeletion(String tMessageId)
    {

    }

    public void messageRejected(Message tMessage, String tReason)
    {
        // Keyed by the Message object, so rejecting the same message twice keeps only the last
        // reason.
        fRejected.put(tMessage, tReason);
    }
}
