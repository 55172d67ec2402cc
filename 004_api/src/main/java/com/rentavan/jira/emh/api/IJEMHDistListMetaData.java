package com.rentavan.jira.emh.api;

import java.util.List;
import java.util.Set;

import javax.mail.internet.InternetAddress;

/**
 * The metadata returned from a distribution list lookup
 *
 */
public interface IJEMHDistListMetaData {

    /**
     * Get the InternetAddress objects that made up the initial To and CC lists
     * 
     * @return a List of InternetAddresses, not null.
     */
    List<InternetAddress> getInitialRecipients();

    /**
     * Get the InternetAddress objects that made up the list after any removals and additions were made as a result of DistList lookups
     * 
     * @return a List of InternetAddresses, not null.
     */
    List<InternetAddress> getFinalRecipients();

    /**
     * Get the Set of Jira user keys that were represented in the final recipients list.
     * 
     * @return a set of user keys with no duplicates, not null.
     *
     */
    Set<String> getFinalRecipientUserKeys();

    /**
     * Get the unique set of InternetAddresses that were returned as a result of DistList lookups. In case of duplicates between DistList return values, only
     * one InternetAddress will appear in the set.
     * 
     * @return a Set of InternetAddresses, not null.
     */
    Set<InternetAddress> getDistGroupAddresses();

}
