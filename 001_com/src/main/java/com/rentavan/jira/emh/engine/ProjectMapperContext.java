/*
 * Bundles the inputs of one project-mapping evaluation (strategy, sender address, addressee
 * locator, catch headers and addresses, recipient set, mail Message and bcc headers) into a
 * mutable holder with a getter and setter per field. The full constructor sets every field; the
 * shorter one leaves the lead priority at -1, the rule counter at 0 and the recipient set null,
 * which callers can fill in later through the setters. Arrays, lists and sets are stored and
 * returned as the same references, so changes made through one holder are visible to every other
 * holder of them.
 */
package com.rentavan.jira.emh.engine;

import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.export.beans.CatchAddressBean;
import com.rentavan.jira.emh.engine.support.JemhAddresseeLocator;

import java.util.List;
import java.util.Set;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;

/**
 * Helper class to hold all the params required for project mappings. Class groups all these parameters into a 
 * single instance. Some of these may be null (based on the method)
 */
public class ProjectMapperContext {
    
    private IJEMHDataTypes.ProjectMappingEvalStrategy fEvalStrategy;

    /**
     * Current lead priority
     */
    private int fCurrentLeadePrio = -1;

    /**
     * Count of rules evaluated so far; starts at 0 unless the full constructor supplies another
     * value.
     */
    private int fRulesEvaluated = 0;

    /**
     * Sender's address string
     */
    private String fFromAddressStr;

    private JemhAddresseeLocator fLocator;
    
    /**
     * Array of catch headers
     */
    private String [] fCatchEmailHeaders;
    
    private List<CatchAddressBean> fCatchAddresses;

    /**
     * Stays null when the shorter constructor is used, until setAllRecipients is called.
     */
    private Set<InternetAddress> fAllRecipients;

    private Message fMessage;
    
    /**
     * CatchBcc headers
     */
    private String [] fBccHeaders;

    /**
     * Sets all ten fields from the arguments, including the lead priority, rule count and
     * recipient set that the shorter constructor leaves at their defaults.
     */
    public ProjectMapperContext(IJEMHDataTypes.ProjectMappingEvalStrategy evalStrategy,
            int currentLeadePrio, int rulesEvaluated, String fromAddressStr,
            JemhAddresseeLocator locator, String[] catchEmailHeaders,
            List<CatchAddressBean> catchAddresses,
            Set<InternetAddress> allRecipients, Message message,
            String[] bccHeaders) {
        super();
        fEvalStrategy = evalStrategy;
        fCurrentLeadePrio = currentLeadePrio;
        fRulesEvaluated = rulesEvaluated;
        fFromAddressStr = fromAddressStr;
        fLocator = locator;
        fCatchEmailHeaders = catchEmailHeaders;
        fCatchAddresses = catchAddresses;
        fAllRecipients = allRecipients;
        fMessage = message;
        fBccHeaders = bccHeaders;
    }

    /**
     * Leaves fCurrentLeadePrio at its initializer of -1, fRulesEvaluated at 0 and fAllRecipients
     * null, since none of them is a parameter here.
     */
    public ProjectMapperContext(IJEMHDataTypes.ProjectMappingEvalStrategy evalStrategy,
            String fromAddressStr, JemhAddresseeLocator locator,
            String[] catchEmailHeaders, List<CatchAddressBean> catchAddresses,
            Message message, String[] bccHeaders) {
        super();
        fEvalStrategy = evalStrategy;
        fFromAddressStr = fromAddressStr;
        fLocator = locator;
        fCatchEmailHeaders = catchEmailHeaders;
        fCatchAddresses = catchAddresses;
        fMessage = message;
        fBccHeaders = bccHeaders;
    }

    public IJEMHDataTypes.ProjectMappingEvalStrategy getEvalStrategy() {
        return fEvalStrategy;
    }

    public void setEvalStrategy(IJEMHDataTypes.ProjectMappingEvalStrategy evalStrategy) {
        fEvalStrategy = evalStrategy;
    }

    /**
     * Returns -1 when the shorter constructor was used and no value has been set since.
     */
    public int getCurrentLeadePrio() {
        return fCurrentLeadePrio;
    }

    public void setCurrentLeadePrio(int currentLeadePrio) {
        fCurrentLeadePrio = currentLeadePrio;
    }

    public int getRulesEvaluated() {
        return fRulesEvaluated;
    }

    public void setRulesEvaluated(int rulesEvaluated) {
        fRulesEvaluated = rulesEvaluated;
    }

    public String getFromAddressStr() {
        return fFromAddressStr;
    }

    public void setFromAddressStr(String fromAddressStr) {
        fFromAddressStr = fromAddressStr;
    }

    public JemhAddresseeLocator getLocator() {
        return fLocator;
    }

    public void setLocator(JemhAddresseeLocator locator) {
        fLocator = locator;
    }

    /**
     * Returns the stored array itself, so writes to its elements change this context's headers
     * too.
     */
    public String[] getCatchEmailHeaders() {
        return fCatchEmailHeaders;
    }

    public void setCatchEmailHeaders(String[] catchEmailHeaders) {
        fCatchEmailHeaders = catchEmailHeaders;
    }

    public List<CatchAddressBean> getCatchAddresses() {
        return fCatchAddresses;
    }

    public void setCatchAddresses(List<CatchAddressBean> catchAddresses) {
        fCatchAddresses = catchAddresses;
    }

    /**
     * May return null; see fAllRecipients.
     */
    public Set<InternetAddress> getAllRecipients() {
        return fAllRecipients;
    }

    public void setAllRecipients(Set<InternetAddress> allRecipients) {
        fAllRecipients = allRecipients;
    }

    public Message getMessage() {
        return fMessage;
    }

    public void setMessage(Message message) {
        fMessage = message;
    }

    public String[] getBccHeaders() {
        return fBccHeaders;
    }

    public void setBccHeaders(String[] bccHeaders) {
        fBccHeaders = bccHeaders;
    }
    
}
