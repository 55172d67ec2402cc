package com.rentavan.jira.emh.rest.ui.profile;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The outcome of a profile upload: one result per imported profile, and the error text and stack
 * trace snippet of a failure. results may be null after a failure; errorMessage is null on success.
 */
@XmlRootElement(name = "profileImportResult")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ProfileImportResultBean
{
    private IndividualProfileResultBean[] results;
    private String errorMessage;
    private String stackTrace;

    public ProfileImportResultBean( IndividualProfileResultBean[] results, String errorMessage, String stackTrace )
    {
        this.results = results;
        this.errorMessage = errorMessage;
        this.stackTrace = stackTrace;
    }

    public IndividualProfileResultBean[] getResults()
    {
        return results;
    }

    public void setResults( IndividualProfileResultBean[] results )
    {
        this.results = results;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void setErrorMessage( String errorMessage )
    {
        this.errorMessage = errorMessage;
    }

    public String getStackTrace()
    {
        return stackTrace;
    }

    public void setStackTrace( String stackTrace )
    {
        this.stackTrace = stackTrace;
    }
}
