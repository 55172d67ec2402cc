/*
 * Holds three CustomFieldBean values, for an email sender's name, sender address and participants,
 * as a JAXB bean read and written only through its public getters and setters.
 */
package com.rentavan.jira.emh.rest.ui.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * PUBLIC_MEMBER binds the public getter and setter pairs, not the private fields, so a field added
 * without public accessors would not be serialised.
 */
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class EmailUserCustomFieldAutoCreationBean {

    private CustomFieldBean emailSenderNameCf;
    private CustomFieldBean emailSenderAddressCf;
    private CustomFieldBean emailParticipantsCf;

    public CustomFieldBean getEmailSenderNameCf() {
	return emailSenderNameCf;
    }

    public void setEmailSenderNameCf(CustomFieldBean emailSenderNameCf) {
	this.emailSenderNameCf = emailSenderNameCf;
    }

    public CustomFieldBean getEmailSenderAddressCf() {
	return emailSenderAddressCf;
    }

    public void setEmailSenderAddressCf(CustomFieldBean emailSenderAddressCf) {
	this.emailSenderAddressCf = emailSenderAddressCf;
    }

    public CustomFieldBean getEmailParticipantsCf() {
	return emailParticipantsCf;
    }

    public void setEmailParticipantsCf(CustomFieldBean emailParticipantsCf) {
	this.emailParticipantsCf = emailParticipantsCf;
    }

}
