/*
 * Holds a snapshot of mail processing status for JAXB to serialize under the root element
 * "ProcessingStatus". It carries the text and error of the last received and last sent message,
 * the time since each as separate day, hour and minute counts, and several boolean flags. Nothing
 * in the class computes or checks a value: each field holds exactly what its setter was given, so
 * whoever fills the bean must keep related fields consistent.
 */
package com.rentavan.jira.emh.rest.publicapi;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="ProcessingStatus")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ProcessingStatusBean {
    /**
     * Stays null until set; JAXB by default writes no element for a null property, so an unset
     * message is absent from the output rather than empty.
     */
    private String lastMessageReceived;
    private String lastMessageReceivedError;
    /**
     * Set independently of the elapsed-time fields below; the bean never derives it from them, so
     * the flag and the minute/hour counts can disagree if the caller sets them inconsistently.
     */
    private boolean messageReceivedInLastHour; 
    
    private String lastMessageSent;
    private String lastMessageSentError;
    
    private boolean jemhEventListenerEnabled;
    
    /**
     * The three received-message counts are stored as given, and none is computed from another;
     * all default to 0 until set.
     */
    private long daysSinceLastMessageReceived;
    private long hoursSinceLastMessageReceived;
    private long minutesSinceLastMessageReceived;
    
    /**
     * Same layout as the received-message counts, for the last message sent; also 0 until set.
     */
    private long daysSinceLastMessageSent;
    private long hoursSinceLastMessageSent;
    private long minutesSinceLastMessageSent;
    
    /**
     * Two separate flags: whether an outbound mail server exists and whether outbound mail is
     * enabled; the bean ties neither to the other.
     */
    private boolean jiraOutboundMailServerDefined;
    private boolean jiraOutboundMailEnabled;
    
    /**
     * JAXB needs a public no-argument constructor to create the bean when unmarshalling.
     */
    public ProcessingStatusBean(){
        
    }

    /**
     * @return the jiraOutboundMailEnabled
     */
    public boolean isJiraOutboundMailEnabled() {
        return jiraOutboundMailEnabled;
    }

    /**
     * @param jiraOutboundMailEnabled the jiraOutboundMailEnabled to set
     */
    public void setJiraOutboundMailEnabled(boolean jiraOutboundMailEnabled) {
        this.jiraOutboundMailEnabled = jiraOutboundMailEnabled;
    }

    /**
     * @return the jiraOutboundMailServerDefined
     */
    public boolean isJiraOutboundMailServerDefined() {
        return jiraOutboundMailServerDefined;
    }

    /**
     * @param jiraOutboundMailServerDefined the jiraOutboundMailServerDefined to set
     */
    public void setJiraOutboundMailServerDefined(boolean jiraOutboundMailServerDefined) {
        this.jiraOutboundMailServerDefined = jiraOutboundMailServerDefined;
    }

    public String getLastMessageReceived() {
        return lastMessageReceived;
    }
    public void setLastMessageReceived(String lastMessageReceived) {
        this.lastMessageReceived = lastMessageReceived;
    }

    public String getLastMessageReceivedError() {
        return lastMessageReceivedError;
    }
    public void setLastMessageReceivedError(String lastMessageReceivedError) {
        this.lastMessageReceivedError = lastMessageReceivedError;
    }

    public boolean isMessageReceivedInLastHour() {
        return messageReceivedInLastHour;
    }
    public void setMessageReceivedInLastHour(boolean messageReceivedInLastHour) {
        this.messageReceivedInLastHour = messageReceivedInLastHour;
    }

    public String getLastMessageSent() {
        return lastMessageSent;
    }
    public void setLastMessageSent(String lastMessageSent) {
        this.lastMessageSent = lastMessageSent;
    }

    public String getLastMessageSentError() {
        return lastMessageSentError;
    }
    public void setLastMessageSentError(String lastMessageSentError) {
        this.lastMessageSentError = lastMessageSentError;
    }


    public boolean isJemhEventListenerEnabled() {
        return jemhEventListenerEnabled;
    }

    public void setJemhEventListenerEnabled(boolean jemhEventListenerEnabled) {
        this.jemhEventListenerEnabled = jemhEventListenerEnabled;
    }

    public long getDaysSinceLastMessageReceived() {
        return daysSinceLastMessageReceived;
    }

    public void setDaysSinceLastMessageReceived(long daysSinceLastMessageReceived) {
        this.daysSinceLastMessageReceived = daysSinceLastMessageReceived;
    }

    public long getHoursSinceLastMessageReceived() {
        return hoursSinceLastMessageReceived;
    }

    public void setHoursSinceLastMessageReceived(long hoursSinceLastMessageReceived) {
        this.hoursSinceLastMessageReceived = hoursSinceLastMessageReceived;
    }

    public long getMinutesSinceLastMessageReceived() {
        return minutesSinceLastMessageReceived;
    }

    public void setMinutesSinceLastMessageReceived(long minutesSinceLastMessageReceived) {
        this.minutesSinceLastMessageReceived = minutesSinceLastMessageReceived;
    }

    public long getDaysSinceLastMessageSent() {
        return daysSinceLastMessageSent;
    }

    public void setDaysSinceLastMessageSent(long daysSinceLastMessageSent) {
        this.daysSinceLastMessageSent = daysSinceLastMessageSent;
    }

    public long getHoursSinceLastMessageSent() {
        return hoursSinceLastMessageSent;
    }

    public void setHoursSinceLastMessageSent(long hoursSinceLastMessageSent) {
        this.hoursSinceLastMessageSent = hoursSinceLastMessageSent;
    }

    /**
     * The setter sits before its getter here; JAXB pairs accessors by name, so their order in the
     * class does not matter.
     */
    public void setMinutesSinceLastMessageSent(long minutesSinceLastMessageSent) {
        this.minutesSinceLastMessageSent = minutesSinceLastMessageSent;
    }

    public long getMinutesSinceLastMessageSent() {
        return minutesSinceLastMessageSent;
    }
    
}
