/*
 * Represents a stored test email case for JAXB: comment, profile id and name, message size,
 * project key, from address, recipients, id, subject and content, plus created and updated audit
 * fields. Three routes fill it. forTestCase copies from a TestCase and runs the subject through
 * CharTypeFilter.filterText, the entity constructor copies from JEMHTestCaseEmailEntity, and the
 * eight-argument constructor takes values directly. Only forTestCase sets content and profile
 * name. The audit getters are XmlTransient, which keeps those fields out of the bound form.
 */
package com.rentavan.jira.emh.rest.ui.model;

import com.rentavan.jira.emh.api.ao.IJEMHEntityLifecycle;
import com.rentavan.jira.emh.engine.support.CharTypeFilter;
import com.rentavan.jira.emh.testcase.TestCase;
import com.rentavan.jira.emh.ui.ao.JEMHTestCaseEmailEntity;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TestCaseBean implements IJEMHEntityLifecycle {
    private String fComment;
    private int fProfileId;
    private String fProfileName;
    private int fMessageSize;
    /**
     * One field sits behind two property pairs, project and projectKey; writing either changes
     * what both getters return.
     */
    private String fProjectKey;
    private String fFromAddress;
    private String fRecipients;
    private int fId;
    private String fSubject;
    private String fContent;

    /**
     * Audit fields. No constructor and not forTestCase sets them, so they start null until their
     * setters run.
     */
    private String fCreatedBy;
    private String fUpdatedBy;
    private Timestamp fCreated;
    private Timestamp fUpdated;

    public static TestCaseBean forTestCase( TestCase testCase )
    {
        TestCaseBean testCaseBean = new TestCaseBean( );
        // A null TestCase yields an empty bean with numeric fields at 0 and string fields null,
        // rather than a null result or an exception.
        if ( testCase != null )
        {
            testCaseBean.setComment( testCase.getComment( ) );
            testCaseBean.setProfileId( testCase.getProfileId( ) );
            testCaseBean.setMessageSize( testCase.getMessageSize( ) );
            // setProject here and setProjectKey below write the same field, so the later call
            // decides the value; both pass the same key.
            testCaseBean.setProject( testCase.getProjectKey( ) );
            testCaseBean.setFromAddress( testCase.getFromAddress( ) );
            testCaseBean.setRecipients( testCase.getRecipients( ) );
            testCaseBean.setID( testCase.getId( ) );
            // Only the subject is filtered; every other value is copied as returned.
            testCaseBean.setSubject( CharTypeFilter.filterText( testCase.getSubject( ) ) );
            testCaseBean.setProjectKey( testCase.getProjectKey( ) );
            testCaseBean.setContent( testCase.getContent( ) );
            testCaseBean.setProfileName( testCase.getProfileName( ) );
        }

        return testCaseBean;
    }


    public TestCaseBean() {
        // required by JAXB
    }

    /**
     * Content and profile name are not copied here, so they stay null; the entity's getProject
     * value becomes the project key.
     */
    public TestCaseBean(JEMHTestCaseEmailEntity entity) {
        fComment = entity.getComment();
        fProfileId = entity.getProfileId();
        fMessageSize = entity.getMessageSize();
        fProjectKey = entity.getProject();
        fFromAddress = entity.getFromAddress();
        fRecipients = entity.getRecipients();
        fId = entity.getID();
        fSubject = entity.getSubject();
    }

    /**
     * The projectName argument is stored as the project key; content and profile name stay null.
     */
    public TestCaseBean(String comment, int profileId, int messageSize, String projectName, String fromAddress, String recipients, int id, String subject) {
        fComment = comment;
        fProfileId = profileId;
        fMessageSize = messageSize;
        fProjectKey = projectName;
        fFromAddress = fromAddress;
        fRecipients = recipients;
        fId = id;
        fSubject = subject;
    }

    public void setComment(String comment) {
        fComment = comment;
    }

    public String getComment() {
        return fComment;
    }

    public void setProfileId(int profileId) {
        fProfileId = profileId;
    }

    public int getProfileId() {
        return fProfileId;
    }

    public void setMessageSize(int messageSize) {
        fMessageSize = messageSize;
    }

    public int getMessageSize() {
        return fMessageSize;
    }

    public void setProject(String projectName) {
        fProjectKey = projectName;
    }

    public String getProject() {
        return fProjectKey;
    }

    public void setFromAddress(String fromAddress) {
        fFromAddress = fromAddress;
    }

    public String getFromAddress() {
        return fFromAddress;
    }

    public void setRecipients(String recipients) {
        fRecipients = recipients;
    }

    public String getRecipients() {
        return fRecipients;
    }

    public void setID(int id) {
        fId = id;
    }

    public int getID() {
        return fId;
    }

    public void setSubject(String subject) {
        fSubject = subject;
    }

    public String getSubject() {
        return fSubject;
    }

    public String getProjectKey() {
        return fProjectKey;
    }

    public void setProjectKey(String projectName) {
        fProjectKey = projectName;
    }

    public String getContent() {
        return fContent;
    }

    public void setContent(String content) {
        fContent = content;
    }

    public String getProfileName() {
        return fProfileName;
    }

    public void setProfileName(String profileName) {
        fProfileName = profileName;
    }

    /**
     * XmlTransient on the getter excludes this property from binding, while the public setter
     * stays callable from code.
     */
    @XmlTransient
    public String getCreatedBy() {
        return fCreatedBy;
    }

    public void setCreatedBy( String userKey ) {
        fCreatedBy = userKey;
    }

    @XmlTransient
    public String getUpdatedBy() {
        return fUpdatedBy;
    }

    public void setUpdatedBy( String userKey ) {
        fUpdatedBy = userKey;
    }

    @XmlTransient
    public Timestamp getCreated() {
        return fCreated;
    }

    public void setCreated( Timestamp created ) {
        fCreated = created;
    }

    @XmlTransient
    public Timestamp getUpdated() {
        return fUpdated;
    }

    public void setUpdated( Timestamp updated ) {
        fUpdated = updated;
    }
}
