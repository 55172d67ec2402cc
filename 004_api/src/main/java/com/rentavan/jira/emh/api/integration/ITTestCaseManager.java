/*
 * Declares running raw message streams and stored test cases against a profile or mailbox id,
 * returning lists of ProcessingResultBean. It also declares test-case install, sizing and bulk
 * deletion, and parsing of InputStreams into MimeMessage. Several run methods have overloads that
 * add a MessageSourceType or a Properties of extra parameters. runTestsInParallel returns a
 * ParallelTestResultBean, and getParallelRunStatus returns the same type with no arguments.
 */
package com.rentavan.jira.emh.api.integration;

import com.rentavan.jira.emh.api.integration.beans.ParallelTestResultBean;
import com.rentavan.jira.emh.api.integration.beans.ProcessingResultBean;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public interface ITTestCaseManager {
    /**
     * Six source kinds, passed to runMessage and to the typed runTestCase overloads. Constant
     * names are used exactly as written.
     */
    enum MessageSourceType {
        mailbox, testcase, api, reprocessed, directiveSet, ticketCollector
    }


    List<ProcessingResultBean> runMessage(MessageSourceType type, InputStream messageStream, int profileId) throws RemoteException;

    List<ProcessingResultBean> runMessage(MessageSourceType type, InputStream messageStream, int profileId, Properties extraParams) throws RemoteException;

    /**
     * Takes only a profile id. Unlike the other run methods, it declares no checked exception.
     */
    List<ProcessingResultBean> runNullMessage(int profileId);

    /**
     * There are two install forms, one taking a test case id and the other a mailbox id with a
     * name. Both return an int.
     */
    int installTestCase(InputStream testCaseStream, int testCaseId) throws RemoteException;

    int installTestCase(InputStream testCaseStream, int mailboxId, String testCaseName) throws RemoteException;

    List<ProcessingResultBean> runTestCase(int testCaseId, int mailboxId) throws RemoteException;

    List<ProcessingResultBean> runTestCase(int testCaseId, int mailboxId, Properties extraParams) throws RemoteException;

    List<ProcessingResultBean> runTestCase(MessageSourceType type, int testCaseId, int mailboxId) throws RemoteException;

    List<ProcessingResultBean> runTestCase(MessageSourceType type, int testCaseId, int mailboxId, Properties extraParams) throws RemoteException;

    MimeMessage getMessage(InputStream messageStream) throws MessagingException;

    MimeMessage getMessage(InputStream messageStream, Properties properties) throws MessagingException;

    /**
     * The only method here that declares IOException.
     */
    void deleteAllTestCases() throws IOException;

    long getTestCaseMessageSize(int testCaseId);

    /**
     * Takes a loop count besides the profile, test case and mailbox ids.
     */
    ParallelTestResultBean runTestsInParallel(int profileId, int loopCount, int testCaseId, int mailboxId) throws RemoteException;

    ParallelTestResultBean getParallelRunStatus();
}
