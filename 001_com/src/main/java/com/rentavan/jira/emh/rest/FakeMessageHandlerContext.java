/*
 * Stands in for a message handler context during a dry run. Each create call appends a text
 * description of the requested action to a list and returns null, so nothing is actually created.
 * Callers read the record through getActionsPerformed and the collected diagnostics through
 * getMonitor. The run counts as a dry run until setRealRun(true) is called, and the XML root
 * annotation lets the object be serialised in a REST response.
 */
package com.rentavan.jira.emh.rest;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.PermissionException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.service.util.handler.MessageHandlerContext;
import com.atlassian.jira.service.util.handler.MessageHandlerExecutionMonitor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.util.AttachmentException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement()
public class FakeMessageHandlerContext implements MessageHandlerContext
{

    /**
     * Created once per context, so every handler callback through getMonitor lands in the same
     * instance.
     */
    private FakeMessageHandlerExecutionMonitor fMonitor;
    //Actions are just recorded.
    private List<String>fActionsPerformed;
    /**
     * Returned by isRealRun. It starts false and changes only through setRealRun.
     */
    private boolean fRealRun;

    public FakeMessageHandlerContext()
    {
        super();
        fMonitor = new FakeMessageHandlerExecutionMonitor();
        fActionsPerformed = new ArrayList<>();
        fRealRun = false;
    }
    public ApplicationUser createUser(String username,
                                      String password,
                                      String email,
                                      String fullname,
                                      Integer userEventType)
            throws PermissionException, CreateException {
        // The real password is never recorded. A fresh random UUID is written in its place, so two
        // identical calls produce different lines.
        fActionsPerformed.add("createUser: username=" + username +
                ", password=" + UUID.randomUUID().toString() + //a random value is recorded instead of the real password
                ", email=" + email +
                ", fullName=" + fullname +
                ", userEventType=" + userEventType);
        // Returns no user, so any handler code that uses the result must cope with null.
        return null;
    }

    public Comment createComment(Issue issue, ApplicationUser author, String body, boolean dispatchEvent) {
        // The issue and author are dereferenced for their key and name, so passing null for either
        // throws NullPointerException. The same holds in createIssue and createAttachment.
        fActionsPerformed.add("createComment: issueKey=" + issue.getKey() +
                ", user=" + author.getName() +
                ", content=" + body +
                ", dispatch=" + dispatchEvent);
        return null;
    }

    public Issue createIssue(ApplicationUser reporter, Issue issue) throws CreateException {
        fActionsPerformed.add("createIssue: reporter=" + reporter.getName() + ", issueKey=" + issue.getKey());
        return null;
    }

    public ChangeItemBean createAttachment(File file, String filename, String contentType, ApplicationUser author, Issue issue) throws AttachmentException {
        fActionsPerformed.add("createAttachment: filename=" + filename +
                ", contentType=" + contentType +
                ", author=" + author.getName() +
                ", issueKey=" + issue.getKey());
        return null;
    }


    public List<String> getActionsPerformed()
    {
        // Returns the live list, not a copy, so changes made by the caller alter the record
        // itself.
        return fActionsPerformed;
    }




    @Override
    public boolean isRealRun()
    {
        return fRealRun;
    }

    public MessageHandlerExecutionMonitor getMonitor()
    {
        return fMonitor;
    }

    public void setRealRun(boolean realRun)
    {
        fRealRun = realRun;
    }
}
