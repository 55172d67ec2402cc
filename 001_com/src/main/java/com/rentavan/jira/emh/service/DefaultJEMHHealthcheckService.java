/*
 * Reads and writes the timestamps and error texts of the last received and sent message. Every
 * setter fetches the healthcheck entity afresh, changes one field and saves it at once, and every
 * getter reads a freshly fetched entity, so no state is held here beyond the service reference.
 */
package com.rentavan.jira.emh.service;

import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHHealthcheckEntity;

import java.sql.Timestamp;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Keeps the last receive and send outcome in the single healthcheck row of the active object
 * service.
 */
@Component
public class DefaultJEMHHealthcheckService implements IJEMHHealthcheckService {

    private final IJEMHActiveObjectService fAos;

    @Autowired
    public DefaultJEMHHealthcheckService(IJEMHActiveObjectService aos) {
        fAos = aos;
    }

    @Override
    public void setLastMessageReceivedDate(Date dateMsgReceived) {
        JEMHHealthcheckEntity e = fAos.getHealthcheck();
        // A null date clears the stored value; otherwise the Date is converted to a SQL Timestamp
        // with the same millisecond value.
        e.setLastMsgRcvd(dateMsgReceived != null ? new Timestamp(dateMsgReceived.getTime()) : null);
        e.save();
    }

    @Override
    public Date getLastMessageReceivedDate() {
        return fAos.getHealthcheck().getLastMsgRcvd();
    }

    @Override
    public void setLastMessageReceivedError(String errorMessage) {
        JEMHHealthcheckEntity e = fAos.getHealthcheck();
        e.setLastMsgRcvdError(errorMessage);
        e.save();
    }

    @Override
    public String getLastMessageReceivedError() {
        return fAos.getHealthcheck().getLastMsgRcvdError();
    }

    @Override
    public void setLastMessageSentDate(Date dateMsgSent) {
        JEMHHealthcheckEntity e = fAos.getHealthcheck();
        // Same null handling as for the received date.
        e.setLastMsgSent(dateMsgSent != null ? new Timestamp(dateMsgSent.getTime()) : null);
        e.save();
    }

    @Override
    public Date getLastMessageSentDate() {
        return fAos.getHealthcheck().getLastMsgSent();
    }

    @Override
    public void setLastMessageSentError(String errorMessage) {
        JEMHHealthcheckEntity e = fAos.getHealthcheck();
        e.setLastMsgSentError(errorMessage);
        e.save();
    }

    @Override
    public String getLastMessageSentError() {
        return fAos.getHealthcheck().getLastMsgSentError();
    }

}
