/*
 * Holds the outcome of running a directive set: a status, issue key, directives text, name,
 * description, message, link entity and test case handler. Values come in through the
 * eight-argument constructor or the nested Builder. Every field except the message can be changed
 * later with a setter. Nothing is validated, so any field may be null.
 */
package com.rentavan.jira.emh.service;

import com.rentavan.jira.emh.ui.ao.JEMHDirectiveSetLinkEntity;

/**
 * A value object for transfer
 */
public class DirectiveSetResult
{
    private IJEMHDirectiveSetProcessor.StatusType fStatus;
    private String fIssueKey;
    private String fDirectives;
    private String fName;
    private String fDescription;
    private String fMessage;
    private JEMHDirectiveSetLinkEntity fLink;
    private TestCaseHandler fTestCaseHandler;

    /**
     * Arguments are positional and five of them are Strings, so swapping, for example, name and
     * description still compiles; the builder avoids this by naming each value.
     */
    public DirectiveSetResult(final IJEMHDirectiveSetProcessor.StatusType status, final String issueKey, final String directives, final String name, final String description, final String message, final JEMHDirectiveSetLinkEntity link, final TestCaseHandler testCaseHandler)
    {
        fStatus = status;
        fIssueKey = issueKey;
        fDirectives = directives;
        fName = name;
        fDescription = description;
        fMessage = message;
        fLink = link;
        fTestCaseHandler = testCaseHandler;
    }

    public IJEMHDirectiveSetProcessor.StatusType getStatus()
    {
        return fStatus;
    }

    public void setStatus(IJEMHDirectiveSetProcessor.StatusType fStatus)
    {
        this.fStatus = fStatus;
    }

    public String getIssueKey()
    {
        return fIssueKey;
    }

    public void setIssueKey(String fIssueKey)
    {
        this.fIssueKey = fIssueKey;
    }

    public String getDirectives()
    {
        return fDirectives;
    }

    public void setDirectives(String fDirectives)
    {
        this.fDirectives = fDirectives;
    }

    public String getName()
    {
        return fName;
    }

    public void setName(String fName)
    {
        this.fName = fName;
    }

    public String getDescription()
    {
        return fDescription;
    }

    /**
     * The message has no setter and keeps the value given at construction.
     */
    public String getMessage()
    {
        return fMessage;
    }

    public void setDescription(String fDescription)
    {
        this.fDescription = fDescription;
    }

    public JEMHDirectiveSetLinkEntity getLink()
    {
        return fLink;
    }

    public void setLink(JEMHDirectiveSetLinkEntity fLink)
    {
        this.fLink = fLink;
    }

    public TestCaseHandler getTestCaseHandler()
    {
        return fTestCaseHandler;
    }

    public void setTestCaseHandler(TestCaseHandler fTestCaseHandler)
    {
        this.fTestCaseHandler = fTestCaseHandler;
    }

    /**
     * Returns a fresh builder with every field null.
     */
    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Mutable and chainable: each setter stores one value and returns the same builder. Fields
     * never set stay null in the built result.
     */
    public static class Builder
    {
        private IJEMHDirectiveSetProcessor.StatusType fStatus;
        private String fIssueKey;
        private String fDirectives;
        private String fName;
        private String fDescription;
        private String fMessage;
        private JEMHDirectiveSetLinkEntity fLink;
        private TestCaseHandler fTestCaseHandler;

        public Builder status(IJEMHDirectiveSetProcessor.StatusType status)
        {
            this.fStatus = status;
            return this;
        }

        public Builder issueKey(final String issueKey)
        {
            fIssueKey = issueKey;
            return this;
        }

        public Builder directives(final String directives)
        {
            fDirectives = directives;
            return this;
        }

        public Builder name(final String name)
        {
            fName = name;
            return this;
        }

        public Builder description(final String description)
        {
            fDescription = description;
            return this;
        }

        public Builder message(final String message)
        {
            fMessage = message;
            return this;
        }

        public Builder link(final JEMHDirectiveSetLinkEntity link)
        {
            fLink = link;
            return this;
        }

        public Builder testCaseHandler(final TestCaseHandler testCaseHandler)
        {
            fTestCaseHandler = testCaseHandler;
            return this;
        }

        /**
         * Copies the builder's current values into a new result. The builder can then be changed
         * and reused, and later changes or builds do not alter results built earlier.
         */
        public DirectiveSetResult build()
        {
            return new DirectiveSetResult(fStatus, fIssueKey, fDirectives, fName, fDescription, fMessage, fLink, fTestCaseHandler);
        }
    }
}
