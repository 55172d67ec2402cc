/*
 * Declares calls to create, test and delete a mail server and to push, check and clear a mail
 * queue. createMailServer takes the port as a String and the timeout as int seconds, returns a
 * long, and alone declares RemoteException.
 */
package com.rentavan.jira.emh.api.integration;

import java.rmi.RemoteException;

public interface ITJiraMailServerManager {
    long createMailServer(String serverName, String protocol, String smtpHost, String smtpPort, String username, String password, String fromAddress, int timeoutSeconds, boolean tlsOpt) throws RemoteException;

    void pushMailQueue();

    void sendTestEmail();

    boolean isJiraMailServerDefined();

    void clearJiraMailQueue();

    boolean queueHasEmails();

    void deleteSMTPMailServer();

    String getSubjectPrefix();

}
